/*
 * Tests smaller pieces of the app under Robolectric: the Settings file format and its fallbacks,
 * how SaveGamesDialog filters save files, NewGameDialog's level field, Sound's effect loading and
 * AppImageGetter's size scaling. Most tests call these classes directly against the application
 * context. Some also start a Host around MainActivity to see how the activity handles a settings
 * file or save files already on disk.
 */
package com.pelrolia.rif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.pelrolia.rif.common.AppImageGetter;
import com.pelrolia.rif.host.DeviceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The application context supplies the files directory that the settings and save files live
     * in.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsFileRoundTripsAndFallsBack() throws Exception {
        // Resets to defaults first so that fields not set below have known values.
        Settings.initSettings();
        Settings.MusicVolume = 0.25f;
        Settings.ZoomFactor = 40;
        Settings.ShowTips = false;
        Settings.LastDifficulty = com.pelrolia.rif.game.GameDifficulty.hard;
        StringWriter file = new StringWriter();
        Settings.saveState(file);
        // Resetting before the load means the asserted values can only come from the saved text.
        Settings.initSettings();
        Settings.loadState(new StringReader(file.toString()));
        assertEquals(0.25f, Settings.MusicVolume, 0f);
        assertEquals(40f, Settings.ZoomFactor, 0f);
        assertFalse(Settings.ShowTips);
        assertEquals(com.pelrolia.rif.game.GameDifficulty.hard, Settings.LastDifficulty);

        // Only the volumes are required; the rest fall back to the first run's values.
        Settings.loadState(new StringReader("<Settings MusicVolume=\"0.5\" EffectsVolume=\"0.5\"/>"));
        // ShowTips was false from the previous load; a file without it restores the first-run
        // value true, and ViewAngle returns to 25.
        assertTrue(Settings.ShowTips);
        assertEquals(25f, Settings.ViewAngle, 0f);
        try {
            // A file without MusicVolume makes loadState throw NullPointerException instead of
            // falling back.
            Settings.loadState(new StringReader("<Settings EffectsVolume=\"0.5\"/>"));
            fail();
        } catch (NullPointerException expected) {
        }

        // A settings file that can't be read gives the defaults at the next start.
        new FileOutputStream(new File(context.getFilesDir(), "settings")).write("not gzip".getBytes());
        // A non-default volume here means that reading 1f after start proves the defaults were
        // applied.
        Settings.MusicVolume = 0.1f;
        Host<MainActivity> h = new Host<>(MainActivity.class);
        assertEquals(1f, Settings.MusicVolume, 0f);
        h.finish();
    }

    @Test
    public void saveListsLeaveOutTheAutosaveAndOnlyLoadingShowsTheLevelSave() throws Exception {
        File dir = SaveGamesDialog.getSaveDir(context);
        // One file for each case: the autosave, the level save, a numbered save, a name that is
        // only the extension, and a file without the .sav extension.
        for (String name : new String[] {"autosave.sav", "levelsave.sav", "save1.sav", ".sav", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        Set<String> loading = new HashSet<String>(), saving = new HashSet<String>();
        for (File f : SaveGamesDialog.getSaveFiles(dir, true)) {
            loading.add(f.getName());
        }
        for (File f : SaveGamesDialog.getSaveFiles(dir, false)) {
            saving.add(f.getName());
        }
        // Loading lists levelsave.sav and save1.sav; autosave.sav, the bare ".sav" and notes.txt
        // are left out.
        assertEquals(new HashSet<String>(Arrays.asList("levelsave.sav", "save1.sav")), loading);
        // Saving lists only save1.sav, so the level save cannot be overwritten from the save
        // dialog.
        assertEquals(new HashSet<String>(Arrays.asList("save1.sav")), saving);

        // Files that can't be read are left off the load list, so Load has nothing to offer.
        Host<MainActivity> h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        h.click(R.id.button_load_game);
        // The files created above are empty, so none of them reads as a game and the load list has
        // no rows.
        assertEquals(0, ((android.widget.ListView) h.dialog().findViewById(R.id.listSaveGames)).getAdapter().getCount());
        h.finish();
    }

    @Test
    public void newGameLevelFieldReadsEmptyAsOne() {
        Host<MainActivity> h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        NewGameDialog dialog = new NewGameDialog();
        dialog.setShowLevel(true);
        dialog.show(h.activity.getSupportFragmentManager(), "newgame");
        h.settle();
        EditText level = (EditText) dialog.getDialog().findViewById(R.id.levelText);
        // The level field starts at "1"; emptying it still reads as level 1, and any other number
        // is read as typed.
        assertEquals("1", level.getText().toString());
        level.setText("");
        assertEquals(1, dialog.getLevel());
        level.setText("7");
        assertEquals(7, dialog.getLevel());
        h.finish();
    }

    @Test
    public void soundLoadsEveryEffectWithItsDuration() {
        Sound sound = new Sound(context);
        int[] effects = {sound.playerShot, sound.playerRocket, sound.playerMissile, sound.enemyShot, sound.enemyRocket,
                sound.enemyMissile, sound.playerGrenade, sound.nuke, sound.destructive, sound.playerDeath, sound.enemyDeath,
                sound.playerStartTurn, sound.enemyStartTurn, sound.playerLook, sound.enemySpotted, sound.enemyContact,
                sound.playerFootstep, sound.enemyFootstep};
        // Eighteen distinct ids in the set means no two effects share a loaded sound.
        assertEquals(18, new HashSet<Integer>(Arrays.asList(box(effects))).size());
        for (int effect : effects) {
            // Each effect reports the clip length that DeviceApplication defines.
            assertEquals(DeviceApplication.CLIP_DURATION_MS, sound.getDuration(effect));
        }
        assertEquals(17, sound.playerFootstep);
        assertEquals(18, sound.enemyFootstep);
        sound.release();
    }

    /**
     * Boxing is needed because Arrays.asList on an int array would give a one-element list holding
     * the array itself.
     */
    private static Integer[] box(int[] values) {
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }

    @Test
    public void htmlImagesAreScaledBySize() {
        AppImageGetter images = new AppImageGetter(context);
        Drawable full = images.getDrawable("ic_launcher");
        // "?size=50%" halves the intrinsic width, "?size=2" doubles the height, and a plain name
        // keeps the intrinsic size.
        Drawable half = images.getDrawable("ic_launcher?size=50%");
        Drawable twice = images.getDrawable("ic_launcher?size=2");
        assertEquals(full.getIntrinsicWidth(), full.getBounds().width());
        assertEquals(full.getIntrinsicWidth() / 2, half.getBounds().width());
        assertEquals(full.getIntrinsicHeight() * 2, twice.getBounds().height());
        // An image name with no matching resource gives null rather than a drawable.
        assertNull(images.getDrawable("no_such_image"));
    }
}
