package com.pelrolia.rif.gfx;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelrolia.rif.R;
import com.pelrolia.rif.common.RawResourceReader;
import com.pelrolia.rif.common.ShaderHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one opaque white point through the pick shader, at the position passed to draw.
 */
public class PointSimple {

	/**
	 * How many bytes per float.
	 */
	private final int mBytesPerFloat = 4;

	/**
	 * Size of the position data in elements.
	 */
	private final int mPositionDataSize = 3;

	/**
	 * Holds exactly one vertex (3 floats). It is direct and in native byte order so GL can read it
	 * outside the Java heap.
	 */
	private final FloatBuffer mPositions;

	/** This will be used to pass in the transformation matrix. */
	private int mMVPMatrixHandle;

	/** This will be used to pass in the model position information. */
	private int mPositionHandle;

	/** This will be used to pass in model color information. */
	private int mColorHandle;

	/** This is a handle to our point shading program. */
	private int mProgramHandle;

	/**
	 * Sets both the buffer size and the point count passed to glDrawArrays.
	 */
	final int VERTICES = 1;

	/**
	 * Makes GL calls, so it must run on the thread that holds the current GL context.
	 */
	public PointSimple(Context activityContext)
	{		
		// Initialize the buffers.
		mPositions = ByteBuffer.allocateDirect(VERTICES * mPositionDataSize * mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Load in the vertex shader.
		final String vertexShader =
				RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.pick_vert);   		

		// Load in the fragment shader.
		final String fragmentShader =
				RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.pick_frag);

		// Compile the vertex shader.
		int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		// Compile the fragment shader.
		int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		// Create a program object and store the handle to it.
		mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {"a_Position"});

		// Set program handles for point drawing.
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
		mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
		mColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Color");
	}

	public void draw(float x, float y, float z)
	{
		final float[] pos = new float[]{x, y, z};
		// put leaves the position at 3. Rewinding lets the next draw overwrite the vertex instead
		// of overflowing the buffer.
		mPositions.put(pos).position(0);

		// Tell OpenGL to use this program when rendering.
		GLES20.glUseProgram(mProgramHandle);
		
		GLES20.glUniform4f(mColorHandle, 1.0f, 1.0f, 1.0f, 1.0f);
    	
		OGLRenderer.setCullFace(false);
		OGLRenderer.setDepthTest();
		OGLRenderer.setBlend(false);

		// Replaces the shared model matrix, so the point is placed by x, y and z alone.
		Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
    		
		// Pass in the position information
		mPositions.position(0);
		// This is a client-side array, so GL_ARRAY_BUFFER must be unbound here or the buffer is
		// read as an offset.
		GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mPositions);				
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
		// (which currently contains model * view).
		Matrix.multiplyMM(OGLRenderer.mMVPMatrix, 0, OGLRenderer.mViewMatrix, 0, OGLRenderer.mModelMatrix, 0);

		// This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
		// (which now contains model * view * projection)
		Matrix.multiplyMM(OGLRenderer.mMVPMatrix, 0, OGLRenderer.mProjectionMatrix, 0, OGLRenderer.mMVPMatrix, 0);	            	

		// Upload only after both multiplies, so the uniform holds projection * view * model.
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, OGLRenderer.mMVPMatrix, 0);
				
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, VERTICES);
	}
}
