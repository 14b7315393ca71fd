/*
 * Builds a blocky, textured robot mesh once and draws it with a shared uniform-colour texture
 * shader, optionally followed by a translucent glow pass. The constructor packs 30 flat quads into
 * a position buffer and a matching texture coordinate buffer. batchSetup binds the shader, those
 * buffers and the blend, cull and depth state once per batch; draw is then called for each robot
 * to place, turn, tint and render it. draw relies on the program and attributes that batchSetup
 * left bound, overwrites the renderer's shared model matrix, and reads its view and projection
 * matrices as already set by the caller.
 */
package com.pelrolia.rif.gfx;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelrolia.rif.R;
import com.pelrolia.rif.Settings;

public class Robot {

    /**
     * Main atlas, bound at the start of every draw rather than once in batchSetup, so each robot's
     * first pass uses it even after the previous robot's glow pass.
     */
    private final TextureAtlas mTexture;
    /**
     * Texture used only by the second pass in draw, and only while Settings.GlowEnabled is true.
     */
    private final TextureAtlas mGlowTexture;
    /**
     * Supplied by the caller rather than created here, so other drawables may use the same
     * program; batchSetup makes it current.
     */
    private final ShaderProgram.UniformTextureShader mShader;

    /**
     * Rotation about the Y axis in degrees, the unit Matrix.rotateM takes; it starts at 0 and is
     * protected so subclasses can turn the robot between draws.
     */
    protected float mHeading;

    private final VertexBuffer mPositionsBuffer;
    private final VertexBuffer mTexCoordsBuffer;
    /**
     * Number of vertices passed to both glDrawArrays calls in draw; the texture coordinate buffer
     * must hold the same number of vertices.
     */
    private final int mVertexCount;

    /**
     * Builds the textures and both vertex buffers once; nothing here depends on position or
     * colour, so one instance can draw any number of robots.
     */
    public Robot(Context activityContext, ShaderProgram.UniformTextureShader shader) {
        mTexture = new TextureAtlas.RobotAtlas(activityContext);
        mGlowTexture = new TextureAtlas(activityContext, R.drawable.robot_bw_semi_glow, true);
        
        mShader = shader;

        mHeading = 0f;

        // Two triangles per quad, three floats per vertex
        final float[] vertices = {
            -0.2F, 1.135F, -0.735F, -0.2F, -0.335F, -0.735F, -0.2F, 1.135F, 0.735F,
            -0.2F, 1.135F, 0.735F, -0.2F, -0.335F, -0.735F, -0.2F, -0.335F, 0.735F,

            -0.6F, 0.335F, -0.735F, -0.6F, -0.735F, -0.735F, -0.6F, 0.335F, -0.065F,
            -0.6F, 0.335F, -0.065F, -0.6F, -0.735F, -0.735F, -0.6F, -0.735F, -0.065F,

            -0.6F, -0.46500003F, -0.335F, -0.6F, -1.135F, -0.335F, -0.6F, -0.46500003F, 0.735F,
            -0.6F, -0.46500003F, 0.735F, -0.6F, -1.135F, -0.335F, -0.6F, -1.135F, 0.735F,

            0.2F, 0.335F, -0.735F, 0.2F, -0.735F, -0.735F, 0.2F, 0.335F, -0.065F,
            0.2F, 0.335F, -0.065F, 0.2F, -0.735F, -0.735F, 0.2F, -0.735F, -0.065F,

            0.2F, -0.46500003F, -0.335F, 0.2F, -1.135F, -0.335F, 0.2F, -0.46500003F, 0.735F,
            0.2F, -0.46500003F, 0.735F, 0.2F, -1.135F, -0.335F, 0.2F, -1.135F, 0.735F,

            0.2F, 1.135F, 0.735F, 0.2F, -0.335F, 0.735F, 0.2F, 1.135F, -0.735F,
            0.2F, 1.135F, -0.735F, 0.2F, -0.335F, 0.735F, 0.2F, -0.335F, -0.735F,

            0.6F, 0.335F, -0.065F, 0.6F, -0.735F, -0.065F, 0.6F, 0.335F, -0.735F,
            0.6F, 0.335F, -0.735F, 0.6F, -0.735F, -0.065F, 0.6F, -0.735F, -0.735F,

            0.6F, -1.135F, 0.735F, 0.6F, -1.135F, -0.335F, 0.6F, -0.46500003F, 0.735F,
            0.6F, -0.46500003F, 0.735F, 0.6F, -1.135F, -0.335F, 0.6F, -0.46500003F, -0.335F,

            -0.2F, 0.335F, -0.065F, -0.2F, -0.735F, -0.065F, -0.2F, 0.335F, -0.735F,
            -0.2F, 0.335F, -0.735F, -0.2F, -0.735F, -0.065F, -0.2F, -0.735F, -0.735F,

            -0.2F, -1.135F, 0.735F, -0.2F, -1.135F, -0.335F, -0.2F, -0.46500003F, 0.735F,
            -0.2F, -0.46500003F, 0.735F, -0.2F, -1.135F, -0.335F, -0.2F, -0.46500003F, -0.335F,

            0.335F, 1.0F, -0.735F, -0.335F, 1.0F, -0.735F, 0.335F, 1.0F, 0.735F,
            0.335F, 1.0F, 0.735F, -0.335F, 1.0F, -0.735F, -0.335F, 1.0F, 0.735F,

            -0.065F, 0.2F, -0.735F, -0.735F, 0.2F, -0.735F, -0.065F, 0.2F, -0.065F,
            -0.065F, 0.2F, -0.065F, -0.735F, 0.2F, -0.735F, -0.735F, 0.2F, -0.065F,

            -0.065F, -0.6F, -0.335F, -0.735F, -0.6F, -0.335F, -0.065F, -0.6F, 0.735F,
            -0.065F, -0.6F, 0.735F, -0.735F, -0.6F, -0.335F, -0.735F, -0.6F, 0.735F,

            0.735F, 0.2F, -0.735F, 0.065F, 0.2F, -0.735F, 0.735F, 0.2F, -0.065F,
            0.735F, 0.2F, -0.065F, 0.065F, 0.2F, -0.735F, 0.065F, 0.2F, -0.065F,

            0.735F, -0.6F, -0.335F, 0.065F, -0.6F, -0.335F, 0.735F, -0.6F, 0.735F,
            0.735F, -0.6F, 0.735F, 0.065F, -0.6F, -0.335F, 0.065F, -0.6F, 0.735F,

            -0.335F, -0.2F, 0.735F, -0.335F, -0.2F, -0.735F, 0.335F, -0.2F, 0.735F,
            0.335F, -0.2F, 0.735F, -0.335F, -0.2F, -0.735F, 0.335F, -0.2F, -0.735F,

            -0.735F, -0.6F, -0.065F, -0.735F, -0.6F, -0.735F, -0.065F, -0.6F, -0.065F,
            -0.065F, -0.6F, -0.065F, -0.735F, -0.6F, -0.735F, -0.065F, -0.6F, -0.735F,

            -0.735F, -1.0F, 0.735F, -0.735F, -1.0F, -0.335F, -0.065F, -1.0F, 0.735F,
            -0.065F, -1.0F, 0.735F, -0.735F, -1.0F, -0.335F, -0.065F, -1.0F, -0.335F,

            0.065F, -0.6F, -0.065F, 0.065F, -0.6F, -0.735F, 0.735F, -0.6F, -0.065F,
            0.735F, -0.6F, -0.065F, 0.065F, -0.6F, -0.735F, 0.735F, -0.6F, -0.735F,

            0.065F, -1.0F, 0.735F, 0.065F, -1.0F, -0.335F, 0.735F, -1.0F, 0.735F,
            0.735F, -1.0F, 0.735F, 0.065F, -1.0F, -0.335F, 0.735F, -1.0F, -0.335F,

            -0.335F, 1.135F, 0.6F, -0.335F, -0.335F, 0.6F, 0.335F, 1.135F, 0.6F,
            0.335F, 1.135F, 0.6F, -0.335F, -0.335F, 0.6F, 0.335F, -0.335F, 0.6F,

            -0.735F, 0.335F, -0.2F, -0.735F, -0.735F, -0.2F, -0.065F, 0.335F, -0.2F,
            -0.065F, 0.335F, -0.2F, -0.735F, -0.735F, -0.2F, -0.065F, -0.735F, -0.2F,

            0.065F, 0.335F, -0.2F, 0.065F, -0.735F, -0.2F, 0.735F, 0.335F, -0.2F,
            0.735F, 0.335F, -0.2F, 0.065F, -0.735F, -0.2F, 0.735F, -0.735F, -0.2F,

            -0.735F, -0.46500003F, 0.6F, -0.735F, -1.135F, 0.6F, -0.065F, -0.46500003F, 0.6F,
            -0.065F, -0.46500003F, 0.6F, -0.735F, -1.135F, 0.6F, -0.065F, -1.135F, 0.6F,

            0.065F, -0.46500003F, 0.6F, 0.065F, -1.135F, 0.6F, 0.735F, -0.46500003F, 0.6F,
            0.735F, -0.46500003F, 0.6F, 0.065F, -1.135F, 0.6F, 0.735F, -1.135F, 0.6F,

            0.335F, -0.335F, -0.6F, -0.335F, -0.335F, -0.6F, 0.335F, 1.135F, -0.6F,
            0.335F, 1.135F, -0.6F, -0.335F, -0.335F, -0.6F, -0.335F, 1.135F, -0.6F,

            -0.065F, -0.735F, -0.6F, -0.735F, -0.735F, -0.6F, -0.065F, 0.335F, -0.6F,
            -0.065F, 0.335F, -0.6F, -0.735F, -0.735F, -0.6F, -0.735F, 0.335F, -0.6F,

            0.735F, -0.735F, -0.6F, 0.065F, -0.735F, -0.6F, 0.735F, 0.335F, -0.6F,
            0.735F, 0.335F, -0.6F, 0.065F, -0.735F, -0.6F, 0.065F, 0.335F, -0.6F,

            -0.065F, -1.135F, -0.2F, -0.735F, -1.135F, -0.2F, -0.065F, -0.46500003F, -0.2F,
            -0.065F, -0.46500003F, -0.2F, -0.735F, -1.135F, -0.2F, -0.735F, -0.46500003F, -0.2F,

            0.735F, -1.135F, -0.2F, 0.065F, -1.135F, -0.2F, 0.735F, -0.46500003F, -0.2F,
            0.735F, -0.46500003F, -0.2F, 0.065F, -1.135F, -0.2F, 0.065F, -0.46500003F, -0.2F
        };

        // The array holds 30 quads of six vertices, each quad lying flat at one fixed x, y or z,
        // for 540 floats in all.
        mPositionsBuffer = new VertexBuffer(vertices);
        // Divides by the three floats per vertex, so the 540 floats above give 180 vertices, or 60
        // triangles.
        mVertexCount = mPositionsBuffer.size() / 3;

        // Shared regions of the robot atlas; each quad below samples exactly one of these four
        // rectangles.
        RectF r3x3 = TextureAtlas.RobotAtlas.tex3x3;
        RectF r1x3 = TextureAtlas.RobotAtlas.tex1x3;
        RectF r2x1 = TextureAtlas.RobotAtlas.tex2x1;
        RectF r1x1 = TextureAtlas.RobotAtlas.tex1x1;

        // Two floats per vertex, six pairs per quad, in the same quad order as vertices: the n-th
        // group of six pairs textures the n-th quad. Adding, removing or reordering a face must be
        // done in both arrays, or images land on the wrong faces. For example, the first quad, the
        // 1.47 by 1.47 face at x -0.2, takes r3x3. Corner order differs between quads so an image
        // can be flipped or turned on its face.
        final float[] texCoords = {
            r3x3.right, r3x3.top, r3x3.right, r3x3.bottom, r3x3.left, r3x3.top,
            r3x3.left, r3x3.top, r3x3.right, r3x3.bottom, r3x3.left, r3x3.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.left, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.left, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.bottom,
            r3x3.right, r3x3.top, r3x3.right, r3x3.bottom, r3x3.left, r3x3.top,
            r3x3.left, r3x3.top, r3x3.right, r3x3.bottom, r3x3.left, r3x3.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.right, r2x1.top, r2x1.left, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.right, r2x1.bottom, r2x1.left, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.right, r2x1.top, r2x1.left, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.right, r2x1.bottom, r2x1.left, r2x1.top, r2x1.left, r2x1.bottom,
            r1x3.right, r1x3.top, r1x3.left, r1x3.top, r1x3.right, r1x3.bottom,
            r1x3.right, r1x3.bottom, r1x3.left, r1x3.top, r1x3.left, r1x3.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r2x1.left, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r2x1.left, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.right, r2x1.bottom,
            r1x3.left, r1x3.top, r1x3.left, r1x3.bottom, r1x3.right, r1x3.top,
            r1x3.right, r1x3.top, r1x3.left, r1x3.bottom, r1x3.right, r1x3.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r2x1.right, r2x1.bottom, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.left, r2x1.top,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r2x1.right, r2x1.bottom, r2x1.left, r2x1.bottom, r2x1.right, r2x1.top,
            r2x1.right, r2x1.top, r2x1.left, r2x1.bottom, r2x1.left, r2x1.top,
            r1x3.left, r1x3.top, r1x3.left, r1x3.bottom, r1x3.right, r1x3.top,
            r1x3.right, r1x3.top, r1x3.left, r1x3.bottom, r1x3.right, r1x3.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r2x1.left, r2x1.top, r2x1.right, r2x1.top, r2x1.left, r2x1.bottom,
            r2x1.left, r2x1.bottom, r2x1.right, r2x1.top, r2x1.right, r2x1.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r1x3.right, r1x3.top, r1x3.left, r1x3.top, r1x3.right, r1x3.bottom,
            r1x3.right, r1x3.bottom, r1x3.left, r1x3.top, r1x3.left, r1x3.bottom,
            r2x1.right, r2x1.top, r2x1.right, r2x1.bottom, r2x1.left, r2x1.top,
            r2x1.left, r2x1.top, r2x1.right, r2x1.bottom, r2x1.left, r2x1.bottom,
            r2x1.right, r2x1.top, r2x1.right, r2x1.bottom, r2x1.left, r2x1.top,
            r2x1.left, r2x1.top, r2x1.right, r2x1.bottom, r2x1.left, r2x1.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom,
            r1x1.right, r1x1.top, r1x1.left, r1x1.top, r1x1.right, r1x1.bottom,
            r1x1.right, r1x1.bottom, r1x1.left, r1x1.top, r1x1.left, r1x1.bottom
        };

        mTexCoordsBuffer = new VertexBuffer(texCoords);
    }

    /**
     * Must run before draw in each frame, and again after any other shader or attribute binding,
     * because draw only sets per-robot uniforms and issues draw calls.
     */
    public void batchSetup() {
        mShader.useProgram();
        // Texture unit 0 matches the GL_TEXTURE0 that draw binds mTexture to.
        mShader.setTextureUnit(0);

        mShader.setPositions(mPositionsBuffer);
        mShader.setTextureCoordinates(mTexCoordsBuffer);

        // Adds the source colour unscaled and scales whatever is already drawn by one minus the
        // source alpha, so the colour is never multiplied by its own alpha here.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // With culling off and depth testing off, both sides of all 60 triangles are drawn in
        // array order. Later faces, and robots drawn later, blend over earlier ones regardless of
        // distance.
        OGLRenderer.setCullFace(false);
        OGLRenderer.setDepthDisabled();
        OGLRenderer.setBlend(true);
    }

    /**
     * Expects batchSetup to have been called; r, g and b tint the solid pass and the glow pass.
     */
    protected void draw(float x, float y, float z, float r, float g, float b) {
        mTexture.bind(GLES20.GL_TEXTURE0);

        // The translation is applied to the matrix first and the rotation second, so the mesh
        // turns about its own origin before being moved. For example, mHeading 90 with x = 2 spins
        // the robot a quarter turn in place at x = 2, rather than swinging it around the world
        // origin.
        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, mHeading, 0f, 1f, 0f);

        // View and projection come from the renderer's shared matrices, which must already hold
        // this frame's camera.
        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

        // Green and blue are raised by 0.25, so r 1, g 0, b 0 draws with colour (1, 0.25, 0.25) at
        // full alpha.
        mShader.setColor(r, g + 0.25f, b + 0.25f, 1.0f);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);

        // The glow reuses the same geometry and MVP matrix; it differs only in texture and colour.
        if (Settings.GlowEnabled) {
            // The untouched tint and alpha 0.375 make this pass partly transparent over the solid
            // one.
            mShader.setColor(r, g, b, 0.375f);
            
            mGlowTexture.batchBind();

            // Because depth testing is off, this second draw is layered over the first pass
            // wherever they overlap.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);
        }
    }
}
