/*
 * Animates a white burst of 202 particles in two phases. The first 20% of the run time throws them
 * outward along random upward directions until they slow to rest. The remaining 80% makes them
 * sink and fade. draw starts the clock on its first call, switches the particle data to the drift
 * phase once, and sets finished when the fade reaches zero.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;

import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;
import java.util.Random;

public class ExplosionArea extends ExplosionShoot {
    private long mExplosionRunTime;
    private long mDriftRunTime;
    private long mDriftStartTime = -1;

    protected ExplosionArea(Point shotDest, Unit shootingUnit) {
        super(shotDest, shootingUnit);

        Red = 1.f;
        Blue = 1.f;
        Green = 1.f;

        setRunTime(mRunTime);
        setupParticles();
    }

    protected void setupParticles() {
        roundFastExplosion();
    }

    @Override
    protected void setRunTime(long millis) {
        super.setRunTime(millis);

        // A run time of 1000 ms gives 200 ms of burst and 800 ms of drift.
        mExplosionRunTime = mRunTime*2/10;
        mDriftRunTime =  mRunTime*8/10;
    }

    private void roundFastExplosion() {
        Random r = new Random();
        Particles = new ArrayList<>(202);
        for(int i = 0; i < 202; i++) {
            // Random direction on the upper hemisphere
            float vx;
            float vy;
            float vz;

            vx = r.nextFloat() * 2 - 1;
            vz = (r.nextFloat() * 2 - 1) * (float)Math.sqrt(1 - vx*vx);
            vy = (float)Math.sqrt(Math.abs(1 - vx*vx - vz*vz));

            float vmag = (r.nextFloat()*0.4f+0.6f) * 3f * 2f;
            Particle p = new Particle(0f, 0, 0, vx*vmag, vy*vmag, vz*vmag);
            // Acceleration equals minus velocity, so at factor 1 the offset is V - V/2 = V/2 and
            // the speed V - V·1 is zero.
            p.AX = -p.VX;
            p.AY = -p.VY;
            p.AZ = -p.VZ;
            Particles.add(p);
        }
    }

    private void roundDriftEffect() {
        Random r = new Random();
        for(Particle p : Particles) {
            // Moves each particle to its end-of-burst position so the drift, whose factor restarts
            // at 0, continues from the same spot. Velocity then drops to 10%, and a downward pull
            // between 1 and 4 replaces the old acceleration.
            p.X = p.X + p.VX+p.AX/2.f;
            p.Y = p.Y + p.VY+p.AY/2.f;
            p.Z = p.Z + p.VZ+p.AZ/2.f;
            p.VX = p.VX * 0.1f;
            p.VY = p.VY * 0.1f;
            p.VZ = p.VZ * 0.1f;
            p.AX = 0;
            p.AY = -3f * r.nextFloat() - 1.0f;
            p.AZ = 0;
        }
    }

    @Override
    protected void draw(CubeParticle shootParticle, float x, float y) {
        if(finished) return;
        if(StartTime == -1)
            StartTime = System.currentTimeMillis(); // Start explosion by setting the start time

        float timePassed = System.currentTimeMillis() - StartTime;
        float factor;
        float alpha = 1;

        if(timePassed < mExplosionRunTime) {
            // Same opacity, explode outwards
            factor = timePassed / mExplosionRunTime;
        } else {
            // Drift downwards and fade
            if(mDriftStartTime == -1) {
                mDriftStartTime = System.currentTimeMillis();
                roundDriftEffect();
            }
            factor = (timePassed - mExplosionRunTime) / mDriftRunTime;
            // Linear fade
            alpha = 1 - factor;
            // Finish
            if(alpha <= 0) {
                finished = true;
                return;
            }
        }

        // y is passed as the z argument and 0 as y, so the given point lies on the x-z plane at
        // height 0.
        shootParticle.drawParticles(Particles, x, 0, y, 0.2f, factor, timePassed/mRunTime, Red, Green, Blue, alpha);
    }
}
