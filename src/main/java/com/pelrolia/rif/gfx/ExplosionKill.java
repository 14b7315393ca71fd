/*
 * Holds a unit's burst of particles and animates it for a run time. The constructor copies the
 * unit's position and heading, records whether its player has id 0, and calls setupParticles,
 * which subclasses override to fill Particles.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;

import com.pelrolia.rif.game.Unit;

import java.util.List;

public class ExplosionKill {
    protected List<Particle> Particles;
    protected Point Position;
    protected boolean UIPlayer;
    protected float Red;
    protected float Blue;
    protected float Green;

    protected long StartTime = -1;
    protected long mRunTime = 1000;
    protected boolean finished = false;
    protected float heading = 0f;

    protected ExplosionKill(Unit unit) {
        Position = unit.getPosition();
        UIPlayer = unit.getPlayer().getId() == 0;
        heading = unit.mHeading;
        setupParticles();
    }

    protected void setupParticles() {
    }

    public void draw(CubeParticle cubeParticle, float centerX, float centerZ) {
        if (!finished) {
            // Time counts from the first draw call, not from construction, and timeanim runs from
            // 0 to 1 over mRunTime. With the 1000 ms default at 500 ms, a particle with VY 0.33
            // has risen 0.33, with size 0.325 and alpha 0.5; once timeanim passes 1 the burst is
            // finished and nothing is drawn again.
            if (StartTime == -1)
                StartTime = System.currentTimeMillis();
            float timeanim = (float) (System.currentTimeMillis() - StartTime) / mRunTime;
            if (timeanim > 1.0f) {
                finished = true;
            } else {
                cubeParticle.setupBatch();
                for (Particle p : Particles) {
                    float x, y, z;
                    x = p.X + centerX;
                    y = p.Y;
                    z = p.Z + centerZ;
                    cubeParticle.draw(x + p.VX * (timeanim) / 10f, y + (p.VY * (timeanim) * 2f), z + p.VZ * (timeanim) / 10f, 20 * (p.RX * timeanim),
                            20 * (p.RY * timeanim), 20 * (p.RZ * timeanim), Red, Green, Blue, .2f + timeanim / 4f, 1 - timeanim);
                }
            }
        }
    }
}
