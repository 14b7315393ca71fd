/*
 * Draws an untextured, single-color blocky human figure from 18 quads (108 vertices) held in one
 * position buffer. setupBatch selects the shader passed to the constructor and binds the
 * positions. Then draw is called once per figure with a position and an RGBA color; it rebuilds
 * the shared static model matrix from that position and mHeading. Neither method changes blend,
 * depth or culling state, so whatever state the caller left in effect applies.
 */
package com.pelrolia.rif.gfx;

import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glDrawArrays;
import static com.pelrolia.rif.gfx.OGLRenderer.mModelMatrix;
import static com.pelrolia.rif.gfx.OGLRenderer.mProjectionMatrix;
import static com.pelrolia.rif.gfx.OGLRenderer.mViewMatrix;

import android.opengl.Matrix;

public class HumanSimple {
    /**
     * 18 quads × 2 triangles × 3 vertices = 108. draw uses this constant instead of the buffer
     * size, so it must match the constructor's array of 36 rows with three vertices each.
     */
    final int VERTICES = 18*3*2;
    
    /**
     * Rotation about the Y axis in degrees used by draw; it stays 0 until a subclass or a class in
     * this package changes it.
     */
    protected float mHeading;
    private final VertexBuffer mPositionsBuffer;
    private final ShaderProgram.UniformModelShader mShader;

    protected HumanSimple(ShaderProgram.UniformModelShader shader) {
        mShader = shader;
        // The front quads at z = 0.2 come first: the head-and-torso column, the arm bar and the
        // two legs. After them come quads in y = const planes, then quads in x = const planes,
        // then the remaining y = const quads. Each of these later quads spans z from -0.2 to 0.2.
        final float[] vertices = {
                -0.2f, 1f, 0.2f, -0.2f, -0.2f, 0.2f, 0.2f, 1f, 0.2f, 
                0.2f, 1f, 0.2f, -0.2f, -0.2f, 0.2f, 0.2f, -0.2f, 0.2f, 
                -0.6f, 0.6f, 0.2f, -0.6f, 0.2f, 0.2f, 0.6f, 0.6f, 0.2f, 
                0.6f, 0.6f, 0.2f, -0.6f, 0.2f, 0.2f, 0.6f, 0.2f, 0.2f, 
                -0.6f, -0.2f, 0.2f, -0.6f, -1f, 0.2f, -0.2f, -0.2f, 0.2f, 
                -0.2f, -0.2f, 0.2f, -0.6f, -1f, 0.2f, -0.2f, -1f, 0.2f, 
                0.2f, -0.2f, 0.2f, 0.2f, -1f, 0.2f, 0.6f, -0.2f, 0.2f, 
                0.6f, -0.2f, 0.2f, 0.2f, -1f, 0.2f, 0.6f, -1f, 0.2f, 
                -0.2f, 1f, -0.2f, -0.2f, 1f, 0.2f, 0.2f, 1f, -0.2f, 
                0.2f, 1f, -0.2f, -0.2f, 1f, 0.2f, 0.2f, 1f, 0.2f, 
                -0.6f, 0.6f, -0.2f, -0.6f, 0.6f, 0.2f, 0.6f, 0.6f, -0.2f, 
                0.6f, 0.6f, -0.2f, -0.6f, 0.6f, 0.2f, 0.6f, 0.6f, 0.2f, 
                -0.6f, -0.2f, -0.2f, -0.6f, -0.2f, 0.2f, 0.6f, -0.2f, -0.2f, 
                0.6f, -0.2f, -0.2f, -0.6f, -0.2f, 0.2f, 0.6f, -0.2f, 0.2f, 
                -0.2f, 1f, -0.2f, -0.2f, -0.2f, -0.2f, -0.2f, 1f, 0.2f, 
                -0.2f, 1f, 0.2f, -0.2f, -0.2f, -0.2f, -0.2f, -0.2f, 0.2f, 
                -0.6f, 0.6f, -0.2f, -0.6f, 0.2f, -0.2f, -0.6f, 0.6f, 0.2f, 
                -0.6f, 0.6f, 0.2f, -0.6f, 0.2f, -0.2f, -0.6f, 0.2f, 0.2f, 
                -0.6f, -0.2f, -0.2f, -0.6f, -1f, -0.2f, -0.6f, -0.2f, 0.2f, 
                -0.6f, -0.2f, 0.2f, -0.6f, -1f, -0.2f, -0.6f, -1f, 0.2f, 
                0.2f, -0.2f, -0.2f, 0.2f, -1f, -0.2f, 0.2f, -0.2f, 0.2f, 
                0.2f, -0.2f, 0.2f, 0.2f, -1f, -0.2f, 0.2f, -1f, 0.2f, 
                0.2f, 1f, 0.2f, 0.2f, -0.2f, 0.2f, 0.2f, 1f, -0.2f, 
                0.2f, 1f, -0.2f, 0.2f, -0.2f, 0.2f, 0.2f, -0.2f, -0.2f, 
                0.6f, 0.6f, 0.2f, 0.6f, 0.2f, 0.2f, 0.6f, 0.6f, -0.2f, 
                0.6f, 0.6f, -0.2f, 0.6f, 0.2f, 0.2f, 0.6f, 0.2f, -0.2f, 
                0.6f, -0.2f, 0.2f, 0.6f, -1f, 0.2f, 0.6f, -0.2f, -0.2f, 
                0.6f, -0.2f, -0.2f, 0.6f, -1f, 0.2f, 0.6f, -1f, -0.2f, 
                -0.2f, -0.2f, 0.2f, -0.2f, -1f, 0.2f, -0.2f, -0.2f, -0.2f, 
                -0.2f, -0.2f, -0.2f, -0.2f, -1f, 0.2f, -0.2f, -1f, -0.2f, 
                -0.6f, 0.2f, 0.2f, -0.6f, 0.2f, -0.2f, 0.6f, 0.2f, 0.2f, 
                0.6f, 0.2f, 0.2f, -0.6f, 0.2f, -0.2f, 0.6f, 0.2f, -0.2f, 
                -0.6f, -1f, 0.2f, -0.6f, -1f, -0.2f, -0.2f, -1f, 0.2f, 
                -0.2f, -1f, 0.2f, -0.6f, -1f, -0.2f, -0.2f, -1f, -0.2f, 
                0.2f, -1f, 0.2f, 0.2f, -1f, -0.2f, 0.6f, -1f, 0.2f, 
                0.6f, -1f, 0.2f, 0.2f, -1f, -0.2f, 0.6f, -1f, -0.2f
        };
        mPositionsBuffer = new VertexBuffer(vertices);
        mHeading = 0f;
    }

    /**
     * Must precede draw, since draw sets only the color and matrix and relies on this program and
     * its position attribute still being bound.
     */
    protected void setupBatch() {
        mShader.useProgram();
        mShader.setPositions(mPositionsBuffer);
    }

    protected void draw(float x, float y, float z, 
            float r, float g, float b, float a) {
        // The color goes to the shader unchanged, alpha included, so translucency depends on the
        // caller's value and the current blend state.
        mShader.setColor(r, g, b, a);
        Matrix.setIdentityM(mModelMatrix, 0); 
        Matrix.translateM(mModelMatrix, 0, x, y, z);
        // Turns the figure about its own Y axis by mHeading degrees, then moves it to (x, y, z).
        // The shared mModelMatrix is overwritten on every call.
        Matrix.rotateM(mModelMatrix, 0, mHeading, 0.0f, 1.0f, 0.0f);
        mShader.setMVPMatrix(mModelMatrix, mViewMatrix, mProjectionMatrix);
        glDrawArrays(GL_TRIANGLES, 0, VERTICES);
    }
}
