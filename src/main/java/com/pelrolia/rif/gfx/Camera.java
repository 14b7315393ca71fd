/*
 * Keeps the view matrix aimed at a look point on the plane y = -1. SetView places the eye from the
 * zoom and view-angle settings, shake jitters eye and target together, and scrolling moves the
 * look point within the renderer's bounds. Each update writes the matrix to the static
 * OGLRenderer.mViewMatrix.
 */
package com.pelrolia.rif.gfx;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.pelrolia.rif.Settings;

public class Camera {
	//Rendering
	protected float[] mViewMatrix = new float[16];			//the matrix for the camera, to transform the world
	protected float EyeX = 0; 
	protected float EyeY = 0; 		
	protected float EyeZ = 0; 

	protected float LookX = 0; 
	protected final float LookY = -1f; 
	protected float LookZ = 0;

	protected final float UpX = 0;
	protected final float UpY = 1f; 
	protected final float UpZ = 0;

	protected float LastLookX = 0;
	protected float LastLookZ = 0;
	
	//Parent objects
	private OGLRenderer mRenderer = null;
	
	public Camera(OGLRenderer renderer) {
		mRenderer = renderer;
	}
	
	protected void SetView() {
		// ZoomFactor 0 gives MaxZoomDist and ZoomFactor 100 gives MinZoomDist, with linear steps
		// between.
		float zoom_distance = mRenderer.MaxZoomDist - (mRenderer.MaxZoomDist - mRenderer.MinZoomDist) * Settings.ZoomFactor / 100f;
		// The angle runs from 30 degrees at ViewAngle 0 to 90 at 101 and is converted to radians.
		// For example, ViewAngle 50 gives about 59.7 degrees.
		float view_angle = (30f + Settings.ViewAngle / 101f * 60f) * 0.0174532925f;

		EyeY = -1f + (float)Math.sin(view_angle) * zoom_distance;
		// The horizontal offset is the cosine part of the distance, placed on the opposite side
		// when ReverseView is set.
		EyeZ = LookZ + ((Settings.ReverseView) ? -1 : 1) *zoom_distance * (float)Math.cos(view_angle);
		EyeX = LookX;

		Matrix.setLookAtM(mViewMatrix, 0,
				EyeX, EyeY, EyeZ,
				LookX, LookY, LookZ,
				UpX, UpY, UpZ);

		OGLRenderer.mViewMatrix = mViewMatrix;
	}
	
	protected void shake(float offset) {
		// Each axis gets a random offset in (-offset, offset). Eye and look point move by the same
		// amount, so the view direction stays fixed. The Eye and Look fields are unchanged, so the
		// next SetView removes the shake.
		float xOffset = (float)Math.random() * offset * ((Math.random() > 0.5) ? 1 : -1);
		float yOffset = (float)Math.random() * offset * ((Math.random() > 0.5) ? 1 : -1);
		float zOffset = (float)Math.random() * offset * ((Math.random() > 0.5) ? 1 : -1);
		
		Matrix.setLookAtM(mViewMatrix, 0,
				EyeX + xOffset, EyeY + yOffset, EyeZ + zOffset, //we always look at the view centre
				LookX + xOffset, LookY + yOffset, LookZ + zOffset,
				UpX, UpY, UpZ);
		
		OGLRenderer.mViewMatrix = mViewMatrix;
	}
	
	protected void beginScroll() {
		LastLookX = LookX;
		LastLookZ = LookZ;
	}

	protected void scroll(PointF amount) {
		scrollTo(LookX + amount.x, LookZ + amount.y);
	}

	/**
	 * Screen y scrolls world z, which is why LookZ is clamped to ScrollYMin and ScrollYMax. Only
	 * the look point changes here, so SetView must run before the eye follows.
	 */
	protected void scrollTo(float x, float z) {
		LookX = x;
		LookZ = z;

		if (LookX < mRenderer.ScrollXMin) LookX = mRenderer.ScrollXMin;
		if (LookX > mRenderer.ScrollXMax) LookX = mRenderer.ScrollXMax;

		if (LookZ < mRenderer.ScrollYMin) LookZ = mRenderer.ScrollYMin;
		if (LookZ > mRenderer.ScrollYMax) LookZ = mRenderer.ScrollYMax;
	}
}
