/*
 * Animates and draws one projectile on a grid of map points through OpenGL models. The constructor
 * builds one textured model per projectile look, all sharing the same texture atlas and shader.
 * setup, setColor, setRuntime and setProjectileType prepare a shot, and setProjectileType must
 * come after setup because setup puts back the laser bolt model. Each draw call turns the time
 * elapsed since its first call into a fraction t of the run time, then places, turns and draws the
 * selected model. With a path, bolts and missiles follow the points and round corners on quarter
 * circles, while beams are drawn as straight runs; with no path the projectile moves in a straight
 * line from start to end.
 */
package com.pelrolia.rif.gfx;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

public class Projectile {
	
	/**
	 * Each value picks a model and scale in setProjectileType; smallMissile and missile share one
	 * model and differ only in scale.
	 */
	public static enum ProjectileType {
		laserBolt,
		dualBolt,
		grenade,
		smallMissile,
		missile,
		miniNuke,
		laserBeam,
		bigBeam,
		dualBeam,
		triBeam
	}
	
	/**
	 * Besides choosing the model, draw reads this only to give a grenade its arc, pitch and spin
	 * on straight-line shots.
	 */
	private ProjectileType mType;
	
	/**
	 * In path mode startPoint acts as the point before path.get(0); endPoint is read only when
	 * path is null.
	 */
	private Point startPoint;
	private Point endPoint;
	/**
	 * A null path selects straight-line motion from startPoint to endPoint.
	 */
	private List<Point> path;
	/**
	 * The colour components are passed to the model on every draw.
	 */
	private float red;
	private float green;
	private float blue;
	private float alpha;
	/**
	 * Zero means not started: draw stamps the clock on its first call, so the animation starts at
	 * the first frame, not at setup.
	 */
	private long startTime = 0;
	/**
	 * Milliseconds that map to t = 1 in draw.
	 */
	private long runTime = 0;
	
	// Animation variables
	private int missileFrame = 0;
	/**
	 * draw passes these to scale as (scaleX, scaleZ, scaleY), so scaleY stretches the model's
	 * length axis and scaleZ its vertical axis.
	 */
	private float scaleX = 1f;
	private float scaleY = 1f;
	private float scaleZ = 1f;
		
	/**
	 * Four open faces in the planes x = ±0.165 and y = ±0.165. Each face has a pointed tip at z =
	 * -0.5, shoulders at z = -0.21875 and a square end at z = 0.415, for 12 triangles in all.
	 */
	private static class MissileProjectileModel extends Model.UniformTexturedModel {
		private static float[] getVertices() {
			// Faces sit 0.085 in from ±0.25, at ±0.165; each tip apex is pushed endOL across the
			// centre axis.
			float sideOL = 0.085f;
			float endOL = 0.025f;
			float ctop = -0.21875f;
			// The body ends at 0.415 rather than 0.5.
			float cbottom = 0.5f - sideOL;
			
			final float[] vertices = new float[] {
					// Nose
			         0.0f, -endOL, -0.5f,
			         -0.25f, 0.25f - sideOL, ctop,
			         0.25f, 0.25f - sideOL, ctop,
			         
			         -0.25f, 0.25f - sideOL, ctop,
			         -0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, ctop,
			         
			         -0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, ctop,        
			         
			         // Nose 2
			         0.0f, endOL, -0.5f,
			         0.25f, -0.25f + sideOL, ctop,
			         -0.25f, -0.25f + sideOL, ctop,
			         
			         -0.25f, -0.25f + sideOL, ctop,
			         0.25f, -0.25f + sideOL, ctop,
			         -0.25f, -0.25f + sideOL, cbottom,
			         
			         -0.25f, -0.25f + sideOL, cbottom,
			         0.25f, -0.25f + sideOL, ctop,
			         0.25f, -0.25f + sideOL, cbottom,      
			         
			         // Left
			         endOL, 0.0f, -0.5f,
			         -0.25f + sideOL, -0.25f, ctop,
			         -0.25f + sideOL, 0.25f, ctop,
			               
			         -0.25f + sideOL, -0.25f, ctop,         
			         -0.25f + sideOL, -0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, ctop,
			               
			         -0.25f + sideOL, -0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, ctop,              
			               
			         // Right
			         -endOL, 0.0f, -0.5f,         
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, -0.25f, ctop,
			               
			         0.25f - sideOL, -0.25f, ctop,
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, -0.25f, cbottom,      
			               
			         0.25f - sideOL, -0.25f, cbottom,
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, 0.25f, cbottom        
			    };
			
			return vertices;
		}
		
		/**
		 * Every face samples the same sprite, tip at the top centre. The shoulder row at 28.125%
		 * of the height matches the geometry, because -0.21875 - (-0.5) = 0.28125 of the unit
		 * length, so the tip is not distorted.
		 */
		private static float[] getTextureMap(RectF textureCoords) {
			float ctop = textureCoords.top + textureCoords.height() * 0.28125f;
			float cbottom = textureCoords.bottom;
			
			final float[] textureMap = new float[]{
					textureCoords.centerX(), textureCoords.top,
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					
					textureCoords.left, ctop,
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.right, ctop,
					textureCoords.left, ctop,
					
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					textureCoords.left, cbottom,
					
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					textureCoords.right, cbottom,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					
					textureCoords.left, ctop,
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.right, ctop,
					textureCoords.left, ctop,
					
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					textureCoords.left, cbottom,
					
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					textureCoords.right, cbottom
			};
			
			return textureMap;
		}
		
		MissileProjectileModel(TextureAtlas texture, RectF textureCoords, ShaderProgram.UniformTextureShader shader) {
			// Blending on and culling off let each open face show from both sides.
			super(4, getVertices(), texture, getTextureMap(textureCoords), true);
			setShader(shader);
			setDepthReadOnly();
			setBlend(true);
			setCullFace(false);
		}
	}
	
	private final MissileProjectileModel mMissile;
	private final MissileProjectileModel mMiniNuke;
	
	/**
	 * Same four open faces as the missile but pointed at both ends, z = -0.5 and z = +0.5, with
	 * the body between ±0.21875, for 16 triangles.
	 */
	private static class GrenadeProjectileModel extends Model.UniformTexturedModel {
		private static float[] getVertices() {
			float sideOL = 0.085f;
			float endOL = 0.025f;
			float ctop = -0.21875f;
			// Mirrors the shoulder to +0.21875 so both cones are equal.
			float cbottom = -ctop;
			
			final float[] vertices = new float[] {
					// Nose
			         0.0f, -endOL, -0.5f,
			         -0.25f, 0.25f - sideOL, ctop,
			         0.25f, 0.25f - sideOL, ctop,		         
			         
			         -0.25f, 0.25f - sideOL, ctop,
			         -0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, ctop,
			         
			         -0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, cbottom,
			         0.25f, 0.25f - sideOL, ctop,        
			         
			         // Nose bottom
			         0.0f, -endOL, 0.5f,
			         0.25f, 0.25f - sideOL, cbottom,
			         -0.25f, 0.25f - sideOL, cbottom,
			         
			         0.0f, endOL, -0.5f,
			         0.25f, -0.25f + sideOL, ctop,
			         -0.25f, -0.25f + sideOL, ctop,
			         
			         -0.25f, -0.25f + sideOL, ctop,
			         0.25f, -0.25f + sideOL, ctop,
			         -0.25f, -0.25f + sideOL, cbottom,
			         
			         -0.25f, -0.25f + sideOL, cbottom,
			         0.25f, -0.25f + sideOL, ctop,
			         0.25f, -0.25f + sideOL, cbottom,
			         
			         // Nose bottom 2
			         0.0f, endOL, 0.5f,
			         -0.25f, -0.25f + sideOL, cbottom,
			         0.25f, -0.25f + sideOL, cbottom,
			         
			         endOL, 0.0f, -0.5f,
			         -0.25f + sideOL, -0.25f, ctop,
			         -0.25f + sideOL, 0.25f, ctop,
			               
			         -0.25f + sideOL, -0.25f, ctop,         
			         -0.25f + sideOL, -0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, ctop,
			               
			         -0.25f + sideOL, -0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, cbottom,
			         -0.25f + sideOL, 0.25f, ctop,
			          		         
			         // Left Bottom
			         endOL, 0.0f, 0.5f,
			         -0.25f + sideOL, 0.25f, cbottom,
			         -0.25f + sideOL, -0.25f, cbottom,
			               
			         -endOL, 0.0f, -0.5f,
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, -0.25f, ctop,		               
			               
			         0.25f - sideOL, -0.25f, ctop,
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, -0.25f, cbottom,
			               
			         0.25f - sideOL, -0.25f, cbottom,
			         0.25f - sideOL, 0.25f, ctop,
			         0.25f - sideOL, 0.25f, cbottom,
			               
			         // Right Bottom
			         -endOL, 0.0f, 0.5f,
			         0.25f - sideOL, -0.25f, cbottom,
			         0.25f - sideOL, 0.25f, cbottom		         
			    };
			
			return vertices;
		}
		
		private static float[] getTextureMap(RectF textureCoords) {
			float ctop = textureCoords.top + textureCoords.height() * 0.28125f;
			// 0.71875 matches the rear shoulder: 0.21875 + 0.5 = 0.71875 of the length, so the
			// rear tip maps to the bottom centre.
			float cbottom = textureCoords.top + textureCoords.height() * 0.71875f;
			
			final float[] textureMap = new float[]{
					textureCoords.centerX(), textureCoords.top,
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					
					textureCoords.left, ctop,
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.centerX(), textureCoords.bottom,
					textureCoords.right, cbottom,
					textureCoords.left, cbottom,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.right, ctop,
					textureCoords.left, ctop,
 
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					textureCoords.left, cbottom,
					
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					textureCoords.right, cbottom,
					
					textureCoords.centerX(), textureCoords.bottom,
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					
					textureCoords.left, ctop,
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.centerX(), textureCoords.bottom,
					textureCoords.right, cbottom,
					textureCoords.left, cbottom,
					
					textureCoords.centerX(), textureCoords.top,
					textureCoords.right, ctop,
					textureCoords.left, ctop,
					
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					textureCoords.left, cbottom,
					
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					textureCoords.right, cbottom,
					
					textureCoords.centerX(), textureCoords.bottom,
					textureCoords.left, cbottom,
					textureCoords.right, cbottom
			};
			
			return textureMap;
		}
		
		GrenadeProjectileModel(TextureAtlas texture, RectF textureCoords, ShaderProgram.UniformTextureShader shader) {
			super(4, getVertices(), texture, getTextureMap(textureCoords), true);
			setShader(shader);		
			setDepthReadOnly();
			setBlend(true);
			setCullFace(false);
		}
	}
	
	private final GrenadeProjectileModel mGrenadeLauncher;
	
	/**
	 * A flat strip in the y = 0 plane, 0.5 wide, drawn as three quads: a front cap, a middle
	 * section stretched to the requested length, and a rear cap.
	 */
	private static class BeamProjectileModel extends Model.UniformTexturedModel {
		/**
		 * The strip covers z from +beamStart to -(beamLength + beamStart), so the beam overhangs
		 * by 0.09375 at each end. Example: length 2 gives clength 1.6875 and z from 0.09375 to
		 * -2.09375.
		 */
		private static float[] getVertices(float beamLength) {
			float beamStart = 0.09375f;		
			float clength = (2 * beamStart + beamLength) - 0.5f;
			// Lengths below 0.3125 clamp here, so the mesh never gets shorter than its two 0.25
			// caps.
			if (clength < 0.0f) clength = 0.0f;
			
			final float[] vertices = new float[] {
					// Outline 1
					-0.25f, 0.0f, 0f + beamStart,
			         -0.25f, 0.0f, -0.25f + beamStart,
			         0.25f, 0.0f, 0f + beamStart,
			         
			         -0.25f, 0.0f, -0.25f + beamStart,
			         0.25f, 0.0f, -0.25f + beamStart,        
			         0.25f, 0.0f, 0f + beamStart,
			         
			         // Inner 1
			         -0.25f, 0.0f, -0.25f + beamStart,
			         -0.25f, 0.0f, -0.25f - clength + beamStart,
			         0.25f, 0.0f, -0.25f + beamStart,
			         
			         -0.25f, 0.0f, -0.25f - clength + beamStart,
			         0.25f, 0.0f, -0.25f - clength + beamStart,
			         0.25f, 0.0f, -0.25f + beamStart,			
			         
			         // Outline 2
			         -0.25f, 0.0f, -0.25f - clength + beamStart,         
			         -0.25f, 0.0f, -0.5f - clength + beamStart,
			         0.25f, 0.0f, -0.25f - clength + beamStart,
			         
			         -0.25f, 0.0f, -0.5f - clength + beamStart,
			         0.25f, 0.0f, -0.5f - clength + beamStart,
			         0.25f, 0.0f, -0.25f - clength + beamStart
			    };
			
			return vertices;
		}
		
		private static float[] getTextureMap(RectF textureCoords) {
			// Splits the sprite at 25% and 75% of its height: the top quarter is the front cap,
			// the middle half stretches along the beam, and the bottom quarter is the rear cap.
			float ctop = (textureCoords.centerY() + textureCoords.top) / 2f;
			float cbottom = (textureCoords.bottom + textureCoords.centerY()) / 2f;
			
			final float[] textureMap = new float[]{
					textureCoords.left, textureCoords.top,
					textureCoords.left, ctop,
					textureCoords.right, textureCoords.top,
					
					textureCoords.left, ctop,
					textureCoords.right, ctop,
					textureCoords.right, textureCoords.top,
					
					textureCoords.left, ctop,
					textureCoords.left, cbottom,
					textureCoords.right, ctop,
					
					textureCoords.left, cbottom,
					textureCoords.right, cbottom,
					textureCoords.right, ctop,
					
					
					textureCoords.left, cbottom,
					textureCoords.left, textureCoords.bottom,
					textureCoords.right, cbottom,
					
					textureCoords.left, textureCoords.bottom,
					textureCoords.right, textureCoords.bottom,
					textureCoords.right, cbottom
			};
			
			return textureMap;
		}
		
		BeamProjectileModel(TextureAtlas texture, RectF textureCoords, ShaderProgram.UniformTextureShader shader) {
			// No vertices are passed here; setBeamLength supplies them, and draw calls it before
			// every beam draw.
			super(4, true);
			setTexture(texture);
			setTextureMap(getTextureMap(textureCoords));
			setShader(shader);
			setDepthReadOnly();
			setBlend(true);
			setCullFace(false);
		}
		
		/**
		 * Rebuilds this model's own vertex array, so each beam model keeps the last length set on
		 * it.
		 */
		public void setBeamLength(float length) {
			getMesh().setVertices(getVertices(length));
		}
	}
	
	/**
	 * One quad 0.5 wide and 1 long, centred at the origin with its length on z, showing the whole
	 * sprite region.
	 */
	private static class FlatProjectileModel extends Model.UniformTexturedModel {
		private static float[] getVertices() {
			final float[] vertices = new float[] {
					-0.25f, 0.0f, -0.5f,
					-0.25f, 0.0f, 0.5f,
			        0.25f, 0.0f, -0.5f,
			         
			        -0.25f, 0.0f, 0.5f,
			        0.25f, 0.0f, 0.5f,
			        0.25f, 0.0f, -0.5f
			    };
			
			return vertices;
		}
		
		private static float[] getTextureMap(RectF textureCoords) {
			final float[] textureMap = new float[]{
					textureCoords.left, textureCoords.top,
					textureCoords.left, textureCoords.bottom,
					textureCoords.right, textureCoords.top,
					
					textureCoords.left, textureCoords.bottom,
					textureCoords.right, textureCoords.bottom,
					textureCoords.right, textureCoords.top
			};
			
			return textureMap;
		}
		
		FlatProjectileModel(TextureAtlas texture, RectF textureCoords, ShaderProgram.UniformTextureShader shader) {
			super(4, getVertices(), texture, getTextureMap(textureCoords), true);
			setShader(shader);
			setDepthReadOnly();
			setBlend(true);
			setCullFace(false);
		}
		
		/**
		 * Reuses another model's mesh so only the texture map differs; the dual bolt borrows the
		 * laser bolt mesh this way.
		 */
		FlatProjectileModel(Model sharedMesh, TextureAtlas texture, RectF textureCoords, ShaderProgram.UniformTextureShader shader) {
			super(sharedMesh, texture, getTextureMap(textureCoords), true);
			setShader(shader);
			setDepthReadOnly();
			setBlend(true);
			setCullFace(false);
		}
	}
	
	private final FlatProjectileModel mLaserBolt;
	private final FlatProjectileModel mDualBolt;
	
	
	private final BeamProjectileModel mLaserBeam;
	private final BeamProjectileModel mBigBeam;
	private final BeamProjectileModel mDualBeam;
	private final BeamProjectileModel mTriBeam;
	
	/**
	 * The model that draw uses, always one of the prebuilt models above.
	 */
	private Model.UniformTexturedModel mModel;
	
	/**
	 * All models are built once per projectile and swapped by setProjectileType. The four beam
	 * models take their sprites from the bolt regions of the atlas.
	 */
	protected Projectile(TextureAtlas texture, ShaderProgram.UniformTextureShader shader) {
		mLaserBolt = new FlatProjectileModel(texture, TextureAtlas.ProjectilesAtlas.laserBolt, shader);
		mDualBolt = new FlatProjectileModel(mLaserBolt.getMesh(), texture, TextureAtlas.ProjectilesAtlas.dualBolt, shader);
		mGrenadeLauncher = new GrenadeProjectileModel(texture, TextureAtlas.ProjectilesAtlas.grenade, shader);
		mMissile = new MissileProjectileModel(texture, TextureAtlas.ProjectilesAtlas.missile, shader);
		mMiniNuke = new MissileProjectileModel(texture, TextureAtlas.ProjectilesAtlas.miniNuke, shader);
		mLaserBeam = new BeamProjectileModel(texture, TextureAtlas.ProjectilesAtlas.laserBolt, shader);
		mBigBeam = new BeamProjectileModel(texture, TextureAtlas.ProjectilesAtlas.bigBolt, shader);
		mDualBeam = new BeamProjectileModel(texture, TextureAtlas.ProjectilesAtlas.dualBolt, shader);
		mTriBeam = new BeamProjectileModel(texture, TextureAtlas.ProjectilesAtlas.triBolt, shader);
		
		mModel = mLaserBolt;
	}
	
	/**
	 * Clears the clock and puts back the laser bolt model with unit X and Y scale. Type, colour,
	 * run time and scaleZ are left as they were, so call setProjectileType afterwards.
	 */
	protected void setup(Point start, Point end, List<Point> path) {
		startTime = 0;
		missileFrame = 0;
		scaleX = 1f;
		scaleY = 1f;
		
		startPoint = start;
		endPoint = end;
		this.path = path;
		mModel = mLaserBolt;
	}
	
	private void setScale(float newScaleX, float newScaleY, float newScaleZ) {
		this.scaleX = newScaleX;
		this.scaleY = newScaleY;
		this.scaleZ = newScaleZ;
	}
	
	protected void setColor(float newRed, float newGreen, float newBlue, float newAlpha) {
		red = newRed;
		green = newGreen;
		blue = newBlue;
		alpha = newAlpha;
	}
	
	protected void setRuntime(long milliseconds) {
		runTime = milliseconds;
	}
	
	protected long getRuntime() {
		return runTime;
	}
	
	/**
	 * Resets all three scale factors first, so types without their own scale draw at unit size.
	 * The miniNuke keeps full width and length but gets 0.75 height.
	 */
	protected void setProjectileType(ProjectileType type) {
		this.mType = type;
		setScale(1f, 1f, 1f);
		
		switch (mType) {
		case laserBolt:
			this.mModel = mLaserBolt;
			break;
		case dualBolt:
			this.mModel = mDualBolt;
			break;
		case grenade:
			this.mModel = mGrenadeLauncher;
			setScale(0.5f, 0.5f, 0.5f);
			break;
		case smallMissile:
			this.mModel = mMissile;
			setScale(0.5f, 0.5f, 0.5f);
			break;
		case missile:
			this.mModel = mMissile;
			setScale(0.75f, 0.75f, 0.75f);
			break;
		case miniNuke:
			this.mModel = mMiniNuke;
			setScale(1f, 1f, 0.75f);
			break;
		case laserBeam:
			this.mModel = mLaserBeam;
			break;
		case bigBeam:
			this.mModel = mBigBeam;
			break;
		case dualBeam:
			this.mModel = mDualBeam;
			break;
		case triBeam:
			this.mModel = mTriBeam;
			break;
		default:
			this.mModel = mLaserBolt;
		}
	}
	
	protected void draw(OGLRenderer renderer) {
		float mapX, mapY, angle=0, deltaX, deltaY, length;
		
		if (startTime == 0) startTime = System.currentTimeMillis();
		
		// Starts a fresh transform from the shared view and projection matrices each frame, so the
		// translate and rotate calls below do not pile up.
		mModel.resetTransform(OGLRenderer.mViewMatrix, OGLRenderer.mProjectionMatrix);
		
		mModel.setColor(red, green, blue, alpha);
		
		// Fraction of the run so far, with no clamp. Example: runTime 400 and 100 ms elapsed give
		// t = 0.25; past the run time t goes above 1.
		float t = (float) (System.currentTimeMillis() - startTime) / runTime;
					
		// These stay zero except for a grenade on a straight-line shot.
		float worldZ = 0, pitch = 0, roll = 0;
		
		// Get position and orientation of projectile
		if (path != null) {
			// A beam grows from the start over the first quarter of the run, spans the whole path
			// for the middle half, then withdraws from the start over the last quarter. Example: t
			// = 0.1 gives beamEnd 0.4, and t = 0.9 gives beamStart 0.6.
			if (mModel instanceof BeamProjectileModel) {
				BeamProjectileModel beamWeapon = (BeamProjectileModel) mModel;
				
				float beamStart = 0, beamEnd = 1;
				
				if (t > 0.75) {
					beamStart = (t - 0.75f) * 4f;
					beamEnd = 1f;
				} else if (t < 0.25) {
					beamStart = 0f;
					beamEnd = t * 4f;
				} else {
					beamStart = 0f;
					beamEnd = 1f;
				}
				
				// Only past t = 1, where beamStart is above 1, does this exceed beamEnd, and the
				// beam is gone.
				if (beamStart > beamEnd) return;
				
				// Turns the fractions into path indices. Example: 10 points at t = 0.1 give start
				// 0 and end 4.
				int startIndex = (int) (path.size() * beamStart);
				if (startIndex < 0) startIndex = 0;
				if (startIndex > path.size()) startIndex = path.size();
				int endIndex = (int) (path.size() * beamEnd);
				if (endIndex < 0) endIndex = 0;
				if (endIndex > path.size()) endIndex = path.size();
				
				if (startIndex >= path.size()) return;
				
				Point start, tile, end;
				
				// Index 0 means the beam starts at startPoint, the point before path.get(0).
				if (startIndex == 0) {
					start = startPoint;
				} else {
					start = path.get(startIndex - 1);
				}
				
				tile = path.get(startIndex);
				
				// Walks the points while start marks the first point of the current straight run
				// and end looks one point past tile, with null on the last pass. A segment is
				// drawn only when a run turns or reaches the last point, so each straight run is
				// one stretched mesh. If the end index equals the start index, the loop does not
				// run.
				for (int i = startIndex + 2; i <= endIndex + 1; i++) {
					// Get the end tile
					if (i > endIndex) {
						end = null;
					} else {
						end = path.get(i - 1);
					}
					
					// Draw
					if ((i <= endIndex && end.x == tile.x) || start.x != tile.x) { // not the end of a vertical run
						// A horizontal run from start to tile ends here because the next point
						// leaves this row or there is none. One grid step is 2 world units, so a
						// 3-step run gets length 6.
						if ((i > endIndex || end.y != tile.y) && start.y == tile.y) { // beam is moving in X direction on screen
							beamWeapon.setBeamLength((Math.abs(tile.x - start.x) * 2));
							mModel.resetTransform();
							// The mesh extends toward negative z, which becomes negative x after
							// the 90° turn, so it is anchored at the larger-x end of the run and
							// stretches back toward the other end.
							if (tile.x > start.x) { // moving on screen right
								mModel.translate(renderer.mapToWorldX(tile.x), 0f, renderer.mapToWorldY(start.y));
							} else { //moving on screen left
								mModel.translate(renderer.mapToWorldX(start.x), 0f, renderer.mapToWorldY(start.y));
							}
							mModel.rotate(90f, 0f, 1f, 0f);
							mModel.draw();
							start = tile;
						}
					} else { // beam is moving in Z direction on screen
						// The vertical run from start ends at tile; this branch is reached only
						// when start.x equals tile.x and the next point leaves this column or
						// there is none.
						beamWeapon.setBeamLength((Math.abs(tile.y - start.y) * 2));
						mModel.resetTransform();
						if (tile.y > start.y) { // moving on screen down
							mModel.translate(renderer.mapToWorldX(start.x), 0f, renderer.mapToWorldY(tile.y));
						} else { // moving on screen up
							mModel.translate(renderer.mapToWorldX(start.x), 0f, renderer.mapToWorldY(start.y));
						}
						mModel.draw();
						start = tile;
					}
					tile = end;
				}
				
				// Beams draw their own segments, so the common placement at the end is skipped.
				return;
			} else {
				// Rounds the overall progress to a position, where 0 is startPoint and k is
				// path.get(k - 1). The next line leaves a local t in [0, 1) that crosses the
				// centre of that point at 0.5. Example: 4 points at t = 0.3 give 1.7, so position
				// 1 with local t 0.7, half a tile plus 0.2 toward path.get(1).
				int missilePos = (int) (path.size() * t + 0.5f);
				
				// Once progress passes half a step beyond the last point, the position goes out of
				// range and nothing is drawn.
				if (missilePos < 0 || missilePos > path.size()) return;
	
				t = (path.size() * t + 0.5f) - missilePos;
				
				Point prev, tile, next;
				
				if (missilePos == 0) {
					prev = null;
				} else if (missilePos == 1) {
					prev = startPoint;
				} else {
					prev = path.get(missilePos - 2);
				}
				
				if (missilePos == 0) {
					tile = startPoint;
				} else {
					tile = path.get(missilePos - 1);
				}
				
				if (missilePos == path.size()) {
					next = null;
				} else {
					next = path.get(missilePos);
				}
				
				// The outer test finds horizontal motion on either side of the tile; the inner
				// test also finds vertical motion, which marks a corner.
				if ((prev != null && prev.x != tile.x) || (next != null && next.x != tile.x)) { // Startpoint is not directly above or below tile
					if ((prev != null && prev.y != tile.y) || (next != null && next.y != tile.y)) { // End point is not directly above or below tile			
						int xDir, zDir;
						float t2, x;
										
						// When the path enters vertically, xDir is the side it leaves toward and
						// zDir is the entry direction. When it enters horizontally, xDir is the
						// side it came from and zDir points opposite the exit, and t2 = 1 - t runs
						// the same arc in reverse.
						if (tile.x == prev.x) { // Start point is directly above or below the tile
							xDir = next.x - tile.x;
							zDir = tile.y - prev.y;
							// Example: entering downward (zDir 1) and turning right (xDir 1), the
							// angle runs from -180 at t = 0 to -90 at t = 1. These match the
							// straight-line headings of 180 and 270.
							angle = -90f - zDir * (90f - (xDir * t * 90f));
						} else  { // End point is directly above or below the tile
							xDir = prev.x - tile.x;
							zDir = tile.y - next.y;
							angle = 0f + xDir * (90f - (zDir * t * 90f));
						} 
						
						if (tile.x == prev.x) { // Start point is directly above or below the tile
							t2 = t;
						} else { // End point is directly above or below the tile
							t2 = 1f - t;
						}
						
						// Use the cosine function to arc around the tile
						float xRatio = (float) (t2 * Math.PI) / 2f;
						// Quarter circle of radius 0.5 centred on the tile corner shared by both
						// edges. With t2 = 0 the point sits on the edge shared with the vertical
						// neighbour, and with t2 = 1 on the edge shared with the horizontal
						// neighbour.
						x = (float) Math.cos(xRatio) / 2f;
						float y = (float) Math.sin(xRatio) / 2f;
						
						mapX = tile.x + xDir * (0.5f - x);
						mapY = tile.y - zDir * (0.5f - y);
					} else { // Start or end point is straight left or right of tile
						mapY = tile.y;
						if ((next != null && next.x - tile.x > 0) || (prev != null && tile.x - prev.x > 0)) { // Path is moving on screen left to right
							mapX = tile.x + (t - 0.5f);
							// Heading convention for the model's nose, which points toward
							// negative z: 0 moves toward smaller y, 90 toward smaller x, 180
							// toward larger y and 270 toward larger x.
							angle = 270f;
						} else { // Path is moving on screen right to left
							mapX = tile.x - (t - 0.5f);
							angle = 90f;
						}
					}
				} else { // Start or end point is straight up or down from tile
					mapX = tile.x;
					if ((next != null && next.y - tile.y > 0) || (prev != null && tile.y - prev.y > 0)) { // Path is moving on screen top to bottom
						mapY = tile.y + (t - 0.5f);
						angle = 180f;
					} else { // Path is moving on screen bottom to top
						mapY = tile.y - (t - 0.5f);
						angle = 0f;
					}
				}
			}
		} else {
			// Calculate angle of travel
			deltaX = endPoint.x - startPoint.x;
			// Grid distance to the end point; the next line doubles it because one grid unit spans
			// 2 world units.
			deltaY = endPoint.y - startPoint.y;
			length = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			
			float worldDistance = 2f * length; // Travel distance in world coordinates
	
			if (mModel instanceof BeamProjectileModel) {
				BeamProjectileModel beamWeapon = (BeamProjectileModel) mModel;
				
				float beamStart, beamEnd;
				
				// The beam withdraws in the last quarter: its tail moves from startPoint at t =
				// 0.75 to endPoint at t = 1 while its length shrinks to zero. Example:
				// worldDistance 6 at t = 0.875 gives the tail halfway and length 3.
				if (t > 0.75) {
					beamStart = (t - 0.75f);
					beamEnd = 1f;
					
					mapX = startPoint.x + (beamStart * deltaX) * 4f;
					mapY = startPoint.y + (beamStart * deltaY) * 4f;
					beamWeapon.setBeamLength((beamEnd - t) * worldDistance * 4f);
				} else if (t < 0.25) {
					beamStart = 0f;
					beamEnd = t;
					
					mapX = startPoint.x + (beamStart * deltaX);
					mapY = startPoint.y + (beamStart * deltaY);					
					beamWeapon.setBeamLength((beamEnd - beamStart) * worldDistance * 4f);
				} else {
					beamStart = 0f;
					beamEnd = 1f;
					
					mapX = startPoint.x + (beamStart * deltaX);
					mapY = startPoint.y + (beamStart * deltaY);					
					beamWeapon.setBeamLength((beamEnd - beamStart) * worldDistance);
				}			
			} else {
				// Bolts, missiles and grenades move at constant speed along the straight line.
				mapX = startPoint.x + (t * deltaX);
				mapY = startPoint.y + (t * deltaY);
			}
			

			// Angle of travel 
			
			angle = (float) (Math.acos(-deltaY / length) / Math.PI) * 180f;
			// acos gives 0 to 180 degrees from the heading toward smaller y. Motion toward larger
			// x is negated, so moving right gives -90, the same as the path mode's 270.
			if (deltaX > 0) angle = -angle;
			
			if (mType == ProjectileType.grenade) {
				// Height of grenade
				worldZ = 8f * t * (1 - t);

				// Pitch of projectile 
				float grenadeHeight = 8f;
				// The pitch follows the slope of the height curve: height changes at 8(1 - 2t) per
				// unit t while the projectile covers worldDistance per unit t. Example:
				// worldDistance 8 at t = 0 gives atan(1) = 45° nose up, and t = 0.5 gives level
				// flight.
				pitch = (float) (Math.atan(grenadeHeight * (1f - 2f * t) / worldDistance) / Math.PI * 180); 

				// Spin the grenade
				roll = t * 360f;
			}
		}
		
		// Set location, orientation, and draw
		 mModel.translate(renderer.mapToWorldX(mapX), worldZ, renderer.mapToWorldY(mapY));
		 // The model turns about the vertical axis for heading, then about x for pitch and z for
		 // roll, which only the grenade uses.
		 mModel.rotate(angle, 0f, 1f, 0f);
		 mModel.rotate(pitch, 1.0f, 0.0f, 0.0f);
		 mModel.rotate(roll, 0f, 0.0f, 1.0f);
		 // The Y and Z factors are swapped on purpose, so setScale's third value sets the model's
		 // height and its second value sets the length.
		 mModel.scale(scaleX, scaleZ , scaleY);
		 mModel.draw();
	}
}
