/*
 * Runs game actions on one background HandlerThread that owns the GameHandler. The static helpers
 * wrap each action in a Message and send it through sendMessage. If the thread has no handler yet,
 * the message goes to a static waiting list. Once the looper is ready, onLooperPrepared moves that
 * list to the handler in order. Messages queued before initGameThread() runs wait until it is
 * called.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;
import android.os.HandlerThread;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class GameThread extends HandlerThread {
	/**
	 * The single game thread, or null until initGameThread() runs.
	 */
	public static GameThread current = null;
	/**
	 * Guarded by the GameThread.class monitor. It holds messages only while no handler exists.
	 */
	private static LinkedList<Message> waitingMessages = new LinkedList<Message>();
	private GameHandler handler;
	
	private GameThread() {
		super("GameHandler");
	}
	
	@Override
	protected void onLooperPrepared() {
		// Runs on the game thread before its loop starts, so the handler binds to this thread's
		// looper.
		// The lock keeps sendMessage from adding to the waiting list during the flush.
		synchronized (GameThread.class) {
			handler = new GameHandler();
			//process messages sent to the handler while it wasn't up yet
			for (Message msg = waitingMessages.poll(); msg != null; msg = waitingMessages.poll()) {
				handler.sendMessage(msg);
			}
		}
	}
	
	
	/**
	 * Static synchronized locks GameThread.class, the same monitor onLooperPrepared takes. A
	 * message therefore lands either in the list before the flush or on the handler after it.
	 */
	private static synchronized void sendMessage(Message msg) {
		if (current != null && current.handler != null) {
			current.handler.sendMessage(msg);
		}
		else {
			waitingMessages.add(msg);
		}
	}
	
	private static GameHandler getHandler() {
		return current != null ? current.handler : null;
	}
	
	public static void unitLook(Unit unit) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_LOOK, unit));
	}
	
	public static void unitMove(Unit unit, Point moveTo, boolean scouting) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_MOVE,
										new GameHandler.UnitPathData(unit, moveTo, scouting)));
	}
	
	public static void unitMovePath(Unit unit, List<Point> path, boolean scouting) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_MOVE_PATH,
										new GameHandler.UnitPathData(unit, path, scouting)));
	}
	
	public static void unitShoot(Unit unit, TargetInfo target) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_SHOOT,
					new GameHandler.UnitTargetData(unit, target)));
	}
	
	public static void endTurn(Game game) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_END_TURN, game));
	}
	
	public static void resumeGame(Game game) {
		sendMessage(Message.obtain(getHandler(), GameHandler.MESSAGE_RESUME, game));
	}
	
	/**
	 * getHandler() returns null until the looper is prepared, so call this only after that point.
	 */
	public static void resumeHandler() {
		getHandler().resume();
	}
	
	public static void pauseHandler() {
		getHandler().pause();
	}
	
	/**
	 * start() runs onLooperPrepared on the new thread, which creates the handler and flushes
	 * waiting messages.
	 */
	public static void initGameThread() {
		if (current == null) {
			current = new GameThread();
			current.start();
		}
	}
}
