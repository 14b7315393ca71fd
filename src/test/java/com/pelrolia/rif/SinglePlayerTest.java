/*
 * Plays single-player games through MainActivity: starting and cancelling a new game, one turn of
 * look, move, shoot and end, winning a level and promoting, losing and replaying, and finishing
 * the last level. The asserted page numbers are 0 for the title, 1 for play, 2 for a level's
 * result, 3 for the next-level briefing and 4 after level 13. Each test uses a fresh Host with its
 * launch dialog dismissed. The tests move units directly with Arrange and then tap or use menu
 * actions to drive the activity.
 */
package com.pelrolia.rif;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.pelrolia.rif.game.Arrange;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.GameDifficulty;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {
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

    @Test
    public void newGameStartsLevelOne() {
        // Starts a game with the difficulty passed by its ordinal.
        Game game = h.newGame(GameDifficulty.normal.ordinal());
        assertEquals(1, h.page());
        assertEquals(1, game.getLevel());
        assertEquals(GameDifficulty.normal, game.getDifficulty());
        for (Player player : game.getPlayers()) {
            assertFalse(player.getUnits().isEmpty());
            for (Unit unit : player.getUnits()) {
                // Every unit must be registered in the world at its own position.
                assertSame(unit, game.getWorld().getUnitAtPoint(unit.getPosition()));
            }
        }
        Unit first = h.ui().getUnits().get(0);
        assertEquals(first.getRankName() + " " + first.getName(), h.text(R.id.textRank));
        assertEquals(View.VISIBLE, h.view(R.id.unitInfoBar).getVisibility());
        assertEquals(View.VISIBLE, h.view(R.id.layoutTips).getVisibility());
        // A new game opens with a dialog asking to run the tutorial.
        assertEquals(h.activity.getString(R.string.run_tutorial),
                ((android.widget.TextView) h.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cancelLeavesTheTitle() {
        h.click(R.id.button_new_game);
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, h.page());
        assertNull(h.gameFragment().getGame());
    }

    @Test
    public void turnLooksMovesShootsAndComesBack() {
        Game game = h.newGame(GameDifficulty.easy.ordinal());
        // Declines the tutorial prompt so that taps reach the map.
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        Unit unit = h.ui().getUnits().get(1);
        Unit enemy = h.ui().getOppositionPlayer().getUnits().get(0);
        Arrange.place(unit, new Point(0, 0));
        // Tapping the cell the unit stands on selects it, as the rank text shows.
        h.tap();
        assertEquals(unit.getRankName() + " " + unit.getName(), h.text(R.id.textRank));

        float lookRange = unit.getLookRange();
        h.menu(R.id.action_look);
        // Looking uses up the unit's action and raises its look range.
        assertTrue(unit.getMoved());
        assertTrue(unit.getLookRange() > lookRange);

        Arrange.place(unit, new Point(2, 2));
        // Clearing the moved flag lets the same unit act again.
        h.menu(R.id.action_notmoved);
        h.menu(R.id.action_move);
        h.tap();
        // It walks towards the tapped cell, and stops early when an enemy comes into view.
        assertTrue(unit.getPosition().x + unit.getPosition().y < 4);

        Arrange.place(unit, new Point(0, 0));
        h.tap();
        h.menu(R.id.action_notmoved);
        Arrange.place(unit, new Point(1, 1));
        // The enemy is placed next to the unit, so the shot is within reach.
        Arrange.place(enemy, new Point(0, 0));
        float shootRange = unit.getShootRange();
        h.menu(R.id.action_shoot);
        h.tap();
        assertTrue(unit.getMoved());
        assertTrue(unit.getShootRange() > shootRange);

        h.menu(R.id.action_endturn);
        // After the enemy's turn, play is back with the player, every unit is ready again and the
        // score is shown.
        assertSame(h.ui(), game.currentPlayer);
        // The banner that ends the enemy's turn.
        assertEquals(h.activity.getString(R.string.your_turn), h.text(R.id.textTurnMessage));
        assertEquals(String.valueOf(h.ui().getTotalScore()), h.text(R.id.textScore));
        for (Unit ready : h.ui().getUnits()) {
            assertFalse(ready.getMoved());
        }
    }

    private View fragmentView(int fragmentId, int viewId) {
        return h.activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(viewId);
    }

    /**
     * Ticks the checkbox on one row of a fragment's new-units list and lets the change settle.
     */
    private void check(int fragmentId, int row) {
        ListView list = (ListView) fragmentView(fragmentId, R.id.listNewUnits);
        list.getChildAt(row).findViewById(R.id.checkBoxSelected).performClick();
        h.settle();
    }

    @Test
    public void wonLevelPromotesRecruitsAndPlaysTheNext() {
        Game game = h.winLevelOne();
        assertEquals(2, h.page());
        assertEquals(h.activity.getString(R.string.winner), h.text(R.id.textResult));
        assertEquals(String.valueOf(h.ui().getLevelScore()), h.text(R.id.textScoreTopLine));
        assertEquals(String.valueOf(h.ui().getTotalScore()), h.text(R.id.textScoreBottomLine));
        assertTrue(SaveGamesDialog.getLevelSaveFile(SaveGamesDialog.getSaveDir(h.activity)).exists());

        TextView prompt = (TextView) fragmentView(R.id.last_level_fragment, R.id.textSelectPromoteUnits);
        h.click(R.id.buttonNext);
        assertEquals(2, h.page());
        // Pressing Next without choosing a unit stays on page 2 and turns the prompt red; the test
        // waits for the colour change.
        h.waitFor(() -> prompt.getCurrentTextColor() == Color.RED);

        Unit veteran = h.ui().getUnits().get(0);
        check(R.id.last_level_fragment, 0);
        // After one unit is checked the counter reads "1 of 1", and Next moves on to the briefing
        // for the next map.
        assertEquals("1 of 1", ((TextView) fragmentView(R.id.last_level_fragment, R.id.textUnitsLeft)).getText().toString());
        h.click(R.id.buttonNext);
        assertEquals(3, h.page());
        assertEquals(game.nextMap().name, h.text(R.id.textNextLevelName));
        assertEquals(game.nextMap().tip, h.text(R.id.textNextLevelTip));

        // The expected squad is the promoted veteran plus the new units given for level 2.
        int squad = 1 + h.ui().numNewUnits(2);
        h.click(R.id.buttonPlay);
        assertEquals(1, h.page());
        assertEquals(2, game.getLevel());
        assertFalse(game.getGameOver());
        // The checked unit was promoted to rank 1 and stays in the squad.
        assertEquals(1, veteran.getRank());
        assertEquals(squad, h.ui().getUnits().size());
        assertTrue(h.ui().getUnits().contains(veteran));
    }

    @Test
    public void replayAfterLosingLevelOneStartsOver() {
        Game game = h.newGame(GameDifficulty.normal.ordinal());
        loseLevel(game);
        assertEquals(2, h.page());
        assertEquals(h.activity.getString(R.string.game_over), h.text(R.id.textResult));
        assertEquals(h.activity.getString(R.string.replay_button), h.text(R.id.buttonReplay));

        h.click(R.id.buttonReplay);
        assertEquals(1, h.page());
        Game replay = h.gameFragment().getGame();
        assertNotSame(game, replay);
        assertEquals(1, replay.getLevel());
        assertFalse(replay.getGameOver());
    }

    /**
     * Leaves one unit facing the tapped cell with a grenade launcher, on normal difficulty, where
     * its blast kills it.
     */
    private void loseLevel(Game game) {
        Unit unit = h.faceOneEnemy();
        // A rank-0 unit is promoted first, so that it carries the weapon the comment above relies
        // on.
        if (unit.getRank() == 0) {
            h.menu(R.id.action_promote);
        }
        Arrange.place(unit, new Point(1, 1));
        // The enemy is far away on (6,6), out of the fight.
        Arrange.place(h.ui().getOppositionPlayer().getUnits().get(0), new Point(6, 6));
        h.shootUntilOver(game);
        assertNotSame(h.ui(), game.getWinner());
    }

    @Test
    public void replayAfterLosingALaterLevelReloadsTheLevelSave() {
        Game game = h.newGame(GameDifficulty.normal.ordinal());
        h.winLevel(game);
        check(R.id.last_level_fragment, 0);
        h.click(R.id.buttonNext);
        h.click(R.id.buttonPlay);
        assertEquals(2, game.getLevel());
        // Losing level 2 follows a level 1 that was won, so a level save exists.
        loseLevel(game);

        h.click(R.id.buttonReplay);
        Game reloaded = h.gameFragment().getGame();
        assertEquals(2, h.page());
        // Replay reloads that save: the finished level 1 on its result page, with Play visible.
        assertEquals(1, reloaded.getLevel());
        assertTrue(reloaded.getGameOver());
        assertEquals(View.VISIBLE, h.view(R.id.buttonPlay).getVisibility());
    }

    @Test
    public void winningLevelThirteenCompletesTheGame() {
        Game game = h.newGame(GameDifficulty.easy.ordinal());
        h.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Jumps the game to level 13 and sets it up again in the fragment.
        game.newGame(13);
        h.gameFragment().setupGame(game, h.ui(), true, false, false);
        h.settle();
        h.faceOneEnemy();
        h.shootUntilOver(game);

        // Winning the last level leads to page 4, and its dialog reports the level score and the
        // total score.
        assertEquals(4, h.page());
        String message = ((TextView) h.dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Score this level: " + h.ui().getLevelScore()));
        assertTrue(message, message.contains("Total Score: " + h.ui().getTotalScore()));
    }
}
