/*
 * Draws the outline of a horizontal rectangle in fixed grey as a closed four-corner line loop. It
 * scales a unit square in x and z and moves it to a given position, and each call sets its own
 * program, buffer and render state.
 */
package com.pelrolia.rif.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class SquareLine {

    private final ShaderProgram.UniformModelShader mShader;
    private final VertexBuffer mPositionsBuffer;
    final int VERTICES = 4;

    public SquareLine(ShaderProgram.UniformModelShader shader) {

        mShader = shader;

        mPositionsBuffer = new VertexBuffer(new float[] {
                -1.0f, -1.0f, -1.0f,  // front left
                -1.0f, -1.0f, 1.0f,  // back left
                1.0f, -1.0f, 1.0f,  // back right
                1.0f, -1.0f, -1.0f   // front right
        });
        }

    public void draw(float x, float y, float z, float width, float depth) {
        mShader.useProgram();
        mShader.setColor(0.33f,0.33f,0.33f,1f);
        mShader.setPositions(mPositionsBuffer);

        OGLRenderer.setCullFace(false);
        OGLRenderer.setDepthDisabled();
        OGLRenderer.setBlend(false);
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        // The scale applies before the translation, so the corner (-1, -1, -1) lands at (x -
        // width, y - 1, z - depth); width and depth are therefore half-extents.
        Matrix.scaleM(OGLRenderer.mModelMatrix, 0, width, 1.0f, depth);
        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, VERTICES);
    }
}
