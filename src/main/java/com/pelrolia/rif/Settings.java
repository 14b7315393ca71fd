/*
 * Holds the game's settings as static fields shared process-wide, and reads and writes them as a
 * single XML element named Settings whose attributes carry the values. initSettings sets the
 * defaults. loadState replaces the values from a reader and falls back to those same defaults for
 * any optional attribute that is missing. saveState writes the current values back out, and its
 * output is the format loadState expects.
 */
package com.pelrolia.rif;

import android.util.Xml;

import com.pelrolia.rif.game.GameDifficulty;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Settings {
	public static float  MusicVolume;
	public static float  EffectsVolume;
	public static boolean GlowEnabled;
	public static boolean StopMoveOnEnemy;
	public static float  ViewAngle;
	public static float  ZoomFactor;
	public static boolean AdjustBrightness;
	public static boolean ShowTips;
	public static GameDifficulty LastDifficulty;
	/**
	 * LookX, LookZ and ReverseView are neither read nor written by loadState or saveState, so they
	 * keep their runtime values only.
	 */
	public static float LookX = 0;
	public static float LookZ = 0;
	public static boolean ReverseView = false;
	
	private final static String STATE_SETTINGS = "Settings";
	private final static String STATE_MUSIC_VOLUME = "MusicVolume";
	private final static String STATE_EFFECTS_VOLUME = "EffectsVolume";
	private final static String STATE_GLOW_ENABLED = "GlowEnabled";
	private final static String STATE_STOP_MOVE_ON_ENEMY = "StopMoveOnEnemy";
	private final static String STATE_VIEW_ANGLE = "ViewAngle";
	private final static String STATE_ZOOM_FACTOR = "ZoomFactor";
	private final static String STATE_ADJUST_BRIGHTNESS = "AdjustBrightness";
	private final static String STATE_SHOW_TIPS = "ShowTips";
	private final static String STATE_LAST_DIFFICULTY = "LastDifficulty";
	
	public static void loadState(Reader stateReader) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stateReader);
		parser.next();
		parser.require(XmlPullParser.START_TAG, "", STATE_SETTINGS);
		// Both volume attributes are required: Float.parseFloat throws when getAttributeValue
		// returns null for a missing attribute.
		MusicVolume = Float.parseFloat(parser.getAttributeValue("", STATE_MUSIC_VOLUME));
		EffectsVolume = Float.parseFloat(parser.getAttributeValue("", STATE_EFFECTS_VOLUME));
		// Glow is forced on no matter what value is stored.
		GlowEnabled = true;
		String val = parser.getAttributeValue("", STATE_STOP_MOVE_ON_ENEMY);
		// Each optional attribute falls back to the same value that initSettings assigns.
		StopMoveOnEnemy = val == null ? true : Boolean.parseBoolean(val);
		val = parser.getAttributeValue("", STATE_VIEW_ANGLE);
		ViewAngle = val == null ? 25f : Float.parseFloat(val);
		val = parser.getAttributeValue("", STATE_ZOOM_FACTOR);
		ZoomFactor = val == null ? 0f : Float.parseFloat(val);
		val = parser.getAttributeValue("", STATE_ADJUST_BRIGHTNESS);
		AdjustBrightness = val == null ? true : Boolean.parseBoolean(val);
		val = parser.getAttributeValue("", STATE_SHOW_TIPS);
		ShowTips = val == null ? true : Boolean.parseBoolean(val);
		val = parser.getAttributeValue("", STATE_LAST_DIFFICULTY);
		// GameDifficulty.valueOf throws IllegalArgumentException for a name that is not one of its
		// constants.
		LastDifficulty =  val == null ? GameDifficulty.easy : GameDifficulty.valueOf(val);
	
		// The next event must be the element's own end tag, so the element has to be empty; text
		// inside it makes require throw.
		parser.next();
		parser.require(XmlPullParser.END_TAG, "", STATE_SETTINGS);
	}

	public static void initSettings() {
		MusicVolume = (float) 1.0;
		EffectsVolume = (float) 1.0;
		GlowEnabled = true;
		StopMoveOnEnemy = true;
		ViewAngle = 25;
		ZoomFactor = 0;
		AdjustBrightness = true;
		ShowTips = true;
		LastDifficulty = GameDifficulty.easy;
	}
	
	/**
	 * Writes the nine persisted values as attributes of one empty element, using the names
	 * loadState reads. The writer is flushed but left open for the caller to close.
	 */
	public static void saveState(Writer stateWriter) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(stateWriter);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", STATE_SETTINGS);
		serializer.attribute("", STATE_MUSIC_VOLUME, String.valueOf(MusicVolume));
		serializer.attribute("", STATE_EFFECTS_VOLUME, String.valueOf(EffectsVolume));
		serializer.attribute("", STATE_GLOW_ENABLED, String.valueOf(GlowEnabled));
		serializer.attribute("", STATE_STOP_MOVE_ON_ENEMY, String.valueOf(StopMoveOnEnemy));
		serializer.attribute("", STATE_VIEW_ANGLE, String.valueOf(ViewAngle));
		serializer.attribute("", STATE_ZOOM_FACTOR, String.valueOf(ZoomFactor));
		serializer.attribute("", STATE_ADJUST_BRIGHTNESS, String.valueOf(AdjustBrightness));
		serializer.attribute("", STATE_SHOW_TIPS, String.valueOf(ShowTips));
		serializer.attribute("", STATE_LAST_DIFFICULTY, String.valueOf(LastDifficulty));
		serializer.endTag("", STATE_SETTINGS);
		serializer.endDocument();
		stateWriter.flush();
	}
}
