package com.pelrolia.rif.gfx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import com.pelrolia.rif.Settings;
import com.pelrolia.rif.common.MultisampleConfigChooser;
import com.pelrolia.rif.game.Unit;
import com.pelrolia.rif.game.World;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Custom subclass of GLSurfaceView.
 * 
 *
 */
public class OGLSurfaceView extends GLSurfaceView
{
	public OGLRenderer mRenderer;
	
	public OGLSurfaceView(Context context)
	{
		super(context);
		init(context);
	}
	
	public OGLSurfaceView (Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    init(context);
	}
	
	@SuppressLint("NewApi")
	private void init(Context context)
	{
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
		
		if (Build.VERSION.SDK_INT > 10)
			setPreserveEGLContextOnPause(true);
		
		// multisample configuration
		setEGLConfigChooser(new MultisampleConfigChooser());
		
		// Set the Renderer for drawing on the GLSurfaceView
		mRenderer = new OGLRenderer(this);
		// GLSurfaceView requires the client version and config chooser to be set before
		// setRenderer, and the render mode to be set after it, so this order must stay.
		setRenderer(mRenderer);
		
		// Render the view only when there is a change in the drawing data
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Should call this when app resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// re-init camera
		mRenderer.mMainCamera.LookX = Settings.LookX;
		mRenderer.mMainCamera.LookZ = Settings.LookZ;
	}
	
	/**
	 * Should call this when app pauses
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		// save camera
		Settings.LookX = mRenderer.mMainCamera.LookX;
		Settings.LookZ = mRenderer.mMainCamera.LookZ;
	}
	
	/**
	 * Queues a render on the GL thread that generates the color 
	 * coded object selection image.
	 */
	public void generateSelectionImage()
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.drawGetSelection();				
			}
		});
	}
	
	/**
	 * Does a CountDownLatch-sync'ed selection lookup at the given pixel
	 * and returns the selected cell. Returns null if interrupted.
	 */
	public Point getSelection(final Point pixel)
	{
		// Blocks the calling thread until the GL thread has run the lookup. Calling this from the
		// GL thread itself would wait forever, because the queued event could never run.
		final CountDownLatch doneSignal = new CountDownLatch(1);
		
		// wait for the render thread to perform the lookup
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.getSelection(pixel);
				doneSignal.countDown();
			}
		});
		try {
			doneSignal.await();
		} catch (InterruptedException e) { 
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		}
		
		// This field is written on the GL thread. The latch's countDown and await make that write
		// visible here.
		return mRenderer.mCellLastSelected;
	}
	
	/**
	 * Starts an explosion centered at the target cell.
	 * 
	 * @param target target cell
	 * @param shootingUnit the unit doing the shooting
	 * @param victims units destroyed by the explosion
	 * @param destroyedWalls all walls destroyed by shoot
	 * @param destroyedTrees all trees destroyed by shoot
	 * @param worldValue value passed on to the renderer
	 * @return the milliseconds it takes for this shoot to complete
	 */
	public long shootExplosion(final Point target, final Unit shootingUnit,
			final List<Unit> victims, final List<Point> destroyedWalls, 
			final List<Point> destroyedTrees, final int worldValue)
	{
		// determine run time based on weapon
		long runTime = 1000L;
		// Only an area-effect destructive weapon gets 3500 ms; every other weapon gets 1000 ms.
		if (!shootingUnit.weaponAreaEffect()) 
			runTime = 1000L;
		else if (!shootingUnit.weaponDestructive())
			runTime = 1000L;
		else
			runTime = 3500L;
		
		final long explosionTime = runTime;
		
			// sync render thread after all this is initialized
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					mRenderer.shootExplosion(target, shootingUnit, victims, 
							destroyedWalls, destroyedTrees, explosionTime, worldValue);
				}
			});
		
		// The duration is returned right away, while the animation only starts when the GL thread
		// runs the queued event.
		return runTime;
	}

	/**
	 * Starts a projectile from the shooter towards the target, with the projectile
	 * type chosen from the shooter's weapon and whether the shooter is an NPC.
	 * 
	 * @param shooter is the unit doing the shooting.
	 * @param target is the cell that user pressed to shoot at.
	 * @param shootPath shootPath describing each cell the projectile passes
	 * @param world the game world, used for distances
	 * @return the milliseconds it takes for this shoot to complete
	 */
	public long shoot(final Unit shooter, final Point target, final List<Point> shootPath, final World world)
	{
		// determine various params
		Projectile.ProjectileType projectileType;
		// NPC shots use fixed beam durations. Player shots grow with length: guided ones with the
		// shoot path size, unguided ones with the world distance. For example, a small missile
		// over 10 cells takes 200 + 10*50 = 700 ms, and a grenade at distance 5 takes 5*40 + 200 =
		// 400 ms.
		long runTime = 1000L;
		if (shooter.weaponGuided())
		{
			if (shooter.weaponAreaEffect())
			{
				if (shooter.weaponDestructive())
				{
					if (shooter.getPlayer().isNPC())
					{
						projectileType = Projectile.ProjectileType.triBeam;
						runTime = 350;
					}
					else
					{
						projectileType = Projectile.ProjectileType.miniNuke;
						runTime = 300L + shootPath.size() * 60L;
					}
				}
				else
				{
					if (shooter.getPlayer().isNPC())
					{
						projectileType = Projectile.ProjectileType.bigBeam;
						runTime = 300L;
					}
					else
					{
						projectileType = Projectile.ProjectileType.missile;
						runTime = 250L + shootPath.size() * 50L;
					}
				}
			}
			else
			{
				if (shooter.getPlayer().isNPC())
				{
					projectileType = Projectile.ProjectileType.laserBeam;
					runTime = 250L;
				}
				else
				{
					projectileType = Projectile.ProjectileType.smallMissile;
					runTime = 200L + shootPath.size() * 50L;
				}
			}
		}
		else 
		{
			if (shooter.weaponAreaEffect())
			{
				if (shooter.getPlayer().isNPC())
				{
					projectileType = Projectile.ProjectileType.bigBeam;
					runTime = 300;
				}
				else
				{
					projectileType = Projectile.ProjectileType.grenade;
					runTime = (long) (world.getDistance(shooter.getPosition(), target) * 40.0f + 200.0f);
				}
			}
			else if (shooter.weaponDestructive())
			{
				if (shooter.getPlayer().isNPC())
				{
					projectileType = Projectile.ProjectileType.dualBeam;
					runTime = 250;
				}
				else
				{
					projectileType = Projectile.ProjectileType.dualBolt;
					runTime = (long) (world.getDistance(shooter.getPosition(), target) * 25.0f + 100.0f);
				}
			}
			else
			{
				if (shooter.getPlayer().isNPC())
				{
					projectileType = Projectile.ProjectileType.laserBeam;
					runTime = 200;
				}
				else
				{
					projectileType = Projectile.ProjectileType.laserBolt;
					runTime = (long) (world.getDistance(shooter.getPosition(), target) * 20.0f + 100.0f);
				}
			}
		}
		// Final copies are needed so the anonymous Runnable can capture the values.
		final Projectile.ProjectileType finalType = projectileType;
		final long finalRunTime = runTime;
		
		// sync render thread after all this is initialized
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.shoot(shooter, target, shootPath, finalType, finalRunTime);
			}
		});
		
		// returns runTime so that the caller can wait for the projectile to finish
		return runTime;
	}
	
	/**
	 * Queues the death of the unit on the render thread.
	 */
	public void killUnit(final Unit victim, final long runTime)
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				// The renderer takes a list of victims, so the single unit is wrapped in a
				// one-element list.
				List<Unit> victims = new ArrayList<Unit>(1);
				victims.add(victim);
				mRenderer.killUnits(victims, victim.getPosition(), runTime);	
			}
		});
	}
	
	public void saveScreenGrab(final String fileName) 
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.saveScreenGrab(fileName);
			}
		});
	}
	
	public void savePickImage(final String fileName)
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.savePickImage(fileName);
			}
		});
	}
	
	/**
	 * Notifies the renderer that map visibility has changed.
	 */
	public void mapVisibilityChange()
	{
		// This call is not queued, so it runs on the caller's thread, not the GL thread.
		mRenderer.mapVisibilityChange();
	}
	
	/**
	 * Has the GL thread create a screen grab, waits for it and returns it.
	 * Returns null if interrupted while waiting.
	 * 
	 * @return null or the screenshot bitmap.
	 */
	public Bitmap getScreenGrab()
	{
		final CountDownLatch doneSignal = new CountDownLatch(1);
		
		// wait for render thread to create the screen grab
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				mRenderer.createScreenGrab();
				doneSignal.countDown();
			}
		});
		try {
			doneSignal.await();
		} catch (InterruptedException e) { 
			Thread.currentThread().interrupt();
			return null;
		}

		// The grab is created on the GL thread. It is cleared after reading so each bitmap is
		// handed out only once.
		Bitmap result = mRenderer.mScreenGrab;
		mRenderer.mScreenGrab = null;
		
		return result;
	}
}
