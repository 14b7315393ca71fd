/*
 * Changes settings through the dialog and saves them, then starts MainActivity again after an
 * in-memory reset to show that the values are read back from the settings file.
 */
package com.pelrolia.rif;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Sends a touch down and up at a fraction of the track between the paddings. On a bar 200 wide
     * with 10 padding on each side, 0.5 gives x = 10 + 0.5 × 180 = 100.
     */
    static void drag(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextStart() {
        Host<MainActivity> h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        h.click(R.id.button_settings);
        SeekBar music = (SeekBar) h.dialog().findViewById(R.id.seekMusicVolume);
        // At first run the music bar shows 100, the full volume.
        assertEquals(100, music.getProgress());
        drag(music, 0.5f);
        float volume = Settings.MusicVolume;
        // Half a drag must leave the volume strictly between silent and full.
        assertTrue(volume > 0 && volume < 1);
        ((CheckBox) h.dialog().findViewById(R.id.checkboxShowTips)).performClick();
        ((CheckBox) h.dialog().findViewById(R.id.checkboxAdjustBrightness)).performClick();
        assertFalse(Settings.ShowTips);
        h.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(h.activity.getFilesDir(), "settings").exists());
        h.finish();

        // initSettings wipes the in-memory values, so the checks after the restart must come from
        // the file the new activity reads.
        Settings.initSettings();
        h = new Host<>(MainActivity.class);
        assertEquals(volume, Settings.MusicVolume, 0f);
        assertFalse(Settings.ShowTips);
        assertFalse(Settings.AdjustBrightness);
        h.finish();
    }
}
