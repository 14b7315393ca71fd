package com.pelrolia.rif.gfx;

/**
 * Particle with 3D position, velocity and acceleration. 
 * 
 *
 */
public class Particle
{
	// position, velocity and acceleration
	protected float X, Y, Z;
	protected float VX, VY, VZ;
	protected float AX = 0.0f, AY = 0.0f, AZ = 0.0f;
	
	// particle scale factor
	protected float Scale;
	
	// alpha
	protected float Alpha;
	
	// rotation
	protected float RX, RY, RZ;
	
	// create particle with given parameters
	public Particle(float x, float y, float z, float vx, float vy, float vz)
	{
		// Chaining to this() first randomizes the rotation axis, before the given values are set.
		this();
		X = x;
		Y = y;
		Z = z;
		VX = vx;
		VY = vy;
		VZ = vz;
	}
	
	// create particle with given parameters
	public Particle(float x, float y, float z, float vx, float vy, float vz, float ax, float ay, float az)
	{
		this();
		X = x;
		Y = y;
		Z = z;
		VX = vx;
		VY = vy;
		VZ = vz;
		AX = ax;
		AY = ay;
		AZ = az;
	}

	/**
	 * Each rotation axis component is drawn from [-1, 1). The axis is not normalized.
	 */
	protected Particle()
	{
		// randomize rotation axes
		RX = (float) Math.random() * 2 - 1;
		RY = (float) Math.random() * 2 - 1;
		RZ = (float) Math.random() * 2 - 1;
	}
}
