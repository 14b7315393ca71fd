/*
 * Builds a cube once as 36 unlit vertex positions and draws it in one fixed colour through a
 * gradient model shader. Each draw first sets the program, colour and vertex buffer, and turns on
 * blending, face culling and depth testing through OGLRenderer. It then writes the model transform
 * into OGLRenderer's shared model matrix and combines it with the shared view and projection
 * matrices. That shared model matrix is overwritten on every draw.
 */
package com.pelrolia.rif.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A plain coloured cube, drawn with its own colour, scale and GL state like SquareSimple.
 */
public class CubeSimple {
  /**
   * 6 faces * 2 triangles * 3 vertices.
   */
  final int VERTICES = 6 * 2 * 3;
  private final ShaderProgram.GradientModelShader mShader;
  private final VertexBuffer mPositionsBuffer;
  private final float mRed, mGreen, mBlue, mAlpha, mScale;

  protected CubeSimple(ShaderProgram.GradientModelShader shader, float r, float g, float b, float a, float scale) {
    mShader = shader;
    mRed = r;
    mGreen = g;
    mBlue = b;
    mAlpha = a;
    mScale = scale;

    // Corners of the cube from -1 to 1, then each face as two triangles of corner indices.
    final float[][] corners = {
        {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
        {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}};
    // Each group of six indices is one face; the first group, 4 5 6 and 4 6 7, is the z = 1 side,
    // counter-clockwise when seen from outside.
    final int[] faces = {
        4, 5, 6, 4, 6, 7,   1, 0, 3, 1, 3, 2,   5, 1, 2, 5, 2, 6,
        0, 4, 7, 0, 7, 3,   7, 6, 2, 7, 2, 3,   0, 1, 5, 0, 5, 4};
    float[] positions = new float[VERTICES * 3];
    for (int i = 0; i < VERTICES; i++) {
      // Vertex i takes corner faces[i]; for i = 1 that is corner 5, so positions[3..5] is (1, -1,
      // 1).
      System.arraycopy(corners[faces[i]], 0, positions, i * 3, 3);
    }
    mPositionsBuffer = new VertexBuffer(positions);
  }

  public void draw(float x, float y, float z) {
    mShader.useProgram();
    mShader.setColor(mRed, mGreen, mBlue, mAlpha);
    mShader.setPositions(mPositionsBuffer);
    // premultiplied alpha blending
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    OGLRenderer.setBlend(true);
    OGLRenderer.setCullFace(true);
    OGLRenderer.setDepthTest();

    Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
    Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
    // The matrix translates, then scales, so the cube grows about its own centre; a scale of 0.5
    // gives a side of 1 centred on (x, y, z).
    Matrix.scaleM(OGLRenderer.mModelMatrix, 0, mScale, mScale, mScale);
    mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
  }
}
