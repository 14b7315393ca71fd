/*
 * Animates a shot's particle burst, drawing each particle through a CubeParticle with position,
 * rotation and two further values driven by the seconds elapsed since the first draw call. It also
 * records whether the shooting unit's player has id 0.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;

import com.pelrolia.rif.game.Unit;

import java.util.List;

public class ExplosionShoot {
    protected Point Position;
    protected List<Particle> Particles;
    protected float Red;
    protected float Green;
    protected float Blue;
    /**
     * -1 marks that no frame has been drawn yet; draw replaces it with the current clock on its
     * first call.
     */
    protected long StartTime = -1;
    protected long mRunTime = 1000;
    protected boolean finished = false;
    protected boolean UIPlayer;

    protected ExplosionShoot(Point shotDest, Unit shootingUnit) {
        Position = shotDest;
        UIPlayer = (shootingUnit.getPlayer().getId() == 0);
    }

    protected void setRunTime(long runTime) {
        mRunTime = runTime;
    }

    /**
     * Builds Particles; each kind of explosion lays out its own.
     */
    protected void setupParticles() {
    }

    protected long getRunTime() {
        return mRunTime;
    }

    protected void draw(CubeParticle shootParticle, float centerX, float centerZ) {
        if (!finished) {
            if (StartTime == -1) StartTime = System.currentTimeMillis();

            // Elapsed time is measured in seconds. Once more than 3 seconds have passed, the burst
            // is marked finished and later calls draw nothing.
            float time = (float)(System.currentTimeMillis() - StartTime) / 1000.0f;

            if (time > 3) {
                finished = true;
            } else {
                shootParticle.setupBatch();
                // Particles must be set before this point, because the base setupParticles does
                // nothing and iterating a null list throws.
                for (Particle particle : Particles) {
                    // At 1.5 seconds, the last two arguments are 1.5/4 + 0.2 = 0.575 and 1 - 1.5/3
                    // = 0.5, and each rotation is its factor times 120. Y rises at twice VY per
                    // second.
                    shootParticle.draw(particle.X + centerX + (particle.VX * time / 10), particle.Y + (particle.VY * time * 2), particle.Z + centerZ + (particle.VZ * time / 10), particle.RX * time * 80, particle.RY * time * 80, particle.RZ * time * 80, Red, Green, Blue, time / 4 + 0.2f, 1.0f - time / 3);
                    // Each frame adds acceleration times elapsed time / 10 to the velocity, so the
                    // total change depends on how many frames are drawn.
                    particle.VX += particle.AX * time / 10;
                    particle.VY += particle.AY * time / 10;
                    particle.VZ += particle.AZ * time / 10;
                }
            }
        }
    }
}
