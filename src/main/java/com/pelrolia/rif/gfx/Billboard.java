/*
 * Draws a textured quad spanning -1 to 1 in x and y at z 0, built from two triangles. Texture
 * coordinates are inset by the four padding fractions. draw() binds the shader, texture unit 0 and
 * both buffers, and turns off culling, depth and blending before drawing.
 */
package com.pelrolia.rif.gfx;

import android.opengl.GLES20;

public class Billboard {
	private final int VERTEX_COUNT = 6;
	
	private final ShaderProgram.BillboardShader mShader;
	private final TextureAtlas mTexture;
	private final VertexBuffer mPositionsBuffer;
	private final VertexBuffer mTexCoordsBuffer;
	
	protected Billboard(ShaderProgram.BillboardShader shader, TextureAtlas texture, 
			float texturePaddingLeft, float texturePaddingTop, float texturePaddingRight, float texturePaddingBottom) {
		mShader = shader;
		mTexture = texture;
		
		// Two triangles of three vertices each, six in total, matching VERTEX_COUNT.
		mPositionsBuffer = new VertexBuffer(new float[] {
				-1f, -1f, 0f,
				-1f, 1f, 0f,
				1f, -1f, 0f,
				
				-1f, 1f, 0f,
				1f, 1f, 0f,
				1f, -1f, 0f
		});
		
		// V is flipped: bottom corners (y = -1) get 1 - bottomPadding and top corners get
		// topPadding. For example, left 0.1 and right 0.2 give u from 0.1 to 0.8.
		mTexCoordsBuffer = new VertexBuffer(new float[] {
				0f + texturePaddingLeft, 1f - texturePaddingBottom,
				0f + texturePaddingLeft, 0f + texturePaddingTop,
				1f - texturePaddingRight, 1f - texturePaddingBottom,
				
				0f + texturePaddingLeft, 0f + texturePaddingTop,
				1f - texturePaddingRight, 0f + texturePaddingTop,
				1f - texturePaddingRight, 1f - texturePaddingBottom
		});
	}
	
	protected void draw() {
		mShader.useProgram();
		
		mShader.setTextureUnit(0);
		mTexture.bind(GLES20.GL_TEXTURE0);
		
		mShader.setPositions(mPositionsBuffer);
		mShader.setTextureCoordinates(mTexCoordsBuffer);
		
		OGLRenderer.setCullFace(false);
		OGLRenderer.setDepthDisabled();
		
		OGLRenderer.setBlend(false);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTEX_COUNT);
	}
}
