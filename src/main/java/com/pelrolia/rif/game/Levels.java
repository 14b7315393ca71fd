package com.pelrolia.rif.game;

import android.graphics.Point;
import android.graphics.Rect;

import com.pelrolia.rif.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The maps of the single-player levels and of multiplayer matches. Player 0 starts near the
 * high y edge and faces -y; player 1 starts near y = 0.
 */
public class Levels {
	private static final int OPEN = 0;
	private static final int WALL = 1;
	private static final int TREE = 2;

	/**
	 * Single-player levels 1 to 13: name, tip, width, height, wall segments and trees per 100
	 * cells, AI strategy, auto-fire, AI unit factor and music.
	 */
	private static final Object[][] SINGLE_PLAYER_MAPS = {
		{"Boot Camp", "A small clearing. Look before you move, and keep your squad together.", 12, 14, 2, 4, Player.AIStrategies.defensive, false, 0.5f, R.raw.i},
		{"The Orchard", "Trees block the view but not your shots once you see a target.", 14, 16, 2, 8, Player.AIStrategies.defensive, false, 0.7f, R.raw.germfactory},
		{"Outpost", "The robots hold their ground. Scout ahead with your best looker.", 16, 18, 3, 5, Player.AIStrategies.mixed, false, 0.8f, R.raw.blade_runner},
		{"Ruins", "Walls give cover. Grenades throw debris over them.", 16, 20, 5, 4, Player.AIStrategies.mixed, false, 0.9f, R.raw.spooky},
		{"Woodland", "Dense forest: enemies come close before you see them.", 18, 20, 2, 10, Player.AIStrategies.mixed, true, 1.0f, R.raw.i},
		{"Factory Yard", "Robots now fire on anything that moves in their view.", 18, 22, 5, 3, Player.AIStrategies.assault, true, 1.0f, R.raw.germfactory},
		{"Crossroads", "Enemy squads come at you from several sides.", 20, 22, 4, 5, Player.AIStrategies.mixed, true, 1.1f, R.raw.blade_runner},
		{"Maze", "Long walls split the map. Demolition guns open new ways.", 20, 24, 8, 2, Player.AIStrategies.defensive, true, 1.1f, R.raw.spooky},
		{"Deep Forest", "Guided missiles find their way round trees and walls.", 22, 24, 2, 12, Player.AIStrategies.mixed, true, 1.2f, R.raw.i},
		{"Assembly Line", "An assault force is coming. Hold a line and let them walk into it.", 22, 26, 5, 4, Player.AIStrategies.assault, true, 1.2f, R.raw.germfactory},
		{"Badlands", "Open ground: move in short steps from cover to cover.", 24, 26, 3, 3, Player.AIStrategies.mixed, true, 1.3f, R.raw.blade_runner},
		{"Fortress", "The robots are dug in behind thick walls.", 24, 28, 7, 4, Player.AIStrategies.defensive, true, 1.3f, R.raw.spooky},
		{"The Core", "The last stand of the machines. Everything they have is here.", 26, 30, 5, 6, Player.AIStrategies.assault, true, 1.4f, R.raw.spooky},
	};

	/**
	 * Multiplayer maps: name, width, height, wall segments and trees per 100 cells; the level sets
	 * the size of both squads.
	 */
	private static final Object[][] MULTI_PLAYER_MAPS = {
		{"Skirmish", 14, 16, 3, 5},
		{"Forest Duel", 16, 18, 2, 10},
		{"Ruined Town", 18, 20, 6, 3},
		{"Open Field", 20, 22, 2, 2},
	};
	private static final int FIRST_MULTI_PLAYER_LEVEL = 3;

	public static class MapRegion {
		boolean inclusive;
		Rect area;

		MapRegion(boolean inclusive, Rect area) {
			this.inclusive = inclusive;
			this.area = area;
		}

		int left() {
			return area.left;
		}

		int top() {
			return area.top;
		}

		int width() {
			return area.width();
		}

		int height() {
			return area.height();
		}
	}

	public static class Map {
		public int level;
		public String name;
		public String tip;
		public Point size;
		public int musicResourceID;
		public Player.AIStrategies aiStrategy = Player.AIStrategies.mixed;
		public boolean aiAutoFire;
		public float aiUnitFactor = 1f;
		public List<MapRegion> player0Start;
		public List<MapRegion> player1Start;
		private int wallsPer100Cells;
		private int treesPer100Cells;

		Map(int level, String name, String tip, int width, int height, int walls, int trees) {
			this.level = level;
			this.name = name;
			this.tip = tip;
			this.size = new Point(width, height);
			this.wallsPer100Cells = walls;
			this.treesPer100Cells = trees;
			// Three rows at each end of the map.
			player0Start = Arrays.asList(new MapRegion(true, new Rect(0, height - 3, width, height)));
			player1Start = Arrays.asList(new MapRegion(true, new Rect(0, 0, width, 3)));
		}

		/**
		 * A new random world each call: wall segments of 2 to 5 cells across or along the map,
		 * and single trees.
		 */
		public World generateWorld() {
			final World world = new World(size.x, size.y);
			final Random random = new Random();
			final int cells = size.x * size.y;

			for (int i = 0; i < cells * wallsPer100Cells / 100; i++) {
				int x = random.nextInt(size.x);
				int y = random.nextInt(size.y);
				boolean across = random.nextBoolean();
				for (int length = 2 + random.nextInt(4); length > 0 && x < size.x && y < size.y; length--) {
					world.arrayWorld[x][y] = WALL;
					if (across) {
						x++;
					} else {
						y++;
					}
				}
			}
			for (int i = 0; i < cells * treesPer100Cells / 100; i++) {
				int x = random.nextInt(size.x);
				int y = random.nextInt(size.y);
				if (world.arrayWorld[x][y] == OPEN) {
					world.arrayWorld[x][y] = TREE;
				}
			}
			return world;
		}
	}

	public Levels() {
	}

	/**
	 * Levels past the last map replay the last map's layout at the level asked for.
	 */
	public Map getSinglePlayerMap(int level) {
		Object[] m = SINGLE_PLAYER_MAPS[Math.max(0, Math.min(level, SINGLE_PLAYER_MAPS.length) - 1)];
		Map map = new Map(level, (String) m[0], (String) m[1], (Integer) m[2], (Integer) m[3], (Integer) m[4], (Integer) m[5]);
		map.aiStrategy = (Player.AIStrategies) m[6];
		map.aiAutoFire = (Boolean) m[7];
		map.aiUnitFactor = (Float) m[8];
		map.musicResourceID = (Integer) m[9];
		return map;
	}

	/**
	 * The map whose level is variant, or the first multiplayer map when none has it.
	 */
	public Map getMultiPlayerMap(int variant) {
		List<Map> maps = getMapList(true, Integer.MAX_VALUE);
		for (Map map : maps) {
			if (map.level == variant) {
				return map;
			}
		}
		return maps.get(0);
	}

	/**
	 * The multiplayer maps, or the single-player ones, up to the given level.
	 */
	public List<Map> getMapList(boolean multiPlayer, int maxLevel) {
		List<Map> maps = new ArrayList<Map>();
		if (multiPlayer) {
			for (int i = 0; i < MULTI_PLAYER_MAPS.length && FIRST_MULTI_PLAYER_LEVEL + i <= maxLevel; i++) {
				Object[] m = MULTI_PLAYER_MAPS[i];
				Map map = new Map(FIRST_MULTI_PLAYER_LEVEL + i, (String) m[0], "", (Integer) m[1], (Integer) m[2], (Integer) m[3], (Integer) m[4]);
				map.musicResourceID = R.raw.blade_runner;
				maps.add(map);
			}
		} else {
			for (int level = 1; level <= Math.min(maxLevel, SINGLE_PLAYER_MAPS.length); level++) {
				maps.add(getSinglePlayerMap(level));
			}
		}
		return maps;
	}
}
