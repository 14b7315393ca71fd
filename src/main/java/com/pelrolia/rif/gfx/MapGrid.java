/*
 * Builds and draws a flat grid of square tiles, one per world cell, on the plane where the second
 * coordinate is -1. In pick mode every cell is drawn with its coordinates encoded as a vertex
 * color. Otherwise only explored cells whose value is not 1 are drawn, textured from an atlas and
 * blended. Geometry is rebuilt lazily: updateMapSize and updateMapVisibility only set flags, and
 * the next draw regenerates the vertices and then the matching color or texture data before
 * rendering.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.World;

public class MapGrid {
	
	/**
	 * Vertices actually written by generateVertices; the draw call uses this count, so unused
	 * array space at the tail is never drawn.
	 */
	private int mVertexCount;
	private boolean mMapSizeUpdate;
	private boolean mMapVisibilityUpdate;
	private final boolean mPickMap;
	
	private final VertexBuffer mColorBuffer;
	private final VertexBuffer mPositionsBuffer;
	private final VertexBuffer mTexCoordsBuffer;
	
	private final ShaderProgram.ModelShader mShader;
	private final TextureAtlas.TilesAtlas mTexture;
	
	protected MapGrid(ShaderProgram.ModelShader shader, boolean pickMap, TextureAtlas.TilesAtlas texture) {
		mShader = shader;
		mPickMap = pickMap;
		mTexture = texture;
		mPositionsBuffer = new VertexBuffer();
		// Only the attribute buffer this mode uses is allocated; the other stays null.
		if (mPickMap) {
			mColorBuffer = new VertexBuffer();
			mTexCoordsBuffer = null;
		} else {
			mTexCoordsBuffer = new VertexBuffer();
			mColorBuffer = null;
		}
		// Starts true so that the first draw builds the geometry.
		mMapSizeUpdate = true;
	}
	
	public void updateMapSize() {
		mMapSizeUpdate = true;
	}
	
	public void updateMapVisibility() {
		mMapVisibilityUpdate = true;
	}
	
	private void generateVertices(World world, Player uiPlayer, boolean visibleOnly) {
		// Visible tiles overlap slightly; pick map tiles must not
		final float tileHud = mPickMap ? 0 : 0.0335f;
		// Cells are 2 units wide and centred on the origin: with an xDim of 4 the centres are -3,
		// -1, 1 and 3.
		final float xMin = -(world.getXDim()) + 1;
		final float yMin = -(world.getYDim()) + 1;
		// Allocates room for 6 vertices of 3 floats for every cell, even when cells are skipped.
		final float positions[] = new float[world.getXDim() * world.getYDim() * 6 * 3];
		int posIndex = 0;
		for (int x = 0; x < world.getXDim(); x++) {
			for (int y = 0; y < world.getYDim(); y++) {
				Point cell = new Point(x, y);
				// This skip test must stay identical to the one in generateTextureMap, or the
				// texture coordinates would fall out of step with the vertices.
				if (visibleOnly && (world.getCellValue(cell) == 1 || (!Game.DEBUG_MODE && !world.isExplored(cell, uiPlayer)))) {
					continue;
				}
				final float cx = xMin + x * 2.0f;
				final float cy = yMin + y * 2.0f;

				// Two triangles per cell, corners (-,-), (-,+), (+,-), then (-,+), (+,+), (+,-),
				// each widened by tileHud.
				positions[posIndex++] = cx - 1.0f - tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy - 1.0f - tileHud;
				positions[posIndex++] = cx - 1.0f - tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy + 1.0f + tileHud;
				positions[posIndex++] = cx + 1.0f + tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy - 1.0f - tileHud;

				positions[posIndex++] = cx - 1.0f - tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy + 1.0f + tileHud;
				positions[posIndex++] = cx + 1.0f + tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy + 1.0f + tileHud;
				positions[posIndex++] = cx + 1.0f + tileHud;
				positions[posIndex++] = -1;
				positions[posIndex++] = cy - 1.0f - tileHud;
			}
		}		
		mVertexCount = posIndex / 3;
		mPositionsBuffer.setVertexData(positions);
	}

	private void generateColorMap(World world) {
		// Sized from mVertexCount but filled for every cell, so it relies on generateVertices
		// having run first with visibleOnly false.
		final float[] colors = new float[mVertexCount * 4];
		int colorIndex = 0;
		for (int x = 0; x < world.getXDim(); x++) {
			for (int y = 0; y < world.getYDim(); y++) {
				// Cell coordinates are encoded into the color for picking
				final float red = (float)(x / 16) / 15.0f;
				final float green = (float)(x % 16) / 15.0f;
				final float blue = (float)(y / 16) / 15.0f;
				final float alpha = (float)(y % 16) / 15.0f;
				for (int i = 0; i < 6; i++) {
					colors[colorIndex++] = red;
					colors[colorIndex++] = green;
					colors[colorIndex++] = blue;
					colors[colorIndex++] = alpha;
				}
			}
		}
		mColorBuffer.setVertexData(colors);
	}
	
	private void generateTextureMap(World world, Player uiPlayer) {
		final float[] textures = new float[mVertexCount * 2];
		int textureIndex = 0;
		for (int x = 0; x < world.getXDim(); x++) {
			for (int y = 0; y < world.getYDim(); y++) {
				Point cell = new Point(x, y);
				if (world.getCellValue(cell) == 1 || (!Game.DEBUG_MODE && !world.isExplored(cell, uiPlayer))) {
					continue;
				}
				// The corner order below mirrors the vertex order in generateVertices.
				RectF tex = world.isVisible(cell, uiPlayer) ? TextureAtlas.TilesAtlas.BlackTile : TextureAtlas.TilesAtlas.SemiAlphaTile;

				textures[textureIndex++] = tex.left;
				textures[textureIndex++] = tex.top;
				textures[textureIndex++] = tex.left;
				textures[textureIndex++] = tex.bottom;
				textures[textureIndex++] = tex.right;
				textures[textureIndex++] = tex.top;

				textures[textureIndex++] = tex.left;
				textures[textureIndex++] = tex.bottom;
				textures[textureIndex++] = tex.right;
				textures[textureIndex++] = tex.bottom;
				textures[textureIndex++] = tex.right;
				textures[textureIndex++] = tex.top;
			}
		}
		mTexCoordsBuffer.setVertexData(textures);
	}
	
	public void draw(World world, Player uiPlayer) {
		if (mMapSizeUpdate) {
			mMapSizeUpdate = false;
			if (mPickMap) {
				generateVertices(world, uiPlayer, false);
				generateColorMap(world);
			} else {
				// In texture mode a size change is handled by forcing the visibility rebuild just
				// below in the same call.
				mMapVisibilityUpdate = true;
			}
		}
		if (!mPickMap && mMapVisibilityUpdate) {
			mMapVisibilityUpdate = false;
			generateVertices(world, uiPlayer, true);
			generateTextureMap(world, uiPlayer);
		}
		
		mShader.useProgram();
		mShader.setPositions(mPositionsBuffer);
		
		if (mPickMap) {
			// The cast requires a VertColorModelShader in pick mode and a UniformTextureShader
			// otherwise; any other shader type throws ClassCastException.
			ShaderProgram.VertColorModelShader cs = (ShaderProgram.VertColorModelShader)mShader;
			cs.setVertColors(mColorBuffer);
			OGLRenderer.setCullFace(false);
			OGLRenderer.setDepthDisabled();
			OGLRenderer.setBlend(false);
		} else {
			ShaderProgram.UniformTextureShader ts = (ShaderProgram.UniformTextureShader)mShader;
			ts.setTextureUnit(0);
			ts.setTextureCoordinates(mTexCoordsBuffer);
			ts.setColor(0.33f, 0.33f, 0.33f, 1.0f);
			// Blending with ONE and ONE_MINUS_SRC_ALPHA treats the texture colors as premultiplied
			// by alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			OGLRenderer.setCullFace(false);
			OGLRenderer.setDepthDisabled();
			OGLRenderer.setBlend(true);
			mTexture.bind(GLES20.GL_TEXTURE0);
		}
		
		Matrix.setIdentityM(OGLRenderer.mModelMatrix, 0);
		mShader.setMVPMatrix(OGLRenderer.mModelMatrix, OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
		
    	// Draws only the vertices emitted by the last rebuild, not the whole allocated array.
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);
	}
}
