/*
 * Runs the in-game screen, linking touch gestures, the action bar, sound and music to an OpenGL
 * map view and a set of status text views. Game-event callbacks play sounds and start renderer
 * animations, then hold the calling thread in 30 ms wait loops on this fragment's monitor until
 * the animation or sound time has passed. View updates from those callbacks are posted to the UI
 * thread. Touches pass through a scale detector and a gesture detector into UIAction, a small
 * state machine that previews moves or shots and then hands the chosen action to GameThread.
 * setupGame must supply the game and the local player before selection, menu or tutorial code
 * runs; if it arrives before the views exist, the remaining setup waits for onCreateView. A
 * numbered tutorial step limits which actions are allowed, picks the tip shown and makes menu
 * buttons flash.
 */
package com.pelrolia.rif;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.pelrolia.rif.common.AppTextView;
import com.pelrolia.rif.common.Util;
import com.pelrolia.rif.common.ZoomDialog;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.GameCallback;
import com.pelrolia.rif.game.GameDifficulty;
import com.pelrolia.rif.game.GameThread;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.TargetInfo;
import com.pelrolia.rif.game.Unit;
import com.pelrolia.rif.game.World;
import com.pelrolia.rif.gfx.OGLSurfaceView;
import com.pelrolia.rif.stats.PlayerStats;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Serves as its own listener for touches, surface lifecycle, zoom dialog changes, music player
 * errors and tip button clicks, so one instance holds all UI state.
 */
public class GameFragment extends Fragment 
	implements GameCallback, View.OnTouchListener, SurfaceHolder.Callback, ZoomDialog.ZoomDialogListener,
		MediaPlayer.OnErrorListener, View.OnClickListener {

	/**
	 * Records one tapped cell, the unit standing there, and pcUnit, which is that same unit only
	 * when the UI player owns it and null otherwise. The fields never change, but the can* checks
	 * read live fragment state (whose turn it is, the tutorial step), so their answers can change
	 * after the selection is built.
	 */
	public class Selection {
		public final Point currentCell;
		public final Unit unit;
		public final Unit pcUnit;
		
		private Selection(Point cell, Unit unit, Unit pcUnit) {
			this.currentCell = cell;
			this.unit = unit;
			this.pcUnit = pcUnit;
		}
		
		/**
		 * Looking is allowed with no tutorial (step 0), at the free-play step 4 or at the look
		 * step 1. For example, during step 3 (shoot) this returns false even for a unit that could
		 * look.
		 */
		public boolean canLook() {
			return 
				(mUIPlayer == mGame.currentPlayer) &&
				(pcUnit != null) &&
				pcUnit.canLook() &&
				(mCurrentTutorialMessage == 0 || mCurrentTutorialMessage == 4 || mCurrentTutorialMessage == 1);
		}

		/**
		 * Same gate as canLook, but the tutorial steps that permit moving are 0, 4 and the move
		 * step 6.
		 */
		public boolean canMove() {
			return 
				(mUIPlayer == mGame.currentPlayer) &&
				(pcUnit != null) &&
				(pcUnit.canMove()) &&
				(mCurrentTutorialMessage == 0 || mCurrentTutorialMessage == 4 || mCurrentTutorialMessage == 6);
		}

		/**
		 * Same gate again; the steps that permit shooting are 0, 4 and the shoot step 3.
		 */
		public boolean canShoot() {
			return 
				(mUIPlayer == mGame.currentPlayer) &&
				(pcUnit != null) &&
				(pcUnit.canShoot()) &&
				(mCurrentTutorialMessage == 0 || mCurrentTutorialMessage == 4 || mCurrentTutorialMessage == 3);
		}
	}
	
	// Bundle save constants
	
	private static final String STATE_CURRENT_MUSIC_RESID = "MusicResID";
	/**
	 * Bundle keys for the music track and its playback position, written in onSaveInstanceState
	 * and read back in onCreate.
	 */
	private static final String STATE_CURRENT_TRACK_POS = "TrackPosition";

	// Instance variables
	
    private Game mGame;

    /**
     * Zero means no track is remembered, which makes resumeMusic do nothing.
     */
    private int mCurrentMusicResID;
	/**
	 * -1 until a position is first saved or stopped; resumeMusic needs a value of zero or more, so
	 * music is not resumed before that.
	 */
	private int mCurrentTrackPosition = -1;

    private Sound mSound;

    /**
     * Handed to each PlayerStats call; it is not assigned anywhere in this class.
     */
    GoogleApiClient mGoogleApiClient;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps its fields (game, sounds, music player) when the activity is
        // recreated, and onCreate is not called again then. The bundle restore below therefore
        // only runs when the fragment itself is rebuilt.
        setRetainInstance(true);
        
        setHasOptionsMenu(true);

    	mScaleDetector = new ScaleGestureDetector(this.getActivity(), new ScaleListener());
    	mGestureDetector = new GestureDetectorCompat(this.getActivity(), new GestureListener());
    	// The detector's own long press is turned off because onDown schedules a cancellable
    	// long-press runnable on mUIHandler.
    	mGestureDetector.setIsLongpressEnabled(false);

    	// Sound is built from the application context, so it is not tied to one activity instance.
    	mSound = new Sound(Game.applicationContext);
    	
    	if(savedInstanceState != null) {
    		mCurrentMusicResID = savedInstanceState.getInt(STATE_CURRENT_MUSIC_RESID);
    		mCurrentTrackPosition = savedInstanceState.getInt(STATE_CURRENT_TRACK_POS);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) { 
	    super.onSaveInstanceState(savedInstanceState);
    
	    savedInstanceState.putInt(STATE_CURRENT_MUSIC_RESID, mCurrentMusicResID);
	    // Saves 0 as the position when no music player exists, so a later resume starts the track
	    // from the beginning.
	    savedInstanceState.putInt(STATE_CURRENT_TRACK_POS, (mMusicPlayer == null ? 0 : mMusicPlayer.getCurrentPosition()));
    }
    
    @Override
    public void onDestroy() {
    	// Stops the shared game thread and clears the static reference before the audio objects
    	// are released.
    	GameThread.current.quit();
    	GameThread.current = null;
    	
        // Each try/finally clears the field even if release throws, so later calls see null rather
        // than a released object.
        if(mSound != null) {
       		try {
       			mSound.release();
       		} finally {
       			mSound = null;
       		}
        }
        
        if(mMusicPlayer != null) {
       		try {
       			mMusicPlayer.stop();
       			mMusicPlayer.release();
       		} finally {
       			mMusicPlayer = null;
       		}
        }
        
    	super.onDestroy();
    }
    
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds rootView to container.
        final View rootView = inflater.inflate(R.layout.game_fragment, container, false);
        
        // GLSurfaceView
        
        mSurface = (OGLSurfaceView) rootView.findViewById(R.id.game_surface);
        // Every touch on the map goes through onTouch, which feeds the scale and gesture detectors
        // before the surface's own handling.
        mSurface.setOnTouchListener(this);
        
        // Mouse-wheel and other generic motion events are only wired up on platforms that support
        // them.
        attachGenericMotionListener(mSurface);
        
        mSurfaceHolder = mSurface.getHolder();
        // Registering here makes surfaceChanged redraw the map after each size or format change.
        mSurfaceHolder.addCallback(this);

        // Unit view

        textName = (TextView) rootView.findViewById(R.id.textRank);
        textWeapon = (TextView) rootView.findViewById(R.id.textWeapon);
        mUnitInfoView = rootView.findViewById(R.id.unitInfoBar);

        textLookSkill = (TextView) rootView.findViewById(R.id.textLookSkill);
        textMoveSkill = (TextView) rootView.findViewById(R.id.textMoveSkill);
        textShootSkill = (TextView) rootView.findViewById(R.id.textShootSkill);
        textMovesRemaining = (TextView) rootView.findViewById(R.id.textMovesRemaining);

        textHitChanceLabel = (TextView) rootView.findViewById(R.id.textHitChanceLabel);
        // The hit-chance label and value stay hidden until a shot target is previewed through
        // postTargetCell.
        textHitChanceLabel.setVisibility(View.INVISIBLE);
        textHitChance = (TextView) rootView.findViewById(R.id.textHitChance);
        textHitChance.setVisibility(View.INVISIBLE);

        textScore = (TextView) rootView.findViewById(R.id.textScore);

        // Map cell view

        textMapCell = (TextView) rootView.findViewById(R.id.textMapCell);

        // Message views
        
        textWaitingForPlayers = (TextView) rootView.findViewById(R.id.textWaitingForPlayers);
        textWaitingForPlayers.setVisibility(View.INVISIBLE);

        textTurnMessage = (TextView) rootView.findViewById(R.id.textTurnMessage);
        textTurnMessage.setVisibility(View.INVISIBLE);
        
        textGeneralMessage = (AppTextView) rootView.findViewById(R.id.textGeneralMessage);
        textGeneralMessage.setVisibility(View.INVISIBLE);

        // Debug info
        
        textDebugInfo = (TextView) rootView.findViewById(R.id.textDebugInfo);
        // The debug text is cleared here and only filled by updateDebugInfo.
        textDebugInfo.setText("");
        
        // Tutorial tips
        
        mTipsView = rootView.findViewById(R.id.layoutTips);
        
		mNextTip = (ImageButton) rootView.findViewById(R.id.btnNextTip);
        mNextTip.setOnClickListener(this);

        mLastTip = (ImageButton) rootView.findViewById(R.id.btnLastTip);
        mLastTip.setOnClickListener(this);

        mCloseTips = (ImageButton) rootView.findViewById(R.id.btnCloseTips);
        mCloseTips.setOnClickListener(this);

        mTextTips = (AppTextView) rootView.findViewById(R.id.textTips);
        
        mTextTipsLabel = (TextView) rootView.findViewById(R.id.textTipsLabel);
        
        // Applies the persisted tips setting. When the view is recreated around an existing
        // retained game, the tutorial message stored in the game is shown again.
        if(Settings.ShowTips) {
            setTipNo(mCurrentTip);
        	mTipsView.setVisibility(View.VISIBLE);

        	if(mGame != null && mGame.tutorialMessage != 0) {
        		setTutorialMessage(mGame.tutorialMessage);
        	}
        } else {
        	mTipsView.setVisibility(View.GONE);
        }
        
        // GLSurfaceView setup
        
        mSurface.mRenderer.setGame(mGame);
        
        // setupGame called before the views existed only set this flag. The selection and view
        // refresh it skipped happen here.
        if(mNeedsGameSetup) {
        	// The flag is cleared before the deferred setup runs, so the setup is done only once
        	// per setupGame call.
        	mNeedsGameSetup = false;
        	
    	    setDefaultSelection();
    		postSelectionChanged();
    		postPlayerChange();
    		postScore();
    		updateSurface();
        	
        }
        
        return rootView;
    }
	
	// GenericMotionListener for API 12 and higher
    
	private Object mGenericMotionListener;
	
    @SuppressLint("NewApi")
	private void attachGenericMotionListener(View view) {
    	// setOnGenericMotionListener exists only from API 12, so older platforms never create the
    	// listener. It is attached to mSurface, which must already be assigned.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		mGenericMotionListener = new GenericMotionListenerV12();
    		mSurface.setOnGenericMotionListener((View.OnGenericMotionListener) mGenericMotionListener);
        }
    }    
    
    @Override
    public void onClick(View v) {
    	
    	// Closing the tips turns the setting off, ends the tutorial, saves settings and redraws.
    	// Next and previous change mCurrentTip, and setTipNo wraps it back into range.
    	switch(v.getId()) {
    	
    	case (R.id.btnCloseTips):
    		setShowTips(false);
    		setTutorialMessage(0);
       		MainActivity activity = (MainActivity) getActivity();
    		if(activity != null)
    			activity.saveSettings();
    		updateSurface();
    		break;
    		
    	case (R.id.btnNextTip):
    		setTipNo(++mCurrentTip);
    		break;
    		
    	case (R.id.btnLastTip):
    		setTipNo(--mCurrentTip);
    		break;
    		
    	default:
    		break;
    	}
    	return;
    }

    /**
     * Loads the tip text, label and icon arrays once, then wraps the index into range: with 5
     * tips, -1 becomes 4 and 5 becomes 0. Tips 3 to 6 also flash menu buttons 1 to 4 three times
     * each; for example, tip 3 flashes the look button, matching how setTutorialMessage pairs each
     * step with a tip.
     */
    private void setTipNo(int tip) {
    	
    	if(mTipStrings == null) {
    		Resources res = getResources();
    		mTipStrings = res.getStringArray(R.array.tips_array);
    		mTipLabelStrings = res.getStringArray(R.array.tip_labels_array);
    		mTipIcons = res.obtainTypedArray(R.array.tip_icons);
    	}
    	
    	int numTips = mTipStrings.length;
    	
    	while(tip < 0) tip += numTips;
    	while(tip >= numTips) tip -= numTips;
    	// The wrapped index is stored back so that later next and previous clicks step from the
    	// tip actually shown.
    	mCurrentTip = tip;
    	
    	mTextTips.setText(mTipStrings[tip]);
    	
       	// Tips with no entry in the label array fall back to the generic tips label string.
       	if(tip < mTipLabelStrings.length)
    		mTextTipsLabel.setText(mTipLabelStrings[tip]);
    	else
    		mTextTipsLabel.setText(getString(R.string.tips_label));

    	// A resource id of 0 in the icon array means the tip has no icon, so any old icon is
    	// removed.
    	int id = mTipIcons.getResourceId(tip, 0);
    	if(id > 0) {
	    	Drawable d = getResources().getDrawable(id);
	    	float pixels = mTextTipsLabel.getTextSize();
	    	// Scales the icon to 1.5 times the label text size. For example, 20 px text and a 40
	    	// px tall drawable give a scale of 0.75, so the icon is drawn 30 px tall with its
	    	// width scaled the same way.
	    	float scaleFactor = 3f * pixels / 2f / d.getIntrinsicHeight();
    		d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * scaleFactor), (int)(d.getIntrinsicHeight() * scaleFactor));
    		mTextTipsLabel.setCompoundDrawables(d, null, null, null);
    	} else {
    		mTextTipsLabel.setCompoundDrawables(null, null, null, null);
    	}
    	
    	mTextTips.setHtmlText(mTipStrings[tip]);
    	
    	// Support the tips by flashing a button...
    	
    	if(tip > 2 && tip < 7)
    		setFlashButton(tip - 2, 3);
    }
    
    /**
     * Selects the first unit of the UI player, or leaves the selection alone if that player has no
     * units; mUIPlayer must already be set.
     */
    private void setDefaultSelection() {
    	if(!mUIPlayer.getUnits().isEmpty()) {
    		Unit firstUnit = mUIPlayer.getUnits().get(0);
    		newSelection(new Point(firstUnit.getPosition()));
    	}
    	return;
    }

    /**
     * A null cell is ignored. At tutorial step 2 (select), choosing one of your own units that can
     * still move moves the tutorial on to step 3. A new Selection is built when the cell or the
     * unit on it differs, so calling this again for the same cell picks up a unit that has died or
     * arrived.
     */
    private void newSelection(Point cell) {
    	if(cell != null) {
	    	World world = mGame.getWorld();
	    	Unit unit = world.getUnitAtPoint(cell);
	
	    	if((mCurrentTutorialMessage == 2) && (unit != null) && (unit.getPlayer().isUIPlayer()) && (unit.canMove()))
	    		setTutorialMessage(3);
	
	    	if(mSelection == null || !cell.equals(mSelection.currentCell) || unit != mSelection.unit) {
	    		mSelection = new Selection(cell, unit, (unit != null && unit.getPlayer() == mUIPlayer ? unit : null));
	    		postSelectionChanged();
	    	}
    	}
    	return;
    }
    
    /**
     * Callbacks can arrive off the UI thread, so the view refresh is posted. Nothing happens when
     * the fragment is detached.
     */
    private void postSelectionChanged() {
		FragmentActivity activity = GameFragment.this.getActivity();
		if(activity != null) {
		    activity.runOnUiThread(new Runnable() { public void run() { selectionChanged(); } });		    
		}
    }

    private void postScore() {
		FragmentActivity activity = GameFragment.this.getActivity();
		if(activity != null && mUIPlayer != null)
		    activity.runOnUiThread(new Runnable() { public void run() { textScore.setText(String.valueOf(mUIPlayer.getTotalScore())); } });
    }
	
    private void postPlayerChange() {
		FragmentActivity activity = GameFragment.this.getActivity();
		if(activity != null) {
		    activity.runOnUiThread(new Runnable() { 
		    	public void run() { 
		    		// The waiting message appears only in multiplayer while another player has the
		    		// turn.
		    		if(mUIPlayer != null && mGame.isMultiplayer() && (mUIPlayer != mGame.currentPlayer))
		    			textWaitingForPlayers.setVisibility(View.VISIBLE);
		    		else
		    			textWaitingForPlayers.setVisibility(View.INVISIBLE);
		    	} 
		    });
		}
    }
	
	/**
	 * Rebuilds the action menu so its enabled states follow the new selection, then fills the unit
	 * bar. In debug mode any selected unit is shown; otherwise only a unit the UI player owns.
	 */
	private void selectionChanged() {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			activity.supportInvalidateOptionsMenu();
			
			Unit unit = null;
			if(mSelection != null)
				unit = (Game.DEBUG_MODE ? mSelection.unit : mSelection.pcUnit);
			
            if(unit != null) {
	        	textName.setText(unit.getRankName() + " " + unit.getName());
	        	textWeapon.setText(unit.getWeaponName());
	        	
	        	// Cuts each range to one decimal place without rounding: 3.47 becomes 34.7, then
	        	// 34, then 3.4.
	        	textLookSkill.setText("" + ((int)(unit.getLookRange() * 10f)) / 10f);
	        	textMoveSkill.setText("" + ((int)(unit.getMoveRange() * 10f)) / 10f);
	        	textShootSkill.setText("" + ((int)(unit.getShootRange() * 10f)) / 10f);
	
	        	// Remaining moves show only while the unit is partway through its move; for
	        	// example, a range of 5 with 3 left shows "(3)".
	        	if(!unit.getMoved() && (unit.getRemainingMoves() != unit.getMoveRange())) {
	        		textMovesRemaining.setText("(" + (int)unit.getRemainingMoves() + ")");
	        		textMovesRemaining.setVisibility(View.VISIBLE);
	        	} else {
	        		textMovesRemaining.setVisibility(View.INVISIBLE);
	        	}
	        	
	        	mUnitInfoView.setVisibility(View.VISIBLE);

        	} else {
        		mUnitInfoView.setVisibility(View.INVISIBLE);
        	}
		}
	}
    
    private void postTargetCell(TargetInfo ti) {
		FragmentActivity activity = GameFragment.this.getActivity();
		if(activity != null)
		    activity.runOnUiThread(new Runnable() { public void run() { targetCell(ti); } });
    }
	
    private void targetCell(TargetInfo ti) {
    	if(ti != null) {
        	// hitChance is a fraction, shown as a rounded percentage: 0.456 gives 45.6, shown as
        	// "46%".
        	textHitChance.setText(Math.round(ti.hitChance * 100f) + "%");
        	textHitChanceLabel.setVisibility(View.VISIBLE);
        	textHitChance.setVisibility(View.VISIBLE);
    	} else {
            textHitChanceLabel.setVisibility(View.INVISIBLE);
            textHitChance.setVisibility(View.INVISIBLE);
    	}
    	return;
    }
    
    /**
     * The GL surface needs the fragment's resume and pause passed on to it so that its render
     * thread starts and stops with the fragment.
     */
    public void onResume() {
    	super.onResume();
    	mSurface.onResume();
    }
    
    public void onPause() {
    	super.onPause();
    	mSurface.onPause();
    }

    public void mapVisibilityChange() {
    	mSurface.mapVisibilityChange();
    }
    
    /**
     * Passes the current selection and player to the renderer and asks for a frame. The callbacks'
     * wait loops call it every 30 ms to drive animations.
     */
    public void updateSurface() {
    	mSurface.mRenderer.prepareDraw(mSelection, mUIPlayer);
    	mSurface.requestRender();
    	Log.d("updateSurface()", "call mSurface.requestRender()");
    }
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		updateSurface();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { }

	/**
	 * Redraws after a look, refreshes the info bar if the looking unit is selected, and plays the
	 * look sound only for the UI player's units. In the tutorial, step 1 goes to step 2 while
	 * moves remain; if no unit can move, any active step jumps to 5 (end turn).
	 */
	public void unitLooked(Unit unit) {	
    	updateSurface();
    	
    	if(mSelection.unit == unit)
    		postSelectionChanged();
    	
    	if(unit.getPlayer() == mUIPlayer) {
            mSound.play(mSound.playerLook, 0, 1.0f);

            if(checkAnyMovesLeft()) {
    	    	if(mCurrentTutorialMessage == 1)
    	    		setTutorialMessage(2);
            } else {
            	if(mCurrentTutorialMessage != 0) {
            		setTutorialMessage(5);
            	}
            }
    	}
	}

	public void unitShooting(Unit shootingUnit, Point shotCell, List<Point> path) {
		// shoot starts the shot animation and returns its run time in milliseconds, which the wait
		// loop below uses.
		long runTime = mSurface.shoot(shootingUnit, shotCell, path, mGame.getWorld());
    	
    	if(mSelection.unit == shootingUnit)
    		postSelectionChanged();
    	
    	// mSelection must be non-null here. A shot while the selected unit is the UI player's
    	// moves the tutorial from step 3 to step 4.
    	if(mCurrentTutorialMessage == 3 && mSelection.unit.getPlayer() == getUIPlayer())
    		setTutorialMessage(4);

    	// Match shooting noise to weapon...
    	
    	int soundID;
        // NPC shooters, and in multiplayer any other player's shooters, get enemy sounds. A guided
        // area weapon sounds as a missile, an area weapon alone as a rocket or grenade, and
        // anything else as a plain shot.
        if(shootingUnit.getPlayer().isNPC() || (mGame.isMultiplayer() && shootingUnit.getPlayer() != mUIPlayer)) {
        	if(shootingUnit.weaponGuided() && shootingUnit.weaponAreaEffect())
        		soundID = mSound.enemyMissile;
        	else if(shootingUnit.weaponAreaEffect())
        		soundID = mSound.enemyRocket;
        	else
        		soundID = mSound.enemyShot;
        } else {
        	if(shootingUnit.weaponGuided() && shootingUnit.weaponAreaEffect())
        		soundID = mSound.playerMissile;
        	else if(shootingUnit.weaponAreaEffect())
        		soundID = mSound.playerGrenade;
        	else
        		soundID = mSound.playerShot;
        }
    	
        mSound.play(soundID, 0, 1.0f);

    	updateSurface();
    	
    	// Blocks the calling thread for the animation time, redrawing about every 30 ms; a 600 ms
    	// shot gives about 20 frames. The finally clears the shot graphic even if the wait is
    	// interrupted.
    	long soundStart = System.currentTimeMillis();
    	
        synchronized (this) { 
        	try {
        		while(System.currentTimeMillis() < soundStart + runTime) { 
		    		this.wait(30L); 
		    		updateSurface(); 
        		}
        	} catch (InterruptedException e) {
        	
        	} finally {
            	mSurface.mRenderer.cancelShot();
        	}
        	
        	updateSurface();
    	}
	}
	
	/**
	 * Plays the results of a finished shot: explosion, scenery damage, deaths, screen shake, stats
	 * and tutorial progress. It holds the calling thread until the longest of these has finished.
	 */
	public void unitHadShot(Unit shooter, Point shotCell, List<Unit> victims, List<Point> destroyedWalls, 
			List<Point> destroyedTrees, int worldValue) {
		
		// An explosion is shown only when the shooter is known, the hit cell is inside the world
		// and the weapon is destructive or has area effect.
		final boolean shotExplosion = (shooter != null && mGame.getWorld().cellValid(shotCell) && 
			(shooter.weaponDestructive() || shooter.weaponAreaEffect()));
				
		// If the selected unit was killed, the selection is rebuilt on the same cell so the info
		// bar drops the dead unit.
		if(victims.contains(mSelection.unit))
			newSelection(mSelection.currentCell);

		long soundStart = System.currentTimeMillis();

		int explosionSoundID = 0;
		long explosionSoundRunTime = 0;
		boolean screenShake = false;
		
		// Area and destructive together play the nuke sound. Destructive alone plays the
		// earthquake sound only when worldValue is nonzero and the UI player has explored the
		// cell, otherwise the sound id stays 0. Area alone plays the rocket sound.
		if(shotExplosion) {
			if(shooter.weaponAreaEffect() && shooter.weaponDestructive())
				// nuke!
				explosionSoundID = mSound.nuke;
			else if(shooter.weaponDestructive()) {
				if(worldValue != 0 && mGame.getWorld().isExplored(shotCell, mUIPlayer))
					// earthquake!
					explosionSoundID = mSound.destructive;
			} else
				// explosion!
				explosionSoundID = mSound.playerRocket;
			
			explosionSoundRunTime = mSound.getDuration(explosionSoundID);

			// Area weapons shake the screen for as long as the explosion sound lasts. The call is
			// queued to run on the GL thread, where the renderer works.
			if(shooter.weaponAreaEffect()) {
				screenShake = true;
				final long duration = explosionSoundRunTime, start = soundStart;
				mSurface.queueEvent(new Runnable() { public void run() { mSurface.mRenderer.setShake(duration, start); } });
			}
        
			mSound.play(explosionSoundID, 0, 1.0f);
		}
		
		long explosionRunTime = 0;
		if(shotExplosion)
			explosionRunTime = mSurface.shootExplosion(shotCell, shooter, victims, destroyedWalls, destroyedTrees, worldValue);
		
		long deathRunTime = 0;
		boolean playerDeath = false, enemyDeath = false;
		
		// The separate death animation runs only for hits with no explosion, or in multiplayer,
		// where victims are also removed from the world here. The death wait lasts as long as the
		// longer of the player and enemy death sounds that were played.
		if(!victims.isEmpty()) {
			for(Unit victim : victims) {	
		    	if(!shotExplosion || mGame.isMultiplayer())
		    		mSurface.killUnit(victim, 1000);
		    	
		    	if(mGame.isMultiplayer())
		    		mGame.getWorld().removeUnit(victim);
	
				if(!victim.getPlayer().isUIPlayer()) {
					enemyDeath = true;
					
					if(mCurrentTutorialMessage == 3) 
						setTutorialMessage(4);
				} else {
					playerDeath = true;
				}
			}
			
			if(playerDeath)
				mSound.play(mSound.playerDeath, 0, 1.0f);
			
			if(enemyDeath)
				mSound.play(mSound.enemyDeath, 0, 1.0f);

			if(enemyDeath && playerDeath)
				deathRunTime = (mSound.getDuration(mSound.playerDeath) > mSound.getDuration(mSound.enemyDeath) ? 
						mSound.getDuration(mSound.playerDeath) : 
						mSound.getDuration(mSound.enemyDeath));
			else if(enemyDeath)
				deathRunTime = mSound.getDuration(mSound.enemyDeath);
			else if(playerDeath)
				deathRunTime = mSound.getDuration(mSound.playerDeath);
		}
		
    	// Waits in two phases from the same start time: first until the explosion animation ends,
    	// then until the longer of the explosion and death sounds ends. For example, an 800 ms
    	// animation, a 1500 ms explosion sound and a 1200 ms death sound end the first loop near
    	// 800 ms and the second near 1500 ms. In the second phase, redraws happen only while
    	// deaths or shake are animating.
    	long soundRunTime;
    	
        synchronized (this) { 
        	try {
        		while(System.currentTimeMillis() < soundStart + explosionRunTime) { 
		    		this.wait(30L); 
		    		updateSurface(); 
        		}
        	} catch (InterruptedException e) {
        	
        	} finally {
        		if(shotExplosion)
        			mSurface.mRenderer.cancelExplosion();
        		
            	mSurface.mRenderer.cancelDestroyScenery();
        	}
        
        	soundRunTime = (explosionSoundRunTime > deathRunTime ? explosionSoundRunTime : deathRunTime);

        	try {
        		while(System.currentTimeMillis() < soundStart + soundRunTime) { 
		    		this.wait(30L);
		    		if(enemyDeath || playerDeath || screenShake)
		    			updateSurface(); 
        		}
        	} catch (InterruptedException e) {
        	
        	} finally {
        		if(enemyDeath || playerDeath)
                	mSurface.mRenderer.cancelKillUnits();

        		if(screenShake)
        			mSurface.mRenderer.cancelShake();
        	}
    	}
    	updateSurface();
    	
    	// A UI player unit dying counts as a loss. An enemy dying counts as a kill only when the
    	// UI player's unit fired, so kills by other players are not recorded.
    	for(Unit u : victims) {
    		if (u.getPlayer() == mUIPlayer)
    			PlayerStats.unitLost(mGame, mGoogleApiClient);
    		else 
    			if(shooter != null && shooter.getPlayer() == mUIPlayer)
            		PlayerStats.unitKilled(mGame, mGoogleApiClient);
    	}
    		
    	// The tutorial is updated only during the UI player's own turn and before End Turn has
    	// been pressed.
    	if(mGame.currentPlayer.isUIPlayer() && !mTurnEnded) {
        	if(checkAnyMovesLeft()) {
        		if(mCurrentTutorialMessage == 3)
	    			setTutorialMessage(4);
        	} else {
        		if(mCurrentTutorialMessage != 0)
        			setTutorialMessage(5);
        	}
    	}	
		
		return;
	}

	/**
	 * Removes and animates each victim in turn, waiting out its death sound before the next one.
	 * Three victims therefore hold the caller for the sum of three sound durations.
	 */
	public void multiplayerKills(List<Unit> victims) {
		if(victims.contains(mSelection.unit))
			newSelection(mSelection.currentCell);

		for(Unit unit : victims) {
			long deathStart = System.currentTimeMillis();
			
	    	mGame.getWorld().removeUnit(unit);
    		mSurface.killUnit(unit, 1000);

    		long deathRunTime;
    		
			if(unit.getPlayer() != mUIPlayer) {
				mSound.play(mSound.enemyDeath, 0, 1.0f);
				deathRunTime = mSound.getDuration(mSound.enemyDeath);
			} else {
				mSound.play(mSound.playerDeath, 0, 1.0f);
				deathRunTime = mSound.getDuration(mSound.playerDeath);
			}
				
	    	updateSurface();
	    	
	        synchronized (this) { 
	        	try {
	        		while(System.currentTimeMillis() < deathStart + deathRunTime) { 
			    		this.wait(30L); 
		    			updateSurface(); 
	        		}
	        	} catch (InterruptedException e) {
	        	
	        	} finally {
			    	mSurface.mRenderer.cancelKillUnits();
	        	}
	    	}
		}

    	updateSurface();
	}
	
	/**
	 * Plays a footstep per step and holds the caller 200 ms, which paces the walk on screen. Moves
	 * by other players' units make sound, redraw and pause only when the start or end cell is
	 * visible to the UI player, so hidden moves run without delay.
	 */
	public void unitMoving(Unit movingUnit, Point fromCell, Point toCell) {
        boolean visible = true;
        long soundCycleTime = 200;
       	int soundID;
        
        if(movingUnit.getPlayer().isNPC())
        	soundID = mSound.enemyFootstep;
        else
        	soundID = mSound.playerFootstep;
      
        // only play enemy move sound if either source or destination is visible...
        if(movingUnit.getPlayer() != mUIPlayer) {
        	// Only for other players' units can visible be false. Moves by the UI player's own
        	// units always play, redraw and wait.
        	visible = (mGame.getWorld().isVisible(fromCell, mUIPlayer) || mGame.getWorld().isVisible(toCell, mUIPlayer));
        	if(visible) {
                mSound.play(soundID, 0, 2.0f);
                updateSurface();       		
        	}
        } else {
            mSound.play(soundID, 0, 2.0f);
            updateSurface();
        }

    	// If the move leaves or enters the selected cell, the selection is rebuilt so the info bar
    	// follows who is standing there.
    	if(mSelection.currentCell.equals(fromCell) || mSelection.currentCell.equals(toCell)) 
    		newSelection(mSelection.currentCell);

    	if(visible) {
	        synchronized (this) { 
	        	try { 
	        		this.wait(soundCycleTime); 
	        	} catch (InterruptedException e) { }
	        }
    	}
	}
	
	public void enemySighted() {
		Log.e("GameFrag.enemySighted()", "True");
		// Picks one of the two sighting sounds at random, each with a 50% chance.
		mSound.play((Math.random() < .5 ? mSound.enemySpotted : mSound.enemyContact), 1, 1.0f);
	}
	
	/**
	 * After the UI player moves, tutorial step 6 (move) goes back to step 4 while moves remain. If
	 * none remain, any active step goes to 5.
	 */
	public void unitMoved(Unit movedUnit, Point fromCell, Point toCell) {
    	updateSurface();

    	if(movedUnit.getPlayer().isUIPlayer()) {
	    	if(checkAnyMovesLeft()) {
	        	if(mCurrentTutorialMessage == 6)
	    			setTutorialMessage(4);
	    	} else {
	    		if(mCurrentTutorialMessage != 0)
	    			setTutorialMessage(5);
	    	}
    	}
	}

	public void mapVisibilityUpdate(Player player) {
		// Only visibility changes for the UI player change what the map shows, so other players'
		// updates are ignored.
		if(player == mUIPlayer) {
			mSurface.mapVisibilityChange();
		}
	}
	
	/**
	 * Returns true as soon as any UI player unit can still move. Otherwise, including when the
	 * player has no units, it also flashes the End Turn button three times.
	 */
	private boolean checkAnyMovesLeft() {
    	for(Unit u : mUIPlayer.getUnits())
    		if(u.canMove())
    			return true;
     	
    	setFlashButton(4, 3);
    	
    	return false;
	}
	
    /**
     * Zoom and angle changes from the dialog are stored in Settings and applied to the renderer
     * straight away.
     */
    public void onDialogZoomChange(DialogFragment dialog, int progress) {
   		Settings.ZoomFactor = progress;
        mSurface.mRenderer.setScale(progress);
       	updateSurface();
   }

    public void onDialogAngleChange(DialogFragment dialog, int progress) {
   		Settings.ViewAngle = progress;
   		mSurface.mRenderer.setAngle(progress);
       	updateSurface();
    }
    
    /**
     * Set by the first onScroll of a gesture; on finger up it tells onTouch to commit the dragged
     * move or shot.
     */
    private boolean mIsScrolling = false;
    
    /**
     * Has one permit, so only one turn message runs at a time. playerTurnFinished takes the permit
     * and TurnMessageTask returns it when the fade ends.
     */
    final Semaphore mTMTaskFinished = new Semaphore(1);
	/**
	 * Reset on each finger down and set when a pinch begins, so a pinch stops scrolling and
	 * targeting for the rest of that gesture.
	 */
	private boolean mIsScaling = false;

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
    	
    	// Finger up first cancels any pending long press. The scale detector always sees the
    	// event, and the gesture detector only when no pinch is in progress. Finger up after a
    	// drag commits the action. Events neither detector used go to the surface.
    	boolean retVal = false;
    	
    	if(MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP)
    		cancelLongPressCallback();
    		
        if(MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN)
        	mIsScaling = false;
        
        retVal = mScaleDetector.onTouchEvent(ev);
    
        if(!mScaleDetector.isInProgress())
        	retVal = (mGestureDetector.onTouchEvent(ev) || retVal);
    		
        if(MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP && mIsScrolling) {
        	mIsScrolling = false;
        	retVal = true;
    		mCurrentAction.finishAction();
        }
    
        if(retVal)
        	return true;

        retVal = retVal || mSurface.onTouchEvent(ev);
    	
        return retVal;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Adds the change in finger span, divided by the game level and multiplied by 1.5, to the
         * zoom. For example, a 40 px spread at level 2 adds 30.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// scale by absolute diff between current and last spans 
        	mSurface.mRenderer.addToScale((detector.getCurrentSpan() - detector.getPreviousSpan()) / mGame.getLevel() * 1.5f);
        	mSurface.requestRender();
        	
        	return true;
        }
    	
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	mIsScaling = true;
        	cancelLongPressCallback();
        	return true;
        }

        /**
         * Settings are saved once the pinch ends rather than after each scale step.
         */
        @Override 
        public void onScaleEnd(ScaleGestureDetector detector) {
       		((MainActivity) getActivity()).saveSettings();
        }
        
    }
	
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Runs from mUIHandler after the long-press timeout and starts shot targeting at the
         * pressed cell. Screen Y counts from the top and GL from the bottom, so Y is flipped: y
         * 200 on a 1000 px surface becomes 800.
         */
        public void longPress(MotionEvent event) {
        	mLongPressTask = null;

           	mCurrentAction.beginShootTargeting(mSurface.getSelection(
        			new Point((int) event.getX(), mSurface.getHeight() - (int) event.getY())));
        }

    	/**
    	 * Rebuilds the selection image before any cell lookup in this gesture. In move or shoot
    	 * mode, touch down starts targeting. When ready, it schedules the long press, or cancels
    	 * one already pending, as on the second tap of a double tap.
    	 */
    	@Override
        public boolean onDown(MotionEvent event) {
       		mIsScrolling = false;
       		mSurface.generateSelectionImage();
       		
       		if(mCurrentAction.mState == UIActionStates.moveMode)
       			mCurrentAction.beginMoveTargeting(mSurface.getSelection(
       					new Point((int) event.getX(), mSurface.getHeight() - (int) event.getY())));
       		else if(mCurrentAction.mState == UIActionStates.shootMode)
       			mCurrentAction.beginShootTargeting(mSurface.getSelection(
       					new Point((int) event.getX(), mSurface.getHeight() - (int) event.getY())));
       		else {
       			// first tap might have just cancelled the long tap callback - don't start another...
       			if(mLongPressTask != null)
       				cancelLongPressCallback();
       			else {
	       			// The event is copied because the detector's event is not kept after this
	       			// call. cancelLongPressCallback recycles the copy.
	       			mLongPressEventMessage = MotionEvent.obtain(event);
	       			mLongPressTask = new Runnable() { public void run() { longPress(mLongPressEventMessage); } };
	       			mUIHandler.postDelayed(mLongPressTask, ViewConfiguration.getLongPressTimeout());
       			}
       		}
       		
            return true;
        }
        
        /**
         * Any drag cancels the long press and does nothing during a pinch. On the first scroll
         * event, a ready state tries move targeting from the cell where the drag began. After
         * that, active targeting follows the finger, and otherwise the map scrolls.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	cancelLongPressCallback();
        	
        	if(!mIsScaling) {
        	
		        if(!mIsScrolling) {
		        	mIsScrolling = true;
		        	mSurface.mRenderer.beginScroll();
		        	
		        	// start move targeting from the cell where the scroll began - only if nothing
		        	// else is going on...
		        	if(mCurrentAction.mState == UIActionStates.ready) 
	       				mCurrentAction.beginMoveTargetingFromCell(mSurface.getSelection(
	       						new Point((int) e1.getX(), mSurface.getHeight() - (int) e1.getY())));
		        }
		        
	        	if(mCurrentAction.mState != UIActionStates.ready) {
	       			mCurrentAction.updateTargetCell(mSurface.getSelection(
							new Point((int) e2.getX(), mSurface.getHeight() - (int) e2.getY())));
	        	} else {
		        	// scroll map
		        	mSurface.mRenderer.scroll(e1.getX(), e1.getY(), e2.getX(), e2.getY());
		        	mSurface.requestRender();
	        	}
        	}        	
            return true;
        }

        /**
         * A double tap selects the cell and looks with it when allowed; otherwise it just redraws.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
       		Log.d("Gestures", "onDoubleTap: " + event.toString());
       		
        	Point cell = mSurface.getSelection(new Point((int) event.getX(), mSurface.getHeight() - (int) event.getY()));
        	
   			if(cell != null) {
   				newSelection(cell);
   				
   				if(mSelection.canLook()) {
   					mCurrentAction.doLook();
   				} else {
   					updateSurface();
   				}
   			}
            return true;
        }
        
        /**
         * Fires only once a double tap is ruled out. When ready, it clears any action and selects
         * the cell, where a null cell is ignored. In a mode, the tap becomes the target and is
         * committed at once.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
        	
        	Point cell = mSurface.getSelection(new Point((int) event.getX(), mSurface.getHeight() - (int) event.getY()));
        	
        	if(mCurrentAction.mState == UIActionStates.ready) {
		        mCurrentAction.cancelActions();
 				newSelection(cell);
		        updateSurface();
		       	
        	} else {
       			mCurrentAction.updateTargetCell(cell);
       			mCurrentAction.finishAction();
        	}
        	return true;
        }
        
    }

	/**
	 * Removes the pending long-press runnable and recycles its copied event; nothing happens when
	 * no long press is pending.
	 */
	private void cancelLongPressCallback() {
		if(mLongPressTask != null) {
			mUIHandler.removeCallbacks(mLongPressTask);
			mLongPressTask = null;
			if(mLongPressEventMessage != null) {
				mLongPressEventMessage.recycle();
				mLongPressEventMessage = null;
			}
		}
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) @SuppressLint("NewApi")
    private class GenericMotionListenerV12 implements View.OnGenericMotionListener  {
    	/**
    	 * The vertical scroll axis, such as a mouse wheel, zooms the map. All other generic events
    	 * go to the surface.
    	 */
    	@Override
    	public boolean onGenericMotion(View v, MotionEvent ev) {
    	
    		switch(MotionEventCompat.getActionMasked(ev)) {
    	    case MotionEvent.ACTION_SCROLL:
    	    	mSurface.mRenderer.addToScale(ev.getAxisValue(MotionEvent.AXIS_VSCROLL));
    	        Log.d("ME.ACTION_SCROLL", String.valueOf(ev.getAxisValue(MotionEvent.AXIS_VSCROLL)));
    	       	updateSurface();
    	        break;

    	    default:
    	        return mSurface.onGenericMotionEvent(ev);
    			
    		}
    		return true;
    	}
    }
    
    /**
     * Set by setupGame. Selection checks, scoring, stats and sound choice all compare against this
     * player.
     */
    private Player mUIPlayer;
    private Selection mSelection;
    private OGLSurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    private TextView textName;
    private TextView textWeapon;
    private View mUnitInfoView;

    private TextView textLookSkill;
    private TextView textMoveSkill;
    private TextView textShootSkill;
    private TextView textMovesRemaining;
    private TextView textHitChanceLabel;
    private TextView textHitChance;

    private TextView textMapCell;
    
    private TextView textWaitingForPlayers;
    private TextView textTurnMessage;
    private AppTextView textGeneralMessage;
    private TextView textDebugInfo;
    private TextView textScore;
    
    private View mTipsView;
    private ImageButton mNextTip;
    private ImageButton mLastTip;
    private ImageButton mCloseTips;
    private AppTextView mTextTips;
    private String[] mTipStrings;
    private String[] mTipLabelStrings;
    private TextView mTextTipsLabel;
    private TypedArray mTipIcons;
    
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    
    /**
     * Bound to the looper of the thread that builds the fragment. Long-press and flash runnables
     * are posted to it.
     */
    private final Handler mUIHandler = new Handler();
    private Runnable mLongPressTask;
    private MotionEvent mLongPressEventMessage;
    
    /**
     * Tracks one user action from start to finish. selection is a copy of mSelection taken when a
     * mode begins, so the action keeps acting for that unit even if the global selection changes
     * while targeting.
     */
    private class UIAction {
    	
    	private Selection selection;
    	
    	public UIActionStates mState;
    	
    	private List<Point> mShowMovePath;
    	private Point mTargetCell;
    	private TargetInfo mTargetInfo;
    	
    	public UIAction() {
    		mState = UIActionStates.ready;
    		mShowMovePath = null;
    		mTargetCell = null;
    		mTargetInfo = null;
    	}
    	
    	/**
    	 * Issues the look and then finishAction, which returns the state to ready.
    	 */
    	public void doLook() {
    		beginNewMode();
    		if(selection.canLook()) {
    			GameThread.unitLook(selection.pcUnit);
    			finishAction();
    		}
    	}
    	
    	public void doEndTurn() {
            // End Turn works only with no tutorial or at steps 4 and 5; step 5 goes back to 4.
            // mTurnEnded disables the action buttons until endTurnFinished, and setFlashButton(0,
            // 0) stops any flashing.
            if((mCurrentTutorialMessage == 0) || (mCurrentTutorialMessage == 4) || (mCurrentTutorialMessage == 5)) {
        		if(mCurrentTutorialMessage == 5) // no moves left
        			setTutorialMessage(4);
        		mTurnEnded = true;
        		setFlashButton(0, 0);
        		beginNewMode();
                GameThread.endTurn(mGame);
            }
    	}
    	
    	/**
    	 * Clears previews and state before copying the current selection, so every new action
    	 * starts from ready.
    	 */
    	private void beginNewMode() {
    		cancelActions();
            selection = mSelection;
    	}
    	
    	/**
    	 * Enters shoot mode only when the selection allows it. Rebuilding the menu turns the shoot
    	 * icon red.
    	 */
    	public boolean beginShootMode() {
    		beginNewMode();
        	if(selection.canShoot()) {
        		mState = UIActionStates.shootMode;
        	    FragmentActivity activity = getActivity();
        	    if(activity != null)
        	    		activity.supportInvalidateOptionsMenu();
        	    updateSurface();
        		return true;
        	}
        	return false;
    	}
    	
    	/**
    	 * Same as beginShootMode but for moving; afterwards, a touch down starts a path preview.
    	 */
    	public boolean beginMoveMode() {
    		beginNewMode();
        	if(selection.canMove()) {
        		mState = UIActionStates.moveMode;
        	    FragmentActivity activity = getActivity();
        	    if(activity != null)
        	    		activity.supportInvalidateOptionsMenu();
        	    updateSurface();
        		return true;
        	}
        	return false;
    	}

    	// Entered from long press or touch down in shoot mode...
    	public boolean beginShootTargeting(Point cell) {
    		// Your own units are never valid shot targets. State becomes shootTargeting even when
    		// the target info has no hit cell; the preview and info are then cleared, so the hit
    		// chance stays hidden.
    		beginNewMode();
    		
    		if(selection.canShoot() && cell != null) {
       	        World world = mGame.getWorld();
    	    	Unit unit = world.getUnitAtPoint(cell);
    	    	
    	    	// can't target yourself!
    	    	if((unit == null) || (unit.getPlayer() != mUIPlayer)) {
		        	mTargetCell = cell;
		        	mTargetInfo = selection.pcUnit.getTargetInfo(mTargetCell);
	        		mState = UIActionStates.shootTargeting;
		        	if(mTargetInfo.hitCell != null) {
			        	mSurface.mRenderer.shootPreview(mTargetInfo.hitCell, mTargetInfo.guidedWeaponPath, 
			        			selection.unit.weaponAreaEffect(), selection.unit.weaponDestructive());
		        	} else {
		        		mTargetInfo = null;
		        		mSurface.mRenderer.cancelShootPreview();
		        	}
		        	updateSurface();

		        	postTargetCell(mTargetInfo);
		        	return true;
    	    	}
    		}
    		return false;
    	}
    
    	// Entered from touch down in move mode...
    	public boolean beginMoveTargeting(Point cell) {
    		// Previews the path, cut to the whole number of remaining moves. A 7-cell path with
    		// 4.6 moves left shows 4 cells, and with under one move left the path becomes null and
    		// nothing is drawn.
    		beginNewMode();
            if(selection.canMove() && cell != null) {
	        	mState = UIActionStates.moveTargeting;
	        	List<Point> path = mGame.getWorld().pathToTarget(selection.pcUnit, cell, false);
	        	if(path != null) {
	        		if(path.size() > (int) selection.pcUnit.getRemainingMoves())
	        			path = path.subList(0, (int) selection.pcUnit.getRemainingMoves());
	        		if(path.size() == 0)
	        			path = null;
	        	}
	        	mShowMovePath = path;
	        	mSurface.mRenderer.movePreview(mShowMovePath);
	        	updateSurface();
	        	return true;
            }
            return false;
    	}
    	
    	// Entered from beginning of scroll...
    	public boolean beginMoveTargetingFromCell(Point cell) {
    		// Only a drag that starts on your own unit that can still move, at tutorial step 0, 4
    		// or 6, begins a move. newSelection runs before beginNewMode so the copied selection
    		// is the dragged unit. The path itself comes from later updateTargetCell calls.
    		Unit unit = mGame.getWorld().getUnitAtPoint(cell);
    		if(unit != null && unit.getPlayer().isUIPlayer() && unit.canMove()) {
    	        if((mCurrentTutorialMessage == 0) || (mCurrentTutorialMessage == 4) || (mCurrentTutorialMessage == 6)) {
    	        	// select unit for this move - replace global selection
    		    	newSelection(cell);

        			beginNewMode();
    	        	mState = UIActionStates.moveTargeting;
    	        	updateSurface();
    	        	return true;
    			}
    		}
    		return false;
    	}
    	
    	// Called when finger moves after beginning targeting...
    	public void updateTargetCell(Point cell) {
    		
    		// Does nothing unless the target changes, including changing to null, which avoids
    		// recomputing paths on every small finger movement. In move or shoot mode, as opposed
    		// to targeting, only mTargetCell is stored, for finishAction to use.
    		if((cell == null && mTargetCell != null) ||
    		   (cell != null && !cell.equals(mTargetCell))) {
            	mTargetCell = cell;
            	if(mState == UIActionStates.shootTargeting) {
            		
    		       	World world = mGame.getWorld();
    	        	Unit unit = world.getUnitAtPoint(cell);
		        	// can't target yourself!
		        	if(cell != null && (unit == null || unit.getPlayer() != mUIPlayer))
		        		mTargetInfo = selection.pcUnit.getTargetInfo(cell);
		        	else
		        		mTargetInfo = null;
    		    	
		    		if(mTargetInfo != null && mTargetInfo.hitCell != null)
    	            	mSurface.mRenderer.shootPreview(mTargetInfo.hitCell, mTargetInfo.guidedWeaponPath,
			        			selection.unit.weaponAreaEffect(), selection.unit.weaponDestructive());
    		    	else {
    	        		mTargetInfo = null;
    	        		mSurface.mRenderer.cancelShootPreview();
    		    	}
		            updateSurface();
    	        	postTargetCell(mTargetInfo);
    	        	
            	} else if(mState == UIActionStates.moveTargeting) {
    	        	// Same path cut as beginMoveTargeting, worked out again for the new finger
    	        	// cell. A null cell gives no path.
    	        	List<Point> path = (cell == null ? null : mGame.getWorld().pathToTarget(selection.pcUnit, cell, false));
    	        	if(path != null) {
    	        		if(path.size() > (int) selection.pcUnit.getRemainingMoves())
    	        			path = path.subList(0, (int) selection.pcUnit.getRemainingMoves());
    	        		if(path.size() == 0)
    	        			path = null;
    	        	}
    	        	mShowMovePath = path;
    	        	mSurface.mRenderer.movePreview(mShowMovePath);
		            updateSurface();
            	}
        	}
    	}
    	
    	// Called when finger leaves screen - take appropriate action
    	
    	public void finishAction() {
    		// Commits only when a target cell exists. Shooting re-checks that the target is not
    		// your own unit. A move-mode tap moves to the cell and a drag follows its non-empty
    		// preview path; both then select the destination. Every path ends in cancelActions,
    		// back to ready.
    		if(mTargetCell != null) {
    			if(mState == UIActionStates.shootMode || mState == UIActionStates.shootTargeting) {
       	        	World world = mGame.getWorld();
    	        	Unit unit = world.getUnitAtPoint(mTargetCell);
    	        	
    	        	// can't target yourself!
    	        	if(unit == null || unit.getPlayer() != mUIPlayer)
    	        		GameThread.unitShoot(selection.pcUnit, mTargetInfo);

    			} else if(mState == UIActionStates.moveMode) {
                	GameThread.unitMove(selection.pcUnit, mTargetCell, Settings.StopMoveOnEnemy);
                	newSelection(mTargetCell);
    				
    			} else if(mState == UIActionStates.moveTargeting && mShowMovePath != null && mShowMovePath.size() > 0) {
                	GameThread.unitMovePath(selection.pcUnit, mShowMovePath, Settings.StopMoveOnEnemy);
                	newSelection(mTargetCell);
    			}
    			mTargetCell = null;
    		}
    		cancelActions();
    	}

    	public void cancelActions() {
    		// The menu is rebuilt only when leaving a mode whose icon was red or after End Turn;
    		// then every preview is cleared, the hit chance is hidden and the state returns to
    		// ready.
    		if(mState == UIActionStates.moveMode || mState == UIActionStates.shootMode || mTurnEnded) {
        	    FragmentActivity activity = getActivity();
        	    if(activity != null)
        	    		activity.supportInvalidateOptionsMenu();
        	}
        	mTargetCell = null;
    		mShowMovePath = null;
        	mTargetInfo = null;
        	postTargetCell(null);
        	mSurface.mRenderer.cancelShootPreview();
        	mSurface.mRenderer.cancelMovePreview();
        	mState = UIActionStates.ready;
    	}

    	
    }
    
    private final UIAction mCurrentAction = new UIAction();

    /**
     * Only when true does the fragment add its action items and update their states.
     */
    private boolean mMenuVisible = false;
    
    public void setMenuVisible(boolean visible) {
    	mMenuVisible = visible;
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(mMenuVisible)
	        inflater.inflate(R.menu.menu_game_surface_actions, menu);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        if(mMenuVisible) {
        	Unit pcUnit = (mSelection == null ? null : mSelection.pcUnit);
        	// Each action is enabled only on the UI player's turn, before End Turn, with an owned
        	// unit that can do it. The tutorial gate is not part of these checks. An item turns
        	// red while its mode is active or while its numbered flash is on: 1 look, 2 shoot, 3
        	// move, 4 end turn.
        	setMenuItemProps(menu, R.id.action_look, true, (mUIPlayer == mGame.currentPlayer && pcUnit != null && pcUnit.canLook() && !mTurnEnded), mFlashButton == 1 && mFlashOn);
            setMenuItemProps(menu, R.id.action_shoot, true, (mUIPlayer == mGame.currentPlayer && pcUnit != null && pcUnit.canShoot() && !mTurnEnded), (mCurrentAction.mState == UIActionStates.shootMode | (mFlashButton == 2 && mFlashOn)));
            setMenuItemProps(menu, R.id.action_move, true, (mUIPlayer == mGame.currentPlayer && pcUnit != null && pcUnit.canMove() && !mTurnEnded), mCurrentAction.mState == UIActionStates.moveMode | (mFlashButton == 3 && mFlashOn));
            setMenuItemProps(menu, R.id.action_endturn, true, (mUIPlayer == mGame.currentPlayer && !mTurnEnded), mFlashButton == 4 && mFlashOn);
            setMenuItemProps(menu, R.id.action_zoom, true, true, false);
        }
    }

    private void setMenuItemProps(Menu menu, int id, boolean visible, boolean enabled, boolean active) {
        // The item must exist in the inflated menu. Its icon is tinted light red when active, else
        // the enabled or disabled text color.
        MenuItem mi = menu.findItem(id);
        mi.setVisible(visible);
        mi.setEnabled(enabled);
        if(active)
        	Util.setIconColor(mi.getIcon(), getResources().getColor(R.color.lightred));
        else
        	Util.setIconColor(mi.getIcon(), getResources().getColor(enabled ? R.color.primary_text_default_material_dark : R.color.primary_text_disabled_material_dark));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	  
    	boolean handled = true;
    	
        // Zoom opens a dialog filled with the current settings. The last four cases are debug
        // tools: save images, promote the selected unit, or restart its turn.
        switch(item.getItemId()) {
        case (R.id.action_look):
  	    		mCurrentAction.doLook();
  	    		break;

        case (R.id.action_shoot):
	    		mCurrentAction.beginShootMode();
	    		break;

        case (R.id.action_move):
	    		mCurrentAction.beginMoveMode();
	    		break;

        case (R.id.action_endturn):
	    		mCurrentAction.doEndTurn();
        	break;

        case (R.id.action_zoom):
        	ZoomDialog dialog = new ZoomDialog(); 
        	dialog.setZoom((int) Settings.ZoomFactor);
        	dialog.setAngle((int) Settings.ViewAngle);
        	dialog.show(getActivity().getSupportFragmentManager(), "zoom"); 
        	break;

        case (R.id.action_getScreenGrab):
        	saveScreenGrab();
        	break;

        case (R.id.action_getPickImage):
        	savePickImage();
        	break;

        case (R.id.action_promote):
        	if(mSelection != null && mSelection.unit != null)
        		mSelection.unit.promote();
        	break;

        case (R.id.action_notmoved):
        	if(mSelection != null && mSelection.pcUnit != null)
        		mSelection.pcUnit.startTurn();
        	break;
        	
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;
        }
        
        return handled;
    }
    
    private void savePickImage() {
        // Writes the selection image under the public Pictures directory, rebuilding it first so
        // it matches the current view.
        String name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "pickimage";
        mSurface.generateSelectionImage();
        mSurface.savePickImage(name);
		Toast.makeText(getActivity(), "Saving to: " + name, Toast.LENGTH_LONG).show();
        return;
    }

    private void saveScreenGrab() {
        String name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "rifscreen";
        mSurface.saveScreenGrab(name);
		Toast.makeText(getActivity(), "Saving to: " + name, Toast.LENGTH_LONG).show();
        return;
    }
    
    // GameCallback interface methods
    
    public void playerTurnStarted(final Player player) {
    	// Nothing happens when a turn starts; the turn banner is shown when the previous turn
    	// finishes.
    	return;
    }
	
    public void playerTurnFinished(final Player player) {
    	
    	MainActivity activity = (MainActivity) getActivity();

    	if(activity != null) {
		    
		    // When the UI player ends a turn, the activity is asked to move the match on. The
		    // banner shows in single player and, in multiplayer, only when another player
		    // finished. It reads "enemy turn" after your turn and "your turn" otherwise.
		    if(player == mUIPlayer)
		    	activity.nextMatchTurn();
		    
			if(!mGame.isMultiplayer() || mUIPlayer != player) {
				
				try {
					// Blocks until the previous banner has faded. If interrupted, the flag is set
					// again and the method returns without the banner or sound.
					mTMTaskFinished.acquire();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				
				activity.runOnUiThread(new Runnable() {
	    			public void run() { 
	    				mTMTask = new TurnMessageTask(1000, mTMTaskFinished, textTurnMessage, (mUIPlayer == player ? R.string.enemy_turn : R.string.your_turn));
	    				mTMTask.execute(); 
	    			}
	    		});
	
			}
			
			// The UI player finishing plays the enemy turn-start sound, and any other player
			// finishing plays the player turn-start sound.
			if(player.isUIPlayer())
				mSound.play(mSound.enemyStartTurn, 0, 1f);
			else
				mSound.play(mSound.playerStartTurn, 0, 1f);
    	}
		
	}

	/**
	 * Clears the End Turn lock and refreshes the map, info bar, score and waiting message.
	 */
	public void endTurnFinished() {
    	mTurnEnded = false;
		updateSurface();
		postSelectionChanged();
		postScore();
		postPlayerChange();
	}

    /**
     * mNeedsGameSetup records a setupGame call that came before the views existed.
     */
    private boolean mTurnEnded = false, mNeedsGameSetup = false;

	public void autoFire(boolean autoFiring) {
		return;
	}

	public Player getUIPlayer() {
		return mUIPlayer;
	}

    private TurnMessageTask mTMTask;
    
    public void gameOver(Player winner) {
    	// Level stats are recorded before the activity is told; getActivity must be non-null here.
    	PlayerStats.endLevel(mGame, mUIPlayer, mGoogleApiClient);
    	((MainActivity) getActivity()).gameOver(winner);    	
    }
    
    private class TurnMessageTask extends AsyncTask<Void, Integer, Void> {
    	
		/**
		 * Fades one message in and out over mWaitTime milliseconds, updating every CYCLE_TIME ms,
		 * and returns the semaphore permit when it ends.
		 */
		private final int CYCLE_TIME = 30;

		private final TextView mView;
    	private final Semaphore mDoneSignal;
    	private final int mTextResID;
    	private final int mWaitTime;
    	
    	
    	public TurnMessageTask(int waitTime, Semaphore doneSignal, TextView view, int textResID) {
    		mWaitTime = waitTime;
    		mView = view;
    		mTextResID = textResID;
    		mDoneSignal = doneSignal;
    	}
    	
    	@Override
        protected void onPreExecute() {
            // Starts fully transparent so the first progress update fades the text in.
            mView.setText(mTextResID);
            mView.setTextColor(mView.getTextColors().withAlpha(0));
            mView.setVisibility(View.VISIBLE);
       }

    	@Override
        protected Void doInBackground(Void... ignore) {
    		
    		long startTime = System.currentTimeMillis();
    		
    		int progress = 0;
    		
    		while(progress < 100) { 
	        	try {
	        		synchronized (this) {
	        			this.wait(CYCLE_TIME);
	        			this.publishProgress(progress);
	        			// Progress is elapsed time as a percentage of mWaitTime: 450 ms of 1000
	        			// gives 45. Each value is published before the next one is computed, so
	        			// the loop ends with no value of 100 or more shown.
	        			progress = (int)(System.currentTimeMillis() - startTime) * 100 / mWaitTime;
	    		    }
	        	} catch (InterruptedException e) {
	        		return null;
	        	} 
    		}
        	return null;
        }

        protected void onProgressUpdate(Integer...progress) {
         
        	// Fades in over the first 10% (5 gives 127), stays fully opaque up to 50%, then fades
        	// out (75 gives 127, 100 gives 0).
        	int alpha = (progress[0] < 10 ? progress[0] * 255/10 : progress[0] > 50 ? (100 - progress[0]) * 255/50 : 255);
            mView.setTextColor(mView.getTextColors().withAlpha(alpha));
        }

        protected void onPostExecute(Void result) {
            // Hides the message and returns the permit, so the next waiting playerTurnFinished can
            // show its banner.
            mView.setVisibility(View.INVISIBLE);
            mDoneSignal.release();
       }
    }
    
    private enum UIActionStates { ready, moveMode, shootMode, moveTargeting, shootTargeting }
    
    // MUSIC SUPPORT
    
    private MediaPlayer mMusicPlayer;
	
    public void playMusic(int resID) { playMusic(resID, 0); }
    
    /**
     * Stops and releases any current player, then starts the track looping. Most tracks play at
     * 0.75 of the music volume, so a setting of 0.8 gives 0.6. A nonzero position resumes partway
     * through.
     */
    public void playMusic(int resID, int position) { 

    	if(mMusicPlayer != null) {
    		if(mMusicPlayer.isPlaying())
    			mMusicPlayer.stop();
    		mMusicPlayer.release();
    	}
    	mCurrentMusicResID = resID;
    	
    	mMusicPlayer = MediaPlayer.create(Game.applicationContext, resID); 
    	mMusicPlayer.setOnErrorListener(this);
    	mMusicPlayer.setLooping(true);
    	// lower volume for all but a few tracks
    	float volume = (resID == R.raw.i || resID == R.raw.germfactory ? 1f : 0.75f);
    	mMusicPlayer.setVolume(Settings.MusicVolume * volume, Settings.MusicVolume * volume);
    	if(position != 0)
    		mMusicPlayer.seekTo(position);
    	mMusicPlayer.start();
    }
    
    /**
     * With music playing, its position is kept for resumeMusic. With no player, the remembered
     * track is forgotten, so a later resume stays silent.
     */
    public void stopMusic() { 
    	if(mMusicPlayer != null) {
        	// remember music position
        	mCurrentTrackPosition = mMusicPlayer.getCurrentPosition();
       		mMusicPlayer.stop();
       		mMusicPlayer.release();
       		mMusicPlayer = null;
		} else {
        	mCurrentMusicResID = 0;
			mCurrentTrackPosition = 0;
		}
    }
    
    /**
     * Restarts the remembered track only when one exists and a position has been recorded.
     */
    public void resumeMusic() {
    	// restart at previous position
    	if(mCurrentMusicResID != 0 && mCurrentTrackPosition >= 0)
    		playMusic(mCurrentMusicResID, mCurrentTrackPosition); 
    }
	
    public void setMusicVolume(float volume) {
    	if(mMusicPlayer != null)
    		mMusicPlayer.setVolume(volume, volume);
    	Settings.MusicVolume = volume;
    }
    
    /**
     * The effects volume is stored in Settings even when no Sound object exists.
     */
    public void setEffectsVolume(float volume, boolean playSample) {
    	if(mSound != null)
    		mSound.setVolume(volume, playSample);
    	Settings.EffectsVolume = volume;
    }
    
    public void setGlowEnabled(final boolean glowEnabled) {
    	if(mSurface != null && mSurface.mRenderer != null) {
    		// Renderer state is changed on the GL thread through queueEvent. A redraw is requested
    		// only when the surface is on screen.
    		mSurface.queueEvent(new Runnable() { public void run() { mSurface.mRenderer.setGlowEnabled(glowEnabled); } });
    		if(mSurface.isShown())
        		mSurface.requestRender();
    	}
    	Settings.GlowEnabled = glowEnabled;
    }
    
    /**
     * Stores the setting and shows the current tip or hides the tips panel; the views must already
     * exist.
     */
    public void setShowTips(boolean showTips) {
    	Settings.ShowTips = showTips;
        if(Settings.ShowTips) {
            setTipNo(mCurrentTip);
        	mTipsView.setVisibility(View.VISIBLE);
        } else {
        	mTipsView.setVisibility(View.GONE);
        }
    }

    public void showTutorialDialog() {
    	
    	// The tips restart from the first one whatever the answer. OK starts the tutorial at step
    	// 1 (look) and Cancel turns it off.
    	setTipNo(0);
    	
    	int icon = R.drawable.ic_launcher;
    	String title = getString(R.string.getting_started);
    	String message = getString(R.string.run_tutorial);
    	
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setIcon(icon);
          builder.setTitle(title);
          builder.setMessage(message);
          
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                      setTutorialMessage(1);
                  }
          });
          
          builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                      setTutorialMessage(0);
                  }
          });

          final AlertDialog dialog = builder.create();
          dialog.show();
          // Clearing the dim flag keeps the map behind the dialog at full brightness.
          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    
    private int mCurrentTip = 0;
    private int mCurrentTutorialMessage = 0;
    
    /**
     * Each step has a message and a tip: 1 look and tip 3, 2 select and tip 2, 3 shoot and tip 4,
     * 4 objective and tip 1, 5 end turn and tip 6, 6 move and tip 5. Any other value, 0 included,
     * turns the tutorial off and hides the message. The step is stored in the game so a resumed
     * game picks it up again; mGame must be set.
     */
    protected void setTutorialMessage(int tipMessage) { 
    	
    	mCurrentTutorialMessage = tipMessage;
    	
    	int messageID = 0, tipNumber = 0;
    	
    	switch(mCurrentTutorialMessage) {
    	case 1:
    		messageID = R.string.tip_message_look;
    		tipNumber = 3;
    		break;
    	case 2:
    		messageID = R.string.tip_message_select;
    		tipNumber = 2;
	    	break;
    	case 3:
    		messageID = R.string.tip_message_shoot;
    		tipNumber = 4;
	    	break;
    	case 4:
    		messageID = R.string.tip_message_objective;
    		tipNumber = 1;
	    	break;
    	case 5:
    		messageID = R.string.tip_message_endturn;
    		tipNumber = 6;
	    	break;
    	case 6:
    		messageID = R.string.tip_message_move;
    		tipNumber = 5;
	    	break;
	    default:
    		mCurrentTutorialMessage = 0;
			textGeneralMessage.setVisibility(View.INVISIBLE);
    		break;
    	}
		mGame.tutorialMessage = mCurrentTutorialMessage;
			
    	// The text is set on the UI thread because callers include game callbacks; the activity
    	// must be attached.
    	if(mCurrentTutorialMessage != 0) {
			final String message = getResources().getString(messageID);
			final int tip = tipNumber;
			MainActivity mainActivity = (MainActivity) getActivity();
	        mainActivity.runOnUiThread(new Runnable() { public void run() { 
	        	textGeneralMessage.setHtmlText(message);
	        	textGeneralMessage.setVisibility(View.VISIBLE); 
	        	if(tip != 0)
	        		setTipNo(tip);
	        	}
	        });
    	}
    }
    
    /**
     * Only single-player games below hard difficulty get tutorial messages. The step is 4 while
     * moves remain, otherwise 5.
     */
    void restartTutorialMessages() {
        if(mGame != null && (!mGame.isMultiplayer()) && mGame.getDifficulty() != GameDifficulty.hard)
        	if(checkAnyMovesLeft())
        		setTutorialMessage(4);
        	else
        		setTutorialMessage(5);
    }
    
	/**
	 * Stores the game and player, and when the views do not exist yet, leaves the rest to
	 * onCreateView. Otherwise it sets the renderer's game, optionally resets the camera and saves
	 * settings, then selects a default unit and refreshes every view.
	 */
	public void setupGame(Game game, Player uiPlayer, boolean resetView, boolean reverseView, boolean resumed) {
		
		mGame = game;
		mUIPlayer = uiPlayer;
		
		if(mSurface == null) {
			mNeedsGameSetup = true;
			return;
		} else {
			mSurface.mRenderer.setGame(mGame); 
			
			if(resetView) {
				mSurface.mRenderer.resetView(reverseView);
	       		MainActivity activity = (MainActivity) getActivity();
	    		if(activity != null)
	    			activity.saveSettings();
			}
		}

	    setDefaultSelection();
	    updateSurface();
		postSelectionChanged();
		postPlayerChange();
		postScore();
		
		// Tutorials need tips on, single player and difficulty below hard. A resumed game restores
		// its saved step. A new level 1 offers the tutorial dialog, and level 2 with a saved step
		// shows step 6 (move). Everything else turns the tutorial off.
		if(Settings.ShowTips && !mGame.isMultiplayer() && mGame.getDifficulty() != GameDifficulty.hard) {
			if(resumed)
				setTutorialMessage(mGame.tutorialMessage);
			else {
				if(mGame.getLevel() == 1)
					showTutorialDialog();
				else if(mGame.getLevel() == 2 && mGame.tutorialMessage != 0)
					setTutorialMessage(6);
				else
					setTutorialMessage(0);
			}
		} else {
			setTutorialMessage(0);
		}
		
	}

	public Game getGame() {
		return mGame;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Tells the user and releases the failed player; clearing the field lets the next
		// playMusic start from scratch.
		Toast.makeText(getActivity(), "music player failed", Toast.LENGTH_SHORT).show();
		if(mMusicPlayer != null) {
			try {
				mMusicPlayer.stop();
				mMusicPlayer.release();
			} finally {
				mMusicPlayer = null;
			}
		}
		return false; 
	}
	
	public void multikill(Unit shooter, final MultiKill type, final int enemiesKilled, final int score) {
		
		// don't congratulate other players for multi kills...
		if(shooter.getPlayer() == mUIPlayer) {
			
			// Only the UI player's multi-kills are recorded and announced. Double and mega kills
			// have their own strings, and every other type uses the generic one, formatted with
			// the kill count and score.
			PlayerStats.multiKill(mGame, type, mGoogleApiClient);
			
			int resID;
			
			switch(type) {
			case doubleKill:
				resID = R.string.double_kill;
				break;
			case megaKill:
				resID = R.string.mega_kill;
				break;
			default:
				resID = R.string.multi_kill;
				break;
			}
			final int messageResID = resID; 
			
			getActivity().runOnUiThread(new Runnable() { public void run() { 
				Toast.makeText(getActivity(), 
						getString(messageResID, enemiesKilled, score), 
						Toast.LENGTH_SHORT).show(); 
			}});
		}
	}

	public void debugMessage(String group, String message) {
	}
	
	private final LinkedList<String> mDebugMessages = new LinkedList<String>();
	
	/**
	 * Joins the stored messages, each followed by a newline, into the debug view.
	 */
	private void updateDebugInfo() {
		String str = "";
		for(String message : mDebugMessages)
			str = str + message + "\n";
		textDebugInfo.setText(str);
	}

	// FLASH BUTTON CODE
	
    // menu items that can flash to cue changing states...
    private int mFlashButton = 0;
    /**
     * mFlashButton picks which menu item flashes (0 none, 1 look, 2 shoot, 3 move, 4 end turn);
     * mFlashOn is the current blink phase read by onPrepareOptionsMenu.
     */
    private boolean mFlashOn = false;
    
    public void setFlashButton(final int button, final int flashTimes) {
    	
    	mFlashButton = button;
    	
        // A positive button starts flashing from the UI handler. Button 0 only rebuilds the menu,
        // which stops flashing because flashButton ends once mFlashButton changes.
        if(button > 0)
    		mUIHandler.post(new Runnable() { public void run() { flashButton(button, flashTimes); } });	
        else {
    	    FragmentActivity activity = getActivity();
    	    if(activity != null)
    	    	activity.supportInvalidateOptionsMenu();
    	}
    }

    // Toggles the flash state, redraws the menu and reschedules itself
    // until the flash count runs out...
    
    private void flashButton(final int button, final int flashTimes) {

	    // A newer setFlashButton call for another button ends this chain. Starting off with a
	    // count of 3, the blinks go on (posting 2), off (2), on (1), off (1), on (0), off, then
	    // stop. That is three lit phases 500 ms apart, and the item is left unlit.
	    if(button == mFlashButton) {
	    	mFlashOn = !mFlashOn;
    	    FragmentActivity activity = getActivity();
    	    if(activity != null) {
    	    	activity.supportInvalidateOptionsMenu();
    	    	if(flashTimes != 0)
    	    		mUIHandler.postDelayed(new Runnable() { public void run() { flashButton(button, (mFlashOn ? flashTimes - 1 : flashTimes)); } }, 500);
    	    }   	
    	}
    }
    
}
