/*
 * Keeps a game grid of cell types, per-player explored and visible flags, and one unit slot per
 * cell, and answers the map queries built on them. The cell types and flags round-trip through
 * XML: saveState writes only nonzero cells, and the parser constructor reads them back in the same
 * element order. Field of view is cast from a unit as four quadrant sectors, and each sector
 * passes the first blocker on its shared axis to the next one. Line of sight walks a doubled grid
 * in which odd coordinates are cell centres. Every path query runs one A* loop whose target test,
 * passability, costs and fallback come from a small strategy object.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * All three grids are indexed [x][y] and share the xDim by yDim bounds, which the constructors set
 * once and nothing changes afterwards.
 */
public class World {

	/**
	 * Cell type per cell: 0 is open ground, and any other value blocks both movement and sight;
	 * getWallCount counts only the value 1.
	 */
	int[][] arrayWorld;
	/**
	 * Two flag bytes per cell: bit 2^id in the low byte means explored by that player, and the
	 * same bit shifted left by 8 means currently visible. For player id 2 that is 4 and 1024, so
	 * this layout holds player ids 0 to 7.
	 */
	private int[][] exploredArray;
	/**
	 * At most one unit per cell, kept in step with each unit's own position by addUnit, removeUnit
	 * and updateUnitPosition.
	 */
	private Unit[][] unitArray;
	private int xDim, yDim;

	/**
	 * Element and attribute names shared by saveState and the XML constructor; both sides depend
	 * on them and on the element order.
	 */
	private static final String STATE_WORLD = "World";
	private static final String STATE_WORLD_XDIM = "xDim";
	private static final String STATE_WORLD_YDIM = "yDim";
	private static final String STATE_WORLD_EXPLOREDBLOCKS = "ExploredBlocks";
	private static final String STATE_WORLD_EXPLOREDBLOCK = "ExploredBlock";
	private static final String STATE_WORLD_EXPLOREDX = "exploredX";
	private static final String STATE_WORLD_EXPLOREDY = "exploredY";
	private static final String STATE_WORLD_EXPLOREDPLAYERS = "players";
	private static final String STATE_WORLD_BLOCKS = "Blocks";
	private static final String STATE_WORLD_BLOCK = "Block";
	private static final String STATE_WORLD_BLOCKX = "blockX";
	private static final String STATE_WORLD_BLOCKY = "blockY";
	private static final String STATE_WORLD_BLOCKTYPE = "blockType";
	
	// sets up the world grid
	World(int xDim, int yDim) {
		this.xDim = xDim;
		this.yDim = yDim;
		// Every cell starts at 0, which means open, unexplored and empty.
		arrayWorld = new int[xDim][yDim];
		unitArray = new Unit[xDim][yDim];
		exploredArray = new int[xDim][yDim];
	}
	
	/**
	 * Expects the parser on the World start tag and its children in a fixed order: Blocks, then
	 * ExploredBlocks. It uses next() rather than nextTag(), so any text between tags makes
	 * require() throw. Cells that are not listed stay 0.
	 */
	World(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, "", STATE_WORLD);
		String dimStr = parser.getAttributeValue("", STATE_WORLD_XDIM);
		xDim = Integer.parseInt(dimStr);
		dimStr = parser.getAttributeValue("", STATE_WORLD_YDIM);
		yDim = Integer.parseInt(dimStr);
		
		// set up the world grid
		arrayWorld = new int[xDim][yDim];
		// No units are restored here; they have to be placed again through addUnit.
		unitArray = new Unit[xDim][yDim];
		exploredArray = new int[xDim][yDim];
		
		// Moves from World onto the Blocks start tag; require() throws if anything else is there.
		int eventType = parser.next();
		String tagName;
		parser.require(XmlPullParser.START_TAG, "", STATE_WORLD_BLOCKS);
		eventType = parser.next();
		tagName = parser.getName();
		// Each pass consumes one Block start/end pair. An empty Blocks element ends the loop at
		// once because the first event read is its own end tag.
		while ((eventType != XmlPullParser.END_TAG) || (!tagName.equals(STATE_WORLD_BLOCKS))) {
			parser.require(XmlPullParser.START_TAG, "", STATE_WORLD_BLOCK);
			int x = Integer.parseInt(parser.getAttributeValue("",STATE_WORLD_BLOCKX));
			int y = Integer.parseInt(parser.getAttributeValue("",STATE_WORLD_BLOCKY));
			// Coordinates outside the grid raise ArrayIndexOutOfBoundsException, and a missing
			// attribute makes parseInt throw.
			arrayWorld[x][y] = Integer.parseInt(parser.getAttributeValue("", STATE_WORLD_BLOCKTYPE));
			eventType = parser.next();
			parser.require(XmlPullParser.END_TAG, "", STATE_WORLD_BLOCK);
			eventType = parser.next();
			tagName = parser.getName();
		}
		eventType = parser.next();
		parser.require(XmlPullParser.START_TAG, "", STATE_WORLD_EXPLOREDBLOCKS);
		eventType = parser.next();
		tagName = parser.getName();
		while ((eventType != XmlPullParser.END_TAG) || (!tagName.equals(STATE_WORLD_EXPLOREDBLOCKS))) {
			parser.require(XmlPullParser.START_TAG, "", STATE_WORLD_EXPLOREDBLOCK);
			int x = Integer.parseInt(parser.getAttributeValue("",STATE_WORLD_EXPLOREDX));
			int y = Integer.parseInt(parser.getAttributeValue("",STATE_WORLD_EXPLOREDY));
			// The stored value is taken as written, so both the explored and the visible bytes
			// saved by saveState come back.
			exploredArray[x][y] = Integer.parseInt(parser.getAttributeValue("", STATE_WORLD_EXPLOREDPLAYERS));
			eventType = parser.next();
			parser.require(XmlPullParser.END_TAG, "", STATE_WORLD_EXPLOREDBLOCK);
			eventType = parser.next();
			tagName = parser.getName();
		}
		eventType = parser.next();
		// On return the parser sits on the World end tag, ready for the caller to continue.
		parser.require(XmlPullParser.END_TAG, "", STATE_WORLD);
	}

	/**
	 * Writes a sparse form that lists only nonzero cells, which the reader rebuilds on a grid that
	 * starts at zero.
	 */
	void saveState(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {

		serializer.startTag("", STATE_WORLD);
		serializer.attribute("", STATE_WORLD_XDIM, String.valueOf(xDim));
		serializer.attribute("", STATE_WORLD_YDIM, String.valueOf(yDim));
		
		serializer.startTag("", STATE_WORLD_BLOCKS);
		for (int x = 0; x < xDim; x++) {
			for (int y = 0; y < yDim; y++) {
				if (arrayWorld[x][y] != 0) {
					serializer.startTag("", STATE_WORLD_BLOCK);
					serializer.attribute("", STATE_WORLD_BLOCKX, String.valueOf(x));
					serializer.attribute("", STATE_WORLD_BLOCKY, String.valueOf(y));
					serializer.attribute("", STATE_WORLD_BLOCKTYPE, String.valueOf(arrayWorld[x][y]));
					serializer.endTag("", STATE_WORLD_BLOCK);
				}
			}
		}
		serializer.endTag("", STATE_WORLD_BLOCKS);
		
		serializer.startTag("", STATE_WORLD_EXPLOREDBLOCKS);
		for (int x = 0; x < xDim; x++) {
			for (int y = 0; y < yDim; y++) {
				// The mask keeps only the explored and visible bytes. For example, player 0 with
				// both bits set is written as 257 (0x101).
				int val = exploredArray[x][y] & 0xFFFF;
				if (val != 0) {
					serializer.startTag("", STATE_WORLD_EXPLOREDBLOCK);
					serializer.attribute("", STATE_WORLD_EXPLOREDX, String.valueOf(x));
					serializer.attribute("", STATE_WORLD_EXPLOREDY, String.valueOf(y));
					serializer.attribute("", STATE_WORLD_EXPLOREDPLAYERS, String.valueOf(val));
					serializer.endTag("", STATE_WORLD_EXPLOREDBLOCK);
				}
			}
		}
		serializer.endTag("", STATE_WORLD_EXPLOREDBLOCKS);
		
		serializer.endTag("", STATE_WORLD);
	}

	public int getXDim() {
		return xDim;
	}

	public int getYDim() {
		return yDim;
	}

	/**
	 * Accepts only an on-grid cell of type 0 with no unit in it; otherwise it throws
	 * IllegalArgumentException and changes nothing.
	 */
	void addUnit(Unit unit, Point cell) {
		if (isTraversable(cell) && unitArray[cell.x][cell.y] == null) {
			unitArray[cell.x][cell.y] = unit;
			unit.updatePosition(cell);
			unit.setWorld(this);
		} else {
			throw new IllegalArgumentException("Cannot add unit at this position.");
		}
	}

	/**
	 * Clears the slot at the position the unit reports, so that position has to match where it was
	 * placed.
	 */
	public void removeUnit(Unit unit) {
		Point pos = unit.getPosition();
		unitArray[pos.x][pos.y] = null;
		unit.setWorld(null);
	}

	/**
	 * Does no check on the new cell. The old slot is cleared before the new one is set, so moving
	 * a unit onto its own cell leaves it there instead of erasing it.
	 */
	void updateUnitPosition(Unit unit, Point cell) {
		Point oldPos = unit.getPosition();
		unitArray[oldPos.x][oldPos.y] = null;
		unitArray[cell.x][cell.y] = unit;
		unit.updatePosition(cell);
	}

	/**
	 * Null-safe; a null cell counts as invalid.
	 */
	public boolean cellValid(Point cell) {
		return !(cell == null ||
				 cell.x < 0 || 
				 cell.x >= xDim || 
				 cell.y < 0 || 
				 cell.y >= yDim);
	}

	public Unit getUnitAtPoint(Point cell) {
		if (cellValid(cell)) {
			return unitArray[cell.x][cell.y];
		} else {
			return null;
		}
	}

	/**
	 * Returns -1 for cells off the grid, so callers can tell that apart from any stored type.
	 */
	public int getCellValue(Point cell) {
	    return cellValid(cell) ? arrayWorld[cell.x][cell.y] : -1;
    }

	public int getWallCount() {
	    int ret = 0;

	    for (int x = 0; x < xDim; x++) {
	        for (int y = 0; y < yDim; y++) {
                if (arrayWorld[x][y] == 1) ret++;
            }
        }

        return ret;
    }

	/**
	 * Looks only at terrain; units never make a cell untraversable here.
	 */
	boolean isTraversable(Point cell) {
		return cellValid (cell) && (arrayWorld[cell.x][cell.y] == 0);
	}

	/**
	 * Recomputes one player's visible bits from nothing while keeping every explored bit. It works
	 * on a copy, clears only this player's visible bit, lets each unit OR its sight back in, then
	 * copies the result back.
	 */
	void updatePlayerVisibility(Player player) {
		/* I need to store 16 bits of info per square
		 * 8 bits for explored 
		 * 8 bits for visible */
		int xbit = (int)Math.pow(2,player.getId());
		int visBit = xbit << 8;
		int clearVisBit = ~(visBit);
		
		int[][] tempArray = new int[xDim][yDim];
		
		// first, copy the visibility over to tempArray
        for (int i = 0; i < xDim; i++) {
            System.arraycopy(exploredArray[i], 0, tempArray[i], 0, yDim);
        }
        // clear all the visibility data
        for (int x = 0; x < xDim; x++) {
            for (int y = 0; y < yDim; y++) {
                tempArray[x][y] = tempArray[x][y] & clearVisBit;
            }
        }
        
        // The logged time covers the per-unit casting and the copy back, not the clearing pass.
        long startTime = System.currentTimeMillis();

		// now figure out the visibility for each player unit
        for (Unit unit : player.getUnits()) {
            updateUnitVisibility(unit, tempArray);
        }
		
		// copy tempArray back to exploredArray
		for (int i = 0; i < xDim; i++) {
			System.arraycopy(tempArray[i], 0, exploredArray[i], 0, yDim);
		}
		
		long totalTime = System.currentTimeMillis() - startTime;
		Log.i("FOV", totalTime + "ms (" + player.getUnits().size() + " units)");
	}

	/**
	 * Writes straight into the live flags and adds bits without clearing the ones from earlier
	 * casts.
	 */
	public int updateUnitVisibility(Unit unit) {
		return updateUnitVisibility(unit, exploredArray);
	}

	/**
	 * Casts the four quadrants in turn: +x/-y, +x/+y, -x/+y and -x/-y. Each sector's eastBlock
	 * lies on the axis it shares with the next sector and is passed on as that sector's
	 * northBlock. Returns the sum of each sector's numEnemies.
	 */
	public int updateUnitVisibility(Unit unit, int[][] exploredArray) {
		int ret = 0;
        int lookRange = (int) unit.getLookRange();

		Point start = unit.getPosition();
        Player player = unit.getPlayer();
        // The square of cells within lookRange on both axes, clipped to the grid next.
        Rect lookRect = new Rect(start.x - lookRange,
                start.y - lookRange,
                start.x + lookRange,
                start.y + lookRange);
        // After clipping the rectangle still holds start, so each sector corner one cell outside
        // it differs from start on both axes.
        lookRect.intersect(0, 0, xDim - 1, yDim - 1);
		// Only this first sector walks its own local y axis; the later sectors take that axis's
		// blocker from their predecessor.
		FOVShadowSector lastSector =
				new FOVShadowSector(exploredArray, start, new Point(lookRect.right + 1, lookRect.top - 1), lookRange, player);
		lastSector.processSector();
		Point northBlock = lastSector.eastBlock;
        ret += lastSector.numEnemies;

		lastSector = new FOVShadowSector(exploredArray, start, new Point(lookRect.right + 1, lookRect.bottom + 1), lookRange, player);
		lastSector.processSector(northBlock);
		northBlock = lastSector.eastBlock;
        ret += lastSector.numEnemies;

		lastSector = new FOVShadowSector(exploredArray, start, new Point(lookRect.left - 1, lookRect.bottom + 1), lookRange, player);
		lastSector.processSector(northBlock);
		northBlock = lastSector.eastBlock;
        ret += lastSector.numEnemies;

		lastSector = new FOVShadowSector(exploredArray, start, new Point(lookRect.left - 1, lookRect.top - 1), lookRange, player);
		lastSector.processSector(northBlock);

        ret += lastSector.numEnemies;

		return ret;
	}

	public boolean isExplored(Point cell, Player player) {
		int bit = (int)Math.pow(2,player.getId());
        return (exploredArray[cell.x][cell.y] & bit) == bit;
    }

	public boolean isVisible(Point cell, Player player) {
		int bit = (int)Math.pow(2,player.getId()) << 8;
		return (exploredArray[cell.x][cell.y] & bit) == bit;
	}

	public Point getLOS(Point start, Point end, Player player, boolean unexploredAreBlocks) {
		Point losStart = toLOSCoords(start);
		Point losEnd = toLOSCoords(end);
		Point blocker = centerLOS(losStart, losEnd, player, unexploredAreBlocks);
		if (blocker == null) {
			return new Point(end.x,end.y);
		} else {
			return fromLOSCoords(blocker);
		}
	}

	/**
	 * Builds the line a*x + b*y + c = 0 through both LOS points; substituting start or end gives
	 * 0.
	 */
	private Point centerLOS(Point start, Point end, Player player, boolean unexploredAreBlocks) {
		int a = end.y - start.y;
		int b = start.x - end.x;
		int c = (end.x * start.y) - (start.x * end.y);

		// The steps are +2, -2 or 0, one whole cell in LOS coordinates, in the direction from
		// start towards end.
		int yMove = (int) Math.signum(a) * 2;
	    int xMove = (int) Math.signum(-b) * 2;

		return getNextBlocker(start, end, a, b, c, xMove, yMove, player, unexploredAreBlocks);
	}

	/**
	 * True if any of the four lines from the start centre to the corners of the end cell gets
	 * through unblocked. The corner points are even coordinates, so the walk ends when the corner
	 * crossing check meets end.
	 */
	public boolean anyLOS(Point start, Point end, Player player, boolean unexploredAreBlocks) {
		Point losStart = toLOSCoords(start);
		Point losEnd = toLOSCoords(end);
		Point blocker;

		blocker = centerLOS(losStart, new Point(losEnd.x - 1, losEnd.y - 1), player, unexploredAreBlocks);
		if (blocker == null) return true;

		blocker = centerLOS(losStart, new Point(losEnd.x + 1, losEnd.y - 1), player, unexploredAreBlocks);
		if (blocker == null) return true;

		blocker = centerLOS(losStart, new Point(losEnd.x + 1, losEnd.y + 1), player, unexploredAreBlocks);
		if (blocker == null) return true;

		blocker = centerLOS(losStart, new Point(losEnd.x - 1, losEnd.y + 1), player, unexploredAreBlocks);
		return blocker == null;

	}

	private Point toLOSCoords(Point p) {
		return new Point(toLOSCoords(p.x), toLOSCoords(p.y));
	}

	private Point fromLOSCoords(Point p) {
		return new Point(fromLOSCoords(p.x), fromLOSCoords(p.y));
	}

	/**
	 * Cell v maps to its centre 2v+1, so cell 3 becomes 7 and its edges are 6 and 8.
	 */
	private int toLOSCoords(int val) {
		return (val * 2) + 1;
	}

	/**
	 * Integer division maps 7 and 8 to cell 3 and maps 6 to cell 2.
	 */
	private int fromLOSCoords(int val) {
		return (val - 1) / 2;
	}

	/**
	 * Cells off the grid always block. A null player treats every cell as explored; otherwise
	 * unexplored cells block only when unexploredAreBlocks is set. Units never block.
	 */
	private boolean isLOSBlocked(Point cell, Player player, boolean unexploredAreBlocks) {
		Point worldCell = fromLOSCoords(cell);
		if (cellValid(worldCell)) {
			if (player == null || isExplored(worldCell, player)) {
				return !isTraversable(worldCell);
			} else {
				return unexploredAreBlocks;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns the LOS point of the first blocking cell entered after start, or null if the walk
	 * reaches end or leaves the grid. The start cell itself is never tested.
	 */
	private Point getNextBlocker(Point start, Point end, int a, int b, int c,
			int increment_x, int increment_y, Player player, boolean unexploredAreBlocks) {
		// LOS coordinates run from 0 to 2*dim, and every cell centre is below 2*dim.
		Point gridSize = new Point(xDim * 2, yDim * 2);
		if ((a == 0) || (b == 0)) {
			// Straight vertical or horizontal line, the simple case.
			Point current = new Point(start);
			// The axis case steps one cell at a time. If end is not a cell centre, the loop stops
			// only at a blocker or at the grid edge.
			while ((current.x != end.x) || (current.y != end.y)) {
				if (a == 0) {
					current.x += increment_x;
				} else {
					current.y += increment_y;
				}
				if ((current.x < 0) || (current.x >= gridSize.x) || (current.y < 0) || (current.y >= gridSize.y)) {
					// We went off the grid without finding a blocker.
					break;
				}
				if (isLOSBlocked(current, player, unexploredAreBlocks)) {
					return current;
				}
			}
			return null;
		}

		/* Now the complex case. Walk along the line block by block, stepping
		 * into whichever neighbouring block the line enters first.
		 */

		Point current = new Point(start);
		PointF pi = new PointF();
		PointF pj = new PointF();
		// Blockers found beside a corner crossing; each crossing looks for its own.
		Point xBlock = null;
		Point yBlock = null;
		while (true) {

			if ((current.x == end.x) && (current.y == end.y)) {
				// Reached end without finding any blockers.
				return null;
			}

			// Note: current is always a center block, never a corner.

			// Pi and pj are points on the line that represents the LOS.
			pi.set(-(((current.y + increment_y / 2) * b + c) / (float) a), current.y + increment_y / 2);
			pj.set(current.x + increment_x / 2, (-c - (current.x + increment_x / 2) * a) / (float) b);

			// Both crossings at the same point means the line passes exactly through a cell
			// corner; the tolerance absorbs float rounding.
			if ((Math.abs(pi.x - pj.x) < .001) && (Math.abs(pi.y - pj.y) < .001)) {
				// Exactly crossing a corner; if both sides are blocked, choose one randomly.
				Point testBlock;
				xBlock = null;
				yBlock = null;
				testBlock = new Point(current.x + increment_x, current.y);
				if (isLOSBlocked(testBlock, player, unexploredAreBlocks)) {
					xBlock = testBlock;
				}
				testBlock = new Point(current.x, current.y + increment_y);
				if (isLOSBlocked(testBlock, player, unexploredAreBlocks)) {
					yBlock = testBlock;
				}
				// Because of the random choice, the same query can return different blockers when
				// both cells beside a corner block.
				if ((xBlock != null) && (yBlock != null)) {
					if (Math.random() < .5) {
						return xBlock;
					} else {
						return yBlock;
					}
				}
				if ((Math.abs(pi.x - end.x) < .001) && (Math.abs(pi.y - end.y) < .001)) {
					// End also crosses the corner; ignore it and end the loop.
					return null;
				}
				// With at most one side blocked, the walk moves diagonally and then tests the
				// diagonal cell below.
				current.x += increment_x;
				current.y += increment_y;
			} else {
				/* Now we are in a center block, but not crossing a corner. Calculate
				 * the manhattan distances between pi and start, pj and start. Move
				 * into the block whose edge crossing is nearer to start.
				 */
				float manhattan_pi = Math.abs(pi.x - start.x) + Math.abs(pi.y - start.y);
				float manhattan_pj = Math.abs(pj.x - start.x) + Math.abs(pj.y - start.y);
				if (manhattan_pi < manhattan_pj) {
					current.y += increment_y;
				} else {
					current.x += increment_x;
				}
			}
			// Each newly entered cell is tested, whether it was reached by an edge step or a
			// diagonal step.
			if (isLOSBlocked(current, player, unexploredAreBlocks)) {
				return current;
			}
		}
	}

	/**
	 * Straight-line distance in cells.
	 */
	public float getDistance(Point fromCell, Point toCell) {
		int xDiff = toCell.x - fromCell.x;
		int yDiff = toCell.y - fromCell.y;
		return (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}

	public int manhattanDistance(Point fromCell, Point toCell) {
		return Math.abs(toCell.x - fromCell.x) + Math.abs(toCell.y - fromCell.y);
	}

	/**
	 * When an exact target is needed and its cell is not passable for this unit, it returns an
	 * empty list without searching. An unexplored target counts as passable.
	 */
	public List<Point> pathToTarget(Unit unit, Point toCell, boolean findClosest, boolean allowUnitPass, int[][] dangerMap) {
		AStarSearchParams searchParams =
				new AStarUnitFindTarget(unit, toCell, findClosest, allowUnitPass, dangerMap);
		if (!findClosest && !searchParams.canTraverseCell(toCell)) {
			Log.d("AStarSearch Timing", "target cell not traversable");
			return new ArrayList<Point>(0);
		} else {
			return AStarSearch(unit.getPosition(), searchParams);
		}
	}

	/**
	 * Same as above, with visible units blocking and no danger costs.
	 */
	public List<Point> pathToTarget(Unit unit, Point toCell, boolean findClosest) {
		AStarSearchParams searchParams =
				new AStarUnitFindTarget(unit, toCell, findClosest, false, null);
		if (!findClosest && !searchParams.canTraverseCell(toCell)) {
			Log.d("AStarSearch Timing", "target cell not traversable");
			return new ArrayList<Point>(0);
		} else {
			return AStarSearch(unit.getPosition(), searchParams);
		}
	}

	/**
	 * Uses terrain alone, with no unit, exploration or unit blocking.
	 */
	public List<Point> pathToTarget(Point fromCell, Point toCell, boolean findClosest) {
		AStarSearchParams searchParams =
				new AStarFindTarget(toCell, findClosest);
		if (!findClosest && !searchParams.canTraverseCell(toCell)) {
			Log.d("AStarSearch Timing", "target cell not traversable");
			return new ArrayList<Point>(0);
		} else {
			return AStarSearch(fromCell, searchParams);
		}
	}

    /**
     * No early check: if the target lies off the grid, cells beyond the edges count as traversable
     * for this search.
     */
    public List<Point> guidedWeaponPath(Unit unit, Point target, boolean findClosest) {
        AStarSearchParams searchParams =
                new AStarGuidedWeaponPath(unit, target, findClosest);
        return AStarSearch(unit.getPosition(), searchParams);
    }

	/* The path returned starts just after the unit's cell and ends at the
	 * first unexplored cell found.
	 * Empty list if no unexplored cell can be reached.
	 */
	public List<Point> pathToUnexplored(Unit unit, int[][] dangerMap) {
		// The start cell is tested first, so an unexplored start also gives an empty path.
		AStarSearchParams searchParams = new AStarUnitFindUnexplored(unit, dangerMap);
		return AStarSearch(unit.getPosition(), searchParams);
	}

	/**
	 * With a zero heuristic the first target taken from the queue has the lowest path cost. An
	 * empty set finds nothing and, with no fallback, gives an empty list.
	 */
	public List<Point> pathToClosestTarget(Unit unit, Set<Point> targets, int[][] dangerMap) {
		AStarSearchParams searchParams = new AStarUnitFindClosest(unit, targets, dangerMap);
		return AStarSearch(unit.getPosition(), searchParams);
	}

    /**
     * A flood fill through traversable cells that never stops early. It returns the units standing
     * on every cell reachable from fromCell, including fromCell, each once, in order of path cost.
     * Units do not block the fill.
     */
    public List<Unit> findConnectedUnits(Point fromCell) {
        AStarFindConnectedUnits searchParams =
                new AStarFindConnectedUnits();
        AStarSearch(fromCell, searchParams);

        return searchParams.connectedUnits;
    }

	/**
	 * Returns the cells from just after fromCell up to the target, or up to the node given by
	 * nearestAlternative, or an empty list. It is also empty when fromCell is itself the target.
	 */
	private List<Point> AStarSearch(Point fromCell, AStarSearchParams params) {

		long startTime = System.currentTimeMillis();

		// Ordered by gcost + hcost through PathNode.compareTo.
		final PriorityQueue<PathNode> openHeapList = new PriorityQueue<PathNode>(16);
		final HashMap<Point, PathNode> refList = new HashMap<Point, PathNode>(32);

		final PathNode first;
		first = new PathNode(fromCell, null, 0, params.heuristicCost(fromCell));

		openHeapList.offer(first);
		refList.put(fromCell, first);

		PathNode target = null;
		while (!openHeapList.isEmpty()) {

			PathNode node = openHeapList.poll();
			// Closed nodes stay in refList but are never reopened.
			node.isOpen = false;

			if (params.isTarget(node.cell)) {
				target = node;
				break;
			}

			// Only the four edge neighbours are tried; there are no diagonal moves.
			for (int neighbourCellCase = 0; neighbourCellCase < 4; neighbourCellCase++) {

				Point neighbourCell = new Point(node.cell);
				switch (neighbourCellCase) {
				case 0:
					neighbourCell.offset(-1, 0);
					break;
				case 1:
					neighbourCell.offset(0, -1);
					break;
				case 2:
					neighbourCell.offset(1, 0);
					break;
				case 3:
					neighbourCell.offset(0, 1);
					break;
				}

				// Checked before any lookup, so rejected cells never enter refList. The start cell
				// is never checked.
				if (!params.canTraverseCell(neighbourCell)) {
					continue;
				}

				PathNode neighbour = refList.get(neighbourCell);

				// The current cost is passed in so a strategy can price a step by how far the unit
				// has already come.
				int newGCost = node.gcost + params.pathCost(node.cell, neighbourCell, node.gcost);

				if (neighbour == null) { // not examined

					neighbour = new PathNode(neighbourCell, node, newGCost, params.heuristicCost(neighbourCell));

					openHeapList.offer(neighbour);
					refList.put(neighbourCell, neighbour);
					continue;
				}

				if (!neighbour.isOpen || neighbour.gcost <= newGCost) {
					continue;
				}

				// we found a better way
				neighbour.parent = node;
				neighbour.gcost = newGCost;

				// PriorityQueue does not reorder an element whose key changes, so the node is
				// removed (by identity) and offered again.
				openHeapList.remove(neighbour);
				openHeapList.offer(neighbour);

			}
		}

		if (target == null) {
			// The fallback chooses among every cell discovered, open or closed.
			target = params.nearestAlternative(refList.values());
		}

		ArrayList<Point> path = new ArrayList<Point>();

		// Follows parents back to the start; the start node is left out of the path.
		while (target != null && target != first) {
			path.add(target.cell);
			target = target.parent;
		}
		Collections.reverse(path);

		long totalTime = System.currentTimeMillis() - startTime;
		Log.i("AStarSearch Timing", params.getClass().getSimpleName() + ": " +  totalTime + "ms (" + refList.size() + " cells)");

		return path;

	}

    /**
     * One search cell with its cost so far, its heuristic estimate and its parent link. isOpen
     * becomes false once the node is polled.
     */
    private class PathNode implements Comparable<PathNode> {
        final Point cell;
        PathNode parent;
        int gcost;
        int hcost;
        boolean isOpen = true;

        PathNode(Point cell, PathNode parent, int gcost, int hcost) {
            this.cell = cell;
            this.parent = parent;
            this.gcost = gcost;
            this.hcost = hcost;
        }

        /**
         * Nodes with equal totals come out in no fixed order.
         */
        public int compareTo(PathNode another) {
            return Integer.valueOf(gcost + hcost).compareTo(another.hcost + another.gcost);
        }
    }

    /**
     * Strategy for AStarSearch. Returning a null node from nearestAlternative makes the search
     * give an empty path when no target is reached.
     */
    private interface AStarSearchParams {
        public boolean isTarget(Point cell);
        public boolean canTraverseCell(Point cell);
        public PathNode nearestAlternative(Collection<PathNode> searchedCells);
        public int heuristicCost(Point cell);
        public int pathCost(Point fromCell, Point toCell, int fromPathCost);
    }

    /**
     * Costs are in tenths of a move: each step costs 10, and the heuristic is 10 times the
     * Manhattan distance to target.
     */
    private class AStarFindTarget implements AStarSearchParams {
        final Point target;
        final boolean findNearest;

        AStarFindTarget(Point target, boolean findNearest) {
            this.target = target;
            this.findNearest = findNearest;
        }

        public boolean isTarget(Point cell) {
            return target.equals(cell);
        }

        public boolean canTraverseCell(Point cell) {
            return isTraversable(cell);
        }

        /**
         * With findNearest set, picks the searched node with the smallest hcost, meaning the one
         * closest to target by Manhattan distance; the first one met wins a tie.
         */
        public PathNode nearestAlternative(Collection<PathNode> searchedCells) {
            PathNode nearest = null;
            if (findNearest) {
                for (PathNode node : searchedCells) {
                    if (nearest == null || node.hcost < nearest.hcost) {
                        nearest = node;
                    }
                }
            }
            return nearest;
        }

        public int heuristicCost(Point cell) {
            return Math.round(manhattanDistance(cell, target) * 10);
        }

        public int pathCost(Point fromCell, Point toCell, int fromPathCost) {
            return Math.round(manhattanDistance(fromCell, toCell) * 10);
        }

    }

    /**
     * Units do not block this path. Unexplored cells are open to non-NPC players only, and the
     * target cell itself is always open.
     */
    private class AStarGuidedWeaponPath extends AStarFindTarget {
        protected final Unit unit;
        final Player player;
        final boolean targetOffMap;

        AStarGuidedWeaponPath(Unit unit, Point target, boolean findNearest) {
            super(target, findNearest);
            this.unit = unit;
            this.player = unit.getPlayer();
            // True when the target is off the grid, which lets the search step past the grid
            // edges.
            this.targetOffMap = !cellValid(target);
        }

        public boolean canTraverseCell(Point cell) {
            if (cellValid(cell)) {
                if (!isExplored(cell, player)) {
                    return (!player.isNPC());
                } else if (target.equals(cell)) {
                    return true; // the target cell itself is always reachable
                } else {
                    return isTraversable(cell);
                }
            } else {
                return targetOffMap;
            }
        }

    }

    /**
     * Movement is priced in tenths of a move, matching AStarFindTarget's costs.
     */
    private class AStarUnitFindTarget extends AStarFindTarget {
        protected final Unit unit;
        final int unitMoves;
        final boolean allowUnitPass;
        final Player player;
        final int[][] dangerMap;

        AStarUnitFindTarget(Unit unit, Point target, boolean findNearest, boolean allowUnitPass, int[][] dangerMap) {
            super(target, findNearest);
            this.unit = unit;
            this.player = unit.getPlayer();
            // For example, 3.5 remaining moves gives 35.
            this.unitMoves = (int) (unit.getRemainingMoves() * 10f);
            this.allowUnitPass = allowUnitPass;
            this.dangerMap = dangerMap;
        }

        /**
         * Unexplored cells are assumed open. A unit blocks only when allowUnitPass is false and
         * the player can currently see that cell; an explored but unseen unit does not block.
         */
        public boolean canTraverseCell(Point cell) {
            if (cellValid(cell)) {
                if (!isExplored(cell, player)) {
                    // Assume all unexplored cells are traversable.
                    return true;
                } else if (!allowUnitPass &&
                        unitArray[cell.x][cell.y] != null &&
                        isVisible(cell, player)) {
                    return false; // blocked by a unit
                } else {
                    return (arrayWorld[cell.x][cell.y] == 0);
                }
            } else {
                return false;
            }
        }

        public int pathCost(Point fromCell, Point toCell, int fromPathCost) {
            // cells occupied by a known unit cost extra while the unit still has moves left
            int armorCost = 0;
            // Example: with unitMoves 30 and a cost so far of 10, entering an explored occupied
            // cell adds 30 - 10 + 20 = 40, so the step costs 50. Once the cost so far reaches
            // unitMoves there is no surcharge.
            if (unitArray[toCell.x][toCell.y] != null && isExplored(toCell, player) && unitMoves > fromPathCost) {
                armorCost = unitMoves - fromPathCost + 20;
            }
            // cost goes up for cells in the danger map
            if (dangerMap != null) {
                // The danger value is added as it is, so dangerMap has to cover xDim by yDim.
                armorCost += dangerMap[toCell.x][toCell.y];
            }
            return Math.round(manhattanDistance(fromCell, toCell) * 10) + armorCost;
        }

    }

    private class AStarUnitFindUnexplored extends AStarUnitFindTarget {

        AStarUnitFindUnexplored(Unit unit, int[][] dangerMap) {
            // The null target is never read here, because isTarget and heuristicCost are both
            // replaced. Without findNearest there is no fallback path.
            super(unit, null, false, true, dangerMap);
        }

        public boolean isTarget(Point cell) {
            return !isExplored(cell, player);
        }

        public int heuristicCost(Point cell) {
            return 0; // Unexplored cells are unpredictable; the heuristic won't work.
        }

    }

    private class AStarUnitFindClosest extends AStarUnitFindTarget {
        final Set<Point> targets;

        AStarUnitFindClosest(Unit unit, Set<Point> targets, int[][] dangerMap) {
            super(unit, null, false, true, dangerMap);
            this.targets = targets;
        }

        /**
         * Targets are looked up by Point equality, so they must be cell coordinates.
         */
        public boolean isTarget(Point cell) {
            return targets.contains(cell);
        }

        public int heuristicCost(Point cell) {
            return 0; // several targets, so the search goes by path distance alone
        }

    }

    private class AStarFindConnectedUnits implements AStarSearchParams {
        public final ArrayList<Unit> connectedUnits = new ArrayList<Unit>();

        AStarFindConnectedUnits() {

        }

        /**
         * Records any unit on each cell as it is polled and always answers false, so the whole
         * reachable region is expanded.
         */
        public boolean isTarget(Point cell) {
            Unit unit = getUnitAtPoint(cell);
            if (unit != null) {
                connectedUnits.add(unit);
            }
            return false;
        }

        public boolean canTraverseCell(Point cell) {
            return isTraversable(cell);
        }

        public PathNode nearestAlternative(Collection<PathNode> searchedCells) {
            return null;
        }

        public int heuristicCost(Point cell) {
            return 0;
        }

        public int pathCost(Point fromCell, Point toCell, int fromPathCost) {
            return Math.round(manhattanDistance(fromCell, toCell) * 10);
        }
    }

	/**
	 * Casts shadows over one quadrant in doubled local coordinates, where local x runs along one
	 * world axis and local y along the other, and cell k steps out sits at 2k. shadowVectors is a
	 * list of direction vectors kept sorted by compare and read in pairs: each even index starts a
	 * shadowed wedge on the local y side, and the following odd index ends it towards local x.
	 */
	private class FOVShadowSector implements Comparator<Point> {
		final int[][] exArray;
		final LinkedList<Point> shadowVectors = new LinkedList<Point>();
		final Point center;
		/**
		 * The look range squared, scaled by 4 to match doubled units.
		 */
		final int lookRangeSq;
		final Point max;
		/**
		 * The first blocking cell on the local x axis, or null; updateUnitVisibility hands it to
		 * the next sector.
		 */
		Point eastBlock = null;
		final int dx, dy;
		/**
		 * Sets both the explored and the visible bit for this player.
		 */
		final int addBit;
		final Player player;
		int numEnemies = 0;
		
		FOVShadowSector(int[][] exArray, Point center, Point sectorCorner, int lookRange, Player player) {
			this.exArray = exArray;
			this.center = center;
			lookRangeSq = lookRange * lookRange * 4;
			this.player = player;
			
			int xbit = (int)Math.pow(2,player.getId());
			int visBit = xbit << 8;
			addBit = visBit | xbit;
			// The centre is marked by every sector, so it is always seen and explored.
			exArray[center.x][center.y] |= addBit;
			
			// Always +1 or -1, because the corner lies one cell outside a rectangle that contains
			// the centre.
			dx = (int) Math.signum(sectorCorner.x - center.x);
			dy = (int) Math.signum(sectorCorner.y - center.y);
			// Example: with range 3 and no clipping, the corner is at local 8, so max is 7 and the
			// loops stop at cell 6, the third cell.
			max = transformToLocal(sectorCorner);
			max.offset(-1, -1); // to work within corners
		}
		
		/**
		 * Walks the local y axis outward, marking and counting each cell, and stops at the first
		 * blocking cell, which is also marked and then passed on as the north shadow source.
		 */
		void processSector() {
			Point northBlock = null;
            Point current = new Point(0,0);
            for (current.y = 2; current.y <= max.y; current.y += 2) {
                Point currentWorld = transformToWorld(current);
                exArray[currentWorld.x][currentWorld.y] |= addBit;
                Unit unit = getUnitAtPoint(currentWorld);
                // Counts every non-allied unit each time its cell is marked, so the count depends
                // on how often cells are visited.
                if (unit != null && unit.getPlayer() != player) {
                    numEnemies++;
                }
                if (!isTraversable(currentWorld)) {
                    northBlock = currentWorld;
                    break;
                }
            }
            
			processSector(northBlock);
		}
		
		/**
		 * northBlock is the first blocker on the local y axis, found either by this sector or by
		 * the previous one along the shared axis; null means that axis is clear within range.
		 */
		void processSector(Point northBlock) {
			if (northBlock != null) {
				// push onto shadow vectors
				Point northCell = transformToLocal(northBlock);
				// A wedge from the blocker's corners: for a blocker at local (0,ny) it runs from
				// (-1,ny-1) to (1,ny-1).
				shadowVectors.add(new Point(northCell.x - 1, northCell.y - 1));
                shadowVectors.add(new Point(northCell.x + 1, northCell.y - 1));
			}

			Point current = new Point(0,0);
            // Walks the local x axis the same way; a blocker ends the walk and adds its wedge.
            for (current.x = 2; current.x <= max.x; current.x += 2) {
                Point currentWorld = transformToWorld(current);
                exArray[currentWorld.x][currentWorld.y] |= addBit;
                Unit unit = getUnitAtPoint(currentWorld);
                if (unit != null && unit.getPlayer() != player) {
                    numEnemies++;
                }
                if (!isTraversable(currentWorld)) {
                    eastBlock = currentWorld;
                    // A north blocker at distance 1 gives the end vector (1,1), and an east
                    // blocker at distance 1 would start at (1,1). Together they cover the whole
                    // quadrant, so the interior walk is skipped.
                    if (shadowVectors.size() > 0 && shadowVectors.get(1).y == 1 && current.x == 2) return;
                    shadowVectors.add(new Point(current.x - 1, current.y + 1));
                    shadowVectors.add(new Point(current.x - 1, current.y - 1));
                    break;
                }
            }

            // The interior walk starts off both axes, since both were handled above.
            current.set(2,2);
            columnWalk : while (current.x <= max.x) {
				rowWalk : while (current.y <= max.y) {
					Point currentWorld = transformToWorld(current);
					int newY = current.y;
					
					// An odd insertion point means the cell centre lies strictly between a wedge's
					// start and end vectors.
					int shadowIndex = Collections.binarySearch(shadowVectors, current, this);
					if (shadowIndex < 0 && (-shadowIndex - 1) % 2 == 1) { // completely within shadow
						Point testVector = shadowVectors.get(-shadowIndex-1);
						float expectedY = ((float)(testVector.y * (current.x + 1))) / testVector.x;
						testVector = shadowVectors.get(-shadowIndex-2);
						float expectedYLower = ((float)(testVector.y * (current.x - 1))) / testVector.x;
						// If the end ray at the cell's right edge passes at or below the cell's
						// lower edge, the lower side of the cell is also in shadow.
						if (!(expectedY > current.y - 1)) {
							// A start ray at or below height 0 at the column's left edge lies
							// beyond the local y axis, so the rest of the column is dark.
							if (!(expectedYLower > 0)) {
								break rowWalk;
							}
                            // Otherwise it jumps up to the even row holding the start ray's height
                            // at the left edge. For example, a height of 5.2 gives row 3, which is
                            // local 6.
                            int targetY = (int)((1f + expectedYLower) / 2f);
                            newY = Math.max(newY, targetY * 2);
						}
					} else { // mark as visible
						exArray[currentWorld.x][currentWorld.y] |= addBit;
                        Unit unit = getUnitAtPoint(currentWorld);
                        if (unit != null && unit.getPlayer() != player) {
                            numEnemies++;
                        }
					}

                    // A blocking cell that was not jumped over is marked, and the wedge between
                    // its corners (x-1,y+1) and (x+1,y-1) is merged into the list.
                    if (!isTraversable(currentWorld) && newY == current.y) {
                        exArray[currentWorld.x][currentWorld.y] |= addBit;
                        Point left = new Point(current.x - 1, current.y + 1);
                        Point right = new Point(current.x + 1, current.y - 1);
                        int leftIndex = Collections.binarySearch(shadowVectors, left, this);
                        int leftInsert = leftIndex < 0 ? -leftIndex - 1 : leftIndex;
                        boolean nextIsLeft = false;
                        // A left vector with an even insertion point is in open space and starts a
                        // new wedge. One that falls inside a shadow or exactly on a vector extends
                        // the wedge already there.
                        if (leftIndex < 0 && leftInsert % 2 == 0) {
                            shadowVectors.add(leftInsert, left);
                            nextIsLeft = true;
                        }
                        int nextIndex = leftInsert % 2 == 0 ? leftInsert + 1 : leftInsert;
                        if (nextIndex < shadowVectors.size()) {
                            int rightComp = compare(right,shadowVectors.get(nextIndex));
                            // Drops every vector that comes before the right corner in the sort
                            // order, flipping nextIsLeft each time so the remaining list stays in
                            // start/end pairs.
                            while (rightComp > 0 || (nextIsLeft && rightComp == 0)) {
                                shadowVectors.remove(nextIndex);
                                if (nextIsLeft) {
                                    nextIsLeft = false;
                                } else {
                                    nextIsLeft = true;
                                }
                                if (nextIndex >= shadowVectors.size()) {
                                    shadowVectors.add(nextIndex, right);
                                    break;
                                }
                                rightComp = compare(right,shadowVectors.get(nextIndex));
                            }
                            // If the merged wedge still lacks an end, the right corner closes it.
                            if (nextIsLeft && rightComp < 0) shadowVectors.add(nextIndex, right);
                        } else {
                            shadowVectors.add(nextIndex, right);
                        }
                        // A single wedge running from beyond the local y axis to beyond the local
                        // x axis covers the whole quadrant, so the walk stops.
                        if (shadowVectors.size() == 2 && shadowVectors.get(0).x < 0 && shadowVectors.get(1).y < 0) break columnWalk;
                    }

					// Either jumps past the shadow or moves up one cell (2 doubled units).
					if (newY != current.y) {
						current.y = newY;
					} else {
						current.y += 2;
					}

					// Checks the next cell in doubled units: (x-1)x + (y-1)y works out to 4(i²+j²)
					// - 2(i+j) for cell (i,j). With range 3, cell (2,2) gives 24 < 36 and is kept.
					if ((current.x-1) * current.x + (current.y-1) * current.y >= lookRangeSq) {
						break rowWalk;
					}
				}
				current.x += 2;
				// Columns after the first start again at row 2; the local x axis was walked above.
				current.y = 2;
			}
		}
		
		/**
		 * For the (+,+) and (-,-) quadrants the axes are swapped, so each sector's local x axis is
		 * the next sector's local y axis. For example, in (+,+) local (2,0) maps to world
		 * (center.x, center.y+1).
		 */
		Point transformToWorld(Point p) {
			return (dx == dy) ?
					new Point(center.x + dy * p.y / 2, center.y + dx * p.x / 2) :
					new Point(center.x + dx * p.x / 2, center.y + dy * p.y / 2);
		}
		
		/**
		 * Inverse of transformToWorld, which also doubles the offsets into local units.
		 */
		Point transformToLocal(Point p) {
			return (dx == dy) ?
					new Point(dy * (p.y - center.y) * 2, dx * (p.x - center.x) * 2) :
					new Point(dx * (p.x - center.x) * 2, dy * (p.y - center.y) * 2);
		}

		/**
		 * The z part of the cross product: negative when lhs turns towards local y from rhs, and 0
		 * for parallel vectors of any length.
		 */
		public int compare(Point lhs, Point rhs) {
			return lhs.x * rhs.y - lhs.y * rhs.x;
		}
	}

}
