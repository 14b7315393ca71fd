/*
 * Robolectric tests of the game rules with no UI: level setup, the robots' turn and the hand-back,
 * line of sight, robot play against an unreachable target, saving and loading, multiplayer maps
 * and recruiting. Screen stands in for the UI, records the turn callbacks and names player 0 as
 * the UI player, while Arrange trims squads and places units on cleared ground. A game is built in
 * this order: Game, then screen.game, then CreatePlayer for each side, then newGame.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The game's screen as far as these rules need one: it shows player 0 and notes the turns.
     */
    static class Screen implements GameCallback {
        /**
         * Set right after each Game is constructed, because getUIPlayer reads player 0 from it.
         */
        Game game;
        /**
         * Every player whose turn ended, in order.
         */
        final List<Player> turnsFinished = new ArrayList<Player>();
        int endTurnsFinished;

        /**
         * The remaining callbacks do nothing, so the rules run without drawing or messages.
         */
        public void debugMessage(String title, String msg) {}
        public void gameOver(Player victor) {}
        public void playerTurnStarted(Player player) {}
        public void playerTurnFinished(Player player) { turnsFinished.add(player); }
        public void endTurnFinished() { endTurnsFinished++; }
        public void unitMoving(Unit unit, Point from, Point to) {}
        public void unitMoved(Unit unit, Point from, Point to) {}
        public void unitLooked(Unit unit) {}
        public void unitShooting(Unit unit, Point from, List<Point> targets) {}
        public void unitHadShot(Unit shooter, Point target, List<Unit> victims, List<Point> walls, List<Point> trees, int damage) {}
        public void enemySighted() {}
        public Player getUIPlayer() { return game.getPlayers().get(0); }
        public void autoFire(boolean enabled) {}
        public void mapVisibilityUpdate(Player player) {}
        public void multikill(Unit killer, MultiKill killType, int rank, int multiplier) {}
        public void multiplayerKills(List<Unit> units) {}
    }

    /**
     * JUnit builds a new test instance for every test, so each test gets an empty Screen.
     */
    private final Screen screen = new Screen();

    @Before
    public void context() {
        // Game.applicationContext is static, so each test points it at that test's application
        // before building any Game.
        Game.applicationContext = RuntimeEnvironment.getApplication();
    }

    /**
     * CreatePlayer(false) adds the human as player 0 and CreatePlayer(true) adds the robots as
     * player 1. newGame runs after both.
     */
    private Game singlePlayer(GameDifficulty difficulty, int level) {
        Game game = new Game(screen);
        screen.game = game;
        game.setDifficulty(difficulty);
        game.CreatePlayer(false);
        game.CreatePlayer(true);
        game.newGame(level);
        return game;
    }

    /**
     * Checks a started game against its map. The world must match map.size and stay below 256 on
     * each side, and every unit must own its traversable cell. All units of both sides must form
     * one connected group from player 0's first unit, e.g. squads of 4 and 3 give 7.
     */
    private static void assertPlaced(Game game, Levels.Map map) {
        World world = game.getWorld();
        assertEquals(map.size.x, world.getXDim());
        assertEquals(map.size.y, world.getYDim());
        assertTrue(world.getXDim() < 256 && world.getYDim() < 256);
        int units = 0;
        for (Player player : game.getPlayers()) {
            assertFalse(player.getUnits().isEmpty());
            for (Unit unit : player.getUnits()) {
                Point cell = unit.getPosition();
                assertSame(unit, world.getUnitAtPoint(cell));
                assertTrue(world.isTraversable(cell));
                // Player 0 starts at the high y edge, player 1 at y = 0.
                assertTrue(player.getId() == 0 ? cell.y >= world.getYDim() - 3 : cell.y < 3);
                units++;
            }
        }
        // With a YDim of 20, player 0's units must lie on rows 17 to 19.
        assertEquals(units, world.findConnectedUnits(game.getPlayers().get(0).getUnits().get(0).getPosition()).size());
    }

    @Test
    public void everyLevelPlacesBothSquadsOnOpenConnectedGround() {
        Levels levels = new Levels();
        // Each of levels 1 to 13 is started on hard, and the human moves first after newGame.
        for (int level = 1; level <= 13; level++) {
            Game game = singlePlayer(GameDifficulty.hard, level);
            assertEquals(level, game.getLevel());
            assertPlaced(game, levels.getSinglePlayerMap(level));
            assertSame(game.getPlayers().get(0), game.currentPlayer);
        }
        // Levels past the last map still get one.
        assertNotNull(levels.getSinglePlayerMap(14).generateWorld());
    }

    @Test
    public void enemyTurnRunsAndHandsTheTurnBack() {
        Game game = singlePlayer(GameDifficulty.normal, 3);
        Player human = game.getPlayers().get(0), robots = game.getPlayers().get(1);
        // One endCurrentTurn runs the robots' whole turn before it returns. It reports two
        // finished turns, human then robots, and one end-of-turn, then gives play back to the
        // human.
        game.endCurrentTurn();
        assertSame(human, game.currentPlayer);
        assertEquals(2, screen.turnsFinished.size());
        assertSame(human, screen.turnsFinished.get(0));
        assertSame(robots, screen.turnsFinished.get(1));
        assertEquals(1, screen.endTurnsFinished);
        assertFalse(game.getGameOver());
    }

    /**
     * Sets the private mLookRange by reflection, fixing a unit's sight at a known radius. The
     * field is named by string.
     */
    private static void lookRange(Unit unit, float range) throws Exception {
        java.lang.reflect.Field field = Unit.class.getDeclaredField("mLookRange");
        field.setAccessible(true);
        field.setFloat(unit, range);
    }

    @Test
    public void sightLinesAndViewsCountWhatTheyPass() throws Exception {
        Game game = singlePlayer(GameDifficulty.normal, 1);
        World world = game.getWorld();
        // A 6 by 6 corner is cleared to open ground (0), so only the walls (1) set below matter.
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                world.arrayWorld[x][y] = 0;
            }
        }
        // A line through two cell corners, each blocked on one side only, passes.
        world.arrayWorld[1][0] = world.arrayWorld[1][2] = 1;
        // getLOS returns the last cell the line reaches, here the target (3, 3) itself, despite
        // walls at (1, 0) and (1, 2).
        assertEquals(new Point(3, 3), world.getLOS(new Point(0, 0), new Point(3, 3), null, false));
        // A line that passes near a corner is stopped by the wall it crosses.
        world.arrayWorld[1][0] = 0;
        // From (0, 2) towards (3, 0) the line stops at (1, 2), the wall cell it enters.
        assertEquals(new Point(1, 2), world.getLOS(new Point(0, 2), new Point(3, 0), null, false));

        // An enemy two cells along an axis is one enemy.
        Player human = game.getPlayers().get(0), robots = game.getPlayers().get(1);
        Arrange.keepUnits(human, 1);
        Arrange.keepUnits(robots, 1);
        Unit mine = human.getUnits().get(0);
        Arrange.place(mine, new Point(5, 5));
        Arrange.place(robots.getUnits().get(0), new Point(7, 5));
        // A range of 3 covers the two-cell gap from (5, 5) to (7, 5), and the return value counts
        // the enemies seen.
        lookRange(mine, 3f);
        assertEquals(1, world.updateUnitVisibility(mine));
    }

    @Test
    public void robotsExploreWhenAShotAtContactCantBeReached() throws Exception {
        Game game = singlePlayer(GameDifficulty.normal, 1);
        World world = game.getWorld();
        Player human = game.getPlayers().get(0), robots = game.getPlayers().get(1);
        Arrange.keepUnits(human, 1);
        Arrange.keepUnits(robots, 1);
        Unit mine = human.getUnits().get(0), robot = robots.getUnits().get(0);
        Arrange.place(mine, new Point(2, 2));
        // Skilled enough to move rather than train, and to see the unit.
        lookRange(robot, 6f);
        Arrange.place(robot, new Point(6, 2));
        // The robots note the contact while the unit is still in sight, before the walls go up.
        robots.aiUpdateEnemyContacts(world);
        // Walled in, the unit is out of sight and out of reach, after a shot at its cell.
        for (int x = 1; x <= 3; x++) {
            for (int y = 1; y <= 3; y++) {
                // Every cell of the 3 by 3 block around (2, 2) except its centre becomes wall.
                world.arrayWorld[x][y] = x == 2 && y == 2 ? 0 : 1;
            }
        }
        // Visibility is recomputed behind the walls, then a shot at the unit's cell is recorded.
        // The robot is set offensive rather than scouting.
        robots.updateVisibility();
        robots.processShot(new Point(2, 2));
        robot.mAIOffensive = true;
        robot.mAIScout = false;
        // Ending the turn must carry the robots through this case and hand play back to the human.
        game.endCurrentTurn();
        assertSame(human, game.currentPlayer);
    }

    @Test
    public void savedGameLoadsBackWithItsLevelUnitsAndScores() throws Exception {
        Game game = singlePlayer(GameDifficulty.easy, 2);
        game.endCurrentTurn();
        StringWriter saved = new StringWriter();
        // The same saved text feeds both the full load and loadGameInfo.
        game.saveState(saved);

        Game loaded = new Game(new StringReader(saved.toString()), screen, true);
        assertEquals(2, loaded.getLevel());
        assertEquals(GameDifficulty.easy, loaded.getDifficulty());
        assertEquals(game.getPlayers().size(), loaded.getPlayers().size());
        for (int p = 0; p < game.getPlayers().size(); p++) {
            Player before = game.getPlayers().get(p), after = loaded.getPlayers().get(p);
            assertEquals(before.isNPC(), after.isNPC());
            assertEquals(before.getTotalScore(), after.getTotalScore());
            assertEquals(before.getLevelScore(), after.getLevelScore());
            assertEquals(before.getUnits().size(), after.getUnits().size());
            for (int u = 0; u < before.getUnits().size(); u++) {
                assertEquals(before.getUnits().get(u).getName(), after.getUnits().get(u).getName());
                assertEquals(before.getUnits().get(u).getPosition(), after.getUnits().get(u).getPosition());
                // Each loaded unit is also registered in the loaded world at its own position.
                assertSame(after.getUnits().get(u), loaded.getWorld().getUnitAtPoint(after.getUnits().get(u).getPosition()));
            }
        }
        assertEquals(game.currentPlayer.getId(), loaded.currentPlayer.getId());

        // loadGameInfo reads only the summary from the save: level 2 and single-player here.
        Game.GameInfo info = Game.loadGameInfo(new StringReader(saved.toString()));
        assertEquals(2, info.level);
        assertFalse(info.multiplayer);
    }

    @Test
    public void multiplayerMapStartsATwoPlayerGame() throws Exception {
        Levels levels = new Levels();
        List<Levels.Map> maps = levels.getMapList(true, 12);
        assertFalse(maps.isEmpty());
        Levels.Map map = maps.get(maps.size() - 1);
        // A lookup by a map's own level returns that level, and -1 falls back to the first map in
        // the list.
        assertSame(map.level, levels.getMultiPlayerMap(map.level).level);
        assertEquals(maps.get(0).level, levels.getMultiPlayerMap(-1).level);

        // A multiplayer game takes a match id and two named players instead of NPC flags, and
        // neither side is an NPC.
        Game game = new Game(screen, "match_1");
        screen.game = game;
        game.CreatePlayer("player-1", "p_1");
        game.CreatePlayer("player-2", "p_2");
        game.newGame(map);
        assertTrue(game.isMultiplayer());
        assertEquals(map.level, game.getLevel());
        assertPlaced(game, map);
        for (Player player : game.getPlayers()) {
            assertFalse(player.isNPC());
            // Each side fields level + 1 units, e.g. 4 on a level-3 map.
            assertEquals(map.level + 1, player.getUnits().size());
        }

        // A multiplayer save read for its header stops there.
        StringWriter saved = new StringWriter();
        game.saveState(saved);
        // Read back through the same constructor, the save keeps its match id but builds no world.
        Game header = new Game(new StringReader(saved.toString()), screen, true);
        assertEquals("match_1", header.getMatchID());
        assertNull(header.getWorld());
    }

    @Test
    public void recruitsFollowTheDifficulty() {
        Game easy = singlePlayer(GameDifficulty.easy, 1);
        Player squad = easy.getPlayers().get(0);
        // Easy tops the squad up to level + 1 units.
        assertEquals(4 - squad.getUnits().size(), squad.numNewUnits(3));
        Game hard = singlePlayer(GameDifficulty.hard, 1);
        // On hard, numNewUnits gives none for 3 and one for 4, while normal gives one for 3.
        assertEquals(0, hard.getPlayers().get(0).numNewUnits(3));
        assertEquals(1, hard.getPlayers().get(0).numNewUnits(4));
        assertEquals(1, singlePlayer(GameDifficulty.normal, 1).getPlayers().get(0).numNewUnits(3));
        // The first call builds four candidates. Later calls return that same list whatever their
        // arguments until clearRecruitPool, after which a call with 0 gives an empty pool.
        List<Unit> pool = squad.getRecruitPool(2, 2);
        assertEquals(4, pool.size());
        assertSame(pool, squad.getRecruitPool(5, 1));
        squad.clearRecruitPool();
        assertTrue(squad.getRecruitPool(2, 0).isEmpty());
    }
}
