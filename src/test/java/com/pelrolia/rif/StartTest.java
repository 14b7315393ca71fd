/*
 * Robolectric tests of MainActivity's title screen: which buttons are live at launch, the title
 * music, the licence dialog that cannot be cancelled, and how back and up lead through help and a
 * new game back to the title. start builds a fresh activity before each test and finish tears it
 * down after. Pages are compared by number: 0 is the title, 4 is help, and 1 is the screen reached
 * after New Game.
 */
package com.pelrolia.rif;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host<MainActivity> h;

    @Before
    public void start() {
        h = new Host<>(MainActivity.class);
    }

    @After
    public void finish() {
        h.finish();
    }

    @Test
    public void startShowsTheTitleAndRefusesTheLicence() {
        // Launch lands on page 0, the title.
        assertEquals(0, h.page());
        for (int id : new int[] {R.id.button_new_game, R.id.button_help, R.id.button_settings, R.id.sign_in_button}) {
            assertTrue(h.view(id).isShown() && h.view(id).isEnabled());
        }
        // Continue is on screen but disabled at launch. The back-and-up test sees it enabled once
        // a game has been saved. Load and multiplayer creation start disabled too.
        assertTrue(h.view(R.id.button_continue).isShown());
        assertFalse(h.view(R.id.button_continue).isEnabled());
        assertFalse(h.view(R.id.button_load_game).isEnabled());
        assertFalse(h.view(R.id.button_create_multiplayer).isEnabled());

        // The fragment's private fields are named here by string, so these two checks must follow
        // any rename of mMusicPlayer or mCurrentMusicResID.
        MediaPlayer music = (MediaPlayer) Host.field(h.gameFragment(), "mMusicPlayer");
        assertTrue(music.isPlaying());
        assertEquals(R.raw.title_theme, Host.field(h.gameFragment(), "mCurrentMusicResID"));

        // At launch the newest dialog is the licence check reporting not licensed. Its message is
        // read from the standard android.R.id.message view.
        AlertDialog licence = (AlertDialog) h.dialog();
        assertTrue(licence.isShowing());
        assertEquals(h.activity.getString(R.string.license_check_dialog_title), shadowOf(licence).getTitle());
        assertEquals(h.activity.getString(R.string.license_not_licensed),
                ((TextView) licence.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(licence).isCancelable());

        // New Game still takes the click with the licence dialog up, and a newer dialog then
        // replaces it as the latest.
        h.click(R.id.button_new_game);
        assertNotSame(licence, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAndUpReturnToThePreviousScreen() {
        // The licence dialog is dismissed first, leaving the title screen to drive.
        h.dialog().dismiss();
        h.click(R.id.button_help);
        // Help opens page 4 at the gettingstarted anchor, and back returns to page 0.
        assertEquals(4, h.page());
        assertEquals("file:///android_asset/html/help.html#gettingstarted", h.helpUrl());
        h.back();
        assertEquals(0, h.page());

        // New Game answers its two dialogs, yes to the first and no to the second, to reach the
        // game.
        h.click(R.id.button_new_game);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // From the game, the credits item opens help at #credits, and up (home) returns to page 1,
        // not the title. The help item opens help with no anchor.
        h.menu(R.id.action_credits);
        assertEquals(4, h.page());
        assertEquals("file:///android_asset/html/help.html#credits", h.helpUrl());
        h.menu(android.R.id.home);
        assertEquals(1, h.page());
        h.menu(R.id.action_help);
        assertEquals("file:///android_asset/html/help.html", h.helpUrl());
        // Up leaves help and back then leaves the game for the title.
        h.menu(android.R.id.home);
        h.back();
        assertEquals(0, h.page());
        // The game in progress was saved on the way, for Continue.
        assertTrue(h.view(R.id.button_continue).isEnabled());
    }

    @Test
    public void volumeKeysAreTakenForTheMusicStream() {
        // Robolectric's AudioManager keeps no volume for adjustStreamVolume; the keys are the
        // activity's, not passed on.
        assertTrue(h.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(h.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
