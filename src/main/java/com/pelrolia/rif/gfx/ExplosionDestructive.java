/*
 * Builds a white burst of nine particles at a shot's destination, laid on a 3x3 grid in the
 * horizontal plane, each with a fixed start position and velocity.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;

import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;

public class ExplosionDestructive extends ExplosionShoot {

    /**
     * Sets every colour channel to 1 for white, then builds the particles; setupParticles always
     * makes a new list, so calling it again replaces any earlier particles rather than adding to
     * them.
     */
    protected ExplosionDestructive(Point shotDest, Unit shootingUnit) {
        super(shotDest, shootingUnit);
        Red = 1.0f;
        Blue = 1.0f;
        Green = 1.0f;
        setupParticles();
    }

    @Override
    protected void setupParticles() {
        // Cases 1 to 3 fill the row at Z -0.6, cases 4 to 6 the row at Z 0 and cases 7 to 9 the
        // row at Z 0.6, with X stepping -0.6, 0, 0.6 within each row; every particle starts at Y
        // -0.6.
        Particles = new ArrayList<Particle>();
        for (int i = 1; i <= 3 * 3; i++) {
            Particle p = new Particle();
            switch (i) {
            case 1:
                p.X = (-0.6f);
                p.Y = (-0.6f);
                p.Z = (-0.6f);
                p.VX = (0.0f);
                p.VY = (0.33f);
                p.VZ = (-1.0f);
                break;
            case 2:
                p.X = (0.0f);
                p.Y = (-0.6f);
                p.Z = (-0.6f);
                p.VX = (0.0f);
                p.VY = (1.0f);
                p.VZ = (0.0f);
                break;
            case 3:
                p.X = (0.6f);
                p.Y = (-0.6f);
                p.Z = (-0.6f);
                p.VX = (0.0f);
                p.VY = (0.33f);
                p.VZ = (1.0f);
                break;
            case 4:
                p.X = (-0.6f);
                p.Y = (-0.6f);
                p.Z = (0.0f);
                p.VX = (-1.0f);
                p.VY = (0.33f);
                p.VZ = (0.0f);
                break;
            // The centre particle rises fastest, at VY 0.66, while most outer ones use 0.33; case
            // 8 has zero velocity and stays where it starts.
            case 5:
                p.X = (0.0f);
                p.Y = (-0.6f);
                p.Z = (0.0f);
                p.VX = (0.0f);
                p.VY = (0.66f);
                p.VZ = (0.0f);
                break;
            case 6:
                p.X = (0.6f);
                p.Y = (-0.6f);
                p.Z = (0.0f);
                p.VX = (1.0f);
                p.VY = (0.33f);
                p.VZ = (0.0f);
                break;
            case 7:
                p.X = (-0.6f);
                p.Y = (-0.6f);
                p.Z = (0.6f);
                p.VX = (1.0f);
                p.VY = (0.33f);
                p.VZ = (0.0f);
                break;
            case 8:
                p.X = (0.0f);
                p.Y = (-0.6f);
                p.Z = (0.6f);
                p.VX = (0.0f);
                p.VY = (0.0f);
                p.VZ = (0.0f);
                break;
            case 9:
                p.X = (0.6f);
                p.Y = (-0.6f);
                p.Z = (0.6f);
                p.VX = (-1.0f);
                p.VY = (0.33f);
                p.VZ = (0.0f);
                break;
            }
            Particles.add(p);
        }
    }
}
