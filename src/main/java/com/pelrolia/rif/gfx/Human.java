/*
 * Draws a textured, blocky human figure with OpenGL ES 2.0. The constructor builds 26 quads, each
 * of two triangles, and stores their positions and atlas texture coordinates in two vertex
 * buffers. batchSetup selects the shader passed to the constructor, binds those buffers and sets
 * blend, cull and depth state once for a batch. After that, draw can be called once per figure: it
 * rebuilds the shared static model matrix from a position and mHeading and draws the figure
 * tinted. When Settings.GlowEnabled is set, draw also draws the same triangles again with a glow
 * texture at partial alpha.
 */
package com.pelrolia.rif.gfx;

import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glDrawArrays;
import static com.pelrolia.rif.gfx.OGLRenderer.mModelMatrix;
import static com.pelrolia.rif.gfx.OGLRenderer.mProjectionMatrix;
import static com.pelrolia.rif.gfx.OGLRenderer.mViewMatrix;
import static com.pelrolia.rif.gfx.OGLRenderer.setBlend;
import static com.pelrolia.rif.gfx.OGLRenderer.setCullFace;
import static com.pelrolia.rif.gfx.OGLRenderer.setDepthDisabled;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.pelrolia.rif.R;
import com.pelrolia.rif.Settings;

/**
 * Only this package or a subclass can construct a figure, since the constructor is protected;
 * mHeading is likewise left to them to change.
 */
public class Human {
    /**
     * Atlas whose static rectangles texBody, tex1x2 and tex1x1 supply the texture coordinates
     * below; draw binds it to unit 0 on every call.
     */
    private final TextureAtlas mTexture;
    /**
     * Second texture, used only by the optional glow pass at the end of draw.
     */
    private final TextureAtlas mGlowTexture;
    private final VertexBuffer mPositionsBuffer;
    private final VertexBuffer mTexCoordsBuffer;
    private final ShaderProgram.UniformTextureShader mShader;
    /**
     * Vertex count handed to glDrawArrays for both passes, derived from the position buffer so it
     * follows the array.
     */
    private final int mVertexCount;

    /**
     * Rotation about the Y axis in degrees, as Matrix.rotateM takes them; it turns the figure
     * about its own origin before it is moved to the draw position. It starts at 0.
     */
    protected float mHeading;

    protected Human(Context activityContext, ShaderProgram.UniformTextureShader shader) {
        mTexture = new TextureAtlas.HumanAtlas(activityContext);
        mGlowTexture = new TextureAtlas(activityContext, R.drawable.human_bw_semi_glow, true);
        mShader = shader;
        mHeading = 0f;

        // Each face is two triangles (six vertices)
        final float[] vertices = {
                -0.735f, 1.135f, 0.2f,   -0.735f, -0.335f, 0.2f,   0.735f, 1.135f, 0.2f,
                0.735f, 1.135f, 0.2f,     -0.735f, -0.335f, 0.2f,   0.735f, -0.335f, 0.2f,

                -0.735f, -0.065f, 0.2f,   -0.735f, -1.135f, 0.2f,   -0.065f, -0.065f, 0.2f,
                -0.065f, -0.065f, 0.2f,     -0.735f, -1.135f, 0.2f,   -0.065f, -1.135f, 0.2f,

                0.065f, -0.065f, 0.2f,   0.065f, -1.135f, 0.2f,   0.735f, -0.065f, 0.2f,
                0.735f, -0.065f, 0.2f,     0.065f, -1.135f, 0.2f,   0.735f, -1.135f, 0.2f,

                0.735f, 1.135f, -0.2f,   0.735f, -0.335f, -0.2f,   -0.735f, 1.135f, -0.2f,
                -0.735f, 1.135f, -0.2f,     0.735f, -0.335f, -0.2f,   -0.735f, -0.335f, -0.2f,

                -0.065f, -0.065f, -0.2f,   -0.065f, -1.135f, -0.2f,   -0.735f, -0.065f, -0.2f,
                -0.735f, -0.065f, -0.2f,     -0.065f, -1.135f, -0.2f,   -0.735f, -1.135f, -0.2f,

                0.735f, -0.065f, -0.2f,   0.735f, -1.135f, -0.2f,   0.065f, -0.065f, -0.2f,
                0.065f, -0.065f, -0.2f,     0.735f, -1.135f, -0.2f,   0.065f, -1.135f, -0.2f,

                -0.335f, 1f, -0.335f,   -0.335f, 1f, 0.335f,   0.335f, 1f, -0.335f,
                0.335f, 1f, -0.335f,     -0.335f, 1f, 0.335f,   0.335f, 1f, 0.335f,

                -0.735f, 0.6f, -0.335f,   -0.735f, 0.6f, 0.335f,   -0.065f, 0.6f, -0.335f,
                -0.065f, 0.6f, -0.335f,     -0.735f, 0.6f, 0.335f,   -0.065f, 0.6f, 0.335f,

                0.065f, 0.6f, -0.335f,   0.065f, 0.6f, 0.335f,   0.735f, 0.6f, -0.335f,
                0.735f, 0.6f, -0.335f,     0.065f, 0.6f, 0.335f,   0.735f, 0.6f, 0.335f,

                -0.735f, -0.2f, -0.335f,   -0.735f, -0.2f, 0.335f,   -0.065f, -0.2f, -0.335f,
                -0.065f, -0.2f, -0.335f,     -0.735f, -0.2f, 0.335f,   -0.065f, -0.2f, 0.335f,

                0.065f, -0.2f, -0.335f,   0.065f, -0.2f, 0.335f,   0.735f, -0.2f, -0.335f,
                0.735f, -0.2f, -0.335f,     0.065f, -0.2f, 0.335f,   0.735f, -0.2f, 0.335f,

                -0.2f, 1.135f, -0.335f,   -0.2f, 0.46500003f, -0.335f,   -0.2f, 1.135f, 0.335f,
                -0.2f, 1.135f, 0.335f,     -0.2f, 0.46500003f, -0.335f,   -0.2f, 0.46500003f, 0.335f,

                -0.6f, 0.735f, -0.335f,   -0.6f, 0.065f, -0.335f,   -0.6f, 0.735f, 0.335f,
                -0.6f, 0.735f, 0.335f,     -0.6f, 0.065f, -0.335f,   -0.6f, 0.065f, 0.335f,

                -0.2f, 0.335f, -0.335f,   -0.2f, -0.335f, -0.335f,   -0.2f, 0.335f, 0.335f,
                -0.2f, 0.335f, 0.335f,     -0.2f, -0.335f, -0.335f,   -0.2f, -0.335f, 0.335f,

                -0.6f, -0.065f, -0.335f,   -0.6f, -1.135f, -0.335f,   -0.6f, -0.065f, 0.335f,
                -0.6f, -0.065f, 0.335f,     -0.6f, -1.135f, -0.335f,   -0.6f, -1.135f, 0.335f,

                0.2f, -0.065f, -0.335f,   0.2f, -1.135f, -0.335f,   0.2f, -0.065f, 0.335f,
                0.2f, -0.065f, 0.335f,     0.2f, -1.135f, -0.335f,   0.2f, -1.135f, 0.335f,

                0.2f, 1.135f, 0.335f,   0.2f, 0.46500003f, 0.335f,   0.2f, 1.135f, -0.335f,
                0.2f, 1.135f, -0.335f,     0.2f, 0.46500003f, 0.335f,   0.2f, 0.46500003f, -0.335f,

                0.6f, 0.735f, 0.335f,   0.6f, 0.065f, 0.335f,   0.6f, 0.735f, -0.335f,
                0.6f, 0.735f, -0.335f,     0.6f, 0.065f, 0.335f,   0.6f, 0.065f, -0.335f,

                0.2f, 0.335f, 0.335f,   0.2f, -0.335f, 0.335f,   0.2f, 0.335f, -0.335f,
                0.2f, 0.335f, -0.335f,     0.2f, -0.335f, 0.335f,   0.2f, -0.335f, -0.335f,

                -0.2f, -0.065f, 0.335f,   -0.2f, -1.135f, 0.335f,   -0.2f, -0.065f, -0.335f,
                -0.2f, -0.065f, -0.335f,     -0.2f, -1.135f, 0.335f,   -0.2f, -1.135f, -0.335f,

                0.6f, -0.065f, 0.335f,   0.6f, -1.135f, 0.335f,   0.6f, -0.065f, -0.335f,
                0.6f, -0.065f, -0.335f,     0.6f, -1.135f, 0.335f,   0.6f, -1.135f, -0.335f,

                -0.735f, 0.2f, 0.335f,   -0.735f, 0.2f, -0.335f,   -0.065f, 0.2f, 0.335f,
                -0.065f, 0.2f, 0.335f,     -0.735f, 0.2f, -0.335f,   -0.065f, 0.2f, -0.335f,

                0.065f, 0.2f, 0.335f,   0.065f, 0.2f, -0.335f,   0.735f, 0.2f, 0.335f,
                0.735f, 0.2f, 0.335f,     0.065f, 0.2f, -0.335f,   0.735f, 0.2f, -0.335f,

                -0.335f, -0.2f, 0.335f,   -0.335f, -0.2f, -0.335f,   0.335f, -0.2f, 0.335f,
                0.335f, -0.2f, 0.335f,     -0.335f, -0.2f, -0.335f,   0.335f, -0.2f, -0.335f,

                -0.735f, -1f, 0.335f,   -0.735f, -1f, -0.335f,   -0.065f, -1f, 0.335f,
                -0.065f, -1f, 0.335f,     -0.735f, -1f, -0.335f,   -0.065f, -1f, -0.335f,

                0.065f, -1f, 0.335f,   0.065f, -1f, -0.335f,   0.735f, -1f, 0.335f,
                0.735f, -1f, 0.335f,     0.065f, -1f, -0.335f,   0.735f, -1f, -0.335f
        };
        // The array above holds 26 quads: six front and back quads at z = 0.2 and -0.2 (torso
        // panel and two legs each), then quads lying in y = const and x = const planes, most
        // spanning z from -0.335 to 0.335. Each quad lists its corners as first, second, third,
        // third, second, fourth, so the two triangles share the diagonal from the second to the
        // third vertex.
        mPositionsBuffer = new VertexBuffer(vertices);
        // Three coordinates per vertex, so the buffer size divided by 3 gives the vertex count:
        // 468 floats give 156 vertices, which is 26 quads × 6.
        mVertexCount = mPositionsBuffer.size() / 3;

        // Each quad maps one whole atlas rectangle: its first vertex gets (left, top), its second
        // (left, bottom), its third (right, top) and its last (right, bottom).
        final RectF texBody = TextureAtlas.HumanAtlas.texBody;
        final RectF tex1x2 = TextureAtlas.HumanAtlas.tex1x2;
        final RectF tex1x1 = TextureAtlas.HumanAtlas.tex1x1;
        // Two floats per vertex, in the same quad order as the positions. The first six quads use
        // texBody for the torso panels and tex1x2 for the legs. The next groups of five use
        // tex1x1, except the last two quads of the third and fourth groups, which use tex1x2.
        // Adding or reordering a position quad needs the matching 12 floats here, or every later
        // face gets the wrong region.
        final float[] textureCoords = {
                texBody.left, texBody.top, texBody.left, texBody.bottom, texBody.right, texBody.top,
                texBody.right, texBody.top, texBody.left, texBody.bottom, texBody.right, texBody.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,

                texBody.left, texBody.top, texBody.left, texBody.bottom, texBody.right, texBody.top,
                texBody.right, texBody.top, texBody.left, texBody.bottom, texBody.right, texBody.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,

                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,

                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,

                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,
                tex1x2.left, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.top,
                tex1x2.right, tex1x2.top, tex1x2.left, tex1x2.bottom, tex1x2.right, tex1x2.bottom,

                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom,
                tex1x1.left, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.top,
                tex1x1.right, tex1x1.top, tex1x1.left, tex1x1.bottom, tex1x1.right, tex1x1.bottom
        };
        mTexCoordsBuffer = new VertexBuffer(textureCoords);
    }

    /**
     * Must run before draw, and again whenever another program or other attribute buffers were
     * bound in between. draw sets only the texture, matrix and color, and relies on this program
     * and these buffers still being current.
     */
    public void batchSetup() {
        mShader.useProgram();
        // The sampler reads unit 0, the unit draw binds mTexture to.
        mShader.setTextureUnit(0);
        mShader.setPositions(mPositionsBuffer);
        mShader.setTextureCoordinates(mTexCoordsBuffer);

        // The source color is added unscaled and the destination is scaled by one minus the source
        // alpha. For example, a fragment with alpha 0.375 leaves 62.5% of the color already
        // underneath.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        // With culling and depth testing both off, every quad is drawn from either side and none
        // is hidden by another. Overlap is settled only by draw order and blending.
        setCullFace(false);
        setDepthDisabled();
        setBlend(true);
    }

    /**
     * Draws one figure at (x, y, z) tinted by the given color components; batchSetup must have run
     * first.
     */
    public void draw(float x, float y, float z, 
            final float colorr, final float colorg, final float colorb) {
        // GL_TEXTURE0 matches the unit chosen with setTextureUnit(0) in batchSetup.
        mTexture.bind(GL_TEXTURE0);
        // mModelMatrix is a static matrix shared through OGLRenderer, so it is reset here and its
        // MVP is uploaded before another draw overwrites it.
        Matrix.setIdentityM(mModelMatrix, 0); 
        Matrix.translateM(mModelMatrix, 0, x, y, z);
        // translateM then rotateM means vertices are first turned about the figure's own Y axis
        // and then moved to (x, y, z). For example, a heading of 90 turns the front quads at z =
        // 0.2 to lie at x = 0.2, facing +x.
        Matrix.rotateM(mModelMatrix, 0, mHeading, 0.0f, 1.0f, 0.0f);
        mShader.setMVPMatrix(mModelMatrix, mViewMatrix, mProjectionMatrix);
        // The main pass brightens red and green by 0.25 but leaves blue unchanged, at full alpha.
        // For example, a tint of (0.5, 0.5, 0.5) becomes (0.75, 0.75, 0.5, 1).
        mShader.setColor(colorr+0.25f, colorg+0.25f, colorb, 1f);    
        glDrawArrays(GL_TRIANGLES, 0, mVertexCount);
        
        // The optional glow pass reuses the same triangles and MVP matrix, with the unbrightened
        // tint at alpha 0.375 and mGlowTexture, blended over the first pass.
        if (Settings.GlowEnabled) {
            mShader.setColor(colorr, colorg, colorb, 0.375f);
            mGlowTexture.batchBind();
            glDrawArrays(GL_TRIANGLES, 0, mVertexCount);
        }
    }
}
