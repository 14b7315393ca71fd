package com.pelrolia.rif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.view.Window;
import android.widget.ViewFlipper;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.ListView;

import com.pelrolia.rif.game.Arrange;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.GameDifficulty;
import com.pelrolia.rif.game.GameThread;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives an activity as a user would under Robolectric: clicks, menu items, dialog buttons, and
 * lets the game thread, the licence checker and the main looper settle in between.
 */
public class Host<T extends Activity> {
    public final ActivityController<T> controller;
    public final T activity;

    public Host(Class<T> activityClass) {
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
        // The licence check answers from its own thread; its dialog always comes here.
        waitFor(() -> dialog() != null && dialog().isShowing());
    }

    /**
     * Settles until the condition holds, for what other threads hand to the main looper.
     */
    public void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain", System.currentTimeMillis() < end);
            sleep(10);
            settle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the game thread has handled everything sent to it, and other
     * threads have had time to post their answers.
     */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            idle();
            sleep(20);
        }
        if (GameThread.current != null) {
            final AtomicBoolean done = new AtomicBoolean();
            new Handler(GameThread.current.getLooper()).post(new Runnable() {
                public void run() {
                    done.set(true);
                }
            });
            long end = System.currentTimeMillis() + 60000;
            while (!done.get()) {
                assertTrue("game thread still busy", System.currentTimeMillis() < end);
                idle();
                sleep(10);
            }
        }
        idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    public void click(int id) {
        View v = view(id);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), v.isShown() && v.isEnabled());
        v.performClick();
        settle();
    }

    /**
     * The device's Back key.
     */
    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public void menu(int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        settle();
    }

    public int page() {
        return ((ViewFlipper) view(R.id.game_view_flipper)).getDisplayedChild();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public void dialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    public GameFragment gameFragment() {
        return (GameFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.game_fragment);
    }

    /**
     * A finger down and up on the game surface, then the wait that tells a tap from a double tap.
     */
    public void tap() {
        View surface = view(R.id.game_surface);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        settle();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The sign-in screen's part: the user picks this account and the screen answers OK.
     */
    public void signIn(String account) {
        click(R.id.sign_in_button);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConnectionResult.ACTION_SIGN_IN, signIn.getAction());
        GoogleApiClient.setAccount(account);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        settle();
    }

    /**
     * The next screen the activity started for a result, answered by the host with data.
     */
    public Intent answer(String action, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        if (data != null) {
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
            settle();
        }
        return started;
    }

    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The address the help viewer loaded, once its page, and the section it names, are found in the app's assets.
     */
    public String helpUrl() {
        android.support.v4.app.Fragment viewer = ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.webviewer_fragment);
        String url = shadowOf((android.webkit.WebView) viewer.getView()).getLastLoadedUrl();
        String[] page = url.replace("file:///android_asset/", "").split("#");
        try (java.util.Scanner in = new java.util.Scanner(activity.getAssets().open(page[0]), "UTF-8")) {
            String html = in.useDelimiter("\\A").next();
            assertTrue("no section " + url, page.length == 1 || html.contains("id=\"" + page[1] + "\""));
        } catch (java.io.IOException e) {
            throw new AssertionError(url, e);
        }
        return url;
    }

    /**
     * A finger down and up on the link whose url starts with prefix.
     */
    public void touchLink(TextView textView, String prefix) {
        android.text.Spanned text = (android.text.Spanned) textView.getText();
        for (android.text.style.URLSpan link : text.getSpans(0, text.length(), android.text.style.URLSpan.class)) {
            if (link.getURL().startsWith(prefix)) {
                // Finds a point whose offset, as the link's movement method reads it, is on the link.
                android.text.Layout layout = textView.getLayout();
                for (int line = 0; line < layout.getLineCount(); line++) {
                    for (int x = 0; x < textView.getWidth(); x++) {
                        int offset = layout.getOffsetForHorizontal(line, x);
                        if (offset >= text.getSpanStart(link) && offset < text.getSpanEnd(link)) {
                            float px = x + textView.getTotalPaddingLeft();
                            float py = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + textView.getTotalPaddingTop();
                            long now = SystemClock.uptimeMillis();
                            textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
                            textView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
                            settle();
                            return;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no link " + prefix + " in " + text);
    }

    public Player ui() {
        return gameFragment().getUIPlayer();
    }

    /**
     * Title New game, the difficulty at this position, OK; the tutorial question stays open.
     */
    public Game newGame(int difficulty) {
        click(R.id.button_new_game);
        ListView list = (ListView) dialog().findViewById(R.id.gameDifficultyList);
        list.performItemClick(list.getChildAt(difficulty), difficulty, difficulty);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        return gameFragment().getGame();
    }

    /**
     * Leaves one unit a side, the enemy on cell (0, 0), which a tap picks here, and ours two cells
     * away, where a missed shot can't land.
     */
    public Unit faceOneEnemy() {
        if (dialog().isShowing()) {
            dialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        Player enemy = ui().getOppositionPlayer();
        Arrange.keepUnits(ui(), 1);
        Arrange.keepUnits(enemy, 1);
        Unit unit = ui().getUnits().get(0);
        Arrange.place(unit, new Point(2, 2));
        Arrange.place(enemy.getUnits().get(0), new Point(0, 0));
        return unit;
    }

    /**
     * Shoots at the tapped cell until the game ends, restoring the unit's move between shots.
     */
    public void shootUntilOver(Game game) {
        for (int shot = 0; shot < 40 && !game.getGameOver(); shot++) {
            menu(R.id.action_notmoved);
            menu(R.id.action_shoot);
            tap();
        }
        assertTrue(game.getGameOver());
    }

    public void winLevel(Game game) {
        faceOneEnemy();
        shootUntilOver(game);
        assertSame(ui(), game.getWinner());
    }

    public Game winLevelOne() {
        Game game = newGame(GameDifficulty.easy.ordinal());
        winLevel(game);
        return game;
    }

    public void finish() {
        controller.pause().stop().destroy();
        idle();
    }
}
