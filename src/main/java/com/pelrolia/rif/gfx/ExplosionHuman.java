/*
 * Builds a blue burst for a unit from nine particles stacked in a vertical shape: one at Y 0.8,
 * three at 0.4, one at 0, two at -0.4 and two at -0.8. The ExplosionKill constructor calls
 * setupParticles, which picks one of two layouts from the unit's heading. This constructor then
 * sets the run time, turns the heading by 180 and picks a shade by whether the unit has moved.
 */
package com.pelrolia.rif.gfx;

import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;

public class ExplosionHuman extends ExplosionKill {

    /**
     * runTime replaces the 1000 ms default and sets how long ExplosionKill.draw animates before
     * finishing. The 180 is added after the particles are already built, so it affects only later
     * reads of heading, and it leaves heading % 180 unchanged.
     */
    protected ExplosionHuman(Unit unit, long runTime) {
        super(unit);
        mRunTime = runTime;
        heading += 180f;
        // An unmoved unit gets a deeper blue (0.25, 0.25, 1.0) and a moved one a paler blue (0.5,
        // 0.5, 1.0).
        if (!unit.getMoved()) {
            Red = 0.25f;
            Blue = 1.0f;
            Green = 0.25f;
        } else {
            Red = 0.5f;
            Blue = 1.0f;
            Green = 0.5f;
        }
    }

    @Override
    protected void setupParticles() {
        // This runs inside the ExplosionKill constructor, after heading has been copied from the
        // unit but before the subclass adds 180.
        Particles = new ArrayList<Particle>();
        for (int i = 1; i <= 3 * 3; i++) {
            Particle p = new Particle();
            // Headings that are multiples of 180, such as 0, 180 or -180 (whose remainder is -0.0,
            // which equals 0), spread the shape along X with Z at 0; any other heading, such as 90
            // or 45, uses the second layout, which spreads it along Z with X at 0.
            if (heading % 180f == 0) {
                switch (i) {
                // The top particle barely moves (VY 0.1) in both layouts, while the lowest four
                // rise faster (VY 0.66) and move outward on both horizontal axes.
                case 1:
                    p.X = (0.0f);
                    p.Y = (0.8f);
                    p.Z = (0.0f);
                    p.VX = (0.0f);
                    p.VY = (0.1f);
                    p.VZ = (0.0f);
                    break;
                case 2:
                    p.X = (-0.4f);
                    p.Y = (0.4f);
                    p.Z = (0.0f);
                    p.VX = (-1.0f);
                    p.VY = (0.33f);
                    p.VZ = (0.0f);
                    break;
                // Cases 3 and 5 move along the axis the shape is not spread on: -Z and +Z in this
                // layout, -X and +X in the other.
                case 3:
                    p.X = (0.0f);
                    p.Y = (0.4f);
                    p.Z = (0.0f);
                    p.VX = (0.0f);
                    p.VY = (0.33f);
                    p.VZ = (-1.0f);
                    break;
                case 4:
                    p.X = (0.4f);
                    p.Y = (0.4f);
                    p.Z = (0.0f);
                    p.VX = (1.0f);
                    p.VY = (0.33f);
                    p.VZ = (0.0f);
                    break;
                case 5:
                    p.X = (0.0f);
                    p.Y = (0.0f);
                    p.Z = (0.0f);
                    p.VX = (0.0f);
                    p.VY = (0.33f);
                    p.VZ = (1.0f);
                    break;
                case 6:
                    p.X = (-0.4f);
                    p.Y = (-0.4f);
                    p.Z = (0.0f);
                    p.VX = (-1.0f);
                    p.VY = (0.66f);
                    p.VZ = (-1.0f);
                    break;
                case 7:
                    p.X = (-0.4f);
                    p.Y = (-0.8f);
                    p.Z = (0.0f);
                    p.VX = (-1.0f);
                    p.VY = (0.66f);
                    p.VZ = (1.0f);
                    break;
                case 8:
                    p.X = (0.4f);
                    p.Y = (-0.4f);
                    p.Z = (0.0f);
                    p.VX = (1.0f);
                    p.VY = (0.66f);
                    p.VZ = (-1.0f);
                    break;
                case 9:
                    p.X = (0.4f);
                    p.Y = (-0.8f);
                    p.Z = (0.0f);
                    p.VX = (1.0f);
                    p.VY = (0.66f);
                    p.VZ = (1.0f);
                    break;
                }
            } else {
                // Same heights and vertical speeds as the first layout, with the X offsets moved
                // onto Z.
                switch (i) {
                case 1:
                    p.X = (0.0f);
                    p.Y = (0.8f);
                    p.Z = (0.0f);
                    p.VX = (0.0f);
                    p.VY = (0.1f);
                    p.VZ = (0.0f);
                    break;
                case 2:
                    p.X = (0.0f);
                    p.Y = (0.4f);
                    p.Z = (-0.4f);
                    p.VX = (0.0f);
                    p.VY = (0.33f);
                    p.VZ = (-1.0f);
                    break;
                case 3:
                    p.X = (0.0f);
                    p.Y = (0.4f);
                    p.Z = (0.0f);
                    p.VX = (-1.0f);
                    p.VY = (0.33f);
                    p.VZ = (0.0f);
                    break;
                case 4:
                    p.X = (0.0f);
                    p.Y = (0.4f);
                    p.Z = (0.4f);
                    p.VX = (0.0f);
                    p.VY = (0.33f);
                    p.VZ = (1.0f);
                    break;
                case 5:
                    p.X = (0.0f);
                    p.Y = (0.0f);
                    p.Z = (0.0f);
                    p.VX = (1.0f);
                    p.VY = (0.33f);
                    p.VZ = (0.0f);
                    break;
                case 6:
                    p.X = (0.0f);
                    p.Y = (-0.4f);
                    p.Z = (-0.4f);
                    p.VX = (-1.0f);
                    p.VY = (0.66f);
                    p.VZ = (-1.0f);
                    break;
                case 7:
                    p.X = (0.0f);
                    p.Y = (-0.8f);
                    p.Z = (-0.4f);
                    p.VX = (1.0f);
                    p.VY = (0.66f);
                    p.VZ = (-1.0f);
                    break;
                case 8:
                    p.X = (0.0f);
                    p.Y = (-0.4f);
                    p.Z = (0.4f);
                    p.VX = (-1.0f);
                    p.VY = (0.66f);
                    p.VZ = (1.0f);
                    break;
                case 9:
                    p.X = (0.0f);
                    p.Y = (-0.8f);
                    p.Z = (0.4f);
                    p.VX = (1.0f);
                    p.VY = (0.66f);
                    p.VZ = (1.0f);
                    break;
                }
            }
            Particles.add(p);
        }
    }
}
