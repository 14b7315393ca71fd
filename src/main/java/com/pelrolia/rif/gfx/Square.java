/*
 * Draws one textured, colour-tinted horizontal quad at a given position. It binds its own program,
 * texture, render state and vertex buffers on every call, so it needs no prior batch setup.
 * Geometry and texture coordinates are fixed at construction; only the translation and colour vary
 * per call.
 */
package com.pelrolia.rif.gfx;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

public class Square {

    private final ShaderProgram.UniformTextureShader mShader;
    private final VertexBuffer mPositionsBuffer;
    private final VertexBuffer mTexCoordsBuffer;
    private final TextureAtlas mTexture;
    private boolean mTransparent;

    protected Square(ShaderProgram.UniformTextureShader shader, TextureAtlas texture, RectF textureCoords, boolean transparent) {
        mTransparent = transparent;
        mTexture = texture;
        mShader = shader;
        float mHalfSize = 1.0335f;
        // Two triangles spanning x and z from -1.0335 to 1.0335 in the plane y = -1.
        mPositionsBuffer = new VertexBuffer(new float[] {
            -mHalfSize, -1.0f, -mHalfSize,
            -mHalfSize, -1.0f,  mHalfSize,
             mHalfSize, -1.0f, -mHalfSize,
            -mHalfSize, -1.0f,  mHalfSize,
             mHalfSize, -1.0f,  mHalfSize,
             mHalfSize, -1.0f, -mHalfSize
        });
        // Entry i pairs with vertex i: the -x,-z corner gets (left, top) and the +x,+z corner gets
        // (right, bottom). The RectF values are read once, here.
        mTexCoordsBuffer = new VertexBuffer(new float[] {
                textureCoords.left,     textureCoords.top,
                textureCoords.left,     textureCoords.bottom,
                textureCoords.right,    textureCoords.top,
                textureCoords.left,     textureCoords.bottom,
                textureCoords.right,    textureCoords.bottom,
                textureCoords.right,    textureCoords.top
        });
    }

    protected void draw(float x, float y, float z, float r, float g, float b, float a) {
        mShader.useProgram();
        mShader.setColor(r,g,b,a);
        mShader.setTextureUnit(0);
        mTexture.bind(GLES20.GL_TEXTURE0);
        if (mTransparent) {
            // A source factor of GL_ONE means the colour is taken as already multiplied by alpha
            // (premultiplied). Culling is off so both faces show.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            OGLRenderer.setCullFace(false);
            OGLRenderer.setDepthDisabled();
            OGLRenderer.setBlend(true);
        } else {
            // This branch leaves the blend function as the last transparent draw set it, but
            // blending is off, so that setting has no effect here.
            OGLRenderer.setCullFace(true);
            OGLRenderer.setDepthTest();
            OGLRenderer.setBlend(false);
        }
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
        mShader.setPositions(mPositionsBuffer);
        mShader.setTextureCoordinates(mTexCoordsBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }
}
