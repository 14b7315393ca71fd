package com.pelrolia.rif.game;

import android.graphics.Point;

import java.util.List;

/**
 * Callbacks through which the game reports turns, unit actions, shots and kills, and asks which
 * player the interface shows.
 */
public interface GameCallback {
	void debugMessage(String title, String msg);
	
	void gameOver(Player victor);
	
	void playerTurnStarted(Player player);
	void playerTurnFinished(Player player);
	
	void endTurnFinished();
	
	void unitMoving(Unit unit, Point from, Point to);
	void unitMoved(Unit unit, Point from, Point to);
	void unitLooked(Unit unit);
	void unitShooting(Unit unit, Point from, List<Point> targets);
	void unitHadShot(Unit shooter, Point target, List<Unit> friendlies, List<Point> killedCells, List<Point> destroyedCells, int damage);
	
	void enemySighted();
	
	Player getUIPlayer();
	
	void autoFire(boolean enabled);
	
	void mapVisibilityUpdate(Player player);
	
	void multikill(Unit killer, MultiKill killType, int rank, int multiplier);
	void multiplayerKills(List<Unit> units);
	
	
	/**
	 * Kill-streak levels reported through multikill, listed from doubleKill up to megaKill.
	 */
	public static enum MultiKill {
		doubleKill, 
		multiKill, 
		megaKill;
	}
}
