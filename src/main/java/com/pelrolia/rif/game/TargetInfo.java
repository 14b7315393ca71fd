package com.pelrolia.rif.game;

import android.graphics.Point;

import java.util.List;
import java.util.Map;

public class TargetInfo {
	public float distance;
	public float hitChance;
	public final Point target;
	public Point hitCell;
	public List<Point> guidedWeaponPath;
	public int enemyUnits;
	public int friendlyUnits;
	public int enemyRanks;
	public int friendlyRanks;
	
	/**
	 * The exact value is computed only once the shoot command is unambiguous.
	 */
	protected boolean recalcOnShoot = false; //set after an approximation of the hit chance and need to get an exact value after unambiguous shoot command
	
	protected TargetInfo(Point target) {
		this.target = target;
	}
	
	/**
	 * Marks the hit chance as approximate, so it is recomputed when the shot is taken.
	 */
	protected TargetInfo(Point target, float approxHitChance) {
		this.target = target;
		this.hitChance = approxHitChance;
		recalcOnShoot = true;
	}
	
	/**
	 * @param world Physical world data, as altered by unit attacks, movement, etc.
	 * @param contacts Enemy contact map; while it is possible to find out what enemy units are 
	 * within the area of effect by scanning <code>world</code>, it will give the viewer data 
	 * they shouldn't necessarily have. Providing <code>contacts</code> eliminates this. May be null.
	 */
	public void calculateCasualties(Unit shooter, World world, Map<Point, AIEnemyContact> contacts) {
		// Reset so repeated calls don't add to the previous counts.
		enemyUnits = 0;
		friendlyUnits = 0;
		enemyRanks = 0;
		friendlyRanks = 0;
		
		Player p = shooter.getPlayer();
		
		if (shooter.weaponAreaEffect()) {
			checkArea(p, world, contacts);
		}
		else {
			checkPoint(target, p, world, contacts);
		}
	}
	
	/**
	 * Area weapons count the 3x3 block centred on target, nine cells in all.
	 */
	private void checkArea(Player p, World world, Map<Point, AIEnemyContact> contacts) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				// A new Point works as a key for contacts because android.graphics.Point compares
				// by x and y.
				checkPoint(new Point(target.x + dx, target.y + dy), p, world, contacts);
			}
		}
	}
	
	private void checkPoint(Point p, Player player, World world, Map<Point, AIEnemyContact> contacts) {
		// Cells the player can't see add nothing to the counts.
		if (player.canSee(p)) {
			Unit u = world.getUnitAtPoint(p);
			
			// A unit found in world takes precedence; the contact map is checked only for an empty
			// cell.
			if (u == null && contacts != null) {
				AIEnemyContact contact = contacts.get(p);
				
				if (contact != null) {
					u = contact.unit;
				}
			}
			
			if (u != null) {
				// Ranks are summed, e.g. enemies of rank 2 and 3 give enemyUnits 2 and enemyRanks
				// 5.
				if (u.getPlayer() == player) {
					friendlyUnits++;
					friendlyRanks += u.getRank();
				}
				else {
					enemyUnits++;
					enemyRanks += u.getRank();
				}
			}
		}
	}
	
}
