/*
 * Builds a full-screen quad once and draws it with whichever shader program a caller has made
 * current. The constructor puts corner positions, texture coordinates and indices into
 * native-order direct buffers, uploads them to three GL buffer objects, and compiles three shader
 * programs whose handles are kept in protected fields. draw binds those buffer objects, points the
 * position attribute and, if asked, the texture attribute at them, and draws six indices. Because
 * it only reads the attribute handles from protected fields, the right program must be in use and
 * those handles set before draw is called.
 */
package com.pelrolia.rif.gfx;

import android.content.Context;
import android.opengl.GLES20;

import com.pelrolia.rif.R;
import com.pelrolia.rif.common.RawResourceReader;
import com.pelrolia.rif.common.ShaderHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Quad {

	protected int mQuadPositionHandle;
	protected int mQuadTextureCoordinateHandle;
	protected int mQuadTextureHandle;
	protected int mQuadTextureHandle2;

	private final int BYTES_PER_FLOAT = 4;
	private final int BYTES_PER_SHORT = 2;
	private final int mPositionDataSize = 3;
	private final int mTextureCoordinateDataSize = 2;
	private int mPositionsBufferIdx;
	private int mTexCoordsBufferIdx;
	private int mIndicesBufferIdx;

	protected int mCRProgramHandle;
	protected int mQuadPixelSizeHandle;

	protected int mBlurProgramHandle;
	protected int mBlurTextureHandle;
	protected int mBlurPixelSizeHandle;
	protected int mBlurIsVerticalHandle;

	protected int mBlendProgramHandle;

	protected Quad(Context activityContext) {

		// Corners span -1 to 1 on x and y at z 0, so with no matrix applied the quad fills the
		// whole viewport.
		final float[] quadPositionData = new float[]
				{
						1.0f, 1.0f, 0.0f,
						-1.0f, 1.0f, 0.0f,
						-1.0f, -1.0f, 0.0f,
						1.0f, -1.0f, 0.0f
				};

		// Each pair matches the corner above it, mapping (1,1) to texture (1,1) and (-1,-1) to
		// (0,0), so the full texture covers the quad.
		final float[] quadTextureCoordinateData = new float[]
				{
						1.0f, 1.0f,
						0.0f, 1.0f,
						0.0f, 0.0f,
						1.0f, 0.0f
				};

		// Two triangles share the diagonal from corner 0 to corner 2; traced from +z both wind
		// counter-clockwise, which decides whether they survive the culling that draw turns on.
		final short[] quadIndicesData = new short[]
				{
						0, 1, 2,
						0, 2, 3
				};

		final FloatBuffer quadPositions = ByteBuffer.allocateDirect(quadPositionData.length * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		// put leaves the position at the end of the buffer; glBufferData reads from the current
		// position, so it is rewound to 0 first.
		quadPositions.put(quadPositionData).position(0);

		final FloatBuffer quadTextureCoordinates = ByteBuffer.allocateDirect(quadTextureCoordinateData.length * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		quadTextureCoordinates.put(quadTextureCoordinateData).position(0);

		final ShortBuffer quadIndices = ByteBuffer.allocateDirect(quadIndicesData.length * BYTES_PER_SHORT)
				.order(ByteOrder.nativeOrder()).asShortBuffer();

		quadIndices.put(quadIndicesData).position(0);

		String vertexShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.color_removal_vert);
		String fragmentShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.color_removal_frag);

		int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		mCRProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {"a_Position"});    		

		vertexShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.blur_vert);
		fragmentShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.blur_frag);

		vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		mBlurProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {"a_Position", "a_TexCoordinate"});    		

		vertexShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.blend_vert);
		fragmentShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.blend_frag);

		vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		mBlendProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {"a_Position"});    		

		// These GL calls need a current GL context, so the constructor must run on the rendering
		// thread.
		final int buffers[] = new int[3];
		GLES20.glGenBuffers(3, buffers, 0);
		mPositionsBufferIdx = buffers[0];
		mTexCoordsBufferIdx = buffers[1];
		mIndicesBufferIdx = buffers[2];

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mPositionsBufferIdx);
		// Size is in bytes: 12 floats times 4 gives 48; the texture data gives 8 times 4, 32; the
		// indices give 6 times 2, 12.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quadPositions.capacity()*BYTES_PER_FLOAT, quadPositions, GLES20.GL_STATIC_DRAW);  	

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexCoordsBufferIdx);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quadTextureCoordinates.capacity()*BYTES_PER_FLOAT, quadTextureCoordinates, GLES20.GL_STATIC_DRAW);  	

		// Unbinding keeps later glVertexAttribPointer calls that pass client-side arrays from
		// being read as offsets into this buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndicesBufferIdx);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, quadIndices.capacity()*BYTES_PER_SHORT, quadIndices, GLES20.GL_STATIC_DRAW);  	

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	protected void draw(boolean uses_tex_coords)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mPositionsBufferIdx);					
		GLES20.glEnableVertexAttribArray(mQuadPositionHandle);		
		// With a buffer bound, the last argument is a byte offset into it rather than a client
		// array.
		GLES20.glVertexAttribPointer(mQuadPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexCoordsBufferIdx);
		// When false, the texture buffer is bound but no attribute reads from it.
		if (uses_tex_coords) {	    	    	
			GLES20.glEnableVertexAttribArray(mQuadTextureCoordinateHandle);		    	    	
			GLES20.glVertexAttribPointer(mQuadTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 0, 0);
		}

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndicesBufferIdx);

		OGLRenderer.setCullFace(true);
		OGLRenderer.setDepthDisabled();
		OGLRenderer.setBlend(false);

		// The count 6 and GL_UNSIGNED_SHORT match the six short indices uploaded to the bound
		// element buffer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0); 

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

}
