package com.pelrolia.rif.game;

import android.graphics.Point;

/**
 * Sets a game up for a test: which units stand where on open ground.
 */
public class Arrange {
    /**
     * Leaves the player only its first count units.
     */
    public static void keepUnits(Player player, int count) {
        while (player.getUnits().size() > count) {
            Unit unit = player.getUnits().remove(player.getUnits().size() - 1);
            player.mGame.world.removeUnit(unit);
        }
    }

    /**
     * Clears the cells around cell and moves the unit onto it.
     */
    public static void place(Unit unit, Point cell) {
        World world = unit.getPlayer().mGame.world;
        for (int x = Math.max(0, cell.x - 2); x <= Math.min(world.getXDim() - 1, cell.x + 2); x++) {
            for (int y = Math.max(0, cell.y - 2); y <= Math.min(world.getYDim() - 1, cell.y + 2); y++) {
                world.arrayWorld[x][y] = 0;
            }
        }
        Unit there = world.getUnitAtPoint(cell);
        Point from = new Point(unit.getPosition());
        if (there != null) {
            world.removeUnit(there);
        }
        world.removeUnit(unit);
        world.addUnit(unit, cell);
        if (there != null && there != unit) {
            world.addUnit(there, from);
        }
        unit.getPlayer().updateVisibility();
    }
}
