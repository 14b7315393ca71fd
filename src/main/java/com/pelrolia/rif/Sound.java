/*
 * Loads the game's 18 sound effects into three SoundPool instances when it is constructed, and
 * plays them by the int handles stored in its fields. One pool with four streams serves the
 * general effects. Player footsteps and enemy footsteps each get their own single-stream pool, so
 * a new footstep takes over that pool's only stream. Load-complete callbacks set flags in a shared
 * list that play checks, and a short-lived MediaPlayer measures each clip's length for
 * getDuration. Volume starts as the music stream's level scaled to 0..1, can be changed through
 * setVolume, and release must be the last call.
 */
package com.pelrolia.rif;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.pelrolia.rif.common.IntArrayList;

public class Sound {
	/**
	 * Sixteen general effects plus the two footsteps; the lists below get soundCount + 1 slots so
	 * that IDs index them directly, with slots 17 and 18 reserved for the footstep pools.
	 */
	private final int soundCount = 18;

	private SoundPool spGeneral;
	private SoundPool spPlayerFootsteps;
	private SoundPool spEnemyFootsteps;

	private Context cont;
	private AudioManager am;
	private float actVolume;
	private float maxVolume;
	private float volume;

	private IntArrayList durations;
	/**
	 * Per-ID flag that becomes 1 once a pool reports the sample loaded; play ignores any ID whose
	 * flag is still 0.
	 */
	private IntArrayList loaded; 
	protected int playerShot;
	protected int playerRocket;
	protected int playerMissile;
	protected int enemyShot;
	protected int enemyRocket;
	protected int enemyMissile;
	protected int playerGrenade;
	protected int nuke;
	protected int destructive;
	protected int playerDeath;
	protected int enemyDeath;
	protected int playerStartTurn;
	protected int enemyStartTurn;
	protected int playerLook;
	protected int enemySpotted;
	protected int enemyContact;
	protected int playerFootstep;
	protected int enemyFootstep;

	@SuppressWarnings("deprecation")
	protected Sound(Context context) {
		cont = context;
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		actVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: stream level 6 of a maximum 15 gives 0.4, which is used for both the left and
		// right channels.
		volume = actVolume / maxVolume;

		if (Build.VERSION.SDK_INT >= 21) {
			spGeneral = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
			spPlayerFootsteps = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
			spEnemyFootsteps = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
		} else {
			spGeneral = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			spPlayerFootsteps = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			spEnemyFootsteps = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}

		durations = new IntArrayList(new int[soundCount + 1]);
		loaded = new IntArrayList(new int[soundCount + 1]);

		spGeneral.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool sp, int soundID, int status) {
				loaded.set(soundID, 1);
			}
		});
		// Each footstep pool holds one sample, so any completion in that pool marks its fixed
		// slot.
		spPlayerFootsteps.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool sp, int soundID, int status) {
				loaded.set(17, 1);
			}
		});
		spEnemyFootsteps.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool sp, int soundID, int status) {
				loaded.set(18, 1);
			}
		});

		playerShot = setSound(R.raw.playershot);
		playerRocket = setSound(R.raw.grenade);
		playerMissile = setSound(R.raw.playermissile);
		enemyShot = setSound(R.raw.enemyshot);
		enemyRocket = setSound(R.raw.enemyrocket);
		enemyMissile = setSound(R.raw.enemymissile);
		playerGrenade = setSound(R.raw.playergrenade);
		nuke = setSound(R.raw.nuke);
		destructive = setSound(R.raw.destructive);
		playerDeath = setSound(R.raw.playerdeath);
		enemyDeath = setSound(R.raw.enemydeath);
		playerStartTurn = setSound(R.raw.playerstartturn);
		enemyStartTurn = setSound(R.raw.enemystartturn);
		playerLook = setSound(R.raw.reveal);
		enemySpotted = setSound(R.raw.enemyspotted);
		enemyContact = setSound(R.raw.enemycontact);
		playerFootstep = setSound(R.raw.playerfootstep);
		enemyFootstep = setSound(R.raw.enemyfootstep);
	}

	/**
	 * Frees all three pools and drops the context; afterwards the instance holds no pools and must
	 * not be played or loaded again.
	 */
	protected void release() {
		spGeneral.release();
		spPlayerFootsteps.release();
		spEnemyFootsteps.release();
		spGeneral = null;
		spPlayerFootsteps = null;
		spEnemyFootsteps = null;
		cont = null;
		am = null;
	}

	/**
	 * Footstep clips go to their own pools and get the fixed IDs 17 and 18; every other clip uses
	 * the ID returned by the general pool. Each clip is also opened once with MediaPlayer to
	 * record its length in milliseconds, and that player is released at once.
	 */
	private int setSound(int resId) {
		int soundID;

		if (resId == R.raw.playerfootstep) {
			spPlayerFootsteps.load(cont, resId, 1);
			soundID = 17;
		} else if (resId == R.raw.enemyfootstep) {
			spEnemyFootsteps.load(cont, resId, 1);
			soundID = 18;
		} else {
			soundID = spGeneral.load(cont, resId, 1);
		}

		MediaPlayer mp = MediaPlayer.create(cont, resId);

		durations.set(soundID, mp.getDuration());
		mp.reset();
		mp.release();

		return soundID;
	}

	protected int getDuration(int soundID) {
		return durations.get(soundID);
	}

	protected void play(int soundID, int loop, float rate) {
		// Sounds that have not finished loading are skipped silently, so a call made before
		// loading completes makes no sound.
		if (loaded.get(soundID) == 1) {
			// A rate of -1 picks a random speed from 1.0 up to, but not including, 2.0.
			if (rate == -1.0F) {
				rate = (float) (1.0 + Math.random());
			}

			// The footstep handles are 17 and 18, which are not IDs inside these pools, so the
			// matching pool plays ID 1, its single loaded sample.
			if (soundID == playerFootstep) {
				spPlayerFootsteps.play(1, volume, volume, 1, loop, rate);
			} else if (soundID == enemyFootstep) {
				spEnemyFootsteps.play(1, volume, volume, 1, loop, rate);
			} else {
				spGeneral.play(soundID, volume, volume, 1, loop, rate);
			}
		}
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/**
	 * Plays the player shot once at normal rate so the user hears the new level.
	 */
	public void setVolume(float volume, boolean playSample) {
		this.volume = volume;

		if (playSample) {
			play(playerShot, 0, 1.0F);
		}
	}
}
