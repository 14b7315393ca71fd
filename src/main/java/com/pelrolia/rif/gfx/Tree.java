/*
 * Builds one fixed tree mesh in the constructor and draws copies of it with OpenGL ES 2.0. The
 * constructor fills arrays of positions, atlas texture coordinates and per-vertex colors once and
 * wraps each in a VertexBuffer. batchSetup binds the shader, texture and buffers and sets blend,
 * cull and depth state through OGLRenderer. draw then only places the model and issues the draw
 * call, so batchSetup must run before a run of draw calls. The four setters only change flags,
 * which are read at the next batchSetup.
 */
package com.pelrolia.rif.gfx;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * The semi-transparent flag is fixed at construction. It decides both the atlas regions and which
 * shader subtype batchSetup expects, so the shader passed in must match that flag.
 */
public class Tree {
	
	/**
	 * Vertex count given to glDrawArrays: 8*7*3 = 168 vertices, drawn as 56 separate triangles.
	 * Each vertex takes 3 position floats, 2 texture floats and 4 color floats. The arrays must
	 * therefore hold 504, 336 and 672 floats to stay in step with this count.
	 */
	private final int VERTICES = 8*7*3;
	/**
	 * Render-state flags read by batchSetup. By default blending, face culling and depth testing
	 * are on.
	 */
	private boolean mBlending = true;
	private boolean mCullFaces = true;
	private boolean mDepthTest = true;
	/**
	 * When true it overrides mDepthTest, and batchSetup calls OGLRenderer.setDepthWriteOnly
	 * instead.
	 */
	private boolean mIgnoreDepth = false;

	/**
	 * Held as ModelShader, but batchSetup casts it to GradientTextureShader or
	 * ColorGradientModelShader depending on mSemiTransparent. A shader of the wrong subtype fails
	 * there with ClassCastException.
	 */
	private final ShaderProgram.ModelShader mShader;
	private final TextureAtlas mTexture;
	private final VertexBuffer mPositionsBuffer;
	private final VertexBuffer mColorBuffer;
	private final VertexBuffer mTexCoordsBuffer;
	
	/**
	 * Tint and alpha given at construction. The constructor bakes them into the color array, and
	 * the semi-transparent path reads them again in batchSetup to set a uniform color.
	 */
	private boolean mSemiTransparent;
	private float mRed;
	private float mGreen;
	private float mBlue;
	private float mAlpha;
	
	/**
	 * All geometry is computed here once, and no later method rebuilds the buffers. The colors
	 * stay the ones passed in, since the class has no setter for them.
	 */
	protected Tree(ShaderProgram.ModelShader shader, TextureAtlas texture, boolean semiTransparent, float red, float green, float blue, float alpha) {
		
		mShader = shader;
		mTexture = texture;
		mSemiTransparent = semiTransparent;
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mAlpha = alpha;
		
		// trunk first, then the crown
		float positionsCoords[] = {
				0.3F, -1.0F, -0.3F, 0.3F, -1.0F, 0.3F, -0.3F, -1.0F, -0.3F,
				0.3F, -1.0F, 0.3F, -0.3F, -1.0F, 0.3F, -0.3F, -1.0F, -0.3F, 0.3F, -0.6F, -0.3F, 0.3F, -1.0F, -0.3F,
				-0.3F, -0.6F, -0.3F, 0.3F, -1.0F, -0.3F, -0.3F, -1.0F, -0.3F, -0.3F, -0.6F, -0.3F, 0.3F, -0.6F, 0.3F,
				0.3F, -1.0F, 0.3F, 0.3F, -0.6F, -0.3F, 0.3F, -1.0F, 0.3F, 0.3F, -1.0F, -0.3F, 0.3F, -0.6F, -0.3F, -0.3F,
				-0.6F, -0.3F, -0.3F, -1.0F, -0.3F, -0.3F, -0.6F, 0.3F, -0.3F, -1.0F, -0.3F, -0.3F, -1.0F, 0.3F, -0.3F,
				-0.6F, 0.3F, -0.3F, -0.6F, 0.3F, -0.3F, -1.0F, 0.3F, 0.3F, -0.6F, 0.3F, -0.3F, -1.0F, 0.3F, 0.3F, -1.0F,
				0.3F, 0.3F, -0.6F, 0.3F, -0.3F, -0.6F, -0.3F, -0.3F, -0.6F, 0.3F, 0.3F, -0.6F, -0.3F, -0.3F, -0.6F,
				0.3F, 0.3F, -0.6F, 0.3F, 0.3F, -0.6F, -0.3F, -0.414F, 1.0F, 0.414F, -1.0F, 0.6F, 0.414F, -0.414F, 0.6F,
				1.0F, -0.414F, 1.0F, 0.414F, -0.414F, 0.6F, 1.0F, 0.414F, 1.0F, 0.414F, 0.414F, 1.0F, 0.414F, -0.414F,
				0.6F, 1.0F, 0.414F, 0.6F, 1.0F, 0.414F, 1.0F, 0.414F, 0.414F, 0.6F, 1.0F, 1.0F, 0.6F, 0.414F, -1.0F,
				0.6F, 0.414F, -1.0F, -0.2F, 0.414F, -0.414F, 0.6F, 1.0F, -0.414F, 0.6F, 1.0F, -1.0F, -0.2F, 0.414F,
				-0.414F, -0.2F, 1.0F, -0.414F, 0.6F, 1.0F, -0.414F, -0.2F, 1.0F, 0.414F, 0.6F, 1.0F, 0.414F, 0.6F, 1.0F,
				-0.414F, -0.2F, 1.0F, 0.414F, -0.2F, 1.0F, 0.414F, 0.6F, 1.0F, 0.414F, -0.2F, 1.0F, 1.0F, 0.6F, 0.414F,
				1.0F, 0.6F, 0.414F, 0.414F, -0.2F, 1.0F, 1.0F, -0.2F, 0.414F, -1.0F, -0.2F, 0.414F, -0.414F, -0.6F,
				0.414F, -0.414F, -0.2F, 1.0F, -0.414F, -0.2F, 1.0F, -0.414F, -0.6F, 0.414F, 0.414F, -0.2F, 1.0F, 0.414F,
				-0.2F, 1.0F, -0.414F, -0.6F, 0.414F, 0.414F, -0.6F, 0.414F, 0.414F, -0.2F, 1.0F, 0.414F, -0.6F, 0.414F,
				1.0F, -0.2F, 0.414F, -1.0F, 0.6F, -0.414F, -1.0F, 0.6F, 0.414F, -0.414F, 1.0F, -0.414F, -0.414F, 1.0F,
				-0.414F, -1.0F, 0.6F, 0.414F, -0.414F, 1.0F, 0.414F, -0.414F, 1.0F, -0.414F, -0.414F, 1.0F, 0.414F,
				0.414F, 1.0F, -0.414F, 0.414F, 1.0F, -0.414F, -0.414F, 1.0F, 0.414F, 0.414F, 1.0F, 0.414F, 0.414F, 1.0F,
				-0.414F, 0.414F, 1.0F, 0.414F, 1.0F, 0.6F, -0.414F, 1.0F, 0.6F, -0.414F, 0.414F, 1.0F, 0.414F, 1.0F,
				0.6F, 0.414F, -1.0F, 0.6F, -0.414F, -1.0F, -0.2F, -0.414F, -1.0F, 0.6F, 0.414F, -1.0F, 0.6F, 0.414F,
				-1.0F, -0.2F, -0.414F, -1.0F, -0.2F, 0.414F, 1.0F, 0.6F, 0.414F, 1.0F, -0.2F, 0.414F, 1.0F, 0.6F,
				-0.414F, 1.0F, 0.6F, -0.414F, 1.0F, -0.2F, 0.414F, 1.0F, -0.2F, -0.414F, -1.0F, -0.2F, 0.414F, -1.0F,
				-0.2F, -0.414F, -0.414F, -0.6F, 0.414F, -0.414F, -0.6F, 0.414F, -1.0F, -0.2F, -0.414F, -0.414F, -0.6F,
				-0.414F, -0.414F, -0.6F, 0.414F, -0.414F, -0.6F, -0.414F, 0.414F, -0.6F, 0.414F, 0.414F, -0.6F, 0.414F,
				-0.414F, -0.6F, -0.414F, 0.414F, -0.6F, -0.414F, 0.414F, -0.6F, 0.414F, 0.414F, -0.6F, -0.414F, 1.0F,
				-0.2F, 0.414F, 1.0F, -0.2F, 0.414F, 0.414F, -0.6F, -0.414F, 1.0F, -0.2F, -0.414F, 0.414F, 1.0F, -0.414F,
				1.0F, 0.6F, -0.414F, 0.414F, 0.6F, -1.0F, 0.414F, 1.0F, -0.414F, 0.414F, 0.6F, -1.0F, -0.414F, 1.0F,
				-0.414F, -0.414F, 1.0F, -0.414F, 0.414F, 0.6F, -1.0F, -0.414F, 0.6F, -1.0F, -0.414F, 1.0F, -0.414F,
				-0.414F, 0.6F, -1.0F, -1.0F, 0.6F, -0.414F, 1.0F, 0.6F, -0.414F, 1.0F, -0.2F, -0.414F, 0.414F, 0.6F,
				-1.0F, 0.414F, 0.6F, -1.0F, 1.0F, -0.2F, -0.414F, 0.414F, -0.2F, -1.0F, 0.414F, 0.6F, -1.0F, 0.414F,
				-0.2F, -1.0F, -0.414F, 0.6F, -1.0F, -0.414F, 0.6F, -1.0F, 0.414F, -0.2F, -1.0F, -0.414F, -0.2F, -1.0F,
				-0.414F, 0.6F, -1.0F, -0.414F, -0.2F, -1.0F, -1.0F, 0.6F, -0.414F, -1.0F, 0.6F, -0.414F, -0.414F, -0.2F,
				-1.0F, -1.0F, -0.2F, -0.414F, 1.0F, -0.2F, -0.414F, 0.414F, -0.6F, -0.414F, 0.414F, -0.2F, -1.0F,
				0.414F, -0.2F, -1.0F, 0.414F, -0.6F, -0.414F, -0.414F, -0.2F, -1.0F, -0.414F, -0.2F, -1.0F, 0.414F,
				-0.6F, -0.414F, -0.414F, -0.6F, -0.414F, -0.414F, -0.2F, -1.0F, -0.414F, -0.6F, -0.414F, -1.0F, -0.2F,
				-0.414F
		};
		
		// Vertices are listed as x, y, z triples, three per triangle, and every coordinate lies
		// between -1 and 1. The trunk comes first as a closed box with x and z at ±0.3 and y from
		// -1.0 to -0.6: 6 faces of 2 triangles, 36 vertices, starting with the bottom face at y =
		// -1.0. All later vertices belong to the crown.
		mPositionsBuffer = new VertexBuffer(positionsCoords);
		
		// set texture coordinates
		final float texCoords[];
		// Three atlas rectangles in texture space: a small square for the trunk, and a square and
		// a triangle for the crown. The semi-transparent flag picks the alpha variants; otherwise
		// the black ones are used.
		final RectF square, triange, squareSml;
		if(!semiTransparent) {
			square = TextureAtlas.TreeAtlas.blackSquare;
			triange = TextureAtlas.TreeAtlas.blackTriangle;
			squareSml = TextureAtlas.TreeAtlas.blackSquareSml;
		} else {
			square = TextureAtlas.TreeAtlas.alphaSquare;
			triange = TextureAtlas.TreeAtlas.alphaTriangle;
			squareSml = TextureAtlas.TreeAtlas.alphaSquareSml;
		}
		// Two floats (u, v) per vertex, in the same vertex order as positionsCoords. The first 36
		// pairs all use squareSml, matching the trunk box. Each crown quad takes six vertices
		// mapped to the rect corners left-top, left-bottom, right-top, then right-top,
		// left-bottom, right-bottom, so its two triangles tile the rect. Each lone crown triangle
		// takes triange's left-top, left-bottom and right-top. If the positions are reordered
		// without keeping this array in step, the texture lands on the wrong faces.
		texCoords = new float[] {
				squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, squareSml.left, squareSml.top, squareSml.left, squareSml.bottom,
				squareSml.right, squareSml.top, squareSml.left, squareSml.bottom, squareSml.left, squareSml.top,
				squareSml.right, squareSml.top, triange.left, triange.top, triange.left, triange.bottom, triange.right,
				triange.top, square.left, square.top, square.left, square.bottom, square.right, square.top,
				square.right, square.top, square.left, square.bottom, square.right, square.bottom, triange.left,
				triange.top, triange.left, triange.bottom, triange.right, triange.top, square.left, square.top,
				square.left, square.bottom, square.right, square.top, square.right, square.top, square.left,
				square.bottom, square.right, square.bottom, square.left, square.top, square.left, square.bottom,
				square.right, square.top, square.right, square.top, square.left, square.bottom, square.right,
				square.bottom, square.left, square.top, square.left, square.bottom, square.right, square.top,
				square.right, square.top, square.left, square.bottom, square.right, square.bottom, triange.left,
				triange.top, triange.left, triange.bottom, triange.right, triange.top, square.left, square.top,
				square.left, square.bottom, square.right, square.top, square.right, square.top, square.left,
				square.bottom, square.right, square.bottom, triange.left, triange.top, triange.left, triange.bottom,
				triange.right, triange.top, square.left, square.top, square.left, square.bottom, square.right,
				square.top, square.right, square.top, square.left, square.bottom, square.right, square.bottom,
				square.left, square.top, square.left, square.bottom, square.right, square.top, square.right, square.top,
				square.left, square.bottom, square.right, square.bottom, square.left, square.top, square.left,
				square.bottom, square.right, square.top, square.right, square.top, square.left, square.bottom,
				square.right, square.bottom, square.left, square.top, square.left, square.bottom, square.right,
				square.top, square.right, square.top, square.left, square.bottom, square.right, square.bottom,
				square.left, square.top, square.left, square.bottom, square.right, square.top, square.right, square.top,
				square.left, square.bottom, square.right, square.bottom, square.left, square.top, square.left,
				square.bottom, square.right, square.top, square.right, square.top, square.left, square.bottom,
				square.right, square.bottom, square.left, square.top, square.left, square.bottom, square.right,
				square.top, square.right, square.top, square.left, square.bottom, square.right, square.bottom,
				square.left, square.top, square.left, square.bottom, square.right, square.top, square.right, square.top,
				square.left, square.bottom, square.right, square.bottom, triange.left, triange.top, triange.left,
				triange.bottom, triange.right, triange.top, square.left, square.top, square.left, square.bottom,
				square.right, square.top, square.right, square.top, square.left, square.bottom, square.right,
				square.bottom, triange.left, triange.top, triange.left, triange.bottom, triange.right, triange.top,
				square.left, square.top, square.left, square.bottom, square.right, square.top, square.right, square.top,
				square.left, square.bottom, square.right, square.bottom, square.left, square.top, square.left,
				square.bottom, square.right, square.top, square.right, square.top, square.left, square.bottom,
				square.right, square.bottom, square.left, square.top, square.left, square.bottom, square.right,
				square.top, square.right, square.top, square.left, square.bottom, square.right, square.bottom,
				triange.left, triange.top, triange.left, triange.bottom, triange.right, triange.top, square.left,
				square.top, square.left, square.bottom, square.right, square.top, square.right, square.top, square.left,
				square.bottom, square.right, square.bottom, triange.left, triange.top, triange.left, triange.bottom,
				triange.right, triange.top
		};
		// Built for both flags; batchSetup hands it to whichever shader subtype is in use.
		mTexCoordsBuffer = new VertexBuffer(texCoords);
		
		// brown trunk, crown in the given color
		float colors[] = {
				0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha,
				0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F,
				0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F,
				0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F,
				mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha,
				0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F,
				0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F,
				0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F,
				mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha,
				0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F,
				0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, 0.871F, 0.722F,
				0.529F, mAlpha, 0.871F, 0.722F, 0.529F, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue,
				mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed, mGreen, mBlue, mAlpha, mRed,
				mGreen, mBlue, mAlpha
		};
		
		// Four floats (r, g, b, a) per vertex, in position order. The opening run uses the fixed
		// color (0.871, 0.722, 0.529); the remaining vertices repeat the constructor's red, green
		// and blue, with mAlpha on every vertex. Only the opaque path in batchSetup binds this
		// buffer.
		mColorBuffer = new VertexBuffer(colors);
		
	}
	
	/**
	 * Like the other setters below, this only stores a flag. It has no effect until the next
	 * batchSetup.
	 */
	public void setBlending(boolean val){
		mBlending=val;
	}
	
	public void setCullFaces(boolean val){
		mCullFaces=val;
	}
	
	public void setDepthTest(boolean val){
		mDepthTest=val;
	}
	
	/**
	 * Takes precedence over setDepthTest: while this is true, the depth-test flag is not
	 * consulted.
	 */
	public void setIgnoreDepth(boolean val){
		mIgnoreDepth = val;
	}
	
	/**
	 * Binds everything draw relies on. Run it before draw, and again whenever other drawing has
	 * changed the program or GL state in between. The order is: program, texture on unit 0, the
	 * position attribute, then the path-specific attributes and uniforms, then blend, cull and
	 * depth state. One call can serve many draw calls at different positions.
	 */
	public void batchSetup(){
		
		// Select Program
		mShader.useProgram();
				
		// bind texture
		mTexture.bind(GLES20.GL_TEXTURE0);
		// Both shader paths need positions, so they are set before the branch.
		mShader.setPositions(mPositionsBuffer);
		// The semi-transparent path does not use mColorBuffer. It sends one uniform color for the
		// whole mesh instead of per-vertex colors.
		if(mSemiTransparent){
			ShaderProgram.GradientTextureShader sp = (ShaderProgram.GradientTextureShader) mShader;
			// Unit 0 matches the GL_TEXTURE0 the atlas was bound to above.
			sp.setTextureUnit(0);
			sp.setTextureCoordinates(mTexCoordsBuffer);
			// Each color channel is raised by 0.25 and alpha is left as is. For example, a tree
			// built with (0.2, 0.5, 0.1, 0.6) is sent as (0.45, 0.75, 0.35, 0.6).
			sp.setColor(mRed + 0.25f, mGreen + 0.25f, mBlue + 0.25f, mAlpha);

		}else {
			// Opaque path: the per-vertex colors from the constructor plus the same texture
			// coordinates.
			ShaderProgram.ColorGradientModelShader sp = (ShaderProgram.ColorGradientModelShader) mShader;
			sp.setVertColors(mColorBuffer);
			sp.setTextureUnit(0);
			sp.setTextureCoordinates(mTexCoordsBuffer);
		}
		
		// configure the renderer
		OGLRenderer.setBlend(mBlending);
		// The blend function is set only when blending is on. With blending off, OpenGL ignores
		// the blend function, so there is nothing to set.
		if(mBlending){
			// Premultiplied-alpha blending: result = source + destination × (1 − source alpha).
			// With source alpha 0.25, three quarters of the color behind is kept and the fragment
			// color is added unscaled. Fragment colors are therefore expected to be already
			// multiplied by their alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		OGLRenderer.setCullFace(mCullFaces);
		// Three outcomes: ignore-depth wins; otherwise depth testing is on or off according to
		// mDepthTest.
		if(mIgnoreDepth){
			OGLRenderer.setDepthWriteOnly();
		} else {
			if(mDepthTest){
				OGLRenderer.setDepthTest();
			}else{
				OGLRenderer.setDepthDisabled();
			}
		}

		
	}
	
	/**
	 * Renders this object to the current buffer
	 */
	public void draw(float xPos, float yPos, float zPos) {
		
		// update matrices
		Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
		// The model matrix is OGLRenderer's shared static array. It is reset to identity and then
		// translated, so the tree is only moved, never rotated or scaled, and any earlier content
		// of that matrix is overwritten. The model's vertices span -1 to 1 around the given point.
		Matrix.translateM(OGLRenderer.mModelMatrix, 0, xPos, yPos, zPos);
		// View and projection are read from OGLRenderer as they are at this moment, so they must
		// be set for the frame before draw. All VERTICES vertices are then drawn as triangles from
		// index 0, using the attributes bound in batchSetup.
		mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
		
		
		// Draw the object
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES);
		
	}

}
