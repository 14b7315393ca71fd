/*
 * Draws many small textured cubes, each optionally followed by a second glow pass, through two
 * paths that share one geometry. setupDrawParticles builds a batch buffer holding the cube twenty
 * times, with an instance number in each vertex. drawParticles fills one model-view-projection
 * matrix per instance and draws twenty cubes per call, then uses setupBatch and the single-cube
 * draw for the rest of the list. Both paths change the current program, texture binding, vertex
 * attributes and blend, cull and depth state. Both compute matrices from the view and projection
 * arrays in OGLRenderer.
 */
package com.pelrolia.rif.gfx;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelrolia.rif.Settings;

import java.util.List;

public class CubeParticle {
    /**
     * Instanced path: created in setupDrawParticles, not in field initialisers, and replaced each
     * time that method runs.
     */
    private ShaderProgram.UniformTextureInstanceShader mBatchShader;
    private VertexBuffer mBatchVertices;
    private VertexBuffer mBatchTexCoords;
    /**
     * Cubes per instanced draw; it is also the number of matrices passed per batch and of copies
     * in the batch buffers, so all three must agree.
     */
    private final int BATCH_SIZE = 20;

    /**
     * Single-cube path, used by setupBatch and draw.
     */
    private final ShaderProgram.UniformTextureShader mShader;
    private final VertexBuffer mPositionsBuffer;
    private final VertexBuffer mTexCoordsBuffer;
    private TextureAtlas mTexture;
    private TextureAtlas mGlowTexture;

    private final int VERTICES = 6 * 2 * 3;

    /**
     * Each face lies at plus or minus 1 on its own axis but spans -1.6754 to 1.6754 on the other
     * two, so its edges stick out past the neighbouring faces. Face order is Z=+1, X=+1, Z=-1,
     * X=-1, Y=+1, Y=-1. A new array is returned on every call, so callers may keep or change it.
     */
    private static float[] getVertexData() {
        return new float[]
                {
                        // Z = +1
                        -1.6754f,  1.6754f, 1.0f,
                        -1.6754f, -1.6754f, 1.0f,
                        1.6754f,  1.6754f, 1.0f,
                        -1.6754f, -1.6754f, 1.0f,
                        1.6754f, -1.6754f, 1.0f,
                        1.6754f,  1.6754f, 1.0f,
                        // X = +1
                        1.0f, 1.6754f, 1.6754f,
                        1.0f, -1.6754f, 1.6754f,
                        1.0f, 1.6754f, -1.6754f,
                        1.0f, -1.6754f, 1.6754f,
                        1.0f, -1.6754f, -1.6754f,
                        1.0f, 1.6754f, -1.6754f,
                        // Z = -1
                        1.6754f,  1.6754f,  -1.0f,
                        1.6754f,  -1.6754f,  -1.0f,
                        -1.6754f,  1.6754f, -1.0f,
                        1.6754f,  -1.6754f, -1.0f,
                        -1.6754f,  -1.6754f,  -1.0f,
                        -1.6754f,  1.6754f,  -1.0f,
                        // X = -1
                        -1.0f, 1.6754f, -1.6754f,
                        -1.0f, -1.6754f, -1.6754f,
                        -1.0f, 1.6754f, 1.6754f,
                        -1.0f, -1.6754f, -1.6754f,
                        -1.0f, -1.6754f, 1.6754f,
                        -1.0f, 1.6754f, 1.6754f,
                        // Y = +1
                        -1.6754f, 1.0f, -1.6754f,
                        -1.6754f, 1.0f, 1.6754f,
                        1.6754f, 1.0f, -1.6754f,
                        -1.6754f, 1.0f, 1.6754f,
                        1.6754f, 1.0f, 1.6754f,
                        1.6754f, 1.0f, -1.6754f,
                        // Y = -1
                        1.6754f, -1.0f, -1.6754f,
                        1.6754f, -1.0f, 1.6754f,
                        -1.6754f, -1.0f, -1.6754f,
                        1.6754f, -1.0f, 1.6754f,
                        -1.6754f, -1.0f, 1.6754f,
                        -1.6754f, -1.0f, -1.6754f
                };
    }
    
    /**
     * Maps the whole of TextureAtlas.FullTexture onto each of the six faces, corners in the same
     * triangle order as getVertexData, giving 72 floats.
     */
    private static float[] getTextureCoordinates() {
        // S, T
        RectF tex = TextureAtlas.FullTexture;
        return new float[]
                {
                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top,

                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top,

                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top,

                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top,

                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top,

                    tex.left,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.top,
                    tex.left,tex.bottom,
                    tex.right,tex.bottom,
                    tex.right,tex.top
                };
    }

    /**
     * setupDrawParticles runs before the fields below are assigned; this works because it touches
     * only the batch fields and the static data builders.
     */
    protected CubeParticle(Context activityContext, ShaderProgram.UniformTextureShader shader,
                  TextureAtlas texture, TextureAtlas glowTexture) {
        setupDrawParticles(activityContext);

        mShader = shader;
        mTexture = texture;
        mGlowTexture = glowTexture;

        // X, Y, Z
        mPositionsBuffer = new VertexBuffer(getVertexData());

        // S, T
        mTexCoordsBuffer = new VertexBuffer(getTextureCoordinates());
    }

    /**
     * Prepares the single-cube path and must run before draw. Culling is turned off, so both sides
     * of every face are drawn.
     */
    protected void setupBatch() {
        mShader.useProgram();
        mShader.setTextureUnit(0);
        mTexture.setupBatch(GLES20.GL_TEXTURE0);
        mShader.setPositions(mPositionsBuffer);
        mShader.setTextureCoordinates(mTexCoordsBuffer);

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        OGLRenderer.setCullFace(false);
        OGLRenderer.setDepthReadOnly();
        OGLRenderer.setBlend(true);
    }
    
    public void draw(float x, float y, float z, float rx, float ry, float rz, float red, float green, float blue, float scale, float alpha) {
        // Main-pass colour is offset by 0.25 per channel.
        mShader.setColor(0.25f+red, 0.25f+green, 0.25f+blue, alpha);

        Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
        Matrix.translateM(OGLRenderer.mModelMatrix, 0, x, y, z);
        // Composed as T·Rx·Ry·Rz·S: vertices are scaled, then turned about Z, Y and X, then
        // translated.
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, rx, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, ry, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(OGLRenderer.mModelMatrix, 0, rz, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(OGLRenderer.mModelMatrix, 0, scale, scale, scale);
        mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);

        mTexture.batchBind(); // Set first texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
        // With glow on, the same 36 vertices are drawn again with the glow texture. This pass uses
        // the colour without the offset and alpha divided by 2.667, so alpha 1 becomes about
        // 0.375.
        if (Settings.GlowEnabled) {
            mShader.setColor(red, green, blue, alpha/2.667f);

            mGlowTexture.batchBind(); // Switch to second texture
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
        }
    }

    public void setupDrawParticles(Context activityContext) {
        mBatchShader = new ShaderProgram.UniformTextureInstanceShader(activityContext, BATCH_SIZE);
        mBatchVertices = new VertexBuffer();
        mBatchTexCoords = new VertexBuffer();

        // Generate instance index data
        float[] particleVertices = getVertexData();
        // Four floats per vertex instead of three: 108 × 20 × 4 / 3 = 2880, which is 36 vertices ×
        // 20 copies × 4. Multiplying before dividing keeps the integer result exact.
        float[] vertices = new float[particleVertices.length * BATCH_SIZE * 4 / 3];
        for(int inst = 0; inst < BATCH_SIZE; inst++) {
            for(int vert = 0; vert < VERTICES; vert++) {
                vertices[inst * VERTICES * 4 + vert * 4]     = particleVertices[vert * 3];
                vertices[inst * VERTICES * 4 + vert * 4 + 1] = particleVertices[vert * 3 + 1];
                vertices[inst * VERTICES * 4 + vert * 4 + 2] = particleVertices[vert * 3 + 2];
                // The fourth component holds the copy number 0 to 19 rather than a coordinate; for
                // copy 2, vertex 5 it is written at index 2·144 + 5·4 + 3 = 311.
                vertices[inst * VERTICES * 4 + vert * 4 + 3] = inst;
            }
        }
        mBatchVertices.setVertexData(vertices);

        // Repeat the texture coordinates for every instance
        float[] particleTexCoords = getTextureCoordinates();
        // 72 floats per cube × 20 = 1440, with the copies laid end to end.
        float[] texCoords = new float[particleTexCoords.length * BATCH_SIZE];
        for(int inst = 0; inst < BATCH_SIZE; inst++) {
            System.arraycopy(particleTexCoords, 0, texCoords, particleTexCoords.length * inst, particleTexCoords.length);
        }
        mBatchTexCoords.setVertexData(texCoords);
    }

    /**
     * factor is the time parameter of the motion formula, rotFactor scales each particle's
     * rotation values, and x, y, z offset every particle. With an empty list nothing is drawn,
     * though the batch program and GL state are still set.
     */
    public void drawParticles(List<Particle> particleList, float x, float y, float z, float scale, float factor,
                                 float rotFactor, float red, float green, float blue, float alpha) {
        // Setup batch rendering
        mBatchShader.useProgram();
        mBatchShader.setTextureUnit(0);
        mBatchShader.setPositions(mBatchVertices);
        mBatchShader.setTextureCoordinates(mBatchTexCoords);

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        OGLRenderer.setCullFace(false);
        OGLRenderer.setDepthReadOnly();
        OGLRenderer.setBlend(true);

        // Draw particles in instanced batches
        final int particlesBatchSize = (particleList.size() / BATCH_SIZE);
        for (int batch=0; batch<particlesBatchSize; ++batch) {
            float[] mvpMatrices = new float[16 * BATCH_SIZE];
            // multiplyMM's result must not overlap an operand, so view * model goes here first.
            float[] viewModel = new float[16];
            for(int instance=0; instance<BATCH_SIZE; ++instance) {
                Particle p = particleList.get(batch*BATCH_SIZE + instance);

                // Make model matrix
                Matrix.setIdentityM(mvpMatrices, instance*16);
                // Position at parameter f from each particle's start, velocity and acceleration is
                // p + v·f + a·f²/2. With X 0, VX 2, AX -2 and factor 1 the offset is 0 + 2 - 1 =
                // 1.
                Matrix.translateM(mvpMatrices, instance*16, x+p.X+p.VX*factor+p.AX*factor*factor/2.f,
                                  y+p.Y+p.VY*factor+p.AY*factor*factor/2.f,
                                  z+p.Z+p.VZ*factor+p.AZ*factor*factor/2.f);

                // Angle in degrees is the particle value × rotFactor × 80, so RX 1 with rotFactor
                // 0.5 gives 40 degrees.
                Matrix.rotateM(mvpMatrices, instance*16, p.RX*rotFactor*80.f, 1, 0, 0);
                Matrix.rotateM(mvpMatrices, instance*16, p.RY*rotFactor*80.f, 0, 1, 0);
                Matrix.rotateM(mvpMatrices, instance*16, p.RZ*rotFactor*80.f, 0, 0, 1);
                Matrix.scaleM(mvpMatrices, instance*16, scale, scale, scale);

                Matrix.multiplyMM(viewModel, 0, OGLRenderer.mViewMatrix, 0, mvpMatrices, instance*16);
                // Each 16-float slot ends as projection × view × model, a finished matrix for one
                // instance.
                Matrix.multiplyMM(mvpMatrices, instance*16, OGLRenderer.mProjectionMatrix, 0, viewModel, 0);
            }

            // Tell shader the model matrices for this batch and draw instanced
            mBatchShader.setMVPMatrices(mvpMatrices, BATCH_SIZE);

            // Rebound every batch because the previous batch's glow pass left the glow texture
            // bound.
            mTexture.bind(GLES20.GL_TEXTURE0); // Set first texture
            mBatchShader.setColor(0.25f+red, 0.25f+green, 0.25f+blue, alpha);
            // 20 × 36 = 720 vertices per call.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, BATCH_SIZE*VERTICES);
            if (Settings.GlowEnabled) {
                mBatchShader.setColor(red, green, blue, alpha/2.667f);

                mGlowTexture.batchBind(); // Switch to second texture
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, BATCH_SIZE*VERTICES);
            }
        }

        // Draw any left over particles normally
        int leftOverParticles = particleList.size() % BATCH_SIZE;
        if(leftOverParticles > 0) {
            // Index of the first particle not drawn above, for example 200 in a list of 202.
            int lastBatchedParticle = (particleList.size() / BATCH_SIZE) * BATCH_SIZE;
            // Switches to the single-cube program and buffers; this must follow the instanced
            // draws because it replaces the program and attributes they used.
            setupBatch();
            for(int i=0; i < leftOverParticles; i++) {
                Particle p = particleList.get(lastBatchedParticle+i);
                // Same position and angle formulas as the instanced path, passed as arguments so
                // draw builds the matrix itself.
                draw(x+p.X+p.VX*factor+p.AX*factor*factor/2.f,
                        y+p.Y+p.VY*factor+p.AY*factor*factor/2.f,
                        z+p.Z+p.VZ*factor+p.AZ*factor*factor/2.f,
                        p.RX*rotFactor*80.f, p.RY*rotFactor*80.f, p.RZ*rotFactor*80.f,
                        red, green, blue, scale, alpha);
            }
        }
    }
}
