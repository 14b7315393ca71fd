/*
 * Holds one match's players, world, level and turn state, saves that state to a Game XML document
 * and restores it, and drives the order of turns. endCurrentTurn, resume and startLevel move
 * currentPlayer between players and play NPC turns in a loop, stopping whenever abortAI reports a
 * paused or finished game. Events from players and units reach the UI through the post methods,
 * each of which forwards to the GameCallback given at construction. The reading constructor
 * expects the same element order that saveState writes: Game attributes, then the world, then
 * Players, then an optional TurnActions list.
 */
package com.pelrolia.rif.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Game {
    public static Context applicationContext = null;
	private static final String STATE_GAME = "Game";
	private static final String STATE_GAME_LEVEL = "level";
	private static final String STATE_GAME_DIFFICULTY = "difficulty";
	private static final String STATE_GAME_OVER = "gameOver";
	private static final String STATE_GAME_CURRENT_PLAYER = "currentPlayer";
	private static final String STATE_GAME_WINNER = "gameWinner";
	private static final String STATE_MUSIC_RESID = "musicResID";
	private static final String STATE_TUTORIAL_MESSAGE = "tutorialMessage";

	private static final String STATE_GAME_MULTIPLAYER = "multiplayer";
	private static final String STATE_GAME_MATCH_ID = "matchID";
	
	private static final String STATE_GAME_PLAYERS = "Players";
	private static final String STATE_GAME_TURN_ACTIONS = "TurnActions";
	
	public static boolean DEBUG_MODE = false;

	/**
	 * Header fields that loadGameInfo reads from the root element alone, without parsing the world
	 * or the players.
	 */
	public static class GameInfo {
		public int level;
		public GameDifficulty difficulty;
		public boolean multiplayer;
		public String matchID;
	}
	
	/**
	 * Reads only the attributes of the root Game element. Difficulty is stored as an enum ordinal,
	 * so a value past the last constant throws ArrayIndexOutOfBoundsException. Without a
	 * multiplayer attribute, multiplayer stays false and matchID stays null, even if a matchID
	 * attribute is present.
	 */
	public static GameInfo loadGameInfo(Reader reader) throws XmlPullParserException, IOException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);

        parser.next();

        parser.require(XmlPullParser.START_TAG, "", STATE_GAME);

        final GameInfo info = new GameInfo();
        info.level = Integer.parseInt(parser.getAttributeValue("", STATE_GAME_LEVEL));
        info.difficulty = GameDifficulty.values()[Integer.parseInt(parser.getAttributeValue("", STATE_GAME_DIFFICULTY))];

        final String val = parser.getAttributeValue("", STATE_GAME_MULTIPLAYER);
        if (val != null) {
            info.multiplayer = Boolean.parseBoolean(val);
            info.matchID = parser.getAttributeValue("", STATE_GAME_MATCH_ID);
        }

        return info;
	}

	/**
	 * Players created here get the current list size as their id, so ids match indexes 0, 1 and so
	 * on. startLevel and the multiplayer turn order rely on ids 0 and 1.
	 */
	final List<Player> players = new ArrayList<Player>();
	private GameCallback callbacks;
	World world;
	private Levels levels;
	GameDifficulty difficulty;
	private int level;
	private boolean gameOver;
	private boolean paused;
	private Player winner;
	public Player currentPlayer;
	public int tutorialMessage;
	private boolean mMultiplayer = false;
    private int musicResourceID = 0;
    private String mMatchID;
    /**
     * Filled only in multiplayer games, through addTurnAction, and written to the save only when
     * non-empty.
     */
    private List<TurnAction> mTurnActions;
	
	/**
	 * world and currentPlayer stay null until newGame starts a level.
	 */
	public Game(final GameCallback callback) {
		this.callbacks = callback;
		this.levels = new Levels();
        this.mTurnActions = new ArrayList<TurnAction>();
		this.level = 0;
		this.difficulty = GameDifficulty.normal;
		this.tutorialMessage = 0;
	}
	
	/**
	 * The currentPlayer and gameWinner attributes are optional; each stays null when it is absent
	 * or no loaded player has that id. level, difficulty and musicResID are required, since
	 * parseInt fails on a missing value. With headerOnly set, a single-player game is still parsed
	 * in full.
	 */
	public Game(final Reader reader, final GameCallback callback, final boolean headerOnly) throws XmlPullParserException, IOException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		
		this.callbacks = callback;
		
		this.levels = new Levels();
	    this.mTurnActions = new ArrayList<TurnAction>();
	
	    parser.next();
	    
	    parser.require(XmlPullParser.START_TAG, "", STATE_GAME);

	    this.level = Integer.parseInt(parser.getAttributeValue("", STATE_GAME_LEVEL));
	    this.difficulty = GameDifficulty.values()[Integer.parseInt(parser.getAttributeValue("", STATE_GAME_DIFFICULTY))];
	    this.gameOver = Boolean.parseBoolean(parser.getAttributeValue("", STATE_GAME_OVER));
	    final String currentPlayerId = parser.getAttributeValue("", STATE_GAME_CURRENT_PLAYER);
	    final String winnerId = parser.getAttributeValue("", STATE_GAME_WINNER);
	    this.setMusicResourceID(Integer.parseInt(parser.getAttributeValue("", STATE_MUSIC_RESID)));

        String val = parser.getAttributeValue("", STATE_GAME_MULTIPLAYER);
        if (val != null) {
            this.mMultiplayer = Boolean.parseBoolean(val);
        }
        this.mMatchID = parser.getAttributeValue("", STATE_GAME_MATCH_ID);
        
        val = parser.getAttributeValue("", STATE_TUTORIAL_MESSAGE);
        if (val != null) {
            this.tutorialMessage = Integer.parseInt(val);
        } else {
            this.tutorialMessage = 0;
        }

	    if (headerOnly && this.mMultiplayer) {
            // Only the header is read for multiplayer games here, so stop parsing early.
            return;
	    }
	    // Parse the World
		parser.next();
	    this.world = new World(parser);
	    
	    parser.next();
	
	    parser.require(XmlPullParser.START_TAG, "", STATE_GAME_PLAYERS);
	
	    // Each pass starts on one player's start tag. Player's parsing constructor must leave the
	    // parser on that player's end tag, so that next() moves on to the following player or to
	    // the Players end tag.
	    int eventType = parser.next();
	    String name = parser.getName();
	    while (!(eventType == XmlPullParser.END_TAG && name.equals(STATE_GAME_PLAYERS))) {
	    	final Player player = new Player(parser, this);
	    	this.players.add(player);
	    	
	    	final String playerID = String.valueOf(player.getId());
	    	if (playerID.equals(winnerId)) {
	    		this.winner = player;
	    	}
	    	if (playerID.equals(currentPlayerId)) {
	    		this.currentPlayer = player;
	    	}
	    	eventType = parser.next();
	    	name = parser.getName();
	    }
	    
	    // Runs only after every player is loaded, because a contact's unit id may belong to the
	    // units of any player.
	    for (Player p : this.players) {
	        p.stateConnectEnemyContacts();
	    }
	    
	    // TurnActions is optional because saveState leaves it out when the list is empty; either
	    // way parsing must finish on the Game end tag.
	    eventType = parser.next();
	    name = parser.getName();
	    
	    if (eventType == XmlPullParser.START_TAG && name.equals(STATE_GAME_TURN_ACTIONS)) {
            eventType = parser.next();
            name = parser.getName();
    	    while (!(eventType == XmlPullParser.END_TAG && name.equals(STATE_GAME_TURN_ACTIONS))) {
    	    	TurnAction action = new TurnAction(parser, this);
    	        getTurnActions().add(action);
    	        eventType = parser.next();
    	        name = parser.getName();
    	    }

	        // Steps past the TurnActions end tag so that the require below sees the Game end tag.
	        parser.next();
	        name = parser.getName();
    	}
	    
		parser.require(XmlPullParser.END_TAG, "", STATE_GAME);
	}
	
	/**
	 * Starts a multiplayer match; players still have to be added and newGame called.
	 */
	public Game(GameCallback callbacks, String matchId) {
	    this(callbacks);
	    this.mMultiplayer = true;
	    setMatchID(matchId);
	}
	
	/**
	 * world must be set, because its state is written without a null check. A multiplayer game
	 * with no match id only logs an error before the attribute is written.
	 */
	public void saveState(final Writer writer) throws IllegalArgumentException, IllegalStateException, IOException {
		final XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);

        serializer.startTag("", STATE_GAME);
        serializer.attribute("", STATE_GAME_LEVEL, String.valueOf(this.level));
        serializer.attribute("", STATE_GAME_DIFFICULTY, String.valueOf(this.difficulty.ordinal()));
        serializer.attribute("", STATE_GAME_OVER, String.valueOf(this.gameOver));
        if (this.currentPlayer != null) {
	        serializer.attribute("", STATE_GAME_CURRENT_PLAYER, String.valueOf(this.currentPlayer.getId()));
        }
        if (this.winner != null) {
        	serializer.attribute("", STATE_GAME_WINNER, String.valueOf(this.winner.getId()));
        }
        serializer.attribute("", STATE_MUSIC_RESID, String.valueOf(this.getMusicResourceID()));
        serializer.attribute("", STATE_TUTORIAL_MESSAGE, String.valueOf(this.tutorialMessage));
        
        if (this.mMultiplayer) {
            serializer.attribute("", STATE_GAME_MULTIPLAYER, String.valueOf(true));
            if (mMatchID == null) {
                Log.e("Game", "MatchId should not be null for multiplayer game.");
            }
            serializer.attribute("", STATE_GAME_MATCH_ID, mMatchID);
        }
        
        this.world.saveState(serializer);
        
        serializer.startTag("", STATE_GAME_PLAYERS);
        for (Player player : this.players) {
        	player.saveState(serializer);
        }
        serializer.endTag("", STATE_GAME_PLAYERS);
        
        if (!this.getTurnActions().isEmpty()) {
	        serializer.startTag("", STATE_GAME_TURN_ACTIONS);
	        for (TurnAction action : this.getTurnActions()) {
	        	action.saveState(serializer);
	        }
	        serializer.endTag("", STATE_GAME_TURN_ACTIONS);
        }
        
        serializer.endTag("", STATE_GAME);

        serializer.endDocument();
        writer.flush();
	}
	
	/**
	 * Setting paused makes abortAI true, which stops the NPC loop in endCurrentTurn at its next
	 * check.
	 */
	public void pause() {
	    paused = true;
	    GameThread.pauseHandler();
	}

	/**
	 * Called off the game thread, it hands this game to GameThread.resumeGame and returns with
	 * paused still set. Only on GameThread.current does it clear paused and carry on with the
	 * turn.
	 */
	public void resume() {
	    GameThread.resumeHandler();
        if (Thread.currentThread() != GameThread.current) {
	        GameThread.resumeGame(this);
	        return;
	    }
	    
	    paused = false;
	    if (!gameOver && currentPlayer != null) {
	        // In multiplayer the turn is started here only when the current player is the one this
	        // device shows.
	        if (!currentPlayer.turnStarted && (!isMultiplayer() || getUIPlayer() == currentPlayer)) {
	            // The current turn has not been started yet, start it now.
	            currentPlayer.startTurn();
	        }
	        // A human turn only reports end-turn-finished, so the UI can take input; an NPC turn
	        // is played through endCurrentTurn.
	        if (abortAI() || !currentPlayer.isNPC()) {
	            postEndTurnFinished();
	        } else {
	            endCurrentTurn();
	        }
	    }
	}
	
	public Player CreatePlayer(final boolean isAI) {
		Player p = new Player(players.size(), this, isAI);
		this.players.add(p);
		return p;
	}
	
	public Player CreatePlayer(final String googleId, final String partId) {
		Player p = new Player(players.size(), this, googleId, partId);
		this.players.add(p);
		return p;
	}
	
	public World getWorld() {
		return world;
	}
	
    public int getLevel() {
        return level;
    }
	
	public GameDifficulty getDifficulty() {
        return difficulty;
    }

    public boolean getGameOver() {
        return gameOver;
    }
	
	public Player getWinner() {
        return winner;
    }
	
	public void setDifficulty(final GameDifficulty difficulty) {
		this.difficulty = difficulty;
	}

	public List<Player> getPlayers() {
		return this.players;
	}
	
	/**
	 * Returns the first player that is not currentPlayer, which with two players is the other one.
	 * If there is no other player it returns null.
	 */
	private Player getOppositionPlayer() {
		Player enemyPlayer = null;
		for (Player player : getPlayers()) {
			if (player != currentPlayer) {
				enemyPlayer = player;
				break;
			}
		}
		return enemyPlayer;
	}
	
	/**
	 * Rechecked between every step of the turn loop, so the loop stops as soon as gameOver or
	 * pause sets it.
	 */
	public boolean abortAI() {
	    return gameOver || paused;
	}
	
	/**
	 * Ends the current turn, then plays NPC turns until a human player is up or abortAI holds.
	 * Example with human 0 and NPC 1, current 0: player 0 ends its turn, current becomes 1 and its
	 * finish is posted. The loop then starts and ends 1's turn, sets current back to 0 and posts.
	 * Player 0 is not an NPC, so in single-player its turn starts.
	 */
	public void endCurrentTurn() {
		currentPlayer.endTurn();
		if (!abortAI()) {
		    final Player lastPlayer = currentPlayer;
	        currentPlayer = getOppositionPlayer();
	        postPlayerTurnFinished(lastPlayer);
		}

		// Let NPC players play their turns until a non-NPC player is up or the game is aborted.
		while (!abortAI() && currentPlayer.isNPC()) {
			currentPlayer.startTurn();
			if (!abortAI()) {
				currentPlayer.endTurn();
			}
			if (!abortAI()) {
			    final Player lastPlayer = currentPlayer;
				currentPlayer = this.getOppositionPlayer();
		        postPlayerTurnFinished(lastPlayer);
			}
		}
		
		if (abortAI() || mMultiplayer) {
			// In a multiplayer game, don't start a new turn until the turnActions from the other player arrive
		} else {
			currentPlayer.startTurn();
		}
		// Reported in every case, including aborted games and multiplayer games.
		postEndTurnFinished();
	}
	
	/**
	 * Looks up the map for the next level without changing level.
	 */
	public Levels.Map nextMap() {
	    return levels.getSinglePlayerMap(level + 1);
	}
	
	public void newLevel() {
		gameOver = false;
		level++;
		final Levels.Map map = levels.getSinglePlayerMap(level);
		startLevel(map);
	}
	
	/**
	 * Each player gets newLevel only on the first pass; later passes regenerate the world and only
	 * reset start positions. numUnitsPerPlayer sums the units of all players. With 3 units each,
	 * the loop repeats until 6 units are connected to player 0's first unit.
	 */
	private void startLevel(final Levels.Map map) {
		world = map.generateWorld();

        // Place each player at its start position, then regenerate the world until
        // all units of both players are connected to the first player's first unit.
        int numUnitsPerPlayer = 0;
        for (Player player : players) {
        	player.newLevel(level, map);
        	if (player.getId() == 0) {
                player.setStartPos(map.player0Start, world);
        	} else {
                player.setStartPos(map.player1Start, world);
        	}
        	numUnitsPerPlayer += player.getUnits().size();
        }
        List<Unit> connectedUnits = world.findConnectedUnits(players.get(0).getUnits().get(0).getPosition());
        while (connectedUnits.size() != numUnitsPerPlayer) {
            world = map.generateWorld();
            for (Player player : players) {
            	if (player.getId() == 0) {
                    player.setStartPos(map.player0Start, world);
            	} else {
                    player.setStartPos(map.player1Start, world);
            	}
            }
            connectedUnits = world.findConnectedUnits(players.get(0).getUnits().get(0).getPosition());
        }
        this.setMusicResourceID(map.musicResourceID);
    
		// Set the default heading of the connected units
		for (Unit unit : connectedUnits) {
			// The loop above ensures this list holds every unit, so each unit gets its default
			// heading.
			unit.defaultHeading();
		}
		
		// In multiplayer the loser of the previous level opens: winner id 1 gives (1 + 1) % 2 = 0.
		// With no winner, player 0 starts. winner is then cleared for the new level.
		if (isMultiplayer()) {
            if (winner == null) {
                currentPlayer = players.get(0);
            } else {
                currentPlayer = players.get((winner.getId() + 1) % 2);
            }
		} else {
		    currentPlayer = players.get(0);
		}
		winner = null;

		currentPlayer.startTurn();
		// An NPC first player plays at once, because endCurrentTurn ends its started turn and runs
		// the loop.
		if (currentPlayer.isNPC()) {
		    endCurrentTurn();
		}
	}
	
	/**
	 * level is set one below so that newLevel's increment lands on levelNum. newGame(3) sets 2,
	 * then newLevel makes it 3 and loads map 3.
	 */
	public void newGame(final int levelNum) {
	    level = levelNum - 1;
		gameOver = false;

        for (Player player : players) {
        	player.newGame(levelNum);
        }

        newLevel();
	}
	
   /**
    * Takes the level from the map and starts it directly, with no increment and no lookup in
    * Levels.
    */
   public void newGame(final Levels.Map map) {
        level = map.level;
        gameOver = false;

        for (Player player : players) {
            player.newGame(level);
        }

        startLevel(map);
   }
	
	/**
	 * If exactly one player has units, that player wins. If none do, the game ends with a null
	 * winner and winner keeps its value. Two or more players with units leave the game running.
	 */
	void checkWinConditions() {
		ArrayList<Player> activePlayers = new ArrayList<Player>();
		for (Player player : players) {
			if (!player.getUnits().isEmpty()) {
				activePlayers.add(player);
			}
		}
		if (activePlayers.size() == 1) {
			winner = activePlayers.get(0);
			gameOver(winner);
		} else if (activePlayers.size() == 0) {
			gameOver(null);
		}
	}
	
	void postUnitLooked(final Unit unit) {
	    callbacks.unitLooked(unit);
	}
	
	void postUnitShooting(final Unit shootingUnit, final Point shotcell, final List<Point> shotcells) {
		callbacks.unitShooting(shootingUnit, shotcell, shotcells);
	}
	
    void postUnitHadShot(final Unit shootingUnit, final Point shotcell, final List<Unit> victims, final List<Point> destroyedWalls, final List<Point> destroyedTrees, final int worldValue) {
        callbacks.unitHadShot(shootingUnit, shotcell, victims, destroyedWalls, destroyedTrees, worldValue);
    }
	
    void postMultiplayerKills(final List<Unit> victims) {
        callbacks.multiplayerKills(victims);
    }

	void postUnitMoved(final Unit movingUnit, final Point startPos, final Point endPos) {
        callbacks.unitMoved(movingUnit, startPos, endPos);
	}
	
	void postUnitMoving(final Unit movingUnit, final Point startPos, final Point endPos) {
        callbacks.unitMoving(movingUnit, startPos, endPos);
	}

	void postEnemySighted() {
	    Log.e("Game.postEnemySighted()", "True");
        callbacks.enemySighted();
	}
	
	void postPlayerTurnStarted(final Player player) {
	    callbacks.playerTurnStarted(player);
	}
	
    private void postPlayerTurnFinished(final Player player) {
        callbacks.playerTurnFinished(player);
    }
    
    private void postEndTurnFinished() {
        callbacks.endTurnFinished();
    }
	
	void postAutoFire(final boolean autoFiring) {
	    callbacks.autoFire(autoFiring);
	}
	
	void postMapVisibilityUpdate(final Player player) {
	    callbacks.mapVisibilityUpdate(player);
	}
	
    /**
     * The flag is set before the callback, so abortAI is already true while the callback runs.
     */
    private void gameOver(final Player winner) {
        this.gameOver = true;
        callbacks.gameOver(winner);
    }
    
    void postMultikill(final Unit shooter, final GameCallback.MultiKill killType, final int numKilled, final int score) {
        callbacks.multikill(shooter, killType, numKilled, score);
    }
	
    public void postDebugInfo(final String tag, final String message) {
        Log.i(tag, message);
    }

    /**
     * Unlike postDebugInfo, it also forwards the message to the callbacks.
     */
    public void postDebugWarning(final String tag, final String message) {
        Log.w(tag, message);
        callbacks.debugMessage(tag, message);
    }
	
    public boolean isMultiplayer() {
        return mMultiplayer;
    }

    public int getMusicResourceID() {
        return musicResourceID;
    }

    private void setMusicResourceID(int musicResourceID) {
        this.musicResourceID = musicResourceID;
    }

    /**
     * Ignored in single-player games, so the list stays empty there and saveState writes no
     * TurnActions.
     */
    public void addTurnAction(final TurnAction.TurnActionType type, final Player player, final Unit unit) {
        if (mMultiplayer) {
            mTurnActions.add(new TurnAction(type, player, unit));
        }
    }

    public void clearTurnActions() {
        mTurnActions.clear();
    }

    public String getMatchID() {
        return mMatchID;
    }

    private void setMatchID(String mMatchID) {
        this.mMatchID = mMatchID;
    }

    /**
     * Returns the live list, so additions and clears by callers change what saveState writes.
     */
    public List<TurnAction> getTurnActions() {
        return mTurnActions;
    }
    
    public Player getUIPlayer() {
        return this.callbacks.getUIPlayer();
    }
}
