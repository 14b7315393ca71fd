/*
 * Runs queued game actions when the Android looper delivers them: looking, moving to a target,
 * moving along a path, shooting, ending a turn and resuming. Each message's obj is cast to the
 * payload type its code expects, so sender and receiver must agree on these pairs. One lock guards
 * both handling and the pause flag, so pause() waits for the current action to finish. Messages
 * that arrive while paused are dropped, not held for later.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class GameHandler extends Handler {
	public static final int MESSAGE_MOVE = 2;
	public static final int MESSAGE_SHOOT = 3;
	public static final int MESSAGE_LOOK = 4;
	public static final int MESSAGE_END_TURN = 5;
	public static final int MESSAGE_MOVE_PATH = 6;
	public static final int MESSAGE_RESUME = 8;
	
	/**
	 * Shared by handleMessage, pause and resume, so the flag never changes while an action is
	 * running.
	 */
	private Object mHandleLock = new Object();
	private boolean mPaused = false;
	
	/**
	 * Processes messages sent to the Handler. Messages arriving while paused are dropped.
	 */
	@Override
	public void handleMessage(Message msg) {
		synchronized (mHandleLock) {
			if (!mPaused) {
				switch (msg.what) {
				case MESSAGE_LOOK:
					Unit unit = (Unit)msg.obj;
					unit.look();
					break;
				case MESSAGE_MOVE:
					UnitPathData moveData = (UnitPathData)msg.obj;
					moveData.unit.moveTowards(moveData.target, moveData.scouting);
					break;
				case MESSAGE_MOVE_PATH:
					UnitPathData movePathData = (UnitPathData)msg.obj;
					movePathData.unit.moveAlong(movePathData.path, movePathData.scouting);
					break;
				case MESSAGE_SHOOT:
					UnitTargetData shootData = (UnitTargetData)msg.obj;
					shootData.unit.shoot(shootData.target);
					break;
				case MESSAGE_END_TURN:
					((Game)msg.obj).endCurrentTurn();
					break;
				// A resume message is dropped like any other while the handler is paused, so
				// resume() must run before this message is delivered.
				case MESSAGE_RESUME:
					((Game)msg.obj).resume();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Pause processing messages.
	 */
	public void pause() {
		synchronized (mHandleLock) {
			mPaused = true;
		}
	}
	
	/**
	 * Resume processing messages.
	 */
	public void resume() {
		synchronized (mHandleLock) {
			mPaused = false;
		}
	}
	
	/**
	 * Exactly one of target and path is set, and the other is null: MESSAGE_MOVE reads target and
	 * MESSAGE_MOVE_PATH reads path.
	 */
	public static class UnitPathData {
		public final Unit unit;
		public final Point target;
		public final List<Point> path;
		public final boolean scouting;
		
		public UnitPathData(Unit unit, Point target, boolean scouting) {
			this.unit = unit;
			this.target = target;
			this.path = null;
			this.scouting = scouting;
		}
		
		public UnitPathData(Unit unit, List<Point> path, boolean scouting) {
			this.unit = unit;
			this.target = null;
			this.path = path;
			this.scouting = scouting;
		}
	}
	
	/**
	 * Payload for MESSAGE_SHOOT, pairing the shooter with its TargetInfo.
	 */
	public static class UnitTargetData {
		public final Unit unit;
		public final TargetInfo target;
		
		public UnitTargetData(Unit unit, TargetInfo target) {
			this.unit = unit;
			this.target = target;
		}
	}
}
