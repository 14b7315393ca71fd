/*
 * Draws one dark red line segment between two 3D points with its own small GL program, built from
 * the pick_vert and pick_frag raw shader resources. The constructor compiles and links the program
 * and looks up its handles, so it needs a current GL context. The public draw copies the endpoints
 * into a reused buffer and sets the render state. The private draw then uploads the vertices and
 * an MVP matrix built from OGLRenderer's shared static matrices.
 */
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

public class Line {

	private final int mBytesPerFloat = 4;
	private final int mPositionDataSize = 3;
	
	private final FloatBuffer mPositions;
	
	private int mPositionHandle;
	private int mColorHandle;
	private int mMVPMatrixHandle;
	private int mProgramHandle;
	
	final int VERTICES = 2;

	protected Line(Context activityContext) {
		// A direct buffer in native byte order for two xyz vertices: 2 * 3 * 4 = 24 bytes,
		// overwritten on every draw.
		mPositions = ByteBuffer.allocateDirect(VERTICES * mPositionDataSize * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();

       	final String vertexShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.pick_vert);
    	final String fragmentShader = RawResourceReader.readTextFileFromRawResource(activityContext, R.raw.pick_frag);
		
    	final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
    	final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        
    	mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[] {"a_Position"});
	    mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
	    mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
	    mColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Color");
	}
	
	protected void draw(float x1, float y1, float z1, float x2, float y2, float z2) {
		
		final float[] positions = {x1, y1, z1, x2, y2, z2};
		// put advances the position to 6, so it is rewound for the reads that follow.
		mPositions.put(positions).position(0);
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glUniform4f(mColorHandle, 0.6f, 0.0f, 0.0f, 1.0f);

		// Depth is disabled, so the line is drawn over whatever is already in the frame, and the
		// identity model matrix makes the endpoints world coordinates.
		OGLRenderer.setCullFace(false);
		OGLRenderer.setDepthDisabled();
		OGLRenderer.setBlend(false);
		Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
		draw();
	}
	
	private void draw() { 
		
        // glVertexAttribPointer reads from the buffer's current position, so element 0 must be
        // current.
        mPositions.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        
    	// Builds MVP = projection * view * model in two steps, reusing mMVPMatrix as the
    	// intermediate; the operand order matters because matrix products do not commute.
    	Matrix.multiplyMM(OGLRenderer.mMVPMatrix, 0, OGLRenderer.mViewMatrix, 0, OGLRenderer.mModelMatrix, 0);
        Matrix.multiplyMM(OGLRenderer.mMVPMatrix, 0, OGLRenderer.mProjectionMatrix, 0, OGLRenderer.mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, OGLRenderer.mMVPMatrix, 0);
		
		// Two vertices in GL_LINES mode give exactly one segment.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, VERTICES);
	}
}
