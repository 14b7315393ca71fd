/*
 * Robolectric tests of the guided tutorial reached by accepting New Game's first dialog. They
 * cover its messages and tips, the flashing Look button that marks the next step, the actions it
 * holds back until their step, closing tips and reopening them from settings, and the tip link
 * that plays the tutorial video. start dismisses the licence dialog, reads the raw tips, clicks
 * New Game and accepts its first dialog, so each test begins at the second dialog. finish tears
 * the activity down.
 */
package com.pelrolia.rif;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelrolia.rif.common.AppTextView;
import com.pelrolia.rif.game.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Native graphics measure text as a device does, so a touch finds the link in a tip.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
    private Host<MainActivity> h;
    /**
     * Raw HTML strings from R.array.tips_array, indexed by tip number. tipText renders one to
     * plain text.
     */
    private String[] tips;

    @Before
    public void start() {
        h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        tips = h.activity.getResources().getStringArray(R.array.tips_array);
        h.click(R.id.button_new_game);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @After
    public void finish() {
        h.finish();
    }

    /**
     * Renders a string resource's HTML to plain text, the form these assertions compare with.
     */
    private String html(int id) {
        return android.text.Html.fromHtml(h.activity.getString(id)).toString();
    }

    private String tipText(int tip) {
        return android.text.Html.fromHtml(tips[tip]).toString();
    }

    /**
     * The tint on the icon of the action bar's button for this menu item.
     */
    private ColorFilter tint(View view, int id) {
        // Depth-first search from view. It returns the icon colour filter of the first
        // ActionMenuItemView whose item has this id, or null if none matches.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return ((ActionMenuItemView) view).getItemData().getIcon().getColorFilter();
        // The instanceof check runs on every pass, so a leaf that is not the button ends the loop
        // at once. The first non-null child result wins, so an untinted match keeps the search
        // going.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ColorFilter tint = tint(((ViewGroup) view).getChildAt(i), id);
            if (tint != null)
                return tint;
        }
        return null;
    }

    @Test
    public void tutorialStepsGateTheActionsAndTipsCanBeClosed() {
        // Accepting the second dialog starts the guided steps, which begin at Look with tip 3.
        // Declining it, as the video test does, shows tip 0 instead.
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, h.view(R.id.textGeneralMessage).getVisibility());
        assertEquals(html(R.string.tip_message_look), h.text(R.id.textGeneralMessage));
        assertEquals(tipText(3), h.text(R.id.textTips));
        // Look, the button to press next, flashes light red.
        View decor = h.activity.getWindow().getDecorView();
        // The expected tint is a MULTIPLY PorterDuff filter in R.color.lightred.
        // PorterDuffColorFilter equality compares colour and mode, so a filter built the same way
        // matches.
        ColorFilter lightRed = new PorterDuffColorFilter(h.activity.getResources().getColor(R.color.lightred), PorterDuff.Mode.MULTIPLY);
        assertEquals(lightRed, tint(decor, R.id.action_look));
        // After 500 ms of main-looper time the tint is no longer light red, so the flash is driven
        // by timed work on that looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(lightRed, tint(decor, R.id.action_look));

        // Move and Shoot are pressed before Look but leave the unit unmoved, because only the
        // current step's action goes through. Look marks the unit moved and advances the message
        // to the select step.
        Unit unit = h.gameFragment().getUIPlayer().getUnits().get(0);
        h.menu(R.id.action_move);
        h.menu(R.id.action_shoot);
        assertFalse(unit.getMoved());
        h.menu(R.id.action_look);
        assertTrue(unit.getMoved());
        assertEquals(html(R.string.tip_message_select), h.text(R.id.textGeneralMessage));

        // Next at the newest tip reached stays on tip 3, while Last steps back to tip 2.
        h.click(R.id.btnNextTip);
        assertEquals(tipText(3), h.text(R.id.textTips));
        h.click(R.id.btnLastTip);
        assertEquals(tipText(2), h.text(R.id.textTips));

        // Closing tips removes the tips panel from layout (GONE) but only hides the general
        // message (INVISIBLE), and clears the static Settings.ShowTips.
        h.click(R.id.btnCloseTips);
        assertEquals(View.GONE, h.view(R.id.layoutTips).getVisibility());
        assertEquals(View.INVISIBLE, h.view(R.id.textGeneralMessage).getVisibility());
        assertFalse(Settings.ShowTips);

        // Ticking Show tips in the settings dialog and letting posted work run brings both views
        // back.
        h.menu(R.id.action_settings);
        ((CheckBox) h.dialog().findViewById(R.id.checkboxShowTips)).performClick();
        h.settle();
        assertEquals(View.VISIBLE, h.view(R.id.layoutTips).getVisibility());
        assertEquals(View.VISIBLE, h.view(R.id.textGeneralMessage).getVisibility());
    }

    @Test
    public void tipLinkPlaysTheTutorialVideoUntilTouched() {
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(tipText(0), h.text(R.id.textTips));
        h.touchLink((AppTextView) h.view(R.id.textTips), "video://");

        // The video dialog is the newest one and plays R.raw.tutorial through this package's
        // android.resource URI.
        Dialog video = ShadowDialog.getLatestDialog();
        VideoView videoView = (VideoView) video.findViewById(R.id.video_view);
        assertEquals(Uri.parse("android.resource://" + h.activity.getPackageName() + "/" + R.raw.tutorial).toString(),
                shadowOf(videoView).getVideoURIString());
        assertTrue(video.isShowing());
        // A single ACTION_DOWN at (5, 5), with no UP after it, closes the dialog once posted work
        // has run.
        long now = SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        h.settle();
        assertFalse(video.isShowing());
    }
}
