/*
 * Declares the notifications the game sends to its listener: turn start and end, game over, unit
 * moves, looks and shots with their results, enemy sightings, auto-fire state, visibility changes
 * and multikill scores. getUIPlayer() is the one query it makes of the listener.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;

import java.util.List;

public interface GameCallback {
	void debugMessage(String title, String msg);
	
	void gameOver(Player victor);
	
	void playerTurnStarted(Player player);
	void playerTurnFinished(Player player);
	
	void endTurnFinished();
	
	void unitMoving(Unit unit, Point from, Point to);
	void unitMoved(Unit unit, Point from, Point to);
	void unitLooked(Unit unit);
	void unitShooting(Unit shootingUnit, Point shotCell, List<Point> path);
	void unitHadShot(Unit shooter, Point shotCell, List<Unit> victims, List<Point> destroyedWalls, List<Point> destroyedTrees, int worldValue);
	
	void enemySighted();
	
	Player getUIPlayer();
	
	void autoFire(boolean autoFiring);
	
	void mapVisibilityUpdate(Player player);
	
	void multikill(Unit shooter, MultiKill killType, int enemiesKilled, int score);
	void multiplayerKills(List<Unit> units);
	
	
	/**
	 * The three grades of kill streak passed to multikill().
	 */
	public static enum MultiKill {
		doubleKill, 
		multiKill, 
		megaKill;
	}
}
