/*
 * Animates a white two-phase blast of a fast hemisphere of 200 particles, a stem of 100 particles,
 * and a flash model drawn over the blast point. setRunTime gives the first tenth of the run time
 * to the outward burst and the rest to a drift. On the first frame past the burst,
 * roundDriftEffect rewrites the burst particles once.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;
import android.opengl.Matrix;

import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExplosionMiniNuke extends ExplosionShoot {
    private Model.UniformTexturedModel mFlash;
    private long mExplosionRunTime;
    private long mDriftRunTime;
    private long mDriftStartTime = -1;
    private List<Particle> mStemParticles;

    protected ExplosionMiniNuke(Point shotDest, Unit shootingUnit, Model.UniformTexturedModel flash) {
        super(shotDest, shootingUnit);
        mFlash = flash;
        Red = 1.0f;
        Blue = 1.0f;
        Green = 1.0f;
        // Derives the phase lengths from mRunTime; with 1000 ms the burst lasts 100 ms and the
        // drift 900 ms, and multiplying before dividing keeps integer precision, so 1005 gives 100
        // and 904.
        setRunTime(mRunTime);
        setupParticles();
    }

    @Override
    protected void setupParticles() {
        roundFastExplosion();
        mushroomStem();
    }

    @Override
    protected void setRunTime(long runTime) {
        super.setRunTime(runTime);
        mExplosionRunTime = mRunTime / 10l;
        mDriftRunTime = mRunTime * 9l / 10l;
    }

    private void mushroomStem() {
        Random r = new Random();
        mStemParticles = new ArrayList<Particle>(100);
        for (int i = 0; i < 100; i++) {
            float darrayX, darrayZ;
            // darrayX and darrayZ form a unit horizontal direction with Z ≥ 0.
            darrayX = r.nextFloat() * 2f - 1f;
            darrayZ = (float) Math.sqrt(Math.abs(1f - darrayX * darrayX));

            // The speed factor is 1.0 at i = 0, falls to 0.5 at i = 50 and returns to 0.99 at i =
            // 99, then is scaled by a random value below 3.
            float vmag = r.nextFloat() * 3f * (0.5f + Math.abs(50 - i) / 50f / 2f);
            // Integer division groups the particles by tens: i 0 to 9 give 0 and i 90 to 99 give
            // 4.5; this value is both the upward velocity and, divided by 4, the start height.
            float darrayY = (float) (i / 10) / 10f * 5f;

            Particle p = new Particle(darrayX * vmag, darrayY / 4f, darrayZ * vmag, (darrayX * vmag) / 10f, (darrayY), (darrayZ * vmag) / 10f);

            p.RX *= 3;
            p.RY *= 3;
            p.RZ *= 3;

            mStemParticles.add(p);
        }
    }

    private void roundFastExplosion() {
        Random r = new Random();
        Particles = new ArrayList<Particle>(200);
        for (int i = 0; i < 200; i++) {
            float darrayx, darrayy, darrayz;
            // Z is bounded by the remaining radius and Y takes what is left, so each direction is
            // a unit vector with Y ≥ 0; speed lies between 3.6 and 6.
            darrayx = r.nextFloat() * 2f - 1f;
            darrayz = (r.nextFloat() * 2f - 1f) * (float) Math.sqrt(1f - darrayx * darrayx);
            darrayy = (float) Math.sqrt(Math.abs(1f - darrayx * darrayx - darrayz * darrayz));
            float vmag = 3f * 2f * (0.6f + r.nextFloat() * 0.4f);

            Particle p = new Particle(0f, 0f, 0f, darrayx * vmag, darrayy * vmag, darrayz * vmag);
            p.AX = -p.VX;
            p.AY = -p.VY;
            p.AZ = -p.VZ;
            Particles.add(p);
        }
    }

    private void roundDriftEffect() {
        Random r = new Random();
        for (Particle p : Particles) {
            // Moves each particle to position + velocity + acceleration / 2, which with
            // acceleration equal to -velocity is half the velocity from the origin; the velocity
            // is then cut to a fifth, given +3 upward and a constant -1 Y acceleration.
            p.X = p.X + p.VX + p.AX / 2;
            p.Y = p.Y + p.VY + p.AY / 2;
            p.Z = p.Z + p.VZ + p.AZ / 2;

            p.VX = p.VX * 0.2f;
            p.VY = p.VY * 0.2f;
            p.VZ = p.VZ * 0.2f;

            p.VY += 3f;

            p.AX = 0f;
            p.AY = -1f;
            p.AZ = 0f;

            p.RX *= 3f;
            p.RY *= 3f;
            p.RZ *= 3f;
        }
    }

    /**
     * x and y are the ground-plane X and Z; the blast always sits at world Y 0.
     */
    @Override
    protected void draw(CubeParticle shootParticle, float x, float y) {
        if (!finished) {
            if (StartTime == -1)
                StartTime = System.currentTimeMillis();
            float timeanim, alpha;
            timeanim = alpha = 1.0f;
            float sTime = System.currentTimeMillis() - StartTime;
            if (sTime < mExplosionRunTime) {
                timeanim = sTime / mExplosionRunTime;
            } else {
                // mDriftStartTime only marks that the drift rewrite has run, so it happens once.
                // With 1000 ms at 550 ms, timeanim is 450 / 900 = 0.5 and alpha 0.5; the stem
                // instead uses the overall fraction sTime / mRunTime.
                if (mDriftStartTime == -1) {
                    mDriftStartTime = System.currentTimeMillis();
                    roundDriftEffect();
                }
                timeanim = (sTime - mExplosionRunTime) / mDriftRunTime;
                alpha = 1.0f - timeanim;
                if (alpha <= 0.0f) {
                    finished = true;
                    return;
                }
            }

            shootParticle.drawParticles(Particles, x, 0f, y, 0.2f, timeanim, sTime / mRunTime, Red, Green, Blue, alpha);
            shootParticle.drawParticles(mStemParticles, x, 0f, y, 0.2f, sTime / mRunTime, sTime / mRunTime, Red, Green, Blue, alpha);

            // 3d to 2d
            float[] viewProjMatrix = new float[16];
            // Projects the blast point through OGLRenderer's current projection and view matrices
            // and divides by w to get normalized device coordinates for the flash, which fades as
            // 1 - sTime / mRunTime.
            Matrix.multiplyMM(viewProjMatrix, 0, OGLRenderer.mProjectionMatrix, 0, OGLRenderer.mViewMatrix, 0);
            float[] pos = { x, 0f, y, 1f };
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, viewProjMatrix, 0, pos, 0);
            mFlash.setColor(1f, 1f, 1f, 1f - (sTime / mRunTime));
            mFlash.resetTransform();
            mFlash.translate(result[0] / result[3], result[1] / result[3], result[2] / result[3]);
            mFlash.scale(2f, 2f, 2f);
            mFlash.draw();
        }
    }
}
