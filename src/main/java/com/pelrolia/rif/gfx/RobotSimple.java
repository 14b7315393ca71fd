/*
 * Draws a fixed triangle mesh in one flat colour through a UniformModelShader. The mesh is
 * uploaded once into a VertexBuffer at construction. setupBatch then binds the program and that
 * buffer, and after that draw can be called again and again; each call sets only the colour and a
 * model matrix built from a position and the heading. The model, view and projection matrices are
 * static arrays on OGLRenderer, and draw overwrites the shared model matrix. Culling, depth and
 * blend state are left as the caller set them.
 */
package com.pelrolia.rif.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class RobotSimple {

    private final ShaderProgram.UniformModelShader mShader;
    private final VertexBuffer mPositionsBuffer;
    /**
     * Number of vertices drawn from the start of the buffer. 132 vertices form 44 triangles and
     * need 396 floats at three per vertex, so this must change together with the array below.
     */
    final int VERTICES = 132;
    /**
     * Rotation in degrees about the Y axis, applied by draw. It starts at 0, so the model is drawn
     * unrotated until a subclass or package code sets it.
     */
    protected float mHeading;

    protected RobotSimple(ShaderProgram.UniformModelShader shader) {

        mShader = shader;

        // Triangle list of the robot model, three floats per vertex
        mPositionsBuffer = new VertexBuffer(new float[] {
                -0.2f, 1.0f, -0.6f, -0.2f, -0.2f, -0.6f, -0.2f, 1.0f, 0.6f,
                -0.2f, 1.0f, 0.6f, -0.2f, -0.2f, -0.6f, -0.2f, -0.2f, 0.6f, -0.6f, 0.2f, -0.6f, -0.6f, -0.6f, -0.6f,
                -0.6f, 0.2f, -0.2f, -0.6f, 0.2f, -0.2f, -0.6f, -0.6f, -0.6f, -0.6f, -0.6f, -0.2f, -0.6f, -0.6f, -0.2f,
                -0.6f, -1.0f, -0.2f, -0.6f, -0.6f, 0.6f, -0.6f, -0.6f, 0.6f, -0.6f, -1.0f, -0.2f, -0.6f, -1.0f, 0.6f,
                0.2f, 0.2f, -0.6f, 0.2f, -0.6f, -0.6f, 0.2f, 0.2f, -0.2f, 0.2f, 0.2f, -0.2f, 0.2f, -0.6f, -0.6f, 0.2f,
                -0.6f, -0.2f, 0.2f, -0.6f, -0.2f, 0.2f, -1.0f, -0.2f, 0.2f, -0.6f, 0.6f, 0.2f, -0.6f, 0.6f, 0.2f, -1.0f,
                -0.2f, 0.2f, -1.0f, 0.6f, 0.2f, 1.0f, 0.6f, 0.2f, -0.2f, 0.6f, 0.2f, 1.0f, -0.6f, 0.2f, 1.0f, -0.6f,
                0.2f, -0.2f, 0.6f, 0.2f, -0.2f, -0.6f, 0.6f, 0.2f, -0.2f, 0.6f, -0.6f, -0.2f, 0.6f, 0.2f, -0.6f, 0.6f,
                0.2f, -0.6f, 0.6f, -0.6f, -0.2f, 0.6f, -0.6f, -0.6f, 0.6f, -1.0f, 0.6f, 0.6f, -1.0f, -0.2f, 0.6f, -0.6f,
                0.6f, 0.6f, -0.6f, 0.6f, 0.6f, -1.0f, -0.2f, 0.6f, -0.6f, -0.2f, -0.2f, 0.2f, -0.2f, -0.2f, -0.6f,
                -0.2f, -0.2f, 0.2f, -0.6f, -0.2f, 0.2f, -0.6f, -0.2f, -0.6f, -0.2f, -0.2f, -0.6f, -0.6f, -0.2f, -1.0f,
                0.6f, -0.2f, -1.0f, -0.2f, -0.2f, -0.6f, 0.6f, -0.2f, -0.6f, 0.6f, -0.2f, -1.0f, -0.2f, -0.2f, -0.6f,
                -0.2f, 0.2f, 1.0f, -0.6f, -0.2f, 1.0f, -0.6f, 0.2f, 1.0f, 0.6f, 0.2f, 1.0f, 0.6f, -0.2f, 1.0f, -0.6f,
                -0.2f, 1.0f, 0.6f, 0.6f, 0.2f, -0.6f, -0.6f, 0.2f, -0.6f, 0.6f, 0.2f, -0.2f, 0.6f, 0.2f, -0.2f, -0.6f,
                0.2f, -0.6f, -0.6f, 0.2f, -0.2f, -0.2f, -0.6f, -0.6f, -0.6f, -0.6f, -0.6f, -0.2f, -0.6f, 0.6f, -0.2f,
                -0.6f, 0.6f, -0.6f, -0.6f, -0.6f, -0.6f, -0.6f, 0.6f, 0.6f, -0.6f, -0.6f, 0.2f, -0.6f, -0.6f, 0.6f,
                -0.6f, 0.6f, 0.6f, -0.6f, 0.6f, 0.2f, -0.6f, -0.6f, 0.2f, -0.6f, 0.6f, -0.2f, -0.2f, 0.6f, -0.2f, -0.2f,
                -0.6f, 0.2f, -0.2f, 0.6f, 0.2f, -0.2f, 0.6f, -0.2f, -0.2f, -0.6f, 0.2f, -0.2f, -0.6f, -0.6f, -1.0f,
                0.6f, -0.6f, -1.0f, -0.2f, -0.2f, -1.0f, 0.6f, -0.2f, -1.0f, 0.6f, -0.6f, -1.0f, -0.2f, -0.2f, -1.0f,
                -0.2f, 0.2f, -1.0f, 0.6f, 0.2f, -1.0f, -0.2f, 0.6f, -1.0f, 0.6f, 0.6f, -1.0f, 0.6f, 0.2f, -1.0f, -0.2f,
                0.6f, -1.0f, -0.2f, -0.2f, 1.0f, 0.6f, -0.2f, -0.2f, 0.6f, 0.2f, 1.0f, 0.6f, 0.2f, 1.0f, 0.6f, -0.2f,
                -0.2f, 0.6f, 0.2f, -0.2f, 0.6f, -0.6f, 0.2f, -0.2f, -0.6f, -0.6f, -0.2f, -0.2f, 0.2f, -0.2f, -0.2f,
                0.2f, -0.2f, -0.6f, -0.6f, -0.2f, -0.2f, -0.6f, -0.2f, 0.2f, 0.2f, -0.2f, 0.2f, -0.6f, -0.2f, 0.6f,
                0.2f, -0.2f, 0.6f, 0.2f, -0.2f, 0.2f, -0.6f, -0.2f, 0.6f, -0.6f, -0.2f, -0.6f, -0.6f, 0.6f, -0.6f,
                -1.0f, 0.6f, -0.2f, -0.6f, 0.6f, -0.2f, -0.6f, 0.6f, -0.6f, -1.0f, 0.6f, -0.2f, -1.0f, 0.6f, 0.2f,
                -0.6f, 0.6f, 0.2f, -1.0f, 0.6f, 0.6f, -0.6f, 0.6f, 0.6f, -0.6f, 0.6f, 0.2f, -1.0f, 0.6f, 0.6f, -1.0f,
                0.6f
        });

    }

    /**
     * Must run before a series of draw calls, because draw neither selects the program nor binds
     * positions. Anything that rebinds positions in between, such as SquareLine.draw on the same
     * shader instance, makes the following draws use that other geometry.
     */
    protected void setupBatch() {
        mShader.useProgram();
        mShader.setPositions(mPositionsBuffer);
    }

    protected void draw(float x, float y, float z, float r, float g, float b, float a) {
        mShader.setColor(r, g, b, a);

        // The matrix is built as translate, then rotate. Because these calls post-multiply,
        // vertices are rotated about the model's own origin first and then moved to (x, y, z), so
        // the heading spins the robot in place.
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, mHeading, 0.0f, 1f, 0.0f);

        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
    }
}
