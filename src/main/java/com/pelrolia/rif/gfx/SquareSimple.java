/*
 * Draws one flat square with a single color in the x-z plane. The constructor uploads six
 * positions once, and each draw call selects the shader and sets color, blending, culling and
 * depth state. It then rebuilds the shared OGLRenderer model matrix as translate-then-scale and
 * issues two triangles.
 */
package com.pelrolia.rif.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class SquareSimple {
  final int VERTICES = 6;
  private final ShaderProgram.UniformModelShader mShader;
  private final VertexBuffer mPositionsBuffer;
  protected boolean depthTest = false;

  protected SquareSimple(ShaderProgram.UniformModelShader shader) {
    this.mShader = shader;
    // Six vertices of three floats each, all at y = -1, form two triangles covering x and z from
    // -1 to 1.
    mPositionsBuffer = new VertexBuffer(new float[] {
        -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 1.0f,
        1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 1.0f,
        1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f
    });
  }

  protected void draw(float tx, float ty, float tz, float r, float g, float b, float a, float sx, float sz) {
    // select shader to use
    mShader.useProgram();
    mShader.setColor(r, g, b, a);
    mShader.setPositions(mPositionsBuffer);
    // premultiplied alpha blending
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    // do some state changes
    OGLRenderer.setBlend(true);
    OGLRenderer.setCullFace(true);
    if (depthTest) {
      OGLRenderer.setDepthTest();
    } else {
      OGLRenderer.setDepthDisabled();
    }

    // reset model matrix and add some transforms
    Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
    Matrix.translateM(OGLRenderer.mModelMatrix, 0, tx, ty, tz);
    // Scaling applies to vertices before the translation: sx = 2 stretches x to -2..2 around the
    // origin, then tx shifts it; y is never scaled.
    Matrix.scaleM(OGLRenderer.mModelMatrix, 0, sx, 1.0f, sz);
    mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

    // draw
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
  }
}
