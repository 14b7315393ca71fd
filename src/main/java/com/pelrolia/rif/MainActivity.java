/*
 * Runs the whole app from one activity. It shows one of six screens in a view flipper, starts and
 * restores single-player games, and runs two-player turn-based matches through Google Play Games.
 * Game state is written through gzip and AES by Game, and the resulting bytes serve local save
 * files, cloud snapshots and match turn data alike. The fields mGame, mUIPlayer and mMatch are
 * shared by nearly every path, and they are cleared together when a load fails or the title screen
 * is shown. The Google API client is kept on GameFragment so it survives activity recreation.
 */
package com.pelrolia.rif;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pelrolia.rif.common.FlashTextTask;
import com.pelrolia.rif.common.MultisampleConfigChooser;
import com.pelrolia.rif.common.Util;
import com.pelrolia.rif.common.ZoomDialog;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.GameDifficulty;
import com.pelrolia.rif.game.GameThread;
import com.pelrolia.rif.game.Levels;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;
import com.pelrolia.rif.stats.PlayerStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Implements the Google API client callbacks, click handling, its dialogs' listener interfaces and
 * match-update reception, so all of these callbacks land in this activity and can read and change
 * the shared game fields directly.
 */
public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener,
        NewGameDialog.NewGameDialogListener,
        MultiplayerGameDialog.MultiplayerGameDialogListener,
        SaveGamesDialog.SaveDialogListener,
        ZoomDialog.ZoomDialogListener,
        OnTurnBasedMatchUpdateReceivedListener,
        SettingsDialog.SettingsDialogListener {

    // Salt for the license obfuscator; replace with your own random bytes.
    private static final byte[] SALT=new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Bundle key for mResolvingError, so a recreated activity does not launch a second sign-in
	 * resolution while one is still on screen.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	/**
	 * Argument key shared with ErrorDialogFragment, which reads the Play services error code back
	 * out of its arguments.
	 */
	private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Bundle keys for the current and previous screen numbers, which onCreate reads back to
     * restore the same screen.
     */
    private static final String STATE_CURRENT_FRAGMENT = "CurrentFragment";
    private static final String STATE_LAST_FRAGMENT = "LastFragment";

    /* Activity request codes. */
    private static final int RC_SELECT_PLAYERS = 3001;
    private static final int RC_JOIN_MATCH = 3002;
    private static final int RC_LEADERBOARDS = 4001;
    private static final int RC_ACHIEVEMENTS = 5001;
    /**
     * Also handed to the error dialog built by ErrorDialogFragment, so both sign-in paths report
     * back through the same branch of onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final int REQUEST_SAVE_GAME = 2001;

    /**
     * The same object as gameFragment.mGoogleApiClient; onCreate either builds it and stores it
     * there or reuses the one already stored.
     */
    private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a sign-in resolution or an error dialog is showing; it stops onStart from
	 * connecting and stops onConnectionFailed from starting another resolution.
	 */
	private boolean mResolvingError = false;
	/**
	 * Set when the user taps sign-in, so a connection failure after that is resolved at once
	 * instead of only being stored.
	 */
	private boolean mSignInClicked;

	private TitleFragment titleFragment;
    private ViewFlipper mFlipper;
    private WebViewerFragment webViewerFragment;
    private GameFragment gameFragment;
    private LastLevelFragment lastLevelFragment;
    private NextLevelFragment newLevelFragment;
    private View mReplayLayout;
    private Button mNextButton;
    private Button mPlayButton;
    private Button mReplayButton;
    /**
     * Screen numbers are 0 title, 1 game, 2 last level results, 3 new level, 4 web viewer and 5
     * game complete; mLastView is where backPressed returns to from the web viewer.
     */
    private int mLastView=0;
    private int mCurrentView=0;

    private ProgressBar mWaitingBar;

    private Game mGame;
    private Levels mLevels;
    private Player mUIPlayer;
    /**
     * Non-null only while a turn-based match is loaded. loadGame, autoSave and the replay screen
     * branch on it.
     */
    private TurnBasedMatch mMatch;
    /**
     * Last failed connection result, kept so that a later sign-in tap can resolve it.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Map chosen in the multiplayer dialog. Its level becomes the match variant once opponents are
     * picked.
     */
    private Levels.Map mMultiplayerMapSelection;
    /**
     * Pending match update. It is filled before each takeTurn or finishMatch call and cleared only
     * when that call succeeds, so onConnected can resend whatever is left. A non-null
     * mMatchUpdateResults marks a pending finish rather than a turn.
     */
    private String mMatchUpdateId;
    private byte[] mMatchUpdateData;
    private String mMatchUpdateParticipantId;
    private ParticipantResult[] mMatchUpdateResults;

    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Order matters here: settings load before any view is touched, all views are wired before
     * showView runs, and the API client exists before a restore path can fetch a match.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!checkGL20Support()) {
            // If the device does not support OpenGL ES 2.0, just bail.
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect OpenGL Version")
                    .setMessage("This application requires OpenGL version 2.0 or greater to run.")
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // Settings come first because the brightness, effects volume and tip logic below read
            // them.
            loadSettings();
            GameThread.initGameThread();
            // The application context is stored in the static field rather than the activity, so
            // the static does not keep this activity alive after it is destroyed.
            Game.applicationContext = getApplicationContext();

            if (Settings.AdjustBrightness) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // A value of 1f sets full brightness for this window only and leaves the system
                // setting alone.
                lp.screenBrightness = 1f;
                getWindow().setAttributes(lp);
            }

            setContentView(R.layout.main_activity);

            FragmentManager fm = getSupportFragmentManager();
            titleFragment = (TitleFragment) fm.findFragmentById(R.id.title_fragment);

            findViewById(R.id.sign_in_button).setOnClickListener(this);
            findViewById(R.id.sign_out_button).setOnClickListener(this);

            gameFragment = (GameFragment) fm.findFragmentById(R.id.game_fragment);
            lastLevelFragment = (LastLevelFragment) fm.findFragmentById(R.id.last_level_fragment);
            newLevelFragment = (NextLevelFragment) fm.findFragmentById(R.id.new_level_fragment);

            mNextButton = (Button) findViewById(R.id.buttonNext);
            // The next button is missing from some layouts. showView and onClick check it for
            // null, and showView shifts page numbers when it is absent.
            if (mNextButton != null) {
                mNextButton.setOnClickListener(this);
            }
            mPlayButton = (Button) findViewById(R.id.buttonPlay);
            mPlayButton.setOnClickListener(this);
            mReplayButton = (Button) findViewById(R.id.buttonReplay);
            mReplayButton.setOnClickListener(this);
            mReplayLayout = findViewById(R.id.layoutReplay);
            mFlipper = (ViewFlipper) findViewById(R.id.game_view_flipper);
            webViewerFragment = (WebViewerFragment) fm.findFragmentById(R.id.webviewer_fragment);
            mWaitingBar = (ProgressBar) findViewById(R.id.waitingBar);

            gameFragment.setEffectsVolume(Settings.EffectsVolume, false);

            mLevels = new Levels();
            mGame = gameFragment.getGame();
            mUIPlayer = gameFragment.getUIPlayer();

            // The client is built once and stored on gameFragment. A later activity instance
            // reuses it and registers itself as listener, which matches the unregister calls in
            // onDestroy.
            if (gameFragment.mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .setViewForPopups(findViewById(android.R.id.content))
                        .build();
                gameFragment.mGoogleApiClient = mGoogleApiClient;
            } else {
                mGoogleApiClient = gameFragment.mGoogleApiClient;
                mGoogleApiClient.registerConnectionCallbacks(this);
                mGoogleApiClient.registerConnectionFailedListener(this);
            }

            // Restores the screen that was showing. Passing reloading true keeps the music that is
            // playing and does not overwrite mLastView.
            if (savedInstanceState != null) {
                mCurrentView = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT);
                mLastView = savedInstanceState.getInt(STATE_LAST_FRAGMENT);
                mResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

                // A game screen with no game in memory reopens the autosave from disk and then
                // shows that same screen.
                if (inGameScreen() && mGame == null) {
                    loadAutoSave(mCurrentView, true);
                } else {
                    showView(mCurrentView, true);
                }
            } else {
                showView(0);
            }

            mLicenseCheckerCallback = new RIFLicenseCheckerCallback();
            String deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(
                    this, new ServerManagedPolicy(this,
                    new AESObfuscator(SALT, getPackageName(), deviceId)),
                    getString(R.string.LK));

            // The result arrives later through RIFLicenseCheckerCallback.
            licenseCheck();
        }
	}

    // Views 1-3 and 5 show a game in progress.
    private boolean inGameScreen() {
        return (mCurrentView >= 1 && mCurrentView <= 3) ||
                mCurrentView == 5;
    }

    @Override
    public void onDestroy() {
        // Releases the license checker before the activity goes away.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        // The retained client outlives this activity, so it must stop calling it back.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    /**
     * Music stops and the game pauses before the autosave, so the stored state is the paused one.
     * autoSave also pushes the state to an active match when it is this player's turn.
     */
    @Override
	public void onPause() {
        if (gameFragment != null) {
            gameFragment.stopMusic();
        }
		if (mGame != null) {
            mGame.pause();
            autoSave();
		}

		super.onPause();
	}

	/**
	 * Reverses onPause, after super.onResume has run.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if (gameFragment != null) {
            gameFragment.resumeMusic();
        }

		if (mGame != null) {
            mGame.resume();
		}
	}

	/**
	 * Connecting is skipped while a resolution is pending or a sign-in tap is being handled,
	 * because onActivityResult reconnects once the resolution returns.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Connect the GoogleApiClient when this Activity starts
        if (!mSignInClicked && !mResolvingError && mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

	/**
	 * Disconnects on every stop, and onStart connects again. The built client itself is kept.
	 */
	@Override
	protected void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
		super.onStop();
	}

    /**
     * Normal navigation, so the target screen's music starts and the screen being left is
     * remembered.
     */
    private void showView(int which) {
        showView(which, false);
    }

    /**
     * Sets up and shows one of the six screens. With reloading false the screen's music starts and
     * the screen being left goes into mLastView. With reloading true both steps are skipped, which
     * lets restores and back from help switch screens without restarting music.
     */
    public void showView(int which, boolean reloading) {
        // A single-player win at level 13 or higher with units left ends the campaign. Screen 5 is
        // shown in place of the results, recursing with reloading false.
        if (which == 2 && mGame != null && !mGame.isMultiplayer() &&
                mGame.getLevel() >= 13 && mGame.getWinner() == mUIPlayer && !mUIPlayer.getUnits().isEmpty()) {
            showView(5);
        } else {
            hideWaitingDialog();
            gameFragment.setMenuVisible(false);

            switch (which) {
                case 0: // title
                    // Leaving to the title autosaves first and then drops the game, player and
                    // match, so later null checks see no game.
                    autoSave();
                    mMatch = null;
                    mGame = null;
                    mUIPlayer = null;
                    if (!reloading) {
                        gameFragment.playMusic(R.raw.title_theme);
                    }
                    break;

                case 1: // game
                    gameFragment.setMenuVisible(true);

                    if (!reloading) {
                        // switch music
                        if (!mGame.isMultiplayer() && mGame.getLevel() >= 13) {
                            gameFragment.playMusic(R.raw.spooky);
                        } else {
                            // Math.random() times 4, truncated, gives 0 to 3 with equal odds; a
                            // result of 3 falls to the default track.
                            switch ((int) (Math.random() * 4)) {
                                case 0:
                                    gameFragment.playMusic(R.raw.spooky);
                                    break;

                                case 1:
                                    gameFragment.playMusic(R.raw.blade_runner);
                                    break;

                                case 2:
                                    gameFragment.playMusic(R.raw.germfactory);
                                    break;

                                default:
                                    gameFragment.playMusic(R.raw.i);
                                    break;
                            }
                        }
                    }
                    break;

                case 2: // last level results
                    if (!reloading) {
                        gameFragment.playMusic(R.raw.heartbeat);
                    }

                    lastLevelFragment.setup(mUIPlayer, mGame, 1);
                    // Next and Play are offered only after a single-player win with surviving
                    // units. The recruit pool for the following level is built here so screen 3 is
                    // ready when Next is tapped.
                    if (!mGame.isMultiplayer() && mGame.getWinner() == mUIPlayer && !mUIPlayer.getUnits().isEmpty()) {
                        int newLevel = mGame.getLevel() + 1;
                        Levels.Map nextMap = mGame.nextMap();
                        int newUnitsAllowed = mUIPlayer.numNewUnits(newLevel);
                        // For example, after winning level 4, newLevel is 5 and numNewUnits(5)
                        // sets how many recruits may be picked from the level 5 pool.
                        newLevelFragment.setup(mUIPlayer.getRecruitPool(newLevel, newUnitsAllowed), newUnitsAllowed, nextMap.name, nextMap.tip);

                        FragmentManager fm = getSupportFragmentManager();
                        // commitAllowingStateLoss lets this run from gameOver's posted runnable
                        // even after the state has been saved, at the cost of this show or hide
                        // not being saved with it.
                        fm.beginTransaction()
                            .show(newLevelFragment)
                            .commitAllowingStateLoss();

                        mReplayLayout.setVisibility(View.GONE);
                        if (mNextButton != null) {
                            mNextButton.setVisibility(View.VISIBLE);
                        }
                        mPlayButton.setVisibility(View.VISIBLE);
                    } else {
                        FragmentManager fm = getSupportFragmentManager();
                        fm.beginTransaction()
                            .hide(newLevelFragment)
                            .commitAllowingStateLoss();

                        if (mNextButton != null) {
                            mNextButton.setVisibility(View.GONE);
                        }
                        mPlayButton.setVisibility(View.GONE);
                        // Single-player offers Replay after a loss or a win with no units left.
                        // Multiplayer shows Rematch only if the match is still active or can be
                        // rematched.
                        if (!mGame.isMultiplayer()) {
                            mReplayButton.setText(R.string.replay_button);
                            mReplayLayout.setVisibility(View.VISIBLE);
                        } else {
                            mReplayButton.setText(R.string.rematch_button);
                            if (mMatch == null || (mMatch.getStatus() != TurnBasedMatch.MATCH_STATUS_ACTIVE &&
                                    !mMatch.canRematch())) {
                                mReplayLayout.setVisibility(View.GONE);
                            } else {
                                mReplayLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                case 3: // new level
                    // On a normal visit the recruit pool was already set up on screen 2, so only a
                    // restore has to rebuild it.
                    if (reloading) {
                        int newLevel = mGame.getLevel() + 1;
                        Levels.Map nextMap = mGame.nextMap();
                        int newUnitsAllowed = mUIPlayer.numNewUnits(newLevel);
                        newLevelFragment.setup(mUIPlayer.getRecruitPool(newLevel, newUnitsAllowed), newUnitsAllowed, nextMap.name, nextMap.tip);
                    }
                    break;

                case 5: // game complete
                    if (!reloading) {
                        gameFragment.playMusic(R.raw.heartbeat);
                    }

                    // Loads the credits section, because screen 5 reuses the web viewer's flipper
                    // page.
                    webViewerFragment.loadHTML("file:///android_asset/html/help.html#credits");
                    showGameCompletionDialog(mUIPlayer.getLevelScore(), mUIPlayer.getTotalScore());
                    break;
            }

            // Screen 4 is never stored in mLastView, so going back from the web viewer lands on a
            // real screen rather than on the web viewer again.
            if (!reloading && mCurrentView != 4) {
                mLastView = mCurrentView;
            }
            mCurrentView = which;

            // game complete shares the web viewer page
            int displayChild = which;
            if (which == 5) {
                displayChild = 4;
            }
            // Example: without a next button, which 3 shows page 2, and which 4 or 5 shows page 3;
            // with the button, 3 shows page 3 and both 4 and 5 show page 4.
            if (displayChild > 2 && mNextButton == null) {
                displayChild -= 1; // layout without a next button has one page fewer
            }
            mFlipper.setDisplayedChild(displayChild);

            ActionBar actionBar = getSupportActionBar();
            // Only the title hides the up arrow; on other screens, home acts as back through
            // onOptionsItemSelected.
            if (mCurrentView == 0) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE |
                        ActionBar.DISPLAY_SHOW_HOME);
            } else {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE |
                        ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            }

            // Menu items depend on mCurrentView and mGame, so the menu is rebuilt after every
            // switch.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Builds the message as HTML with both scores and two store links; Html.fromHtml turns the
     * line breaks and anchors into styled spans.
     */
    private void showGameCompletionDialog(int scoreLevel, int scoreTotal) {
        int icon = R.drawable.ic_launcher;
        String title = getString(R.string.congratulations);
        String message = "Score this level: " + scoreLevel + "<br>Total Score: " + scoreTotal + "<br><br>";

        message += "Thanks for playing Resistance Is Fruitful<br>";
        message += "<a href=\"market://details?id=com.pelrolia.rif\">";
        message += "Rate this game on Google Play Store</a>";
        message += "<br><a href=\"market://details?id=com.pelrolia.rif.premium\">Buy the Premium edition to get six higher levels</a>";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(Html.fromHtml(message));
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // don't do anything
            }
        });

        AlertDialog dialog = builder.create();
        // show() must run first, because the message view exists only after it; the next line is
        // what makes the links tappable.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Ends a game. finishMatch reports a multiplayer result, autoSave writes the finished state,
     * and a single-player win also writes the level save that Replay reloads. The screen switch is
     * posted to the UI thread, so this may be called from another thread.
     */
    public void gameOver(Player winner) {
        finishMatch();
        autoSave();
        if (!mGame.isMultiplayer() && mUIPlayer == winner) {
            SaveGamesDialog.makeLevelSave(this);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                showView(2);
            }
        });
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Save appears only for a single-player game on screen 2 or 3, between levels. The game
     * services item is shown and enabled only while connected, and the other listed items are
     * always shown and enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setMenuItemProps(menu, R.id.action_save_game, mGame != null && !mGame.isMultiplayer() &&
                (mCurrentView == 2 ||
                        mCurrentView == 3), true, false);

        setMenuItemProps(menu, R.id.action_game_services, connectedToGoogle(), connectedToGoogle(), false);
        setMenuItemProps(menu, R.id.action_achievements, true, true, false);
        setMenuItemProps(menu, R.id.action_leaderboards, true, true, false);
        setMenuItemProps(menu, R.id.action_cloud_saves, true, true, false);
        setMenuItemProps(menu, R.id.action_matches, true, true, false);
        setMenuItemProps(menu, R.id.action_settings, true, true, false);
        setMenuItemProps(menu, R.id.action_help, true, true, false);
        setMenuItemProps(menu, R.id.action_credits, true, true, false);
        setMenuItemProps(menu, R.id.action_exit, true, true, false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets visibility and enabled state, then tints the icon: light red when active, otherwise the
     * default or the disabled text colour depending on enabled. findItem needs the id to exist in
     * menu_main_actions.
     */
    private void setMenuItemProps(Menu menu, int id, boolean visible, boolean enabled, boolean active) {
        MenuItem mi = menu.findItem(id);
        mi.setVisible(visible);
        mi.setEnabled(enabled);
        if (active) {
            Util.setIconColor(mi.getIcon(), getResources().getColor(R.color.lightred));
        } else {
            Util.setIconColor(mi.getIcon(), getResources().getColor(enabled ? R.color.primary_text_default_material_dark : R.color.primary_text_disabled_material_dark));
        }
    }

    /**
     * Returns true for each item handled here; unknown ids go to the superclass. Home behaves like
     * the back key.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                backPressed();
                break;

            case R.id.action_achievements:
                showAchievements();
                break;

            case R.id.action_leaderboards:
                // On a game screen, the board for the game's difficulty and level opens; on the
                // title or with no game, the list of all boards opens.
                if (mCurrentView == 0 || mGame == null) {
                    showLeaderboards();
                } else {
                    showLeaderboards(mGame.getDifficulty(), mGame.getLevel());
                }
                break;

            case R.id.action_cloud_saves:
                showCloudSaves();
                break;

            case R.id.action_matches:
                showJoinMultiplayerDialog();
                break;

            case R.id.action_save_game:
                showSaveGameDialog();
                break;

			case R.id.action_help:
				showHelpSection(".");
				break;

			case R.id.action_settings:
                showSettingsDialog();
                break;

			case R.id.action_credits:
				showHelpSection("credits");
				break;

            case R.id.action_debug_mode:
                break;

			case R.id.action_exit:
				finish();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    /**
     * The same SaveGamesDialog serves both load and save. The fragment tag, load or save, is what
     * onDialogSaveSelected checks to choose the action.
     */
    public void showLoadGameDialog() {
        SaveGamesDialog loadDialog = new SaveGamesDialog();
        loadDialog.setLoadDialog(true);
        loadDialog.show(getSupportFragmentManager(), "load");
    }

    private void showSaveGameDialog() {
        SaveGamesDialog saveDialog = new SaveGamesDialog();
        saveDialog.setLoadDialog(false);
        saveDialog.show(getSupportFragmentManager(), "save");
    }

    private void showWaitingDialog() {
        mWaitingBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so showing and hiding it does not shift other views.
     */
    private void hideWaitingDialog() {
        mWaitingBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Opens the Play Games saved-games picker, allows deleting, and lists up to 99 saves. Adding a
     * new save is offered only when a single-player game sits between levels on screen 2 or 3. The
     * choice returns under REQUEST_SAVE_GAME.
     */
    private void showCloudSaves() {
        if (mGoogleApiClient.isConnected()) {
            Intent savedGamesIntent =
                    Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient,
                            "See My Saves",
                            (mGame != null && !mGame.isMultiplayer() && (mCurrentView == 2 ||
                                    mCurrentView == 3)),
                            true,
                            99);
            startActivityForResult(savedGamesIntent, REQUEST_SAVE_GAME);
        }
    }

    /**
     * Loads the page and then switches to screen 4; showView records the screen being left so back
     * can return to it.
     */
    public void showWebViewer(String res) {
        showWaitingDialog();
        webViewerFragment.loadHTML(res);
        hideWaitingDialog();
        showView(4);
    }

    /**
     * A dot means the top of the help page, and any other string becomes an anchor; for example,
     * credits gives help.html#credits.
     */
    public void showHelpSection(String s) {
        if (s.equals(".")) {
            showWebViewer("file:///android_asset/html/help.html");
        } else {
            showWebViewer("file:///android_asset/html/help.html#" + s);
        }
    }

    /**
     * Opens at the last chosen difficulty, with the level choice hidden. The result arrives in
     * onDialogOkClick under the tag newgame.
     */
    public void showNewGameDialog() {
        NewGameDialog newGameDialog = new NewGameDialog();
        newGameDialog.setShowLevel(false);
        newGameDialog.setDifficulty(Settings.LastDifficulty);
        newGameDialog.show(getSupportFragmentManager(), "newgame");
    }

    public void showSettingsDialog() {
        SettingsDialog settingsDialog = new SettingsDialog();
        settingsDialog.show(getSupportFragmentManager(), "settings");
    }

    /**
     * Only when signed in. The chosen map comes back through onDialogOkClick under the tag
     * multiplayergame.
     */
    public void showCreateMultiplayerDialog() {
        if (mGoogleApiClient.isConnected()) {
            MultiplayerGameDialog gameDialog = new MultiplayerGameDialog();
            gameDialog.setLevels(mLevels);
            gameDialog.show(getSupportFragmentManager(), "multiplayergame");
        }
    }

    /**
     * Opens the matches inbox; a match picked there comes back under RC_JOIN_MATCH.
     */
    private void showJoinMultiplayerDialog() {
        if (mGoogleApiClient.isConnected()) {
            Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(mGoogleApiClient);
            startActivityForResult(intent, RC_JOIN_MATCH);
        }
    }

    public void showVideoDialog(String videoName) {
        TutorialDialog tutorialDialog = new TutorialDialog();
        tutorialDialog.setVideoName(videoName);
        tutorialDialog.show(getSupportFragmentManager(), "tutorial");
    }

	/**
	 * Saves only the screen numbers and the resolving flag; the game itself comes back through
	 * gameFragment or the autosave.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(STATE_CURRENT_FRAGMENT, mCurrentView);
        savedInstanceState.putInt(STATE_LAST_FRAGMENT, mLastView);
		savedInstanceState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
	}
	
	/**
	 * The volume keys always adjust the music stream and show the system volume UI. Back on the
	 * title screen falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		AudioManager audio; 
		
		switch(keyCode) { 
        case KeyEvent.KEYCODE_BACK: 
			if (mCurrentView != 0) {
                backPressed();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
	        break;
	        
		case KeyEvent.KEYCODE_VOLUME_UP: 
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); 
			handled = true; 
        break; 
        
		case KeyEvent.KEYCODE_VOLUME_DOWN: 
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); 
			handled = true; 
		break;
		
		default: 
			handled = super.onKeyDown(keyCode, event);
		} 
		
		return handled;
	}

	/**
	 * From the web viewer, this returns to mLastView without restarting music. From the new-level
	 * screen it flips straight to the results page and leaves mLastView unchanged. From anywhere
	 * else it goes to the title, which autosaves and drops the game.
	 */
	private void backPressed() {
		if (mCurrentView == 4) {
			showView(mLastView, true);
		} else if (mCurrentView == 3) {
            mCurrentView = 2;
            mFlipper.setDisplayedChild(mCurrentView);
        } else {
            showView(0);
        }
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveSignInError() {
		// Does nothing unless a failed connection was stored and no resolution is already running.
		// A resolvable error launches the sign-in flow, whose result returns under
		// REQUEST_RESOLVE_ERROR. Otherwise an error dialog shows, and mResolvingError stays true
		// until that dialog is dismissed.
		if (!mResolvingError && mConnectionResult != null) {
            if (mConnectionResult.hasResolution()) {
                try {
                    // The flag is set before launching, so a failure callback during the flow does
                    // not start a second resolution.
                    mResolvingError = true;
                    mConnectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mResolvingError = false;
                    mGoogleApiClient.connect();
                }
            } else {
                showErrorDialog(mConnectionResult.getErrorCode());
                mResolvingError = true;
            }
		}
	}

	/**
	 * Runs on each successful connection. It swaps the sign-in controls, registers for match
	 * updates, opens a match passed in the connection hint, resends any pending update, and
	 * fetches the match for a multiplayer game restored without one.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
        mSignInClicked = false;

        findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.textSignIn).setVisibility(View.GONE);
        findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
        findViewById(R.id.textSignOut).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutSignIn).requestLayout();

        supportInvalidateOptionsMenu();
        titleFragment.enableButtons();

        // Register listener to determine when turns occur
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);

        if (connectionHint != null) {
            // Retrieve the TurnBasedMatch from the connectionHint
            mMatch = connectionHint.getParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH);
            if (mMatch != null) {
                setupMatch();
            }
        }


        // A pending finish takes priority over a pending turn. Both are left by finishMatch or
        // nextMatchTurn when they could not send or their call failed. Here the fields are cleared
        // at once, without waiting for a result.
        if (mMatchUpdateResults != null) {
            Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, mMatchUpdateId, mMatchUpdateData, mMatchUpdateResults);
            mMatchUpdateId = null;
            mMatchUpdateData = null;
            mMatchUpdateResults = null;
        } else if (mMatchUpdateData != null) {
            Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, mMatchUpdateId, mMatchUpdateData, mMatchUpdateParticipantId);
            mMatchUpdateData = null;
            mMatchUpdateId = null;
            mMatchUpdateParticipantId = null;
        }

        // A multiplayer game can be in memory without its match after recreation; the match id
        // stored in the game is used to fetch it again.
        if (mGame != null && mGame.isMultiplayer() && mMatch == null) {
            Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, mGame.getMatchID())
                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.LoadMatchResult loadResult) {
                            if (loadResult != null && loadResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                mMatch = loadResult.getMatch();
                            }
                        }
                    });
        }
    }

	/**
	 * Puts the sign-in controls back as if signed out, and refreshes the menu and title buttons.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
        findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        findViewById(R.id.textSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        findViewById(R.id.textSignOut).setVisibility(View.GONE);
        findViewById(R.id.layoutSignIn).requestLayout();

        supportInvalidateOptionsMenu();
        titleFragment.enableButtons();
    }

	/**
	 * While a resolution runs, later failures are ignored. Otherwise the result is kept and
	 * resolved only after a sign-in tap, so a failure during the automatic connect in onStart just
	 * leaves the sign-in button showing.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!mResolvingError) {
			mConnectionResult = result;
            if (mSignInClicked) {
                resolveSignInError();
            }
		}
	}

	/* Creates a dialog for an error message */
	private void showErrorDialog(int errorCode) {
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		// The code is passed as a fragment argument, so the dialog can rebuild itself after
		// recreation.
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}

	/* Called from ErrorDialogFragment when the dialog is dismissed. */
	public void onDialogDismissed() {
		// Clears the flag so that onStart and sign-in taps can try again.
		mResolvingError = false;
	}

	@Override
	public void onDialogMusicVolumeChange(DialogFragment dialog, float musicVolume) {
        gameFragment.setMusicVolume(musicVolume);
    }

	@Override
	public void onDialogEffectsVolumeChange(DialogFragment dialog, float effectsVolume) {
        gameFragment.setEffectsVolume(effectsVolume, true);
    }

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.buttonReplay:
                // Replay depends on the mode. Multiplayer asks for a rematch, level 1 starts over
                // at the same difficulty, and higher levels reload the level save that gameOver
                // writes after a single-player win.
                if (mGame.isMultiplayer()) {
                    // rematch the same level
                    rematch();
                } else if (mGame.getLevel() == 1) {
					// just start over
					newSinglePlayerGame(mGame.getDifficulty(), 1);
				} else {
					// reload the last level save
                    try {
                        if (loadGame(new FileInputStream(SaveGamesDialog.getLevelSaveFile(SaveGamesDialog.getSaveDir(this))))) {
                            // The reloaded save may hold a finished game, which goes to the
                            // results screen instead of resuming.
                            if (mGame.getGameOver()) {
                                showView(2);
                            } else {
                                showView(1);
                                mGame.resume();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        showError(e);
                    }
                }
				break;

			case R.id.buttonNext:
				// Moving on needs a valid promotion choice; otherwise the promotion prompt is
				// flashed red.
				if (lastLevelFragment.isValidSelection()) {
					showView(3);
				} else {
					new FlashTextTask(500, 3, lastLevelFragment.mSelectPromoteUnitsText).execute(Color.RED);
				}
				break;

			case R.id.buttonPlay:
				// Both selections are checked before anything changes, so an invalid choice leaves
				// the units untouched. On success, the selected units are promoted, the recruits
				// join, the pool is cleared, and the next level is set up and shown. Otherwise the
				// prompt of each invalid side flashes red.
				boolean lastValid = lastLevelFragment.isValidSelection();
				boolean newValid = newLevelFragment.isValidSelection();
				if (newValid && lastValid) {
					List<Unit> promoteUnits = lastLevelFragment.getSelectedUnits();
					for (Unit u : promoteUnits) {
						u.promote();
					}
					mUIPlayer.getUnits().addAll(newLevelFragment.getSelectedUnits());
					mUIPlayer.clearRecruitPool();

					mGame.newLevel();

                    gameFragment.setupGame(mGame, mUIPlayer, true, false, false);

					showView(1);
				} else if (lastValid) {
					new FlashTextTask(500, 3, newLevelFragment.mSelectNewUnitsText).execute(Color.RED);
				} else if (newValid) {
					new FlashTextTask(500, 3, lastLevelFragment.mSelectPromoteUnitsText).execute(Color.RED);
				} else {
					new FlashTextTask(500, 3, lastLevelFragment.mSelectPromoteUnitsText, newLevelFragment.mSelectNewUnitsText).execute(Color.RED, Color.RED);
				}

				break;

			case R.id.sign_out_button:
                // Clearing mSignInClicked first means the failure expected from the reconnect
                // below is only stored, not resolved. The buttons are reset even when not
                // connected.
                mSignInClicked = false;

                if (connectedToGoogle()) {
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    Games.signOut(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient.connect();
                }

                findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                findViewById(R.id.textSignIn).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_out_button).setVisibility(View.GONE);
                findViewById(R.id.textSignOut).setVisibility(View.GONE);
                findViewById(R.id.layoutSignIn).requestLayout();

                supportInvalidateOptionsMenu();
                titleFragment.enableButtons();
				break;

			case R.id.sign_in_button:
                // Sets mSignInClicked so failures get resolved. A failure already stored is
                // resolved now; otherwise the next onConnectionFailed does it.
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                    mSignInClicked = true;
                    resolveSignInError();
				}
				break;

			default:
				break;
		}
	}

    /**
     * Creates a game with two players and keeps the first as the on-screen player, then sets up
     * the fragment and shows the board.
     */
    private void newSinglePlayerGame(GameDifficulty difficulty, int level) {
        mGame = new Game(gameFragment);
        mGame.setDifficulty(difficulty);
        mUIPlayer = mGame.CreatePlayer(false);
        mGame.CreatePlayer(true);
        mGame.newGame(level);

        // A game started at level 1 with tips off turns tips back on and saves that setting, so a
        // new campaign begins with tips.
        if (!Settings.ShowTips && mGame.getLevel() == 1) {
            gameFragment.setShowTips(true);
            saveSettings();
        }
        gameFragment.setupGame(mGame, mUIPlayer, true, false, false);

        showView(1);
    }

    /**
     * Restore path used by onCreate. It reopens the autosave and shows the screen that was
     * showing, passing reloading through so music is not restarted. A missing file only shows a
     * toast.
     */
    private void loadAutoSave(int currentView, boolean isReloading) {
        try {
            if (loadGame(new FileInputStream(SaveGamesDialog.getAutoSaveFile(SaveGamesDialog.getSaveDir(this))))) {
                showView(currentView, isReloading);
            }
        } catch (FileNotFoundException e) {
            showError(e);
        }
    }

    /**
     * Continue path. It reopens the autosave and goes to the results if the game had ended,
     * otherwise to the board, and resumes play.
     */
    public void loadAutoSave() {
        try {
            if (loadGame(new FileInputStream(SaveGamesDialog.getAutoSaveFile(SaveGamesDialog.getSaveDir(this))))) {
                if (mGame.getGameOver()) {
                    showView(2);
                } else {
                    showView(1);
                    mGame.resume();
                }
            }
        } catch (FileNotFoundException e) {
            showError(e);
        }
    }

    private boolean loadGame(InputStream inputStream) {
        return loadGame(inputStream, true);
    }

    /**
     * Decrypts, gunzips and parses a saved game. In single-player, or when mMatch is already set,
     * the parsed game replaces mGame, the viewing player is chosen, gameFragment is set up, and
     * the method returns true. A multiplayer save with no match loaded instead starts fetching the
     * match, or warns when signed out, and returns false. Any exception clears mMatch, mGame and
     * mUIPlayer and returns false.
     */
    private boolean loadGame(InputStream inputStream, final boolean resetView) {
        boolean ret;
        InputStreamReader isr = null;

        try {
            // The AES key comes from a string resource and must be the one saveGame uses. Both
            // sides call Cipher.getInstance with the same transformation, so they share the
            // provider's default mode and padding.
            byte[] codedkey = Base64.decode(getString(R.string.FK), Base64.DEFAULT);
            SecretKey key = new SecretKeySpec(codedkey, 0, codedkey.length, "AES");
            Cipher decrypt = Cipher.getInstance("AES");
            decrypt.init(Cipher.DECRYPT_MODE, key);
            isr = new InputStreamReader(new GZIPInputStream(new CipherInputStream(inputStream, decrypt)));

            Game game = new Game(isr, gameFragment, mMatch == null);

            if (mMatch == null && game.isMultiplayer()) {
                if (connectedToGoogle()) {
                    showWaitingDialog();
                    Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, game.getMatchID())
                            .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                                @Override
                                public void onResult(TurnBasedMultiplayer.LoadMatchResult loadResult) {
                                    if (loadResult != null && loadResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                        mMatch = loadResult.getMatch();
                                        if (mMatch != null) {
                                            setupMatch(resetView);
                                        }
                                    }
                                    hideWaitingDialog();
                                }
                            });
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Not connected")
                            .setMessage("You must sign in to google play services to continue this match.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // Returning false tells callers not to switch screens; once the fetched match
                // arrives, setupMatch reloads its data and shows the screen.
                ret = false;
            } else {
                mGame = game;

                boolean reverseView = false;

                // In a match, the viewing player is the one whose participant id matches this
                // account. Failing that, the first player with no participant id is claimed, which
                // covers a participant who had no id when the game was created. Player id 1 is
                // drawn with the board reversed.
                if (mMatch != null) {
                    String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
                    String myParticipantId = mMatch.getParticipantId(playerId);
                    mUIPlayer = null;

                    for (Player player : mGame.getPlayers()) {
                        if (myParticipantId.equals(player.getParticipantId())) {
                            mUIPlayer = player;
                            player.setGoogleId(playerId);
                            break;
                        }
                    }
                    if (mUIPlayer == null) {
                        for (Player player : mGame.getPlayers()) {
                            if (player.getParticipantId() == null) {
                                mUIPlayer = player;
                                player.setGoogleId(playerId);
                                player.setParticipantId(myParticipantId);
                                break;
                            }
                        }
                    }
                    if (mUIPlayer != null && mUIPlayer.getId() == 1) {
                        reverseView = true;
                    }
                } else {
                    // Offline, the view follows the current player but skips NPCs, so a save taken
                    // during the computer's turn still shows the human side.
                    mUIPlayer = mGame.currentPlayer;
                    if (mUIPlayer.isNPC()) { // show first player non npc
                        for (Player player : mGame.getPlayers()) {
                            if (!player.isNPC()) {
                                mUIPlayer = player;
                                break;
                            }
                        }
                    }
                }

                gameFragment.setupGame(mGame, mUIPlayer, resetView, reverseView, true);
                ret = true;
            }
        } catch (Exception e) {
            mMatch = null;
            mGame = null;
            mUIPlayer = null;

            showError(e);
            e.printStackTrace();
            ret = false;
        } finally {
            // Closing the reader closes the whole chain down to the file. If the reader was never
            // built, the raw input is closed instead.
            try {
                if (isr != null) {
                    isr.close();
                } else {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }

        return ret;
    }

    /**
     * Before the local write, an active match that is on this player's turn is sent the current
     * state as a save-only turn, which keeps the turn with this player. The autosave file is then
     * overwritten; nothing is written when no game is loaded.
     */
    private void autoSave() {
        if (mMatch != null && mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE &&
                mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
            nextMatchTurn(true);
        }

        if (mGame != null) {
            try {
                saveGame(new FileOutputStream(SaveGamesDialog.getAutoSaveFile(SaveGamesDialog.getSaveDir(this))));
            } catch (FileNotFoundException e) {
    			showError(e);
            }
        }
    }

    /**
     * Writes mGame through gzip and AES into outputStream, then re-enables the title buttons on
     * the UI thread. The close in finally writes the gzip trailer and the cipher's last block, and
     * callers such as finishMatch read their byte array only after this returns.
     */
    private void saveGame(OutputStream outputStream) {
        OutputStreamWriter outputWriter = null;

        try {
            byte[] codedkey = Base64.decode(getResources().getString(R.string.FK), Base64.DEFAULT);
            SecretKey key = new SecretKeySpec(codedkey, 0, codedkey.length, "AES");
            Cipher encrypt = Cipher.getInstance("AES");
            encrypt.init(Cipher.ENCRYPT_MODE, key);
            outputWriter = new OutputStreamWriter(new GZIPOutputStream(new CipherOutputStream(outputStream, encrypt)));
            mGame.saveState(outputWriter);

            runOnUiThread(new Runnable() {
                public void run() {
                    titleFragment.enableButtons();
                }
            });
        } catch (Exception e) {  // not IOException - using encryption
            showError(e);
        } finally {
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Opens the chosen cloud save on a background thread, because await() blocks. onPostExecute
     * runs on the UI thread, where the bytes pass through loadGame and the game either resumes or
     * shows its results.
     */
    private void loadSnapshot(SnapshotMetadata snapshotMetadata) {
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                        return Games.Snapshots.open(mGoogleApiClient, snapshotMetadata).await();
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        Snapshot theSnapshot = result.getSnapshot();
                        if (statusGood(result.getStatus()) && readSnapshot(theSnapshot)) {
                            if (mGame.getGameOver()) {
                                showView(2);
                            } else {
                                showView(1);
                                mGame.resume();
                            }
                        }
                    }
                };

        task.execute();
    }

    /**
     * Reads the whole snapshot into memory and hands it to loadGame. The snapshot is discarded and
     * closed in every case, since it was opened only for reading.
     */
    private boolean readSnapshot(Snapshot snapshot) {
        boolean ret;
        ByteArrayInputStream bais;
        try {
            bais = new ByteArrayInputStream(snapshot.getSnapshotContents().readFully());
            ret = loadGame(bais);
        } catch (IOException e) {
            showError(e);
            ret = false;
        }
        Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
        return ret;
    }

    /**
     * Without metadata, a new snapshot is created under a random name; otherwise the given one is
     * reopened. The open happens on a background thread, and the write follows in onPostExecute
     * only if the status is good.
     */
    private void saveSnapshot(SnapshotMetadata snapshotMetadata) {
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                        Snapshots.OpenSnapshotResult result;
                        if (snapshotMetadata == null) {
                            // 281 random bits printed in base 13 give a long name, which makes a
                            // clash with an existing save unlikely. The true flag creates the
                            // snapshot when none has that name.
                            String uniqueName = new BigInteger(281, new Random()).toString(13);
                            result = Games.Snapshots.open(mGoogleApiClient,
                                    "save-" + uniqueName, true).await();
                        } else {
                            result = Games.Snapshots.open(mGoogleApiClient, snapshotMetadata).await();
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        Snapshot theSnapshot = result.getSnapshot();
                        if (!statusGood(result.getStatus())) {
                            return;
                        }

                        String writeReport = writeSnapshot(theSnapshot);

                        Log.i("saving", writeReport);
                    }
                };

        task.execute();
    }

    /**
     * Serialises the game into memory with saveGame, writes those bytes, and commits with a
     * description built from the difficulty's text followed by level and the number, for example
     * level 7. Returns the snapshot's toString for the log.
     */
    private String writeSnapshot(Snapshot snapshot) {
        // Write the new contents to the snapshot.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveGame(baos);
        byte[] saveData = baos.toByteArray();

        snapshot.getSnapshotContents().writeBytes(saveData);

        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(mGame.getDifficulty().toString() + " level " + mGame.getLevel())
                .build();
        Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange);

        return snapshot.toString();
    }

	/**
	 * Settings are gzipped but not encrypted. A missing file or any read error falls back to
	 * defaults, so startup continues either way.
	 */
	private void loadSettings() {
        File f = new File(getFilesDir() + File.separator + "settings");
        if (f.exists()) {
            InputStreamReader isr = null;
            try {
                isr = new InputStreamReader(new GZIPInputStream(openFileInput("settings")));
                Settings.loadState(isr);
            } catch (Exception e) {
                showError(e);
                // load default settings and continue
                Settings.initSettings();
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Settings.initSettings();
        }
	}
	
	/**
	 * Overwrites the private settings file; closing the writer completes the gzip stream.
	 */
	public void saveSettings() {
			OutputStreamWriter outputWriter = null;
			try {
				outputWriter = new OutputStreamWriter(new GZIPOutputStream(openFileOutput("settings", Context.MODE_PRIVATE)));
				Settings.saveState(outputWriter);
			} catch (Exception e) {
		       showError(e);
			} finally {
                if (outputWriter != null) {
                    try {
                        outputWriter.close();
                    } catch (IOException e) {
                    }
                }
            }
    }

    public void setGlowEnabled(boolean glowEnabled) {
        gameFragment.setGlowEnabled(glowEnabled);
    }

    public void setShowTips(boolean showTips) {
        gameFragment.setShowTips(showTips);
    }

	/**
	 * Shows the exception text in a long toast and logs the stack trace instead of rethrowing.
	 */
	public void showError(Exception e) {
		Toast toast = Toast.makeText(this, e.toString(), Toast.LENGTH_LONG);
		toast.show();
		e.printStackTrace();
	}

    /**
     * On failure, shows a toast with the status code and message. Callers go on only when this
     * returns true.
     */
    public boolean statusGood(Status status) {
        boolean ok = true;
        if (!status.isSuccess()) {
            Toast toast = Toast.makeText(this,
                    "Google Play Error: " + status.getStatusCode() + "\n" + status.getStatusMessage(), Toast.LENGTH_LONG);
            toast.show();
            ok = false;
        }
        return ok;
    }

	/**
	 * Dispatches on the dialog tag. A new game stores the chosen difficulty in settings and
	 * starts. A multiplayer setup keeps the chosen map and, when signed in, opens the opponent
	 * picker for exactly one opponent with auto-match allowed.
	 */
	@Override
	public void onDialogOkClick(DialogFragment dialog) {
		if(dialog.getTag().equals("newgame")) {
			NewGameDialog newGameDialog = (NewGameDialog) dialog;
            Settings.LastDifficulty = newGameDialog.getDifficulty();
            saveSettings();

            newSinglePlayerGame(newGameDialog.getDifficulty(), newGameDialog.getLevel());
		} else if (dialog.getTag().equals("multiplayergame")) {
            MultiplayerGameDialog gameDialog = (MultiplayerGameDialog) dialog;
            mMultiplayerMapSelection = gameDialog.getSelectedMap();

            if (connectedToGoogle()) {
                Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 1, 1, true);
                startActivityForResult(intent, RC_SELECT_PLAYERS);
                showWaitingDialog();
            }
		}
	}

	@Override
	public void onDialogCancelClick(DialogFragment dialog) {
		// do nothing
	}

	/**
	 * Tries the board for this difficulty and level, then falls back to the board for the
	 * difficulty; if neither id exists, nothing opens.
	 */
	private void showLeaderboards(GameDifficulty difficulty, int level) {
        if (connectedToGoogle()) {
            String gid = PlayerStats.getLeaderboardGoogleId(difficulty, level);
            if (gid == null) {
                gid = PlayerStats.getLeaderboardGoogleId(difficulty);
            }
            if (gid != null) {
                Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, gid);
                startActivityForResult(intent, RC_LEADERBOARDS);
            }
        }
    }

    private void showLeaderboards() {
        if (connectedToGoogle()) {
            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
            startActivityForResult(intent, RC_LEADERBOARDS);
        }
    }

    private void showAchievements() {
        if (connectedToGoogle()) {
            Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
            startActivityForResult(intent, RC_ACHIEVEMENTS);
        }
    }

    /**
     * The load tag reads the file through loadGame, then resumes or shows the results; the save
     * tag writes the current game into the file.
     */
    @Override
	public void onDialogSaveSelected(DialogFragment dialog, File file) {
		if (dialog.getTag().equals("load")) {
			try {
				 if (loadGame(new FileInputStream(file))) {
                     if (mGame.getGameOver()) {
                         showView(2);
                     } else {
                         showView(1);
                         mGame.resume();
                     }
                 }
			} catch (FileNotFoundException e) {
				showError(e);
			}
		} else if (dialog.getTag().equals("save")) {
			try {
				saveGame(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				showError(e);
			}
		}
	}

    @Override
    public void onDialogZoomChange(DialogFragment dialog, int progress) {
        gameFragment.onDialogZoomChange(dialog, progress);
    }

    @Override
    public void onDialogAngleChange(DialogFragment dialog, int progress) {
        gameFragment.onDialogAngleChange(dialog, progress);
    }

	/**
	 * Routes each result by request code. A reconnect-required result from any Games screen
	 * disconnects the client; a successful sign-in resolution connects it again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Cleared for every result, so a cancelled sign-in can be tried again.
			mResolvingError = false;
			if (resultCode == RESULT_OK) {
                mSignInClicked = false;
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
			}
        } else if (requestCode == RC_LEADERBOARDS) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                mGoogleApiClient.disconnect();
            }
        } else if (requestCode == RC_ACHIEVEMENTS) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                mGoogleApiClient.disconnect();
            }
        } else if (requestCode == REQUEST_SAVE_GAME) {
            if (resultCode ==
                    GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                mGoogleApiClient.disconnect();
            } else if (data != null) {
                // The picker returns either an existing save to load or a request for a new one,
                // which is written from the current game.
                if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata =
                            data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);

                    loadSnapshot(snapshotMetadata);
                } else if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {
                    // Create a new snapshot named with a unique string
                    saveSnapshot(null);
                }
            }
        } else if (requestCode == RC_SELECT_PLAYERS) {
            // Get the playerIds from the appropriate Intent extra
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                mGoogleApiClient.disconnect();
            } else if (resultCode != RESULT_OK) {
                // user canceled
                hideWaitingDialog();
            } else {
                // The invitees come from the opponent picker. Automatch criteria are added only
                // when at least one auto-match player was requested.
                final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

                // Get the automatch criteria
                int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

                // create the automatch criteria
                Bundle autoMatchCriteria = null;
                if (minAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                                    minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                }

                // The variant carries the map level, so each participant builds the same map. For
                // example, a selected map with level 3 gives variant 3, and no selection defaults
                // to 1.
                int variant = 1;
                if (mMultiplayerMapSelection != null) {
                    variant = mMultiplayerMapSelection.level;
                }

                // create the game for the specified players
                TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                        .addInvitedPlayers(invitees)
                        .setAutoMatchCriteria(autoMatchCriteria)
                        .setVariant(variant)
                        .build();

                // On success, the new match goes to setupMatch, which builds a fresh game because
                // a new match carries no data.
                Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc)
                        .setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                                if (statusGood(result.getStatus())) {
                                    mMatch = result.getMatch();
                                    setupMatch();
                                }
                            }
                        });
            }
        } else if (requestCode == RC_JOIN_MATCH) {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                mGoogleApiClient.disconnect();
            } else if (resultCode != RESULT_OK) {
                // user canceled
                hideWaitingDialog();
            } else {
                TurnBasedMatch match = data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
                mMatch = match;
                if (match != null) {
                    setupMatch();
                }
            }
        }
    }

    /**
     * Only runs when the match allows a rematch; the new match replaces mMatch and goes through
     * setupMatch.
     */
    public void rematch() {
        if (mMatch != null && mMatch.canRematch()) {
            showWaitingDialog();

            Games.TurnBasedMultiplayer.rematch(mGoogleApiClient, mMatch.getMatchId())
                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                            hideWaitingDialog();
                            if (statusGood(result.getStatus())) {
                                mMatch = result.getMatch();
                                setupMatch();
                            }
                        }
                    });
        }
    }

    /**
     * Returns the participant after this player in the match's list. Past the end, it wraps to the
     * first only when no auto-match slots remain, and otherwise returns null, which leaves the
     * turn to auto-match. Example: with ids p1 and p2 and this player p2, index 2 is past the end,
     * so the result is p1 when the slots are full.
     */
    private String getNextParticipantId() {
        String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        String myParticipantId = mMatch.getParticipantId(playerId);
        ArrayList<String> participantIds = mMatch.getParticipantIds();

        int desiredIndex = -1;
        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(myParticipantId)) {
                desiredIndex = i + 1;
            }
        }

        return desiredIndex < participantIds.size() ? participantIds.get(desiredIndex) :
                mMatch.getAvailableAutoMatchSlots() <= 0 ?
                        participantIds.get(0) : null;
    }

    private void setupMatch() {
		setupMatch(true);
    }

	/**
	 * Turns mMatch into a game. A match with no data is new: this player creates the game and
	 * takes the first slot, the opponent gets the first other participant id if any, the map comes
	 * from the variant, and the initial state is sent as a save-only turn. Otherwise the match
	 * data goes through loadGame and the right screen is shown.
	 */
	private void setupMatch(boolean resetView) {
        byte[] gameData = mMatch.getData();

        if (gameData == null) {
            String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
            String myParticipantId = mMatch.getParticipantId(playerId);
            ArrayList<String> participantIds = mMatch.getParticipantIds();

            // New multiplayer game - create game and mark as ours
            mGame = new Game(gameFragment, mMatch.getMatchId());
            mUIPlayer = mGame.CreatePlayer(playerId, myParticipantId);

            Player oppPlayer = mGame.CreatePlayer(false);
            for (String partId : participantIds) {
                if (!partId.equals(myParticipantId)) {
                    oppPlayer.setParticipantId(partId);
                    break;
                }
            }

            mGame.newGame(mLevels.getMultiPlayerMap(mMatch.getVariant()));
            gameFragment.setupGame(mGame, mUIPlayer, resetView, false, true);
            // A negated resetView is passed as reloading, so an update arriving during play, where
            // resetView is false, refreshes the board without restarting music.
            showView(1, !resetView);
            nextMatchTurn(true);
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(gameData);

            if (loadGame(bais, resetView)) {
                if (mGame.getGameOver()) {
                    showView(2, !resetView);

                } else {
                    // If the match says it is this player's turn but the loaded game's current
                    // player is someone else, the state is sent on with a normal turn to the
                    // opposition.
                    if (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN &&
                            mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE && mUIPlayer != mGame.currentPlayer) {
                        nextMatchTurn();
                    }

                    showView(1, !resetView);

                    // Play resumes only when it is this player's move.
                    if (mUIPlayer == mGame.currentPlayer) {
                        mGame.resume();
                    }
                }
                // A completed match that still shows this player's turn is confirmed with
                // finishMatch.
                if (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN &&
                        mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                    Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, mMatch.getMatchId());
                }
            }
        }
    }

    /**
     * For multiplayer, serialises the final state, marks the winner as WIN and everyone else as
     * LOSS, and sends it when connected with a match loaded. The pending fields stay set until
     * success, so onConnected can resend them. Single-player games do nothing here.
     */
    private void finishMatch() {
        if (mGame.isMultiplayer()) {
            mMatchUpdateId = mGame.getMatchID();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            saveGame(baos);
            mMatchUpdateData = baos.toByteArray();

            // One result per player in player order, with no placing reported; for example, two
            // players give a two-element array holding one WIN and one LOSS.
            mMatchUpdateResults = new ParticipantResult[mGame.getPlayers().size()];
            int index = 0;
            for (Player p : mGame.getPlayers()) {
                if (p == mGame.getWinner()) {
                    mMatchUpdateResults[index++] = new ParticipantResult(p.getParticipantId(), ParticipantResult.MATCH_RESULT_WIN, ParticipantResult.PLACING_UNINITIALIZED);
                } else {
                    mMatchUpdateResults[index++] = new ParticipantResult(p.getParticipantId(), ParticipantResult.MATCH_RESULT_LOSS, ParticipantResult.PLACING_UNINITIALIZED);
                }
            }

            if (connectedToGoogle() && mMatch != null) {
                Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, mMatchUpdateId, mMatchUpdateData, mMatchUpdateResults)
                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                            if (statusGood(result.getStatus())) {
                                mMatchUpdateId = null;
                                mMatchUpdateData = null;
                                mMatchUpdateResults = null;
                                mMatch = result.getMatch();
                            }
                        }
                    });
            }
        }
    }

    public void nextMatchTurn() {
        nextMatchTurn(false);
    }

    /**
     * Sends the current state as a turn. With saveStateOnly, this player is named as next, which
     * stores progress while keeping the turn here; otherwise the opposition player gets the turn.
     * Like finishMatch, the update stays pending until the call succeeds.
     */
    private void nextMatchTurn(final boolean saveStateOnly) {
        if (mGame.isMultiplayer()) {
            mMatchUpdateId = mGame.getMatchID();
            if (saveStateOnly) {
                mMatchUpdateParticipantId = mUIPlayer.getParticipantId();
            } else {
                mMatchUpdateParticipantId = mUIPlayer.getOppositionPlayer().getParticipantId();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            saveGame(baos);

            mMatchUpdateData = baos.toByteArray();

            if (connectedToGoogle() && mMatch != null) {
                Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, mMatchUpdateId, mMatchUpdateData,
                        mMatchUpdateParticipantId)
                        .setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                                if (statusGood(result.getStatus())) {
                                    mMatchUpdateData = null;
                                    mMatchUpdateId = null;
                                    mMatchUpdateParticipantId = null;

                                    mMatch = result.getMatch();
                                }
                            }
                        });
            }
        }
    }

    /**
     * True if the Google API client exists and is connected.
     */
    public boolean connectedToGoogle() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    /**
     * Static, so the framework can recreate it without an outer instance. The error code arrives
     * through its arguments, and dismissing it clears mResolvingError in the activity.
     */
    public static class ErrorDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and retrieve the appropriate dialog
			int errorCode = getArguments().getInt(DIALOG_ERROR);
			return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			((MainActivity) getActivity()).onDialogDismissed();
		}
	}

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
    }

    /**
     * An update for the loaded match reloads it with resetView false, so the view is not reset;
     * updates for other matches only show a toast.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        if (mMatch != null && mMatch.getMatchId().equals(match.getMatchId())) {
            // make sure latest game data is loaded
            mMatch = match;
            setupMatch(false);
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.match_updated, getString(R.string.game_services)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Asks EGL for configs that can render OpenGL ES 2.0, and any matching config counts as
     * support. Up to 10 configs are fetched, but only the count is read. The display is terminated
     * afterwards because it was opened only for this query.
     */
    private boolean checkGL20Support() {
        // Create an EGL instance and an EGL 10 instance, then initialize the 10 instance.
        EGL egl = EGLContext.getEGL();
        EGL10 egl10 = (EGL10) egl;
        EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl10.eglInitialize(display, version);

        // Get some configurations by complete a config attribute array
        int[] configAttribs = new int[]{
                EGL10.EGL_RENDERABLE_TYPE, MultisampleConfigChooser.EGL_GLES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[10];
        int[] num_config = new int[1];
        egl10.eglChooseConfig(display, configAttribs, configs, 10, num_config);
        egl10.eglTerminate(display);

        return num_config[0] > 0;
    }

    /**
     * Starts an asynchronous check. The callback can arrive off the UI thread, so
     * RIFLicenseCheckerCallback posts its UI work with runOnUiThread.
     */
    private void licenseCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * An allowed result only logs. A denial shows a non-cancelable dialog that offers the store
     * page or exit. An application error shows a toast. Both UI paths return early if the activity
     * is already finishing.
     */
    private class RIFLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            // Should allow user access.
            Log.i("Licensing", "License check passed");
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.i("Licensing","License check failed: " + String.valueOf(policyReason));
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.license_check_dialog_title))
                            .setPositiveButton(getString(R.string.license_play_store_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(marketIntent);
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.license_exit_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                // Any key event on the dialog finishes the activity, so back
                                // cannot dismiss the dialog and return to the game.
                                @SuppressWarnings("deprecation")
								@Override
                                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                                    Log.i("Licensing", "Key Listener");
                                    finish();
                                    return true;
                                }
                            });
                    // RETRY means no definite answer was received, so a recheck button calls
                    // licenseCheck again; any other reason gets the not-licensed message.
                    if (policyReason == Policy.RETRY) {
                        db.setMessage(getString(R.string.license_retry));
                        db.setNeutralButton(getString(R.string.license_recheck_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                licenseCheck();
                            }
                        });
                    } else {
                        db.setMessage(getString(R.string.license_not_licensed));
                    }

                    final Dialog d = db.create();
                    d.show();
                }
            });
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // The license checker library was set up or called incorrectly.
            final String result = String.format(getString(R.string.licensing_error),errorCode);
            Log.e("Licensing", "License check error: " + String.valueOf(errorCode));
            runOnUiThread(new Runnable() {
                public void run() {
                    showError(new Exception(result));
                }
            });

        }
    }

    protected void restartTutorialMessages() {
        gameFragment.restartTutorialMessages();
    }
}
