/*
 * Animates debris from a piece of scenery. The constructor builds 27 particles on an evenly spaced
 * 3×3×3 grid. draw hands them to WallParticles with a progress fraction running from 0 to 1 over
 * the run time, tinted by the scenery type.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class ExplosionWall {
    protected Point mPosition;
    protected List<Particle> mParticles;
    protected long mStartTime = -1;
    protected long mRunTime = 1000;
    protected boolean mFinished = false;
    protected int mSceneryType;

    protected ExplosionWall(Point position, long runTime, int sceneryType) {
        mPosition = position;
        mRunTime = runTime;
        mSceneryType = sceneryType;
        setupParticles();
    }

    protected void setRunTime(long runTime) {
        mRunTime = runTime;
    }

    protected long getRunTime() {
        return mRunTime;
    }

    protected void setupParticles() {
        mParticles = new ArrayList<Particle>(27);

        for (int x = 0; x < 3 ; x++) {
            for (int y = 0; y < 3 ; y++) {
                for (int z = 0; z < 3 ; z++) {
                    // Index 0, 1 or 2 maps to the cell centre -2/3, 0 or 2/3, spreading the grid
                    // evenly across -1 to 1. For example, x = 2 gives (2.5 / 3 * 2) - 1 ≈ 0.667.
                    float X = ((x + 0.5f) / 3.0f * 2.0f) - 1.0f;
                    float Y = ((y + 0.5f) / 3.0f * 2.0f) - 1.0f;
                    float Z = ((z + 0.5f) / 3.0f * 2.0f) - 1.0f;
                    // Sideways drift is a fifth of the position, ±0.133 at the outer cells and 0
                    // in the middle, and every particle starts rising at 0.5.
                    Particle particle = new Particle(X, Y, Z, X / 5.0f, 0.5f, Z / 5.0f);
                    // A constant downward acceleration of -6 pulls the debris back after its
                    // initial 0.5 lift.
                    particle.AY = -6.0f;
                    mParticles.add(particle);
                }
            }
        }
    }

    protected void draw(WallParticles wallParticles, float centerX, float centerZ) {
        if (!mFinished) {
            if (mStartTime == -1) mStartTime = System.currentTimeMillis();

            // Progress is elapsed milliseconds divided by mRunTime; with a run time of 1000, 500
            // ms gives 0.5. The same value is passed twice to drawParticles.
            float time = (float)(System.currentTimeMillis() - mStartTime) / (float)mRunTime;

            // Past a fraction of 1.0 the debris is finished. Scenery types other than 1 and 2 draw
            // nothing but still finish on the same schedule.
            if (time > 1.0f) {
                mFinished = true;
            } else {
                // scenery type 1 draws white debris, type 2 green debris
                if (mSceneryType == 1) wallParticles.drawParticles(mParticles, centerX, 0, centerZ, 1.0f/3.0f, time, time, 1.0f, 1.0f, 1.0f, 1.0f);
                else if (mSceneryType == 2) wallParticles.drawParticles(mParticles, centerX, 0, centerZ, 1.0f/3.0f, time, time, 0.5f, 1.0f, 0.5f, 1.0f);
            }
        }
    }
}
