/*
 * Renders a grid-based tactics map with OpenGL ES 2.0 as a GLSurfaceView.Renderer, and answers
 * taps by drawing units into an offscreen buffer in colour-coded form. onSurfaceCreated builds the
 * textures, shaders and models once for each context. onSurfaceChanged sets the projection and
 * reapplies the game. onDrawFrame then draws the background, the floor and the map grid, and
 * visits every cell in an order split around the camera eye. Game code switches previews and
 * effects on and off through flags that draw() reads for each cell. Static flags cache GL enable,
 * blend and depth state so the static setters skip redundant calls. drawGetSelection must fill the
 * picking buffer before getSelection or savePickImage read it back.
 */
package com.pelrolia.rif.gfx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import com.pelrolia.rif.GameFragment;
import com.pelrolia.rif.R;
import com.pelrolia.rif.Settings;
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;
import com.pelrolia.rif.game.World;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OGLRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "OGLRenderer";

	/**
	 * Cached copy of GL state, shared by every instance through static fields. The setters below
	 * compare against these flags before calling into GL, so a flag that no longer matches the
	 * real GL state makes its setter skip a call that is needed. onSurfaceCreated resets all of
	 * them to false, which matches the defaults of a fresh context.
	 */
	private static boolean mBlend = false;
	private static boolean mDepthTest = false;
	private static boolean mDepthReadOnly = false;
	private static boolean mDepthWriteOnly = false;
	private static boolean mDepthDisabled = false;
	private static boolean mCullFace = false;

	/**
	 * Static scratch matrices. onSurfaceChanged writes mProjectionMatrix, and getWorldPoint and
	 * getScreenPoint read it together with the main camera's view matrix.
	 */
	protected static float[] mModelMatrix = new float[16];
	protected static  float[] mProjectionMatrix = new float[16];
	protected static  float[] mViewMatrix = new float[16];
	protected static  float[] mMVPMatrix = new float[16];

	private boolean mGlowEnabled = false;
	/**
	 * Becomes true only at the end of onSurfaceCreated. setGame and mapVisibilityChange check it
	 * so they never touch the map grids before those grids exist.
	 */
	private boolean mInitialised = false;

	private final GLSurfaceView mSurfaceView;
	public Camera mMainCamera;
	/**
	 * Second camera, used in place of mMainCamera for a frame whenever a kill being shown falls
	 * outside the main view.
	 */
	private Camera mDeathCam;

	/**
	 * Recomputed from the world size by setScrollLimits. For example, a 10x8 world at ZoomFactor 0
	 * gives X limits of -10 to 10, Y limits of -16 to 16, and MaxZoomDist 20.
	 */
	protected float MinZoomDist = 5;
	protected float MaxZoomDist = 6;
	protected float ScrollXMin = 0;
	protected float ScrollXMax = 0;
	protected float ScrollYMin = 0;
	protected float ScrollYMax = 0;

	private Game mGame;
	private World mWorld;
	private Player mUIPlayer;
	/**
	 * mScreenSize is first set from the view bounds in onSurfaceCreated and is overwritten with
	 * the real surface size in onSurfaceChanged. mTextureSize is 71% of it and sizes the offscreen
	 * textures used by drawBlur and drawFilteredTexture.
	 */
	private Point mScreenSize;
	private Point mTextureSize;
	public Bitmap mScreenGrab = null;
	/**
	 * One framebuffer and one renderbuffer, generated per context and used as the picking target
	 * by drawGetSelection, getSelection and savePickImage.
	 */
	private int[] mFrameBufferIDs = new int[1];
	private int[] mRenderBufferIDs = new int[1];

	private GameFragment.Selection mSelection;
	/**
	 * Result of the last getSelection, or null when the picked pixel was the white clear colour.
	 */
	public Point mCellLastSelected;

	private boolean mShowMovePath;
	private List<Point> mMovePath;

	/**
	 * Shot preview state. Set by shootPreview and read by draw() for the target cell, for the 3x3
	 * area when mShootArea is set, and for the path cells.
	 */
	private boolean mBeginShooting;
	private boolean mShootArea;
	private boolean mShootDestructive;
	private boolean mShowShootPath;
	private List<Point> mShootPath;
	private Point mShootingDest;

	/**
	 * Records which model's batch setup is currently applied. After any non-zero batchSetup call
	 * at most one flag is true, so switching to another model redoes its setup.
	 */
	private boolean mHumanBatched = false;
	private boolean mRobotBatched = false;
	private boolean mCubeBatched = false;
	private boolean mCubeWFBatched = false;
	private boolean mTreeBatched = false;
	private boolean mTreeWFBatched = false;

	private Cube mCubeWF;
	private Cube mCube;
	private Tree mTreeWF;
	private Tree mTree;
	private Cube mCubeGreen;
	private Cube mCubeGreenSolid;
	private Cube mCubeYellowDest;
	private Cube mCubeYellowDestSolid;
	private CubeSimple mCubePurple;
	private CubeSimple mCubeYellowSmall;
	private CubeSimple mCubeYellow;
	private Projectile mProjectile;
	private Square mSquareSemiAlpha;
	private Human mHuman;
	private HumanSimple mHumanSimple;
	private Robot mRobot;
	private RobotSimple mRobotSimple;
	private Quad mQuad;
	private MapGrid mMapGrid;
	private MapGrid mPickMapGrid;
	private SquareSimple mSquareSimple;
	private SquareLine mSquareLine;
	private Billboard mBackground;

	private boolean mShooting;
	private CubeParticle mShootParticle;
	private CubeParticle mParticle;
	private ExplosionShoot mExplosion;
	private boolean mExploding;

	private boolean mKilling;
	private Point mKillingTarget;
	private List<ExplosionKill> mMultiExplosionKill;

	private boolean mDestroying;
	private WallParticles mWallParticles;
	private List<ExplosionWall> mSceneryExplosions;

	private Model.UniformTexturedModel mNuclearFlash;

	private long mShakeStart;
	private long mShakeDuration;

	private IntBuffer mFramebuffer1;
	private IntBuffer mDepthRenderbuffer;

	/**
	 * Both cameras are created here with a back-reference to this renderer. GL resources are not
	 * touched, because no context exists until onSurfaceCreated.
	 */
	public OGLRenderer(GLSurfaceView surfaceView) {
		mSurfaceView = surfaceView;
		mMainCamera = new Camera(this);
		mDeathCam = new Camera(this);

	}

	/**
	 * Runs on the GL thread for each new context, and rebuilds everything that depends on the
	 * context. The surface size comes from its position and size in the window; for example, a
	 * 1080x1920 view gives texture sizes of (int)(1080*0.710)=766 by (int)(1920*0.710)=1363.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] location = new int[2];
		mSurfaceView.getLocationInWindow(location);
		Rect windowRect = new Rect();
		mSurfaceView.getWindowVisibleDisplayFrame(windowRect);
		Rect screenCoords = new Rect(location[0], location[1], location[0]+mSurfaceView.getWidth(), location[1]+mSurfaceView.getHeight());
		mScreenSize = new Point(screenCoords.width(), screenCoords.height());
		mTextureSize = new Point((int)(mScreenSize.x*0.710), (int)(mScreenSize.y*0.710));

		mGlowEnabled = false;

		GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

		GLES20.glGenFramebuffers(1, mFrameBufferIDs, 0);
		GLES20.glGenRenderbuffers(1, mRenderBufferIDs, 0);

		// A new context starts with blending, depth testing and culling off. Clearing the static
		// cache here keeps it in step with that state.
		mBlend = false;
		mDepthTest = false;
		mDepthReadOnly = false;
		mDepthWriteOnly = false;
		mDepthDisabled = false;
		mCullFace = false;
		
		// Model batch setups from a previous context are no longer valid, so every batched flag is
		// cleared.
		batchSetup(0);

		Context context = mSurfaceView.getContext();
		TextureAtlas.TilesAtlas tileAtlas =	new TextureAtlas.TilesAtlas(context);
		TextureAtlas particleAtlas =	new TextureAtlas(context, R.drawable.wf_particle_semi_alpha, true);
		TextureAtlas particleAtlasGlow =	new TextureAtlas(context, R.drawable.wf_particle_semi_glow, true);
		TextureAtlas treeAtlas =	new TextureAtlas.TreeAtlas(context);

		ShaderProgram.UniformTextureShader shaderUT = new ShaderProgram.UniformTextureShader(context);
		ShaderProgram.GradientTextureShader shaderGT = new ShaderProgram.GradientTextureShader(context);
		ShaderProgram.UniformModelShader shaderUM = new ShaderProgram.UniformModelShader(context);
		ShaderProgram.GradientModelShader shaderGM = new ShaderProgram.GradientModelShader(context);
		ShaderProgram.VertColorModelShader shaderVCM = new ShaderProgram.VertColorModelShader(context);
		ShaderProgram.ColorGradientModelShader shaderCGM = new ShaderProgram.ColorGradientModelShader(context);
		
		mCube = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.BlackTile, true, false, 1, 1, 1, 1);
		mCube.setIgnoreDepth(true);
		mShootParticle = new CubeParticle(context, shaderUT, particleAtlas, particleAtlasGlow);
		mWallParticles = new WallParticles(context, tileAtlas, TextureAtlas.TilesAtlas.BlackFull);
		
		// Wireframe versions of the wall cube and the tree are drawn for cells that are explored
		// but not currently visible. Face culling and depth testing are off for them.
		mCubeWF = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.SemiAlphaTile, true, false, 1.1f, 1.1f, 1.1f, 0.5f);
		mCubeWF.setCullFaces(false);
		mCubeWF.setDepthTest(false);

		// Green cubes mark the selected cell. draw() uses the Solid version when the cell holds a
		// wall or a tree.
		mCubeGreen = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.AlphaTile, true, false, 0, 1, 0, 1);
		mCubeGreen.setCullFaces(false);
		mCubeGreen.setDepthTest(false);
		mCubeGreenSolid = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.AlphaTile, true, false, 0, 1, 0, 1);
		mCubeGreenSolid.setDepthTest(false);
		mCubePurple = new CubeSimple(shaderGM, 1, 0, 1, 0.25f, 0.4f);
		mCubeYellowSmall = new CubeSimple(shaderGM, 1, 1, 0, 0.25f, 0.4f);
		// Yellow target markers for destructive shots. As with the green pair, the Solid version
		// is chosen for tall cells.
		mCubeYellowDest = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.DestructiveFull, false, true, 1.0f, 1.0f, 0.0f, 1.0f);
		mCubeYellowDest.setCullFaces(false);
		mCubeYellowDest.setDepthTest(false);
		mCubeYellowDestSolid = new Cube(shaderGT, tileAtlas, TextureAtlas.TilesAtlas.DestructiveFull, false, true, 1.0f, 1.0f, 0.0f, 1.0f);
		mCubeYellowDestSolid.setDepthTest(false);
		mCubeYellow = new CubeSimple(shaderGM, 1, 1, 0, 0.25f, 1.0f);
		mParticle = new CubeParticle(context, shaderUT, particleAtlas, particleAtlasGlow);
		mTree = new Tree(shaderCGM, treeAtlas, false, 0.5f, 1, 0.5f, 1f);
		mTree.setIgnoreDepth(true);
		mTreeWF = new Tree(shaderGT, treeAtlas, true, 1.1f, 1.1f, 1.1f, 0.5f);
		mTreeWF.setCullFaces(false);
		mTreeWF.setDepthTest(false);
		
		mProjectile =new Projectile(new TextureAtlas.ProjectilesAtlas(context), shaderUT);
		mSquareSemiAlpha = new Square(shaderUT, tileAtlas, TextureAtlas.TilesAtlas.SemiAlphaTile, true);
		mSquareSimple = new SquareSimple(shaderUM);

		mHuman = new Human(context, shaderUT);
		mHumanSimple = new HumanSimple(shaderUM);
		mRobot = new Robot(context, shaderUT);
		mRobotSimple = new RobotSimple(shaderUM);
		mSquareLine = new SquareLine(shaderUM);

		mMapGrid = new MapGrid(shaderUT, false, tileAtlas);
		// Picking version of the map grid, using the vertex-colour shader. drawGetSelection draws
		// it before any units, so units overwrite it.
		mPickMapGrid = new  MapGrid(shaderVCM, true, null);
		// The last four arguments are the surface's insets as fractions of the visible window:
		// left/width, top/height, 1-right/width and 1-bottom/height. For example, a full-width
		// surface starting at y=100 in a 1920-high window gives a top inset of 100/1920.
		mBackground = new Billboard(new ShaderProgram.BillboardShader(context), new TextureAtlas(context, R.drawable.main, false), (float)screenCoords.left/(float)windowRect.width(), (float)screenCoords.top/(float)windowRect.height(), 1f-(float)screenCoords.right/(float)windowRect.width(), 1f-(float)screenCoords.bottom/(float)windowRect.height());
		
		// Full-screen quad made of two triangles that span -1..1, with texture rows flipped so
		// that v=1 sits at y=-1. It is handed to ExplosionMiniNuke for destructive area shots.
		mNuclearFlash = new Model.UniformTexturedModel(GLES20.GL_TRIANGLES,
				new float[] {
						-1,-1,0,
						-1,1,0,
						1,-1,0,
						-1,1,0,
						1,1,0,
						1,-1,0
				},
				new TextureAtlas(context, R.drawable.flash, false),
				new float[] {
						0,1,
						0,0,
						1,1,
						0,0,
						1,0,
						1,1
				}, true);
		mNuclearFlash.setShader(shaderUT);
		mNuclearFlash.setCullFace(false);
		mNuclearFlash.setDepthTest(false);
		mNuclearFlash.setBlend(true);

		mQuad = null;
		glowSetup(context);

		// Dithering can alter the colours that are written. That would corrupt the 4-bit cell
		// codes that drawSelection writes into the RGBA4 picking buffer.
		GLES20.glDisable(GLES20.GL_DITHER);	
		mInitialised=true;
	}

	private void glowSetup(Context context){
	}

	/**
	 * Must be called before drawing. The player stored here decides fog of war, which units count
	 * as the user's own, and shot colours.
	 */
	public void prepareDraw(GameFragment.Selection selection, Player player){
		mSelection = selection;
		mUIPlayer = player;
	}

	/**
	 * Clears the zoom and moves the camera's look point to z = ±0.4*XDim, with the sign given by
	 * the reverse flag. For example, XDim 20 gives 8, or -8 when reversed.
	 */
	public void resetView(boolean reverse){
		if(mWorld!=null && mMainCamera!=null){
			Settings.ZoomFactor = 0;
			Settings.ReverseView = reverse;
			mMainCamera.scrollTo(0, (Settings.ReverseView ? -1 : 1)*mWorld.getXDim()*0.4f);
		}
	}

	/**
	 * A null game or a game without a world is ignored, and the previous game is kept. If the
	 * surface is not ready yet, the map grids are resized later, when onSurfaceChanged calls this
	 * again.
	 */
	public void setGame(Game game){
		if(game!=null && game.getWorld()!=null){
			mGame = game;
			mWorld = game.getWorld();
			setScrollLimits();
			if(mInitialised){
				mMapGrid.updateMapSize();
				mPickMapGrid.updateMapSize();
			}
		}
	}

	protected void mapVisibilityChange(){
		if(mInitialised){		
			mMapGrid.updateMapVisibility();
		}
	}

	/**
	 * The Y range shrinks as zoom grows, through the factor (2 - ZoomFactor/100). For a YDim of 8
	 * that is ±16 at zoom 0 and ±8 at zoom 100. MaxZoomDist is twice the larger dimension.
	 */
	private void setScrollLimits(){
		ScrollXMin = -mWorld.getXDim();
		ScrollXMax = mWorld.getXDim();
		ScrollYMin = -mWorld.getYDim() * (2.0f - (Settings.ZoomFactor / 100.0f));
		ScrollYMax = mWorld.getYDim() * (2.0f - (Settings.ZoomFactor / 100.0f));
		MaxZoomDist = Math.max(mWorld.getXDim(), mWorld.getYDim())*2;
	}

	/**
	 * Runs once per frame. It picks a camera, clears the buffers, draws the floor layers, draws
	 * every cell in split order, and then draws the explosion and projectile on top.
	 */
	@Override
	@SuppressLint("WrongCall")
	public void onDrawFrame(GL10 ignored) {
		long start = System.currentTimeMillis();
		checkGlError("onDrawFrame");

		Camera primaryCam = mMainCamera;

		// The death camera is considered only while a kill is being shown and the current player
		// is auto-firing or is not the user. The off-screen test uses getScreenPoint, which
		// projects through the main camera's current view.
		if(mKilling && (mGame.currentPlayer.AutoFiring || mGame.currentPlayer!=mUIPlayer)){
			boolean outsideView = false;
			if(mMultiExplosionKill.size()==1){
				PointF deathPoint = getScreenPoint(mapToWorldX(mKillingTarget.x), mapToWorldY(mKillingTarget.y));
				outsideView = deathPoint.x < 0 || deathPoint.x > mScreenSize.x || deathPoint.y < 0 || deathPoint.y > mScreenSize.y;
			}else{
				// With several victims, the four diagonal neighbours of the epicentre, (x±1, y±1),
				// are tested. The step of 2 skips the centre row and column, and the first corner
				// found off-screen ends the search.
				for(int x = mKillingTarget.x-1; x<=mKillingTarget.x+1; x+=2 ){
					for(int y = mKillingTarget.y-1; y<=mKillingTarget.y+1; y+=2 ){
						PointF deathPoint = getScreenPoint(mapToWorldX(x), mapToWorldY(y));
						if(deathPoint.x < 0 || deathPoint.x > mScreenSize.x || deathPoint.y < 0 || deathPoint.y > mScreenSize.y) {
							outsideView = true;
							break;
						}
					}
						if(outsideView) break;
				}
			}
			if(outsideView){
				mDeathCam.scrollTo(mapToWorldX(mKillingTarget.x), mapToWorldY(mKillingTarget.y));			
				primaryCam = mDeathCam;
			}
		}

		// glClear honours the depth mask, so writes are re-enabled before clearing. mDepthReadOnly
		// is reset so that the next setDepthReadOnly call issues glDepthMask(false) again.
		GLES20.glDepthMask(true);
		mDepthReadOnly = false;
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		primaryCam.SetView();
		// The shake strength falls linearly from its start value to zero. With a duration of 2000
		// ms and 500 ms elapsed, shake receives 0.375. Once the time has run out, the duration is
		// zeroed so this check stops.
		if(mShakeDuration>0){
			long time = System.currentTimeMillis()-mShakeStart;
			if(time<mShakeDuration){
				primaryCam.shake(((mShakeDuration-time)/4000f));
			}else{
				mShakeDuration=0;
			}
		}

		mBackground.draw();

		// Floor layers: a dark translucent square the size of the world, then its outline, then
		// the map grid.
		mSquareSimple.draw(0,0,0,0.1f,0.1f,0.1f,0.9f,mWorld.getXDim(), mWorld.getYDim());
		mSquareLine.draw(0,0,0,mWorld.getXDim(), mWorld.getYDim());

		mMapGrid.draw(mWorld, mUIPlayer);

		// Only this one call runs with depthTest on. The flag is cleared straight afterwards so
		// that the other mSquareSimple draws keep running without it.
		mSquareSimple.depthTest = true;
		mSquareSimple.draw(0,0,0,0,0,0,0,mWorld.getXDim()*2, mWorld.getYDim()*2);
		mSquareSimple.depthTest = false;

		// Rows run from 0 up to splitY-1 and then from the last row down to splitY. Each row runs
		// from 0 up to splitX-1 and then from the last column down to splitX. Cells at the split,
		// under the camera eye, are therefore drawn last; for XDim 5 and splitX 2, the order is
		// 0,1,4,3,2.
		int splitY = getYSplit(primaryCam);
		int splitX = getXSplit(primaryCam);

		for(int y = 0; y < splitY; y++)
		{
			for(int x = 0; x < splitX; x++)
			{
				Point aPos = new Point(x, y);
				draw(aPos, primaryCam);
			}
			for(int x = mWorld.getXDim()-1; x >= splitX; x--)
			{
				Point aPos = new Point(x, y);
				draw(aPos, primaryCam);
			}
		}
		for(int y = mWorld.getYDim()-1; y >= splitY; y--)
		{
			for(int x = 0; x < splitX; x++)
			{
				Point aPos = new Point(x, y);
				draw(aPos, primaryCam);
			}
			for(int x = mWorld.getXDim()-1; x >= splitX; x--)
			{
				Point aPos = new Point(x, y);
				draw(aPos, primaryCam);
			}
		}
		
		// The effects drawn after the cell pass do not go through the batch cache. Resetting it
		// here makes the next model use redo its setup.
		batchSetup(0);

		if(mExploding){
			mExplosion.draw(mShootParticle, mapToWorldX(mExplosion.Position.x), mapToWorldY(mExplosion.Position.y));
		}

		if(mShooting){
			mProjectile.draw(this);
		}

		Log.i("Draw Timing", ": "+String.valueOf(System.currentTimeMillis()-start)+"ms");
	}

	/**
	 * Composites two textures onto the default framebuffer over the whole screen, using the blend
	 * program. texture1 goes on unit 0 and texture2 on unit 1. The attribute and uniform locations
	 * are looked up again on every call and stored in mQuad.
	 */
	void drawFullscreenTexture(int texture1, int texture2){
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE){
			Log.e("OnDraw","FRAMEBUFFER INCOMPLETE");
		}
		checkGlError("glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)");
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		checkGlError("A glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT)");
		GLES20.glViewport(0, 0, mScreenSize.x, mScreenSize.y);
		checkGlError("glViewport(0, 0, mScreenSize.x, mScreenSize.y)");

		GLES20.glUseProgram(mQuad.mBlendProgramHandle);   
		checkGlError("glUseProgram(mBlendProgramHandle)");


		mQuad.mQuadPositionHandle = GLES20.glGetAttribLocation(mQuad.mBlendProgramHandle, "a_Position");
		checkGlError("glGetAttribLocation(mBlendProgramHandle, a_Position)");
		mQuad.mQuadTextureCoordinateHandle = -1; //For the moment, assume we're drawing a square

		mQuad.mQuadTextureHandle = GLES20.glGetUniformLocation(mQuad.mBlendProgramHandle, "u_texture1");
		checkGlError("glGetUniformLocation(mBlendProgramHandle, u_texture1)");
		mQuad.mQuadTextureHandle2 = GLES20.glGetUniformLocation(mQuad.mBlendProgramHandle, "u_texture2");
		checkGlError("glGetUniformLocation(mBlendProgramHandle, u_texture2)");

		mQuad.mQuadPixelSizeHandle = GLES20.glGetUniformLocation(mQuad.mBlendProgramHandle, "u_pixelSize");
		checkGlError("glGetUniformLocation(mBlendProgramHandle, u_pixelSize)");

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture(GLES20.GL_TEXTURE0)");

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
        checkGlError("glBindTexture(GLES20.GL_TEXTURE_2D, tex1)");
        
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mQuad.mQuadTextureHandle, 0);
        checkGlError("glUniform1i(mQuadTextureHandle, 0)");
        
        // Set the active texture unit to texture unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        checkGlError("glActiveTexture(GLES20.GL_TEXTURE1)");

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
        checkGlError("glBindTexture(GLES20.GL_TEXTURE_2D, tex2)");
        
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 1.
        GLES20.glUniform1i(mQuad.mQuadTextureHandle2, 1);
        checkGlError("glUniform1i(mQuadTextureHandle2, 1)");

		// Unit 1 is still active at this point, so these parameters apply to texture2 only.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

        
        // u_pixelSize is one texel in screen units; on a 1080-wide surface its x value is 1/1080.
        GLES20.glUniform2f(mQuad.mQuadPixelSizeHandle, 1.0f/(float)mScreenSize.x, 1.0f/(float)mScreenSize.y);
		checkGlError("glUniform4f(mQuadPixelSizeHandle, 1.0f/(float)mScreenSize.x, 1.0f/(float)mScreenSize.y, 1.0f, 1.0f");

		mQuad.draw(false);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		checkGlError("glBindTexture(GLES20.GL_TEXTURE_2D, 0)");

	}

	/**
	 * Allocates outputTexture at mTextureSize and attaches it as colour attachment 0 of whichever
	 * framebuffer is bound, so the caller must bind an offscreen framebuffer first. It then
	 * renders inputTexture through the blur program into it. The viewport is left at the texture
	 * size.
	 */
	void drawBlur(int inputTexture, int outputTexture, boolean isVertical){
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, mTextureSize.x, mTextureSize.y, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		
		GLES20.glViewport(0, 0, mTextureSize.x, mTextureSize.y);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(mQuad.mBlurProgramHandle);   

		mQuad.mQuadPositionHandle = GLES20.glGetAttribLocation(mQuad.mBlurProgramHandle, "a_Position");
		mQuad.mQuadTextureCoordinateHandle = GLES20.glGetAttribLocation(mQuad.mBlurProgramHandle, "a_TexCoordinate");
		mQuad.mBlurTextureHandle = GLES20.glGetUniformLocation(mQuad.mBlurProgramHandle, "u_texture");

		mQuad.mBlurPixelSizeHandle = GLES20.glGetUniformLocation(mQuad.mBlurProgramHandle, "u_pixelSize");
		mQuad.mBlurIsVerticalHandle = GLES20.glGetUniformLocation(mQuad.mBlurProgramHandle, "u_isVertical");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

		GLES20.glUniform1i(mQuad.mBlurTextureHandle, 0);
		// The texel size comes from mTextureSize, not the screen, because both textures have that
		// size; 766 wide gives 1/766. u_isVertical is sent as a float, 1.0 or 0.0.
		GLES20.glUniform2f(mQuad.mBlurPixelSizeHandle, 1.0f/(float)mTextureSize.x, 1.0f/(float)mTextureSize.y);
		GLES20.glUniform1f(mQuad.mBlurIsVerticalHandle, isVertical ? 1.0f : 0.0f);
		mQuad.draw(true);
	}

	/**
	 * Same pattern as drawBlur, but the output is RGBA and goes through the program at
	 * mCRProgramHandle, reading texture1 into texture2. Its uniform locations are stored in the
	 * blur handle fields of mQuad.
	 */
	void drawFilteredTexture(int texture1, int texture2){
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mTextureSize.x, mTextureSize.y, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		
		GLES20.glViewport(0,0,mTextureSize.x, mTextureSize.y);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture2, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		GLES20.glUseProgram(mQuad.mCRProgramHandle);   

		mQuad.mQuadPositionHandle = GLES20.glGetAttribLocation(mQuad.mCRProgramHandle, "a_Position");
		mQuad.mBlurTextureHandle = GLES20.glGetUniformLocation(mQuad.mCRProgramHandle, "u_texture");
		mQuad.mBlurPixelSizeHandle = GLES20.glGetUniformLocation(mQuad.mCRProgramHandle, "u_pixelSize");
		
        mQuad.mQuadTextureCoordinateHandle = -1; //For the moment, assume we're drawing a square
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		
		GLES20.glUniform1i(mQuad.mBlurTextureHandle, 0);
		GLES20.glUniform2f(mQuad.mBlurPixelSizeHandle, 1.0f/(float)mTextureSize.x, 1.0f/(float)mTextureSize.y);
		mQuad.draw(false);
	}


	// Rendered objects considered in the View
	// Cell values: 1 = wall, 2 = tree
	private void draw(Point aPos, Camera primaryCam){
		// Draws everything for one cell at its world position. Hidden cells that are explored, or
		// any cell in debug mode, show wireframe scenery. Visible cells show solid scenery and
		// mark the cell as tall, which later chooses the Solid highlight cubes. For a hidden cell
		// tall stays false.
		float x = mapToWorldX(aPos.x);
		float y = mapToWorldY(aPos.y);
		
		boolean visible = mWorld.isVisible(aPos, mUIPlayer);
		boolean tall = false;
		int value = mWorld.getCellValue(aPos);
		if(!visible)
		{
			if(Game.DEBUG_MODE||mWorld.isExplored(aPos, mUIPlayer)){
				if(value==1){
					batchSetup(4);
					mCubeWF.draw(x, 0, y);
				}else if(value==2){
					batchSetup(6);
					mTreeWF.draw(x, 0, y);
				}
			}
		}else{
			tall = value>0;
			if(value==1){
				batchSetup(3);
				mCube.draw(x, 0, y);
			}else if(value==2){
				batchSetup(5);
				mTree.draw(x, 0, y);
			}
		}
		Unit unit = mWorld.getUnitAtPoint(aPos);
		if(unit!=null){
			// The user's own units are drawn whatever the visibility. A unit that has moved gets
			// the lighter blue (0.5,0.5,1) and one that has not gets (0.25,0.25,1). Other units
			// appear only when visible or in debug mode.
			if(unit.getPlayer()==mUIPlayer){
				batchSetup(1);			
				mHuman.mHeading=unit.mHeading;
				if(unit.getMoved()){
					mHuman.draw(x, 0, y, 0.5f, 0.5f, 1.0f);
				}else{
					mHuman.draw(x, 0, y, 0.25f, 0.25f, 1.0f);
				}
			}else if (Game.DEBUG_MODE || visible){
				batchSetup(2);
				mRobot.mHeading=unit.mHeading;
				// In debug mode the robot colour shows its AI role: orange for a scout, red for
				// offensive, and red with some blue otherwise.
				if(Game.DEBUG_MODE){
					if(unit.mAIScout){
						mRobot.draw(x, 0, y, 1.0f, 0.25f, 0.0f);						
					}else if (unit.mAIOffensive){
						mRobot.draw(x, 0, y, 1.0f, 0.0f, 0.0f);						
					}else{
						mRobot.draw(x, 0, y, 1.0f, 0.0f, 0.25f);						
					}
				}else{						
					mRobot.draw(x, 0, y, 1.0f, 0.0f, 0.0f);
				}
			}
		}

		// Overlays below use models outside the batch cache, so batchSetup(0) first marks the
		// cached setup as stale.
		if(mShowMovePath && mMovePath!=null && mMovePath.contains(aPos)){
			batchSetup(0);
			mCubePurple.draw(x, 0, y);
		}

		// With an area shot, every cell within one step of the target in both axes is marked,
		// which is a 3x3 block. Otherwise only the target cell is marked.
		if(mBeginShooting && (mShootingDest.equals(aPos) || (mShootArea && Math.abs(aPos.x-mShootingDest.x)<=1 && Math.abs(aPos.y-mShootingDest.y)<=1))){
			batchSetup(0);
			if(mShootDestructive){
				if(tall){
					mCubeYellowDestSolid.batchSetup();
					mCubeYellowDestSolid.draw(x, 0, y);
				}else{
					mCubeYellowDest.batchSetup();
					mCubeYellowDest.draw(x, 0, y);
				}
			}else{
				mCubeYellow.draw(x, 0, y);
			}
		}

		// The last element of mShootPath is read and left unmarked, so the path must be non-empty
		// whenever mShowShootPath is set.
		if(mShowShootPath && mShootPath!=null && !aPos.equals(mShootPath.get(mShootPath.size() - 1)) && mShootPath.contains(aPos)){
			batchSetup(0);
			mCubeYellowSmall.draw(x, 0, y);
		}

		// Each kill or scenery explosion is drawn while its own cell is visited, so it takes part
		// in the same split ordering. Scenery explosions in cells the user cannot see are skipped.
		if(mKilling){
			for(ExplosionKill explosion : mMultiExplosionKill){
				if(explosion.Position.equals(aPos)){
					batchSetup(0);
					explosion.draw(mParticle, mapToWorldX(explosion.Position.x), mapToWorldY(explosion.Position.y));
				}
			}
		}

		if(mDestroying){
			for(ExplosionWall explosion : mSceneryExplosions){
				if(visible && explosion.mPosition.equals(aPos)){
					batchSetup(0);
					explosion.draw(mWallParticles, mapToWorldX(explosion.mPosition.x), mapToWorldY(explosion.mPosition.y));
				}
			}
		}

		// The selection highlight comes last, so it is drawn over the cell's other content.
		if(mSelection!=null && mSelection.currentCell!=null)
		{
			if(mSelection.currentCell.equals(aPos))
			{
				batchSetup(0);
				if(tall){
					mCubeGreenSolid.batchSetup();
					mCubeGreenSolid.draw(x, 0, y);
				}else{
					mCubeGreen.batchSetup();
					mCubeGreen.draw(x, 0, y);
				}
			}
		}
	}

	void getSelection(Point p){
		// Reads one pixel of the picking buffer at p, using glReadPixels' bottom-left origin, and
		// decodes the cell written by drawSelection. drawGetSelection must have filled the buffer
		// first. The default framebuffer is bound again at the end.
		long start = System.currentTimeMillis();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferIDs[0]);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBufferIDs[0]);

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		switch(status){
		case GLES20.GL_FRAMEBUFFER_COMPLETE:
			Log.d("FrameBufferStatus","GL_FRAMEBUFFER_COMPLETE");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_UNSUPPORTED");
			break;
		}

		// Four bytes are needed for one RGBA pixel. The relative get below copies them into
		// colour.
		ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4);
		pixelBuffer.order(ByteOrder.nativeOrder());
		pixelBuffer.position(0);

		byte[] colour = new byte[4];

		GLES20.glReadPixels(p.x, p.y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		Log.d("Picking"," xy: x"+p.x+" y"+p.y);
		pixelBuffer.get(colour);
		Log.d("Picking"," rgba: r"+pixelBuffer.get(0)+" g"+pixelBuffer.get(1)+" b"+pixelBuffer.get(2)+" a"+pixelBuffer.get(3));
		Log.d("Picking"," rgba: r"+(((float)(colour[0] & 0xFF)/255f)*15f)+" g"+(((float)(colour[1] & 0xFF)/255f)*15f)+" b"+(((float)(colour[2] & 0xFF)/255f)*15f)+" a"+(((float)(colour[3] & 0xFF)/255f)*15f));
		// All four bytes equal to 0xFF is the white clear colour, meaning no unit. Cell (255,255)
		// encodes to the same white and so also reads as no selection.
		if(colour[0] == -1 && colour[1] == -1 && colour[2] == -1 && colour[3] == -1){
			mCellLastSelected = null;
		}else{	
			// Quick maths to determine selection, based on encoding method for cells, see drawSelection()
			mCellLastSelected = new Point((int)((((float)(colour[0] & 0xFF)/255f)*15f)*16f+(((float)(colour[1] & 0xFF)/255f)*15f)+0.5f), (int)((((float)(colour[2] & 0xFF)/255f)*15f)*16f+(((float)(colour[3] & 0xFF)/255f)*15f)+0.5f));
		}
		Log.d("Picking","Selection = "+((mCellLastSelected==null) ? "null" : (mCellLastSelected.x+","+mCellLastSelected.y)));
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		Log.i("getSelection Timing", ": "+String.valueOf(System.currentTimeMillis()-start)+"ms");
	}

	/**
	 * Redraws the picking buffer from the main camera. Its storage is reallocated as RGBA4 at
	 * screen size on each call and cleared to white. Returns at once if no world has been set.
	 */
	void drawGetSelection(){
		if(mWorld==null)return;
		long start = System.currentTimeMillis();
		// The picking pass uses the Simple models but shares these two flags with them, so the
		// flags are cleared to force each Simple model's setupBatch.
		mHumanBatched = false;
		mRobotBatched = false;

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferIDs[0]);
		GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBufferIDs[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, mScreenSize.x, mScreenSize.y);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, mRenderBufferIDs[0]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		switch(status){
		case GLES20.GL_FRAMEBUFFER_COMPLETE:
			Log.d("FrameBufferStatus","GL_FRAMEBUFFER_COMPLETE");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
			Log.e("FrameBufferStatus","GL_FRAMEBUFFER_UNSUPPORTED");
			break;
		}

		// Blending is off so the alpha channel, which carries the low nibble of y, is stored
		// exactly. Depth testing is off, so when units overlap, the one drawn later in split order
		// wins the pixel.
		setCullFace(true);
		setDepthDisabled();
		setBlend(false);

		mMainCamera.SetView();
		
		mPickMapGrid.draw(mWorld, mUIPlayer);

		int splitY = getYSplit(mMainCamera);
		int splitX = getXSplit(mMainCamera);

		for(int y = 0; y < splitY; y++)
		{
			for(int x = 0; x < splitX; x++)
			{
				Point aPos = new Point(x, y);
				drawSelection(aPos);
			}
			for(int x = mWorld.getXDim()-1; x >= splitX; x--)
			{
				Point aPos = new Point(x, y);
				drawSelection(aPos);
			}
		}
		for(int y = mWorld.getYDim()-1; y >= splitY; y--)
		{
			for(int x = 0; x < splitX; x++)
			{
				Point aPos = new Point(x, y);
				drawSelection(aPos);
			}
			for(int x = mWorld.getXDim()-1; x >= splitX; x--)
			{
				Point aPos = new Point(x, y);
				drawSelection(aPos);
			}
		}

		// Restores normal rendering: the batch cache is cleared, the array buffer and framebuffer
		// are unbound, and the clear colour goes back to the one set in onSurfaceCreated.
		batchSetup(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

		Log.i("drawGetSelection Timing", ": "+String.valueOf(System.currentTimeMillis()-start)+"ms");
	}

	// Encodes the cell coordinates into the colour channels (4 bits each) for picking
	void drawSelection(Point p){
		// Only units are encoded; cells without a unit keep the grid or the white clear colour.
		// Each axis splits into two 4-bit parts, so x=37 gives red 2/15 and green 5/15. Values
		// above 255 do not fit.
		Unit unit = mWorld.getUnitAtPoint(p);
		if(unit!=null){
			if(unit.getPlayer()==mUIPlayer){
				float red = (float)(p.x/16) / 15.0f;
				float green = (float)(p.x%16) / 15.0f;
				float blue = (float)(p.y/16) / 15.0f;
				float alpha = (float)(p.y%16) / 15.0f;

				if(!mHumanBatched){
					mHumanSimple.setupBatch();
					mHumanBatched = true;
					mRobotBatched = false;
				}
				mHumanSimple.mHeading=unit.mHeading;
				mHumanSimple.draw(mapToWorldX(p.x), 0, mapToWorldY(p.y), red, green, blue, alpha);
			}else if (Game.DEBUG_MODE || mWorld.isVisible(unit.getPosition(), mUIPlayer)){
				float red = (float)(p.x/16) / 15.0f;
				float green = (float)(p.x%16) / 15.0f;
				float blue = (float)(p.y/16) / 15.0f;
				float alpha = (float)(p.y%16) / 15.0f;

				// Switching between the human and robot Simple models redoes that model's
				// setupBatch. Keeping one flag true at a time avoids a setup for every unit.
				if(!mRobotBatched){
					mRobotSimple.setupBatch();
					mRobotBatched = true;
					mHumanBatched = false;
				}
				mRobotSimple.mHeading=unit.mHeading;
				mRobotSimple.draw(mapToWorldX(p.x), 0, mapToWorldY(p.y), red, green, blue, alpha);
			}
		}
	}

	/**
	 * Sets the viewport to the real surface size and replaces the estimate from onSurfaceCreated.
	 * It then rebuilds the projection and calls setGame again, so limits and map sizes are applied
	 * now that the models exist; with no game set, that call does nothing.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mScreenSize = new Point(width, height);

		// create a new perspective projection matrix. The height will stay the same
		// while the width will vary as per aspect ratio.
		float ratio = (float) width / height;
		float left = -ratio;
		float right = ratio;
		float bottom = -1.0f;
		float top = 1.0f;
		float near = 1.0f;
		float far = 200.0f;

		// In landscape every bound is scaled by 0.6, which narrows the field of view. A 1920x1080
		// surface gives a ratio of 1.778, so left and right are ±1.067 and bottom and top are
		// ±0.6.
		if (width < height) {
			Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
		} else {
			Matrix.frustumM(mProjectionMatrix, 0, left * 0.6f, right * 0.6f, bottom * 0.6f ,top * 0.6f, near, far);
		}

		setGame(mGame);
	}

	public static void checkGlError(String glOperation) {
	}

	/**
	 * Clamps to 0..100; from 80, addToScale(30) also ends at 100. The scroll limits depend on
	 * zoom, so they are recomputed and the camera is given a zero scroll.
	 */
	public void setScale(float scale){
		Settings.ZoomFactor = Math.max(0, Math.min(100, scale));		
		setScrollLimits();
		mMainCamera.scroll(new PointF(0, 0));
	}

	public void addToScale(float scale){
		Settings.ZoomFactor = Math.max(0, Math.min(100, Settings.ZoomFactor+scale));		
		setScrollLimits();
		mMainCamera.scroll(new PointF(0, 0));
	}

	/**
	 * Clamped to 0..100 and stored only in Settings. Nothing happens before the main camera
	 * exists.
	 */
	public void setAngle(float angle){
		if(mMainCamera!=null){
			Settings.ViewAngle = Math.max(0, Math.min(100, angle));		
		}
	}
	
	public void beginScroll(){
		mMainCamera.beginScroll();
	}

	/**
	 * Both screen points are projected onto the floor plane, and the look point moves by their
	 * difference so the ground follows the finger. A drag from world x 3 to world x 4 moves
	 * LastLookX by -1.
	 */
	public void scroll(float x1, float y1, float x2, float y2){
		PointF p1 = getWorldPoint(x1, y1);
		PointF p2 = getWorldPoint(x2, y2);
		mMainCamera.scrollTo(mMainCamera.LastLookX + p1.x - p2.x, mMainCamera.LastLookZ + p1.y - p2.y);
	}

	/**
	 * Issues a GL call only when the request differs from the cached flag.
	 */
	protected static void setCullFace(boolean enabled){
		if(enabled && !mCullFace){
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			mCullFace = true;
		}else if(!enabled && mCullFace){
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			mCullFace = false;
		}
	}

	/**
	 * Four exclusive depth modes: test and write with LEQUAL, test without writing, always pass
	 * while writing, or off. Each one clears the other flags so that a later switch back re-issues
	 * its GL calls.
	 */
	protected static void setDepthTest(){
		if(!mDepthTest){
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glDepthMask(true);
			mDepthTest = true;
			mDepthReadOnly = false;
			mDepthWriteOnly = false;
			mDepthDisabled = false;
		}
	}

	protected static void setDepthReadOnly(){
		if(!mDepthReadOnly){
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glDepthMask(false);
			mDepthTest = false;
			mDepthReadOnly = true;
			mDepthWriteOnly = false;
			mDepthDisabled = false;
		}
	}

	protected static void setDepthWriteOnly(){
		if(!mDepthWriteOnly){
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_ALWAYS);
			GLES20.glDepthMask(true);
			mDepthTest = false;
			mDepthReadOnly = false;
			mDepthWriteOnly = true;
			mDepthDisabled = false;
		}
	}

	protected static void setDepthDisabled(){
		if(!mDepthDisabled){
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			mDepthTest = false;
			mDepthReadOnly = false;
			mDepthWriteOnly = false;
			mDepthDisabled = true;
		}
	}

	protected static void setBlend(boolean enabled){
		if(enabled && !mBlend){
			GLES20.glEnable(GLES20.GL_BLEND);
			mBlend=true;
		}else if(!enabled && mBlend){
			GLES20.glDisable(GLES20.GL_BLEND);
			mBlend=false;
		}
	}

	/**
	 * A null path still shows the target marker, but turns the path markers off.
	 */
	public void shootPreview(Point destination, List<Point> shootPathPoints, boolean area, boolean destructive){
		mShootingDest = destination;
		mShootPath = shootPathPoints;
		mShootArea = area;
		mShootDestructive = destructive;
		mBeginShooting = true;
		mShowShootPath = shootPathPoints!=null;
	}

	public void cancelShootPreview(){
		mBeginShooting = false;
		mShowShootPath = false;
	}

	/**
	 * Does nothing until onSurfaceCreated has built the projectile. The user's shots are blue and
	 * all others red. draw frames show the projectile while mShooting stays set.
	 */
	public void shoot(Unit shootingUnit, Point destination, List<Point> shootPathPoints, Projectile.ProjectileType projectileType, long showTime){
		if(mProjectile!=null){
			mProjectile.setup(shootingUnit.getPosition(), destination, shootPathPoints);
			if(shootingUnit.getPlayer()==mUIPlayer){
				mProjectile.setColor(0.25f,0.25f,1f,1f);
			}else{	
				mProjectile.setColor(1f,0.25f,0.25f,1f);
			}
			mProjectile.setProjectileType(projectileType);
			mProjectile.setRuntime(showTime);
			mShooting = true;
		}
	}

	public void cancelShot(){
		mShooting = false;
	}

	/**
	 * Only area weapons get a blast effect: ExplosionArea for non-destructive ones, and the
	 * mini-nuke with the full-screen flash for destructive ones. Unit death effects are skipped in
	 * multiplayer, but scenery destruction is always set up.
	 */
	public void shootExplosion(Point destination, Unit shootingUnit, List<Unit> victims, List<Point> destroyedWalls, List<Point> destroyedTrees,  long showTime, int worldValue){
		if(shootingUnit.weaponAreaEffect()){
			if(!shootingUnit.weaponDestructive()){
				mExplosion = new ExplosionArea(destination, shootingUnit);
				mExplosion.setRunTime(showTime);
				mExploding = true;
			}else{
				mExplosion = new ExplosionMiniNuke(destination, shootingUnit, mNuclearFlash);
				mExplosion.setRunTime(showTime);
				mExploding = true;
			}
		}
		if(!mGame.isMultiplayer()){
			killUnits(victims, destination, showTime);
		}
		destroyScenery(destroyedWalls, destroyedTrees, showTime);
	}

	public void cancelExplosion(){
		mExploding = false;
	}

	public void movePreview(List<Point> pathPointsToDisplay){
		mMovePath = pathPointsToDisplay;
		mShowMovePath = true;
	}

	public void cancelMovePreview(){
		mShowMovePath = false;
	}

	/**
	 * Replaces any earlier kill list. Victims owned by the user get the human effect and others
	 * the robot effect. The target used by the death camera is the single victim's cell, or the
	 * epicentre when there are several, and an empty list turns kill display off.
	 */
	public void killUnits(List<Unit> victims, Point epicentre, long showTime){
		mMultiExplosionKill = new ArrayList<ExplosionKill>(victims.size());
		for(Unit unit : victims)
		{
			if(unit.getPlayer().equals(mUIPlayer)){
				mMultiExplosionKill.add(new ExplosionHuman(unit, showTime));
			}else{
				mMultiExplosionKill.add(new ExplosionRobot(unit, showTime));
			}
		}
		if(mMultiExplosionKill.size()>0){
			if(mMultiExplosionKill.size()==1){		
				mKillingTarget = mMultiExplosionKill.get(0).Position;
			}else{
				mKillingTarget = epicentre;
			}
			mKilling = true;
		}else{
			mKilling = false;
		}
	}

	/**
	 * Type 1 is a wall and 2 a tree, the same values as the cell values read in draw(). Empty
	 * lists replace the old list but leave mDestroying as it was, so nothing is drawn for them.
	 */
	public void destroyScenery(List<Point> destroyedWalls, List<Point> destroyedTrees, long showTime){
		mSceneryExplosions = new ArrayList<ExplosionWall>(destroyedWalls.size()+destroyedTrees.size());		
		for(Point aPoint : destroyedWalls)
		{
			mSceneryExplosions.add(new ExplosionWall(aPoint, showTime, 1));
		}
		for(Point aPoint : destroyedTrees)
		{
			mSceneryExplosions.add(new ExplosionWall(aPoint, showTime, 2));
		}
		if(mSceneryExplosions.size()>0){
			mDestroying = true;
		}
	}

	public void cancelDestroyScenery(){
		mDestroying = false;
	}
	
	public void cancelKillUnits(){
		mKilling = false;
	}

	public void setGlowEnabled(boolean enabled){
	}

	/**
	 * shakeStart must be on the System.currentTimeMillis clock, because onDrawFrame subtracts it
	 * from that clock.
	 */
	public void setShake(long showTime, long shakeStart){
		mShakeDuration = showTime;	
		mShakeStart = shakeStart;
	}

	public void cancelShake(){
		mShakeDuration = 0;
	}

	/**
	 * Reads whichever framebuffer is bound, normally the screen. saveBitmap appends ".png" to the
	 * path.
	 */
	public void saveScreenGrab(String fullPath){
		Bitmap grab =  createBitmapFromGLSurface(false);	
		if(grab!= null)	{
			saveBitmap(grab, fullPath);
		}
	}

	void savePickImage(String fullPath){
		// The picking framebuffer is bound only for the read and unbound afterwards. The image
		// shows whatever drawGetSelection last drew.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferIDs[0]);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBufferIDs[0]);

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		switch(status){
		case GLES20.GL_FRAMEBUFFER_COMPLETE:
			Log.d("OGLRenderer","GL_FRAMEBUFFER_COMPLETE");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			Log.e("OGLRenderer","GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			Log.e("OGLRenderer","GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
			break;
		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			Log.e("OGLRenderer","GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
			break;
		case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
			Log.e("OGLRenderer","GL_FRAMEBUFFER_UNSUPPORTED");
			break;
		}

		Bitmap grab = createBitmapFromGLSurface(true);
		if(grab!= null)
		{
			saveBitmap(grab, fullPath);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Reads the whole framebuffer and flips its rows, because GL's origin is at the bottom-left.
	 * Returns null on a GLException, and on OutOfMemoryError after printing the trace.
	 */
	public Bitmap createBitmapFromGLSurface(boolean decodeEncodingScale)
	{
		int bitmapBuffer[] = new int[mScreenSize.x * mScreenSize.y];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		Bitmap bitmap = null;
		try 
		{
			GLES20.glReadPixels(0, 0, mScreenSize.x, mScreenSize.y, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);		
			int offset1, offset2;
			int[] bitmapSource = new int[mScreenSize.x * mScreenSize.y];
			for (int i = 0; i < mScreenSize.y; i++)
			{
				offset1 = i * mScreenSize.x;
				offset2 = ((mScreenSize.y - i - 1) * mScreenSize.x);
				for (int j = 0; j < mScreenSize.x; j++)
				{
					// glReadPixels writes RGBA bytes, which on a little-endian device, as these
					// shifts assume, load as 0xAABBGGRR, while Bitmap wants 0xAARRGGBB.
					int texturePixel = bitmapBuffer[offset1 + j];
					if(decodeEncodingScale){
						if(texturePixel==-1){
							bitmapSource[offset2 + j] = -1;
						}else{
							// Decode mode rebuilds the picking codes: blue becomes y from the low
							// nibbles of B and A, and red becomes x from the low nibbles of R and
							// G. Each is multiplied by 5 for contrast, so cell (20,5) becomes
							// 0xFF640019. Values above 51 overflow into the neighbouring channel.
							int blue =  (texturePixel >> 12) & 0x000000F0;
							int blue2 =  (texturePixel >> 24) & 0x0000000F;							
							blue = blue | blue2;
							int red = (texturePixel << 20) & 0x00F00000;
							int red2 = (texturePixel << 8) & 0x000F0000;
							red = red | red2;
							bitmapSource[offset2 + j] = 0xFF000000 | (5 * red) | (5 * blue);
						}
					}else{
						// Plain mode just swaps the R and B bytes and keeps A and G.
						int blue =  (texturePixel >> 16) & 0x000000FF;
						int red = (texturePixel << 16) & 0x00FF0000;
						bitmapSource[offset2 + j] = (texturePixel & 0xFF00FF00) | red | blue;
					}
				}
			}
			bitmap = Bitmap.createBitmap(bitmapSource, mScreenSize.x, mScreenSize.y, Bitmap.Config.ARGB_8888);
		}
		catch (GLException e) 
		{
			return null;
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			bitmap = null;
		}	
		return bitmap;
	}

	private void saveBitmap(Bitmap b, String fileName){
		OutputStream stream = null;
		// Any existing file is deleted first. The quality value has no effect on PNG, and write
		// errors are printed, not thrown.
		File file = new File(fileName + ".png");
		if(file.exists()) file.delete();
		try {
			stream = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stream!=null) try {stream.close();} catch (IOException e) {e.printStackTrace();}
		}
	}

	public void createScreenGrab(){
		// Stored in the public field for other code to pick up. It is null if the read failed.
		mScreenGrab = createBitmapFromGLSurface(false);	
	}

	// Rendering Utilities
	public PointF getWorldPoint(float x,float y)
	{
		// Unprojects the touch at the near (0) and far (1) depths through the main camera to form
		// a ray, then intersects it with the plane y = -1. Returns the hit point's x and z. With
		// near y 1 and far y -3, t = (-1-1)/(-3-1) = 0.5.
		int[] view = new int[] { 0, 0, mScreenSize.x, mScreenSize.y };
		float winX=x;
		float winY=(float)mScreenSize.y - y;

		float near[] = {0.0f, 0.0f, 0.0f, 0.0f};
		float far[] = {0.0f, 0.0f, 0.0f, 0.0f};
		GLU.gluUnProject(winX, winY, 0.0f, mMainCamera.mViewMatrix, 0, mProjectionMatrix, 0, view, 0, near, 0);
		GLU.gluUnProject(winX , winY , 1f, mMainCamera.mViewMatrix, 0, mProjectionMatrix, 0, view, 0, far, 0);

		float nLineX = near[0]/near[3];
		float nLineY = near[1]/near[3];
		float nLineZ = near[2]/near[3];
		float fLineX = far[0]/far[3];
		float fLineY = far[1]/far[3];
		float fLineZ = far[2]/far[3];

		// A ray parallel to the plane makes this a division by zero, giving an infinite or NaN
		// point.
		float t = (-1 - nLineY)/(fLineY - nLineY);

		x = nLineX + (fLineX - nLineX)*t;
		y = nLineZ + (fLineZ - nLineZ)*t;

		return new PointF(x, y);
	}

	public PointF getScreenPoint(float x,float y)
	{
		int[] view = new int[] { 0, 0, mScreenSize.x, mScreenSize.y };
		float[] win ={0, 0, 0, 0};
		GLU.gluProject(x , -1 , y, mMainCamera.mViewMatrix, 0, mProjectionMatrix, 0, view, 0, win, 0);

		x = win[0];
		y = mScreenSize.y - win[1];

		return new PointF(x, y);
	}

	/**
	 * Cells are 2 units wide and centred on the origin. For XDim 10, cell 0 maps to -9 and cell 9
	 * to 9.
	 */
	public float mapToWorldX(float x)
	{
		return 2.0f*x-mWorld.getXDim()+1;
	}

	public float mapToWorldY(float y)
	{
		return 2.0f*y-mWorld.getYDim()+1;
	}

	/**
	 * Returns the column under the camera eye. The middle term is 1 for an odd dimension, because
	 * Math.round(0.5) is 1, and 0 for an even one. For XDim 9 and EyeX 0 that gives 5 + round(-1)
	 * = 4, and mapToWorldX(4) is 0. The result is clamped to 0..XDim-1.
	 */
	private int getXSplit(Camera primaryCam)
	{
		int xSplit = Math.round(((float)mWorld.getXDim()/2)) + Math.round(((primaryCam.EyeX - 1.0f - Math.round((float)mWorld.getXDim()/2 - (float)((int)((float)mWorld.getXDim()/2))))/2));
		if(xSplit<0)			{xSplit=0;}
		else if(xSplit>=mWorld.getXDim()){xSplit=mWorld.getXDim()-1;}
		return xSplit;
	}
	
	/**
	 * The same calculation as getXSplit for rows, using the eye's Z position and YDim.
	 */
	private int getYSplit(Camera primaryCam)
	{
		int ySplit = Math.round(((float)mWorld.getYDim()/2)) + Math.round(((primaryCam.EyeZ - 1.0f - Math.round((float)mWorld.getYDim()/2 - (float)((int)((float)mWorld.getYDim()/2))))/2));
		if(ySplit<0){						ySplit=0;}
		else if(ySplit>=mWorld.getYDim()){	ySplit=mWorld.getYDim()-1;}
		return ySplit;
	}
	
	// Model types: 0 = reset, 1 = human, 2 = robot, 3 = cube, 4 = wireframe cube, 5 = tree, 6 = wireframe tree
	private void batchSetup(int modelType){
		// Runs a model's batchSetup only when a different model, or a reset, came before it. Case
		// 0 clears the flags without touching GL, and values outside 0..6 are ignored.
		switch(modelType){
		case 0:
			mHumanBatched = false;
			mRobotBatched = false;	
			mCubeBatched = false;	
			mCubeWFBatched = false;	
			mTreeBatched = false;	
			mTreeWFBatched = false;	
			break;
		case 1:
			if(!mHumanBatched){
				mHuman.batchSetup();
				mHumanBatched = true;
				mRobotBatched = false;
				mCubeBatched = false;	
				mCubeWFBatched = false;	
				mTreeBatched = false;	
				mTreeWFBatched = false;	
			}
			break;
		case 2:
			if(!mRobotBatched){
				mRobot.batchSetup();
				mHumanBatched = false;
				mRobotBatched = true;
				mCubeBatched = false;	
				mCubeWFBatched = false;	
				mTreeBatched = false;	
				mTreeWFBatched = false;	
			}
			break;
		case 3:
			if(!mCubeBatched){
				mCube.batchSetup();
				mHumanBatched = false;
				mRobotBatched = false;
				mCubeBatched = true;	
				mCubeWFBatched = false;	
				mTreeBatched = false;	
				mTreeWFBatched = false;	
			}
			break;
		case 4:
			if(!mCubeWFBatched){
				mCubeWF.batchSetup();
				mHumanBatched = false;
				mRobotBatched = false;
				mCubeBatched = false;	
				mCubeWFBatched = true;	
				mTreeBatched = false;	
				mTreeWFBatched = false;	
			}
			break;
		case 5:
			if(!mTreeBatched){
				mTree.batchSetup();
				mHumanBatched = false;
				mRobotBatched = false;
				mCubeBatched = false;	
				mCubeWFBatched = false;	
				mTreeBatched = true;	
				mTreeWFBatched = false;	
			}
			break;
		case 6:
			if(!mTreeWFBatched){
				mTreeWF.batchSetup();
				mHumanBatched = false;
				mRobotBatched = false;
				mCubeBatched = false;	
				mCubeWFBatched = false;	
				mTreeBatched = false;	
				mTreeWFBatched = true;	
			}
			break;
		default:
			break;
		}
	}

}
