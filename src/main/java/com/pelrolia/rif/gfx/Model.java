package com.pelrolia.rif.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** 
 * Class wrapping VertexBuffer as well as shaders, model matrix and functions for rendering to VBOs.
 *
 */
public class Model 
{
	/** Number of data points per vertex position */
	private final static int mPosDataSize = 3;
	
	/** Count of vertices to execute glDraw on */
	private int mVertexCount;
	
	/** Face culling reset flag */
	private boolean mCullFace = true;
	
	/** Blend reset flag */
	private boolean mBlend = false;
	
	/** Depth test reset flag */
	private boolean mDepthTest = true;
	
	/** Depth read only flag */
	private boolean mDepthReadOnly = false;
	
	/** Depth write only flag */
	private boolean mDepthWriteOnly = false;
	
	/** Shader used by this instance */
	private ShaderProgram.ModelShader mShader;
	
	/** The vbo containing vertex data */
	private VertexBuffer mVBO;

	/** The vertex data array (used before VBOs are generated) */
	private float[] mVertexData;
	
	/** The index array (used before VBOs are generated) */
	private short[] mIndices;

	/** Flag indicating that the MVP matrix must be passed to the shader again */
	private boolean mTransformChanged = true;
	
	/** Model matrix */
	private final float[] mModelMatrix = new float[16];

	/** View matrix */
	private float[] mViewMatrix;
	
	/** Projection matrix */
	private float[] mProjectionMatrix;
	
	/** The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc. */
	private final int mMeshType;	
	
	/** Indexed or non-indexed mesh */
	private final boolean mIndexed;
	
	
	/**
	 * Constructor - creates an indexed model with the given vertices and indices.
	 * 
	 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
	 * @param vertexData the data buffer containing the vertex data 
	 * @param indices	the indices array
	 * @param createVBOs	flag indicating to create vertex VBOs now (otherwise when 
	 * 						createVBOs() is called)
	 */
	public Model(int glMeshType, float[] vertexData, short[] indices, boolean createVBOs)
	{
		// The chained constructor sets mIndexed before setVertices and setIndices run, because
		// both read it to decide which one sets mVertexCount.
		this(glMeshType, createVBOs, true);
		setVertices(vertexData);
		setIndices(indices);
	}
	
	/**
	 * Constructor - creates a non-indexed model with the given vertices.
	 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
	 * @param vertexData the data buffer containing the vertex data (setVertices for more info)
	 * @param createVBOs	flag indicating to create VBOs now (otherwise when createVBOs() is called)
	 */
	public Model(int glMeshType, float[] vertexData, boolean createVBOs)
	{
		this(glMeshType, createVBOs, false);
		setVertices(vertexData);
	}


	/**
	 * Constructor.
	 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
	 * @param createVBOs flag indicating to create VBOs now
	 * @param isIndexed true if vertex indices are used
	 */
	public Model(int glMeshType, boolean createVBOs, boolean isIndexed)
	{
		Matrix.setIdentityM(mModelMatrix, 0);
		mIndexed = isIndexed;
		mMeshType = glMeshType;
		if (createVBOs)
			mVBO = new VertexBuffer(isIndexed);
	}
	
	/**
	 * Constructor - creates a non-indexed model.
	 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
	 * @param createVBOs flag indicating to create VBOs now
	 */
	public Model(int glMeshType, boolean createVBOs)
	{
		this(glMeshType, createVBOs, false);
	}
	
	/**
	 * Constructor. This constructor leaves the VBOs null. 
	 * Must call createVBOs() when we want to enable VBOs.
	 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
	 */
	public Model(int glMeshType)
	{
		this(glMeshType, false, false);
	}
	
	/**
	 * Creates the VBOs and moves any stored vertex and index data into them.
	 * Throws IllegalStateException if the VBOs were already created.
	 */
	public void createVBOs()
	{
		// Creating the buffers a second time throws, so TexturedModel checks the mesh state first.
		if (mVBO != null)
			throw new IllegalStateException("Vertex buffers already created for this model.");
		
		mVBO = new VertexBuffer(mIndexed);
		
		if (mVertexData != null)
			mVBO.setVertexData(mVertexData);
		// Stored indices are moved into the VBO with or without vertex data.
		if (mIndexed && mIndices != null)
			mVBO.setIndiceData(mIndices);
		
		// Once the arrays are dropped, getVertices, getIndices and copyVerts can no longer
		// read the data, and all later updates go to the VBO.
		mVertexData = null;
		mIndices = null;
	}
	
	public void setCullFace(boolean val) { mCullFace = val; }
	public void setBlend(boolean val) { mBlend = val; }
	public void setDepthTest(boolean val) { mDepthTest = val; }
	public void setDepthReadOnly() { mDepthReadOnly = true; mDepthTest = true; mDepthWriteOnly = false; }
	public void setDepthWriteOnly() { mDepthWriteOnly = true; mDepthTest = true; mDepthReadOnly = false; }

	/** Returns number of vertices in this mesh */
	public int getVertexCount() { return mVertexCount; }
	
	/**
	 * If VBOs are created
	 * 
	 *   Sets the vbo data buffer from a running buffer
	 *   
	 *   <br/>For proper behavior the data array should be structured as follows:
	 *   <br/>Position Indices: [vertex1Position],[vertex2Position],[vertex3Position].[vertex4Position]...
	 *   <br/>..where each vertexPosition contains 3 floating point numbers (mPosDataSize=3)
	 *    
	 * <br/>If VBOs are not created yet, then setVertices simply stores data 
	 * in its own array till createVBOs is called.
	 * 
	 * @param vertexData	The new vertex data
	 */
	public void setVertices(float[] vertexData)
	{
		// For a non-indexed mesh the count is floats / 3; for example, 12 floats give 4 vertices.
		// One or two trailing floats are ignored. A null array throws here.
		if (!mIndexed)
			mVertexCount = vertexData.length / mPosDataSize;
		
		if (mVBO == null)
			mVertexData = vertexData;
		else
			mVBO.setVertexData(vertexData);
	}
	
	/** Returns the vertex array, or null once VBOs are created */
	public float[] getVertices()
	{ 
		// Returns null once the VBO exists, even if vertex data was set.
		return mVBO == null ? mVertexData : null;
	}
	
	/**
	 * If VBOs are created sets the VBOs indices data buffer from a running buffer
	 * 
	 *   <br/>For proper behavior the data array should be structured as follows:
	 *   <br/>[poly1vertIdx1],[poly1vertIdx2],[poly1vertIdx3],[poly2vertIdx1],[poly2vertIdx2],...
	 *   
	 *
	 * <br/>If VBOs have not been created yet, then setIndices simply stores data 
	 * in its own array till createVBOs is called.
	 * 
	 * @param indices	The new index data
	 */
	public void setIndices(short[] indices)
	{
		// For an indexed mesh only this method sets mVertexCount, to indices.length; that count
		// of indices is what batchDraw passes to glDrawElements.
		if (mIndexed)
			mVertexCount = indices.length;
		
		if (mVBO == null)
			mIndices = indices;
		else
			mVBO.setIndiceData(indices);
	}
	
	/** Returns the indices array, or null once VBOs are created */
	public short[] getIndices() 
	{ 
		return mVBO == null ? mIndices : null;
	}
	
	/** Returns true if indexed mesh */
	public boolean isIndexed() { return mIndexed; }
	
	/** Returns model matrix */
	public float[] getModelMatrix() { return mModelMatrix; }
	
	/** Sets view matrix to be applied instead of identity matrix during transform calculation */
	public void setViewMatrix(float[] matrix) { mViewMatrix = matrix; mTransformChanged = true; }
	
	/** Sets projection matrix to be applied instead of identity matrix during transform calculation */
	public void setProjectionMatrix(float[] matrix) { mProjectionMatrix = matrix; mTransformChanged = true; }
	
	/**
	 * Sets the shader to be used by this model instance
	 */
	public void setShader(ShaderProgram.ModelShader shader)
	{
		mShader = shader;
	}
	
	public void draw(ShaderProgram.ModelShader shader)
	{
		batchSetup();
		
		batchDraw();
	}
	
	public void batchSetup()
	{
		// State is set on every call because other models change the same shared GL state between
		// draws.
		OGLRenderer.setCullFace(mCullFace);
		OGLRenderer.setBlend(mBlend);
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend function for premultiplied alpha.
		if (mBlend)
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// Turning depth testing off overrides both read-only and write-only. The two setters keep
		// read-only and write-only from both being set.
		if (mDepthTest)
		{
			if (mDepthReadOnly)
				OGLRenderer.setDepthReadOnly();
			else if (mDepthWriteOnly)
				OGLRenderer.setDepthWriteOnly();
			else
				OGLRenderer.setDepthTest();
		}
		else
			OGLRenderer.setDepthDisabled();
		
		// A shader must be set with setShader before any draw, or this line throws.
		mShader.useProgram();
		
		// Before VBOs exist, positions are passed as a client array; after that they come from the
		// buffer.
		if (mVBO == null)
			mShader.setPositions(mVertexData);
		else
			mShader.setPositions(mVBO);
	}
	
	public void batchDraw()
	{
		// set the MVP matrix in the shader
		if (mTransformChanged)
		{
			// The identity view and projection matrices are allocated only once, on the first
			// upload that finds them null.
			if (mViewMatrix == null)
			{
				mViewMatrix = new float[16];
				Matrix.setIdentityM(mViewMatrix, 0);
			}

			if (mProjectionMatrix == null)
			{
				mProjectionMatrix = new float[16];
				Matrix.setIdentityM(mProjectionMatrix, 0);
			}

			// The MVP is uploaded only after translate, scale, rotate, resetTransform,
			// setViewMatrix or setProjectionMatrix. Editing those arrays does not trigger an upload
			// by itself.
			mShader.setMVPMatrix(mModelMatrix, mViewMatrix, mProjectionMatrix);
			mTransformChanged = false;
		}
		
		// draw
		if (mIndexed)
		{
			if (mVBO == null)
			{
				// GL reads client-side indices from a direct buffer in native byte order, at 2
				// bytes per short. This buffer is rebuilt on every draw.
				ShortBuffer indicesBuffer = ByteBuffer.allocateDirect(mIndices.length*2).order(ByteOrder.nativeOrder()).asShortBuffer();
				indicesBuffer.put(mIndices).position(0);
				GLES20.glDrawElements(mMeshType, mVertexCount, GLES20.GL_UNSIGNED_SHORT, indicesBuffer);
			}
			else
				GLES20.glDrawElements(mMeshType, mVertexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		}
		else
			GLES20.glDrawArrays(mMeshType, 0, mVertexCount);
	}
	
	/**
	 * Resets the model matrix by setting it to identity 
	 */
	public void resetTransform()
	{
		mTransformChanged = true;
		Matrix.setIdentityM(mModelMatrix, 0);
	}

	
	/**
	 * Resets the model matrix to identity and sets the view and projection matrices
	 */
	public void resetTransform(float[] viewMatrix, float[] projectionMatrix)
	{
		resetTransform();
		// The caller's arrays are stored by reference. Later edits to them take effect at the next
		// upload.
		mViewMatrix = viewMatrix;
		mProjectionMatrix = projectionMatrix;
	}
	
	
	/**
	 * Translates model on x,y,z axes.
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 */
	public void translate(float x, float y, float z) 
	{
		mTransformChanged = true;
		// android.opengl.Matrix post-multiplies, so the most recent transform call is the first
		// one applied to the vertices.
		Matrix.translateM(mModelMatrix, 0, x, y, z);
	}
	
	
	/**
	 * Scales model based on parameters passed in (expanding or shrinking it).
	 * 
	 * @param x Scale along the x-axis
	 * @param y Scale along the y-axis
	 * @param z Scale along the z-axis
	 */
	public void scale(float x, float y, float z)
	{
		mTransformChanged = true;
		Matrix.scaleM(mModelMatrix, 0, x, y, z);
	}

	/**
	 * Rotates model on x, y or z axes.
	 * 
	 * @param angle in degrees.
	 */
	public void rotate(float angle, float xAxis, float yAxis, float zAxis)
	{
		mTransformChanged = true;
		Matrix.rotateM(mModelMatrix, 0, angle, xAxis, yAxis, zAxis);
	}
	
	/**
	 * Copies the vertices transformed by the model matrix into dest at destOffset.
	 * Each vertex goes through a temporary array with w = 1, so the translation applies and
	 * no multiply writes past its 3 floats.
	 */
	public void copyVerts(float[] dest, int destOffset)
	{
		// The method reads the stored array, so it needs data not yet moved into VBOs.
		float[] vert = new float[4];
		float[] transformed = new float[4];
		vert[3] = 1f;
		for (int i = 0; i < mVertexCount; i++) {
			System.arraycopy(mVertexData, i * 3, vert, 0, 3);
			Matrix.multiplyMV(transformed, 0, mModelMatrix, 0, vert, 0);
			System.arraycopy(transformed, 0, dest, destOffset + i * 3, 3);
		}
	}

	/** Textured model wrapping a Model mesh, which may be shared by several textured models */
	public static class TexturedModel
	{
		/** The Model instance where transform and GPU buffer modifications will be applied */
		private final Model mModel;
		
		/** The vbo containing texture map data */
		private VertexBuffer mTexVBO;
		
		/** The texture used for texture mapping */
		private TextureAtlas mTexture;
		
		/** Texture map (used before VBOs are generated) */
		private float[] mTextureMap;
		
		/**
		 * Constructor - creates an indexed model with texture map.
		 * 
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param vertexData the data buffer containing the vertex data 
		 * @param indices	the indices array
		 * @param createVBOs	flag indicating to create VBOs now (otherwise when 
		 * 						createVBOs() is called)
		 */
		public TexturedModel(int glMeshType, float[] vertexData, short[] indices, TextureAtlas texture, float[] textureMap, boolean createVBOs)
		{
			// Creating mTexVBO before setTextureMap lets the map go straight into the buffer.
			mModel = new Model(glMeshType, vertexData, indices, createVBOs);
			if (createVBOs)
				mTexVBO = new VertexBuffer();
			setTextureMap(textureMap);
			
			mTexture = texture;
		}
		
		/**
		 * Constructor - creates a non-indexed model with texture map.
		 * 
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param vertexData the data buffer containing the vertex data (setVertices for more info)
		 * @param createVBOs	flag indicating to create VBOs now (otherwise when createVBOs() is called)
		 */
		public TexturedModel(int glMeshType, float[] vertexData, TextureAtlas texture, float[] textureMap, boolean createVBOs)
		{
			mModel = new Model(glMeshType, vertexData, createVBOs);
			if (createVBOs)
				mTexVBO = new VertexBuffer();
			setTextureMap(textureMap);
			
			mTexture = texture;
		}

		/**
		 * Constructor - creates a non-indexed model without data
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param createVBOs flag indicating to create VBOs now
		 */
		public TexturedModel(int glMeshType, boolean createVBOs)
		{
			this(glMeshType, createVBOs, false);
		}
		
		/** Constructor - creates a model which doesn't create any VBOs yet */
		public TexturedModel(int glMeshType)
		{
			this(glMeshType, false, false);
		}
		
		/**
		 * Constructor - creates a model without data
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param createVBOs flag indicating to create VBOs now
		 * @param isIndexed true if vertex indices are used
		 */
		public TexturedModel(int glMeshType, boolean createVBOs, boolean isIndexed)
		{
			mModel = new Model(glMeshType, createVBOs, isIndexed);
			if (createVBOs)
				mTexVBO = new VertexBuffer();
		}
		
		/** Constructor - attaches texture map and texture (doesn't create Model separately) */
		public TexturedModel(Model sharedMesh, TextureAtlas texture, 
				float[] textureMap, boolean createVBOs)
		{
			this(sharedMesh, createVBOs);
			setTextureMap(textureMap);
			
			mTexture = texture;
		}
		
		/** 
		 * Constructor - doesn't create a new Model, uses the Model reference passed in 
		 * and only manages its own texture buffer/attributes.
		 */
		public TexturedModel(Model sharedMesh, boolean createVBOs)
		{
			// The mesh is shared, so render state, transforms and view matrices set through this
			// wrapper affect every model using the same mesh.
			mModel = sharedMesh;
			if (createVBOs)
				mTexVBO = new VertexBuffer();
		}
		
		public Model getMesh() { return mModel; }
		
		public void setCullFace(boolean val) { mModel.setCullFace(val); }
		public void setBlend(boolean val) { mModel.setBlend(val); }
		public void setDepthTest(boolean val) { mModel.setDepthTest(val); }
		public void setDepthReadOnly() { mModel.setDepthReadOnly(); }
		public void setDepthWriteOnly() { mModel.setDepthWriteOnly(); }
		
		/**
		 * Creates the mesh VBOs if the mesh still holds vertex data, and creates
		 * the texture map VBO.
		 */
		public void createVBOs()
		{
			// This guard skips mesh VBO creation when the shared mesh has already moved its data
			// into VBOs, which would otherwise throw.
			if (mModel.mVertexData != null) 
				mModel.createVBOs();
			
			// A texture buffer made by the constructor already holds the map, so it is kept.
			if (mTexVBO == null)
				mTexVBO = new VertexBuffer();
			
			if (mTextureMap != null)
				mTexVBO.setVertexData(mTextureMap);
			
			mTextureMap = null;
		}
		
		/**
		 * [if VBOs set up] Updates texture map in VBO.
		 * <br/>If VBOs are not created yet, then setTextureMap simply stores 
		 * the data in its own array till createVBOs is called.
		 * 
		 * @param data 2D texture map of format: 
		 * 	[tex1u], [tex1v], [tex2u], [tex2v], [tex3u], [tex3v].. 
		 */
		public void setTextureMap(float[] data)
		{
			if (mTexVBO == null)
				mTextureMap = data;
			else
				mTexVBO.setVertexData(data);
		}
		
		/** Returns texture map data, or null once VBOs are created */
		public float[] getTextureMap()
		{ 
			return mTexVBO == null ? mTextureMap : null;
		}
		
		/** Sets the texture for the model */
		public void setTexture(TextureAtlas texture) { mTexture = texture; }


		/** Sets shader to be used by this instance */
		public void setShader(ShaderProgram.TexturedModelShader shader)
		{
			mModel.setShader(shader);
		}
		
		public void batchSetup()
		{
			mModel.batchSetup();
			
			// The mesh's shader must be a TexturedModelShader, or this cast throws.
			ShaderProgram.TexturedModelShader shader = (ShaderProgram.TexturedModelShader) mModel.mShader;
			if (mTexVBO == null)
				shader.setTextureCoordinates(mTextureMap);
			else
				shader.setTextureCoordinates(mTexVBO);
			// Unit 0 matches the GL_TEXTURE0 binding below. A texture must be set before drawing.
			shader.setTextureUnit(0);
			mTexture.bind(GLES20.GL_TEXTURE0);
		}
		
		public void batchDraw()
		{
			mModel.batchDraw();
		}
		
		public void draw()
		{
			batchSetup();
			
			batchDraw();
		}
		
		/** Resets the model matrix by setting it to identity */
		public void resetTransform()
		{
			mModel.resetTransform();
		}

		
		/** Resets the model matrix to identity and sets the view and projection matrices */
		public void resetTransform(float[] viewMatrix, float[] projectionMatrix)
		{
			mModel.resetTransform(viewMatrix, projectionMatrix); 
		}
		
		/**
		 * Translates model on x,y,z axes.
		 *
		 * @param x x coordinate
		 * @param y y coordinate
		 * @param z z coordinate
		 */
		public void translate(float x, float y, float z) { mModel.translate(x, y, z); }
		
		/**
		 * Scales model based on parameters passed in (expanding or shrinking it).
		 * 
		 * @param x Scale along the x-axis
		 * @param y Scale along the y-axis
		 * @param z Scale along the z-axis
		 */
		public void scale(float x, float y, float z) { mModel.scale(x, y, z); }

		/**
		 * Rotates model on x, y or z axes.
		 * 
		 * @param angle in degrees.
		 */
		public void rotate(float angle, float xAxis, float yAxis, float zAxis) 
		{ mModel.rotate(angle, xAxis, yAxis, zAxis); }

		public void copyTextureMap(float[] dest, int destOffset)
		{
			// Reads the stored array, so it works only before the texture VBO is created.
			System.arraycopy(mTextureMap, 0, dest, destOffset, mTextureMap.length);
		}
		
		/** Sets view matrix to be applied instead of identity matrix during transform calculation */
		public void setViewMatrix(float[] matrix) { mModel.setViewMatrix(matrix); }
		
		/** Sets projection matrix to be applied instead of identity matrix during transform calculation */
		public void setProjectionMatrix(float[] matrix) { mModel.setProjectionMatrix(matrix); }
	}
	
	/** Textured model drawn with a uniform color */
	public static class UniformTexturedModel extends TexturedModel
	{
		/**
		 * Defaults to opaque white until setColor is called.
		 */
		float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;
		
		/**
		 * Constructor - creates an indexed model with texture map.
		 * 
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param vertexData the data buffer containing the vertex data 
		 * @param indices	the indices array
		 * @param createVBOs	flag indicating to create VBOs now (otherwise when 
		 * 						createVBOs() is called)
		 */
		public UniformTexturedModel(int glMeshType, float[] vertexData, short[] indices, TextureAtlas texture, float[] textureMap, boolean createVBOs)
		{
			super(glMeshType, vertexData, indices, texture, textureMap, createVBOs);
		}
		
		/**
		 * Constructor - creates a non-indexed model with texture map.
		 * 
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param vertexData the data buffer containing the vertex data (setVertices for more info)
		 * @param createVBOs	flag indicating to create VBOs now (otherwise when createVBOs() is called)
		 */
		public UniformTexturedModel(int glMeshType, float[] vertexData, TextureAtlas texture, float[] textureMap, boolean createVBOs)
		{
			super(glMeshType, vertexData, texture, textureMap, createVBOs);
		}

		/**
		 * Constructor - creates a non-indexed model without data
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param createVBOs flag indicating to create VBOs now
		 */
		public UniformTexturedModel(int glMeshType, boolean createVBOs)
		{
			super(glMeshType, createVBOs);
		}
		
		/** Constructor - creates a model which doesn't create any VBOs yet */
		public UniformTexturedModel(int glMeshType)
		{
			super(glMeshType);
		}
		
		/**
		 * Constructor - creates a model without data
		 * @param glMeshType	The type of graphical element to be rendered, e.g. GL_TRIANGLES, GL_POINTS etc.
		 * @param createVBOs flag indicating to create VBOs now
		 * @param isIndexed true if vertex indices are used
		 */
		public UniformTexturedModel(int glMeshType, boolean createVBOs, boolean isIndexed)
		{
			super(glMeshType, createVBOs, isIndexed);
		}
		
		/** Constructor - attaches texture map and texture (doesn't create Model separately) */
		public UniformTexturedModel(Model sharedMesh, TextureAtlas texture, 
				float[] textureMap, boolean createVBOs)
		{
			super (sharedMesh, texture, textureMap, createVBOs);
		}
		
		/** 
		 * Constructor - doesn't create a new Model, uses the Model reference passed in 
		 * and only manages its own texture buffer/attributes.
		 */
		public UniformTexturedModel(Model sharedMesh, boolean createVBOs)
		{
			super (sharedMesh, createVBOs);
		}
		
		/** Sets color used by this instance */
		public void setColor(float red, float green, float blue, float alpha)
		{
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
		}
		
		/**
		 * A shader that is not a UniformTextureShader throws a ClassCastException here.
		 */
		@Override
		public void setShader(ShaderProgram.TexturedModelShader shader)
		{ setShader((ShaderProgram.UniformTextureShader) shader); }

		/** Sets shader to be used by this instance */
		public void setShader(ShaderProgram.UniformTextureShader shader)
		{
			super.setShader(shader);
		}
		
		@Override
		public void batchSetup()
		{
			// The color is set after super.batchSetup because that call activates the shader
			// program.
			super.batchSetup();
			
			ShaderProgram.UniformTextureShader shader = (ShaderProgram.UniformTextureShader) super.mModel.mShader;
			shader.setColor(red, green, blue, alpha);
		}
	}
}
