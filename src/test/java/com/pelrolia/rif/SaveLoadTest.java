/*
 * Checks that a won game can be saved into a slot through the save dialog, loaded back from the
 * title page's load list, and resumed with Continue from the autosave. The test runs on a fresh
 * Host around MainActivity with its launch dialog dismissed, and that Host is finished afterwards.
 */
package com.pelrolia.rif;

import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.ListView;

import com.pelrolia.rif.game.Arrange;
import com.pelrolia.rif.game.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private Host<MainActivity> h;

    @Before
    public void start() {
        h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
    }

    @After
    public void finish() {
        h.finish();
    }

    /**
     * Reads a dialog row as a SaveGameItem to reach its label, file and save date.
     */
    private static SaveGamesDialog.SaveGameItem item(ListView list, int position) {
        return (SaveGamesDialog.SaveGameItem) list.getAdapter().getItem(position);
    }

    @Test
    public void savedGameLoadsBackAndContinueLoadsTheAutosave() {
        Game game = h.winLevelOne();
        assertEquals(2, h.page());
        String name = h.ui().getUnits().get(0).getName();
        int score = h.ui().getTotalScore();

        h.menu(R.id.action_save_game);
        ListView slots = (ListView) h.dialog().findViewById(R.id.listSaveGames);
        // The save dialog lists ten rows, and on the first save the last row is an unused "New
        // Save" slot.
        assertEquals(10, slots.getAdapter().getCount());
        assertEquals("New Save", item(slots, 9).label);
        File saved = item(slots, 9).file;
        // Clicking row 9 writes the game into that slot's file.
        slots.performItemClick(null, 9, 9);
        h.settle();
        assertTrue(saved.exists());
        // Saved in the last slot first: no new slot may name that save again.
        h.menu(R.id.action_save_game);
        slots = (ListView) h.dialog().findViewById(R.id.listSaveGames);
        assertEquals(saved, item(slots, 0).file);
        for (int i = 1; i < 10; i++) {
            assertEquals("New Save", item(slots, i).label);
            assertFalse(item(slots, i).file.exists());
        }
        h.dialog().dismiss();

        // Back returns to the title page, page 0.
        h.back();
        assertEquals(0, h.page());
        h.click(R.id.button_load_game);
        ListView saves = (ListView) h.dialog().findViewById(R.id.listSaveGames);
        int position = -1;
        for (int i = 0; i < saves.getAdapter().getCount(); i++) {
            // Every listed save comes from the single won game, so each row shows the same label
            // and a save date.
            assertEquals("Easy level 1", item(saves, i).label);
            assertNotNull(item(saves, i).saveDate);
            if (item(saves, i).file.equals(saved)) {
                position = i;
            }
        }
        // The row whose file matches the slot just written is the one loaded.
        saves.performItemClick(null, position, position);
        h.settle();
        Game loaded = h.gameFragment().getGame();
        assertNotSame(game, loaded);
        assertEquals(2, h.page());
        assertEquals(1, loaded.getLevel());
        assertTrue(loaded.getGameOver());
        assertSame(h.ui(), loaded.getWinner());
        assertEquals(name, h.ui().getUnits().get(0).getName());
        assertEquals(score, h.ui().getTotalScore());

        h.back();
        // Continue picks the autosave, which carries the same total score.
        h.click(R.id.button_continue);
        assertEquals(2, h.page());
        assertEquals(score, h.ui().getTotalScore());
    }
}
