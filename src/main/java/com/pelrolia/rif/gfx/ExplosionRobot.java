/*
 * Builds a 17-particle red burst for a robot unit. The starting layout depends on the inherited
 * heading, which must be exactly 0, 90, 180 or 270 for any position or velocity to be assigned.
 * The constructor hands the unit to the parent, stores the run time and fixes the colour.
 * setupParticles then replaces the inherited Particles list with one new particle per index 1 to
 * 17, taking each particle's values from the block for the current heading. Each block arranges
 * the particles in levels stepping 0.4 apart, and the vertical velocity is always 0, 0.33, 0.66 or
 * 1.0, so nothing starts moving downward.
 */
package com.pelrolia.rif.gfx;

import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;

/**
 * This subclass sets the colour and run time and supplies its own particle layout for the four
 * headings.
 */
public class ExplosionRobot extends ExplosionKill {

    /**
     * runTime is written into the inherited mRunTime after super(unit) has run, so any value the
     * parent constructor left there is overwritten.
     */
    protected ExplosionRobot(Unit unit, long runTime) {
        super(unit);
        mRunTime = runTime;
        // Setting red to 1.0 and green and blue to 0.0 after super(unit) makes the burst pure red,
        // replacing any colour the parent constructor chose.
        Red = 1.0f;
        Blue = 0.0f;
        Green = 0.0f;
    }

    /**
     * heading is read each time this runs, so it must already hold its final value. A heading
     * other than 0, 90, 180 or 270 still yields 17 particles, but each keeps whatever new
     * Particle() gave it.
     */
    @Override
    protected void setupParticles() {
        // A fresh list is created on every call, so calling again discards the old particles
        // rather than appending 17 more.
        Particles = new ArrayList<Particle>();
        // i runs from 1 to 17 inclusive to match the case labels. Every switch below has exactly
        // one case per index, and each case sets all six of X, Y, Z, VX, VY and VZ.
        for (int i = 1; i <= 17; i++) {
            Particle particle = new Particle();
            // Heading 0 lays the first nine particles out in three rows of three along the Z axis,
            // at heights 0.8, 0.4 and 0.0 and Z = -0.4, 0 and 0.4. Cases 10 to 17 sit lower, at X
            // = ±0.4.
            if (heading == 0) {
                switch (i) {
                    // Case 1, the top row's Z = -0.4 end, drifts outward along -Z (VZ -1.0) with a
                    // slight lift of 0.33. Case 3 mirrors it at Z = 0.4 with VZ 1.0.
                    case 1:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = -0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    // Case 2, the top centre at (0, 0.8, 0), is the only particle rising at full
                    // speed (VY 1.0). It has the same values under every heading.
                    case 2:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 1.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 3:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    // The middle row at Y = 0.4 moves sideways along X instead of Z: case 4 at Z =
                    // -0.4 gets VX -1.0 and case 6 at Z = 0.4 gets VX 1.0, each lifted by 0.33.
                    case 4:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // Case 5 at (0, 0.4, 0) rises at 0.66 with no sideways drift. Like cases 2 and
                    // 8, it is identical under all four headings.
                    case 5:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 0.0f;
                        break;
                    case 6:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // The bottom row at Y = 0.0 reverses the middle row's sideways direction: case
                    // 7 at Z = -0.4 moves with VX 1.0 and case 9 at Z = 0.4 with VX -1.0.
                    case 7:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // Case 8 sits at the origin with zero velocity under every heading.
                    case 8:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 9:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // Cases 10 and 12 sit at height 0 on the Z = -0.4 side, at X = -0.4 and X =
                    // 0.4. Each moves diagonally, outward in X and toward -Z, with a lift of 0.66.
                    case 10:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    // Cases 11 and 13 sit one step lower at Y = -0.4, below cases 10 and 12. They
                    // keep the same X direction, but their Z velocity is +1.0 and the lift drops
                    // to 0.33.
                    case 11:
                        particle.X = -0.4f;
                        particle.Y = -0.4f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 12:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 13:
                        particle.X = 0.4f;
                        particle.Y = -0.4f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    // Cases 14 to 17 form the lowest level at Y = -0.8, all lifting at 0.66. Case
                    // 14, at X = -0.4 and Z = 0, moves with VX -1.0 and VZ 1.0.
                    case 14:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.0f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    // Case 15 shares case 14's X but sits at Z = 0.4 and takes the opposite Z
                    // velocity, -1.0. Cases 16 and 17 repeat this pair on the X = 0.4 side with VX
                    // 1.0.
                    case 15:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 16:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 17:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                }
            }
            else if (heading == 180) {
                switch (i) {
                    // For example, case 1 sits at (0, 0.8, -0.4) with VZ -1.0 under heading 0 and
                    // at (0, 0.8, 0.4) with VZ 1.0 here.
                    case 1:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 2:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 1.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 3:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = -0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    // Case 4 takes heading 0's (0, 0.4, -0.4) with VX -1.0 and negates it to (0,
                    // 0.4, 0.4) with VX 1.0, which is why it matches heading 0's case 6.
                    case 4:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 5:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 0.0f;
                        break;
                    case 6:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 7:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 8:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 9:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // Case 10 goes from heading 0's (-0.4, 0, -0.4) with velocity (-1.0, 0.66,
                    // -1.0) to (0.4, 0, 0.4) with (1.0, 0.66, 1.0). Cases 10 to 17 all follow this
                    // sign flip.
                    case 10:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 11:
                        particle.X = 0.4f;
                        particle.Y = -0.4f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 12:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 13:
                        particle.X = -0.4f;
                        particle.Y = -0.4f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 14:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 15:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 16:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.0f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 17:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                }
            }
            else if (heading == 270) {
                switch (i) {
                    // The top row's ends drift along X: case 1 at X = 0.4 moves with VX 1.0 and
                    // case 3 at X = -0.4 with VX -1.0, both lifted by 0.33.
                    case 1:
                        particle.X = 0.4f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 2:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 1.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 3:
                        particle.X = -0.4f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    // The middle and bottom rows drift along Z instead. Case 4 at X = 0.4 gets VZ
                    // 1.0 and case 6 gets VZ -1.0; in the bottom row, case 7 gets VZ -1.0 and case
                    // 9 gets VZ 1.0.
                    case 4:
                        particle.X = 0.4f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 5:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 0.0f;
                        break;
                    case 6:
                        particle.X = -0.4f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 7:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 8:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 9:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    // Cases 10 to 13 all sit at X = 0.4 with Z = ±0.4. Cases 10 and 12, at height
                    // 0, move with VX 1.0 and a VZ matching the sign of their Z. Cases 11 and 13,
                    // at Y = -0.4, lift at 0.33 with VX 0.0 and -1.0 respectively.
                    case 10:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 11:
                        particle.X = 0.4f;
                        particle.Y = -0.4f;
                        particle.Z = 0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 12:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 13:
                        particle.X = 0.4f;
                        particle.Y = -0.4f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    // The lowest level at Y = -0.8 uses X = 0 and X = -0.4 with Z = ±0.4, all
                    // lifting at 0.66. Case 14 at (0, -0.8, 0.4) moves with VX -1.0 and VZ 1.0.
                    case 14:
                        particle.X = 0.0f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 15:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 16:
                        particle.X = 0.0f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 17:
                        particle.X = -0.4f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                }
            }
            else if (heading == 90) {
                switch (i) {
                    // Case 1 shows the flip: heading 270 puts it at (0.4, 0.8, 0) with VX 1.0, and
                    // heading 90 puts it at (-0.4, 0.8, 0) with VX -1.0.
                    case 1:
                        particle.X = -0.4f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = -1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 2:
                        particle.X = 0.0f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 1.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 3:
                        particle.X = 0.4f;
                        particle.Y = 0.8f;
                        particle.Z = 0.0f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 0.0f;
                        break;
                    case 4:
                        particle.X = -0.4f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 5:
                        particle.X = 0.0f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 0.0f;
                        break;
                    case 6:
                        particle.X = 0.4f;
                        particle.Y = 0.4f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 7:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 8:
                        particle.X = 0.0f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.0f;
                        particle.VZ = 0.0f;
                        break;
                    case 9:
                        particle.X = 0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.0f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 10:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 11:
                        particle.X = -0.4f;
                        particle.Y = -0.4f;
                        particle.Z = -0.4f;
                        particle.VX = 0.0f;
                        particle.VY = 0.33f;
                        particle.VZ = -1.0f;
                        break;
                    case 12:
                        particle.X = -0.4f;
                        particle.Y = 0.0f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    case 13:
                        particle.X = -0.4f;
                        particle.Y = -0.4f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.33f;
                        particle.VZ = 1.0f;
                        break;
                    case 14:
                        particle.X = 0.0f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 15:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = -0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = -1.0f;
                        break;
                    case 16:
                        particle.X = 0.0f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = 1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                    // Heading 270 places case 17 at (-0.4, -0.8, -0.4) with velocity (1.0, 0.66,
                    // -1.0). Here it becomes (0.4, -0.8, 0.4) with (-1.0, 0.66, 1.0).
                    case 17:
                        particle.X = 0.4f;
                        particle.Y = -0.8f;
                        particle.Z = 0.4f;
                        particle.VX = -1.0f;
                        particle.VY = 0.66f;
                        particle.VZ = 1.0f;
                        break;
                }
            }
            // The particle is added whether or not a branch matched, so the list always ends with
            // exactly 17 entries in index order.
            Particles.add(particle);
        }
    }
}
