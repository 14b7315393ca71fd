/*
 * Builds and draws a textured, tinted cube of 36 vertices. The constructor fills a position buffer
 * and a texture-coordinate buffer once. It can widen the faces so they overlap and can reduce the
 * top and bottom faces to one sampled point. Rendering is split in two: batchSetup binds the
 * shader, texture and buffers and sets blend, cull and depth state from four flags, and draw only
 * writes the model matrix and issues the draw call. So batchSetup must run first, and several
 * draws can share it. Both draw methods overwrite the model matrix held in OGLRenderer and read
 * its view and projection matrices.
 */
package com.pelrolia.rif.gfx;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

public class Cube {
    private final ShaderProgram.GradientTextureShader mShader;
    private final VertexBuffer mPositionsBuffer;
    private final VertexBuffer mTexCoordsBuffer;
    private final TextureAtlas  mTexture;

    /**
     * Tint sent to the shader by batchSetup; nothing here changes it after construction.
     */
    private float mRed;
    private float mGreen;
    private float mBlue;
    private float mAlpha;

    /**
     * Six faces, two triangles each, three vertices per triangle gives 36, the count every draw
     * call submits. Both buffers must hold exactly this many vertices, in the same face order.
     */
    private final int VERTICES = 6 * 2 * 3;

    /**
     * Render-state flags read only in batchSetup; changing one through its setter has no effect on
     * GL state until batchSetup runs again.
     */
    private boolean mBlending  = true;
    private boolean mCullFaces  = true;
    private boolean mDepthTest  = true;
    /**
     * When true it takes precedence over mDepthTest and selects OGLRenderer's depth-write-only
     * mode.
     */
    private boolean mIgnoreDepth  = false;

    /**
     * The textureMap values are read into new coordinate arrays, so later changes to that RectF
     * are not seen here. overlapMapping chooses the geometry layout and destructiveMapping the
     * texture layout.
     */
    protected Cube(ShaderProgram.GradientTextureShader shader,
                   TextureAtlas texture, RectF textureMap, boolean overlapMapping,
                   boolean destructiveMapping, float red, float green, float blue, float alpha) {

        mShader = shader;
        mTexture = texture;

        mRed = red;
        mGreen = green;
        mBlue = blue;
        mAlpha = alpha;

        // X, Y, Z
        float overlapOffset  = 0.0335f;
        // Only the two in-plane coordinates of each face are pushed out by the offset; the face's
        // own axis stays at exactly plus or minus 1. With overlap, a Y = -1 corner becomes
        // (1.0335, -1, -1.0335), so each face reaches 0.0335 past the edge it shares with its
        // neighbour. Without it the faces meet exactly.
        if(!overlapMapping) overlapOffset = 0.0f;
        // Faces are listed in the order Y=-1, Z=-1, X=+1, X=-1, Z=+1, Y=+1, with six vertices
        // each. The texture-coordinate arrays below depend on this order, above all the
        // destructive layout, which treats the first and last six vertices as the Y faces.
        mPositionsBuffer = new VertexBuffer(new float[]
                {
                    // Y = -1
                    1.f + overlapOffset,  -1.0f, -1.f - overlapOffset,
                    1.f + overlapOffset,  -1.0f,  1.f + overlapOffset,
                    -1.f - overlapOffset,  -1.0f, -1.f - overlapOffset,
                    1.f + overlapOffset,  -1.0f,  1.f + overlapOffset,
                    -1.f - overlapOffset,  -1.0f, 1.f + overlapOffset,
                    -1.f - overlapOffset,  -1.0f,  -1.f - overlapOffset,
                    // Z = -1
                    1.f + overlapOffset, 1.f + overlapOffset, -1.0f,
                    1.f + overlapOffset,  -1.f - overlapOffset, -1.0f,
                    -1.f - overlapOffset,  1.f + overlapOffset, -1.0f,
                    1.f + overlapOffset, -1.f - overlapOffset, -1.0f,
                    -1.f - overlapOffset,  -1.f - overlapOffset, -1.0f,
                    -1.f - overlapOffset,  1.f + overlapOffset, -1.0f,
                    // X = +1
                    1.0f,  1.f + overlapOffset,  1.f + overlapOffset,
                    1.0f,  -1.f - overlapOffset,  1.f + overlapOffset,
                    1.0f,  1.f + overlapOffset, -1.f - overlapOffset,
                    1.0f,  -1.f - overlapOffset,  1.f + overlapOffset,
                    1.0f,  -1.f - overlapOffset, -1.f - overlapOffset,
                    1.0f,  1.f + overlapOffset, -1.f - overlapOffset,
                    // X = -1
                    -1.0f, 1.f + overlapOffset, -1.f - overlapOffset,
                    -1.0f, -1.f - overlapOffset, -1.f - overlapOffset,
                    -1.0f, 1.f + overlapOffset, 1.f + overlapOffset,
                    -1.0f, -1.f - overlapOffset, -1.f - overlapOffset,
                    -1.0f, -1.f - overlapOffset, 1.f + overlapOffset,
                    -1.0f, 1.f + overlapOffset, 1.f + overlapOffset,
                    // Z = +1
                    -1.f - overlapOffset, 1.f + overlapOffset,  1.0f,
                    -1.f - overlapOffset, -1.f - overlapOffset,  1.0f,
                    1.f + overlapOffset,  1.f + overlapOffset,  1.0f,
                    -1.f - overlapOffset, -1.f - overlapOffset,  1.0f,
                    1.f + overlapOffset,  -1.f - overlapOffset,  1.0f,
                    1.f + overlapOffset,  1.f + overlapOffset,  1.0f,
                    // Y = +1
                    -1.f - overlapOffset, 1.0f, -1.f - overlapOffset,
                    -1.f - overlapOffset, 1.0f, 1.f + overlapOffset,
                    1.f + overlapOffset,  1.0f, -1.f - overlapOffset,
                    -1.f - overlapOffset, 1.0f, 1.f + overlapOffset,
                    1.f + overlapOffset,  1.0f, 1.f + overlapOffset,
                    1.f + overlapOffset,  1.0f, -1.f - overlapOffset
                });

        // S, T
        mTexCoordsBuffer = new VertexBuffer();
        // Default layout puts the same rectangle on every face, with corners in the same triangle
        // order as the positions.
        if(!destructiveMapping) {
            mTexCoordsBuffer.setVertexData(new float[]
                    {
                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top,

                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top,

                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top,

                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top,

                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top,

                            textureMap.left,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.top,
                            textureMap.left,textureMap.bottom,
                            textureMap.right,textureMap.bottom,
                            textureMap.right,textureMap.top
                    });
        } else {
            // Texture only the four side faces; the two Y faces sample a single texel
            RectF destTex = textureMap;
            // The sample point sits 10% of the width and height in from the left/top corner of the
            // map; a map from (0, 0) to (0.5, 0.25) gives (0.05, 0.025).
            PointF blankPixel = new PointF(destTex.left + destTex.width() * 0.1f, destTex.top + destTex.height() * 0.1f);
            // Blank one pixel area
            RectF blankTex = new RectF(blankPixel.x, blankPixel.y, blankPixel.x, blankPixel.y);
            // The blank rectangle has zero size, so all six vertices of each Y face get the same
            // coordinate and the whole face shows the one colour found there.
            mTexCoordsBuffer.setVertexData(new float[]
                    {
                        // Y = -1
                        blankTex.left,  blankTex.top,
                        blankTex.left,  blankTex.bottom,
                        blankTex.right, blankTex.top,
                        blankTex.left,  blankTex.bottom,
                        blankTex.right, blankTex.bottom,
                        blankTex.right, blankTex.top,
                        // Z = -1
                        destTex.left,  destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.bottom,
                        destTex.right, destTex.top,
                        // X = +1
                        destTex.left,  destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.bottom,
                        destTex.right, destTex.top,
                        // X = -1
                        destTex.left,  destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.bottom,
                        destTex.right, destTex.top,
                        // Z = +1
                        destTex.left,  destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.top,
                        destTex.left,  destTex.bottom,
                        destTex.right, destTex.bottom,
                        destTex.right, destTex.top,
                        // Y = +1
                        blankTex.left,  blankTex.top,
                        blankTex.left,  blankTex.bottom,
                        blankTex.right, blankTex.top,
                        blankTex.left,  blankTex.bottom,
                        blankTex.right, blankTex.bottom,
                        blankTex.right, blankTex.top,
                    });
        }
    }

    public void setBlending(boolean val) {
        mBlending = val;
    }

    public void setCullFaces(boolean val) {
        mCullFaces = val;
    }

    public void setDepthTest(boolean val) {
        mDepthTest = val;
    }

    public void setIgnoreDepth(boolean val) {
        mIgnoreDepth = val;
    }

    /**
     * Must be called before either draw, and again after any other code changes the program, bound
     * texture, vertex attributes or GL state. The stored tint is set here. The three-argument draw
     * uses it unless the eleven-argument draw has changed the shader colour since.
     */
    public void batchSetup() {
        mShader.useProgram();
        mShader.setTextureUnit(0);
        mShader.setColor(mRed, mGreen, mBlue, mAlpha);
        
        mTexture.bind(GLES20.GL_TEXTURE0);
        mShader.setPositions(mPositionsBuffer);
        mShader.setTextureCoordinates(mTexCoordsBuffer);

        // Source colour is added unscaled and only the destination is weighted by alpha.
        OGLRenderer.setBlend(mBlending);
        if(mBlending)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        OGLRenderer.setCullFace(mCullFaces);

        // Exactly one depth mode is chosen, with mIgnoreDepth checked first: if both it and
        // mDepthTest are true, write-only wins.
        if(mIgnoreDepth)
            OGLRenderer.setDepthWriteOnly();
        else if(mDepthTest)
            OGLRenderer.setDepthTest();
        else
            OGLRenderer.setDepthDisabled();
    }

    /**
     * Places the cube at (x, y, z) with no rotation or scaling. The model matrix is a shared
     * OGLRenderer array rebuilt from identity on every call, so no transform carries over between
     * draws.
     */
    public void draw(float x, float y, float z) {
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        
        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
    }
    
    public void draw(float x, float y, float z, float rx, float ry, float rz, float red, float green, float blue, float scale, float alpha) {
        // Each colour channel is raised by 0.25, so red 0.5 becomes 0.75, while alpha passes
        // unchanged. This colour stays in the shader after the call.
        mShader.setColor(0.25f+red, 0.25f+green, 0.25f+blue, alpha);
        
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        // Android's Matrix calls multiply onto the right of the current matrix, giving
        // T·Rx·Ry·Rz·S. A vertex is therefore scaled first, then turned about Z, Y and X in that
        // order (angles in degrees), then translated.
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, rx, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, ry, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, rz, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(OGLRenderer.mModelMatrix, 0, scale, scale, scale);

        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
    }
}
