/*
 * Compiles and links a vertex and fragment shader pair, from raw resource text or from source
 * strings, into a GL program and looks up attribute and uniform locations by name. ModelShader
 * adds u_MVPMatrix and a_Position, TexturedModelShader adds a sampler and texture coordinates, and
 * the leaf classes pick resources and add colour inputs. BillboardShader and
 * UniformTextureInstanceShader extend the base directly. Each subclass prepends its attribute
 * names to the list passed up the chain and enables its attributes once in its constructor.
 * Uniform setters write to the current program, so useProgram must come first, and every
 * constructor needs a current GL context.
 */
package com.pelrolia.rif.gfx;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.pelrolia.rif.R;
import com.pelrolia.rif.common.RawResourceReader;
import com.pelrolia.rif.common.ShaderHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ShaderProgram {

    static final int BYTES_PER_FLOAT = 4;

    private final int mProgramHandle;

    /**
     * Copies data into a direct, native-order float buffer and rewinds its position to 0, the form
     * glVertexAttribPointer reads client-side arrays from. A new buffer is allocated on every
     * call, so each float[] setter below allocates once per call.
     */
    private static FloatBuffer getBuffer(float[] data) {
        final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(data.length
                * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(data)).position(0);
        return vertexBuffer;
    }

    /**
     * Returns a new array one element longer, with val first and the input shifted right. For
     * example, {"a_Color"} with "a_TexCoordinate" gives {"a_TexCoordinate", "a_Color"}. The input
     * array is left unmodified, and a null array throws NullPointerException.
     */
    private static String[] prependToArray(String[] array, String val) {
        String[] ret = new String[array.length + 1];
        System.arraycopy(array, 0, ret, 1, array.length);
        ret[0] = val;

        return ret;
    }

    public ShaderProgram(Context context, int vertexShaderResID, int fragmentShaderResID, String[] explicitAttributes) {
        this(RawResourceReader.readTextFileFromRawResource(context, vertexShaderResID),
                RawResourceReader.readTextFileFromRawResource(context, fragmentShaderResID), explicitAttributes);
    }

    /**
     * Compiles each stage and links them, passing explicitAttributes through as given. The
     * resulting handle is what every location lookup and useProgram refer to.
     */
    public ShaderProgram(String vertexShaderCode, String fragmentShaderCode, String[] explicitAttributes) {
        final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, explicitAttributes);
    }

    public int getProgramHandle() {
        return mProgramHandle;
    }

    public void useProgram() {
        // Set the current program objects
        GLES20.glUseProgram(mProgramHandle);
    }

    /**
     * When the program has no active attribute of that name, this logs an error and returns -1
     * rather than throwing, so callers go on using the -1.
     */
    public int getAttributeHandle(String attributeName) {
        int ret = GLES20.glGetAttribLocation(mProgramHandle, attributeName);
        if (ret == -1) {
            Log.e("ShaderProgram", "Invalid attribute : " + attributeName);
        }
        return ret;
    }

    /**
     * Behaves like getAttributeHandle but for uniforms. GL ignores glUniform calls made with
     * location -1, so a misspelled or optimised-out uniform shows up only in this log.
     */
    public int getUniformHandle(String uniformName) {
        int ret = GLES20.glGetUniformLocation(mProgramHandle, uniformName);
        if (ret == -1) {
            Log.e("ShaderProgram", "Invalid uniform : " + uniformName);
        }
        return ret;
    }

    @SuppressWarnings("WeakerAccess")
    public static abstract class ModelShader extends ShaderProgram {
        /**
         * Field initializers run only after the superclass constructor returns, so these lookups
         * hit the already linked program. The same ordering means mPositionHandle is set before
         * the constructor body enables it.
         */
        private final int mMVPMatrixHandle = getUniformHandle("u_MVPMatrix");
        private final int mPositionHandle = getAttributeHandle("a_Position");

        public ModelShader(Context context, int vertexShaderResID, int fragmentShaderResID, String[] explicitAttributes) {
            // a_Position goes to the front, ahead of any names added by subclasses.
            // ColorGradientModelShader, for example, ends up passing {"a_Position",
            // "a_TexCoordinate", "a_Color"}.
            super(context, vertexShaderResID, fragmentShaderResID, prependToArray(explicitAttributes, "a_Position"));
            // In GLES 2.0, an enabled vertex attribute array is context state rather than program
            // state, so it stays enabled after other programs are made current.
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }

        /**
         * Builds projection × view × model, with view × model computed first. New 16-float arrays
         * are allocated on every call; multiplyMM's result must not overlap an operand.
         */
        public void setMVPMatrix(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
            float[] mvpMatrix = new float[16];
            float[] viewModel = new float[16];
            Matrix.multiplyMM(viewModel, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModel, 0);
            // transpose is false because android.opengl.Matrix stores matrices in column-major
            // order, which is the order GL expects.
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        }

        /**
         * Reads three tightly packed floats per vertex (stride 0) from a fresh client-side copy of
         * the array.
         */
        public void setPositions(float[] vertices) {
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, getBuffer(vertices));
        }

        /**
         * Uses the same three-float layout as the array overload, but reads from the VertexBuffer
         * without the getBuffer allocation.
         */
        public void setPositions(VertexBuffer vbo) {
            vbo.bindToAttribute(mPositionHandle, 3);
        }
    }

    @SuppressWarnings("unused")
    public static abstract class TexturedModelShader extends ModelShader {
        private final int mTextureUniformHandle = getUniformHandle("u_Texture");
        private final int mTextureCoordinateHandle = getAttributeHandle("a_TexCoordinate");

        public TexturedModelShader(Context context, int vertexShaderResID, int fragmentShaderResID, String[] explicitAttributes) {
            // Prepending here and again in ModelShader gives a_Position, then a_TexCoordinate,
            // then the subclass's own names.
            super(context, vertexShaderResID, fragmentShaderResID, prependToArray(explicitAttributes, "a_TexCoordinate"));
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        }

        /**
         * Takes a texture unit index (0 for GL_TEXTURE0), not a texture handle.
         */
        public void setTextureUnit(int unit) {
            GLES20.glUniform1i(mTextureUniformHandle, unit);
        }

        public void setTextureCoordinates(float[] textureMap) {
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, getBuffer(textureMap));
        }

        public void setTextureCoordinates(VertexBuffer vbo) {
            vbo.bindToAttribute(mTextureCoordinateHandle, 2);
        }
    }

    @SuppressWarnings("unused")
    public static class UniformModelShader extends ModelShader {
        private final int mColorHandle = getUniformHandle("u_Color");

        public UniformModelShader(Context context) {
            super(context, R.raw.pick_vert, R.raw.pick_frag, new String[0]);
        }

        public void setColor(float red, float green, float blue, float alpha) {
            GLES20.glUniform4f(mColorHandle, red, green, blue, alpha);
        }
    }

    @SuppressWarnings("unused")
    public static class UniformTextureShader extends TexturedModelShader {
        private final int mColorHandle = getUniformHandle("u_Color");

        public UniformTextureShader(Context context) {
            super(context, R.raw.cube_vert, R.raw.cube_frag, new String[0]);
        }

        public void setColor(float r, float g, float b, float a) {
            GLES20.glUniform4f(mColorHandle, r, g, b, a);
        }
    }

    /**
     * Differs from UniformTextureShader only in its vertex shader resource.
     */
    @SuppressWarnings("unused")
    public static class GradientTextureShader extends TexturedModelShader {
        private final int mColorHandle = getUniformHandle("u_Color");

        public GradientTextureShader(Context context) {
            super(context, R.raw.cube_light_vert, R.raw.cube_frag, new String[0]);
        }

        public void setColor(float r, float g, float b, float a) {
            GLES20.glUniform4f(mColorHandle, r, g, b, a);
        }
    }

    @SuppressWarnings("unused")
    public static class ColorGradientModelShader extends TexturedModelShader {
        private final int mVertColorsHandle = getAttributeHandle("a_Color");

        public ColorGradientModelShader(Context context) {
            super(context, R.raw.color_light_vert, R.raw.cube_frag, new String[]{"a_Color"});
            GLES20.glEnableVertexAttribArray(mVertColorsHandle);
        }

        /**
         * Four floats per vertex, one RGBA colour each, matched to positions by vertex index.
         */
        public void setVertColors(float[] vertColors) {
            GLES20.glVertexAttribPointer(mVertColorsHandle, 4, GLES20.GL_FLOAT, false, 0, getBuffer(vertColors));
        }

        public void setVertColors(VertexBuffer vbo) {
            vbo.bindToAttribute(mVertColorsHandle, 4);
        }
    }

    @SuppressWarnings("unused")
    public static class VertColorModelShader extends ModelShader {
        private final int mVertColorsHandle = getAttributeHandle("a_Color");

        public VertColorModelShader(Context context) {
            super(context, R.raw.color_map_vert, R.raw.pick_frag, new String[]{"a_Color"});
            GLES20.glEnableVertexAttribArray(mVertColorsHandle);
        }

        public void setVertColors(float[] vertColors) {
            GLES20.glVertexAttribPointer(mVertColorsHandle, 4, GLES20.GL_FLOAT, false, 0, getBuffer(vertColors));
        }

        public void setVertColors(VertexBuffer vbo) {
            vbo.bindToAttribute(mVertColorsHandle, 4);
        }
    }

    public static class GradientModelShader extends ModelShader {
        private final int mColorHandle = getUniformHandle("u_Color");

        public GradientModelShader(Context context) {
            super(context, R.raw.cube_light_vert, R.raw.cube_frag_color, new String[0]);
        }

        public void setColor(float red, float green, float blue, float alpha) {
            GLES20.glUniform4f(mColorHandle, red, green, blue, alpha);
        }
    }

    /**
     * Has positions and texture coordinates but looks up no MVP uniform here. The attribute names
     * are listed in full because nothing in this branch prepends them.
     */
    public static class BillboardShader extends ShaderProgram {
        private final int mPositionHandle = getAttributeHandle("a_Position");
        private final int mTextureUniformHandle;
        private final int mTextureCoordinateHandle;

        public BillboardShader(Context context) {
            super(context, R.raw.billboard_vert, R.raw.billboard_frag, new String[] {"a_Position", "a_TexCoordinate"});
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            // Looked up in the constructor body, after super has linked the program, just as the
            // field initializer for mPositionHandle is.
            mTextureUniformHandle = getUniformHandle("u_Texture");
            mTextureCoordinateHandle = getAttributeHandle("a_TexCoordinate");
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        }

        public void setPositions(float[] vertices) {
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, getBuffer(vertices));
        }

        public void setPositions(VertexBuffer vbo) {
            vbo.bindToAttribute(mPositionHandle, 3);
        }

        public void setTextureUnit(int unit) {
            GLES20.glUniform1i(mTextureUniformHandle, unit);
        }

        public void setTextureCoordinates(float[] textureMap) {
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, getBuffer(textureMap));
        }

        public void setTextureCoordinates(VertexBuffer vbo) {
            vbo.bindToAttribute(mTextureCoordinateHandle, 2);
        }
    }

    /**
     * Substitutes the instance count for the first INSTANCE_COUNT in the vertex source before
     * compiling, which fixes the count for each object. If the token is absent, the source
     * compiles unchanged.
     */
    public static class UniformTextureInstanceShader extends ShaderProgram {
        private final int mMVPMatrixHandle = getUniformHandle("ua_MVPMatrix");
        private final int mPositionHandle = getAttributeHandle("a_Position");
        private final int mTextureUniformHandle;
        private final int mTextureCoordinateHandle;
        private final int mColorHandle;

        public UniformTextureInstanceShader(Context context, int instances) {
            super(RawResourceReader.readTextFileFromRawResource(context, R.raw.cube_inst_vert)
                            .replaceFirst("INSTANCE_COUNT", String.valueOf(instances)),
                    RawResourceReader.readTextFileFromRawResource(context, R.raw.cube_frag),
                    new String[]{"a_Position", "a_TexCoordinate"});
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            mTextureUniformHandle = getUniformHandle("u_Texture");
            mTextureCoordinateHandle = getAttributeHandle("a_TexCoordinate");
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

            mColorHandle = getUniformHandle("u_Color");
        }

        /**
         * Positions here take four floats per vertex, not the three used by ModelShader.
         */
        public void setPositions(float[] vertices) {
            GLES20.glVertexAttribPointer(mPositionHandle, 4, GLES20.GL_FLOAT, false, 0, getBuffer(vertices));
        }

        public void setPositions(VertexBuffer vbo) {
            vbo.bindToAttribute(mPositionHandle, 4);
        }

        public void setColor(float red, float green, float blue, float alpha) {
            GLES20.glUniform4f(mColorHandle, red, green, blue, alpha);
        }

        public void setTextureUnit(int unit) {
            GLES20.glUniform1i(mTextureUniformHandle, unit);
        }

        public void setTextureCoordinates(float[] textureMap) {
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, getBuffer(textureMap));
        }

        public void setTextureCoordinates(VertexBuffer vbo) {
            vbo.bindToAttribute(mTextureCoordinateHandle, 2);
        }

        /**
         * Uploads count consecutive 16-float matrices from the start of the array; a count of 3
         * reads floats 0 to 47.
         */
        public void setMVPMatrices(float[] matrices, int count) {
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, count, false, matrices, 0);
        }
    }
}
