/*
 * Records one turn event, whose only type is a unit kill, together with the player and unit
 * involved. It saves to and loads from XML as a single empty element whose attributes hold the
 * type ordinal and the ids. Loading resolves the ids against the game's players, then that
 * player's living units, then its dead ones.
 */
package com.pelrolia.rif.game;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TurnAction {
	//Constants and enums
	public enum TurnActionType {
		unitKilled;
	}
	
	private static final String STATE_TURN_ACTION = "TurnAction";
	private static final String STATE_TURN_ACTION_TYPE = "type";
	private static final String STATE_TURN_ACTION_PLAYER = "player";
	private static final String STATE_TURN_ACTION_UNIT = "unit";
	
	
	//Fields
	TurnActionType mType;
	Player mPlayer;
	Unit mUnit;
	
	
	public void saveState(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", STATE_TURN_ACTION);
		
		
		// The type is stored by ordinal, so reordering TurnActionType changes what saved files
		// load as.
		serializer.attribute("", STATE_TURN_ACTION_TYPE, String.valueOf(mType.ordinal()));
		serializer.attribute("", STATE_TURN_ACTION_PLAYER, String.valueOf(mPlayer.getId()));
		serializer.attribute("", STATE_TURN_ACTION_UNIT, String.valueOf(mUnit.getId()));
		
		serializer.endTag("", STATE_TURN_ACTION);
	}
	
	//Constructors
	TurnAction(XmlPullParser xpp, Game game) throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, "", STATE_TURN_ACTION);
		
		// The type attribute is required. If it is missing, parseInt(null) throws
		// NumberFormatException.
		this.mType = TurnActionType.values()[Integer.parseInt(xpp.getAttributeValue("", STATE_TURN_ACTION_TYPE))];
		
		String val = xpp.getAttributeValue("", STATE_TURN_ACTION_PLAYER);
		
		if (val != null) {
			int playerId = Integer.parseInt(val);
			
			for (Player toCheck : game.getPlayers()) {
				if (toCheck.getId() == playerId) {
					mPlayer = toCheck;
					break;
				}
			}
		}
		
		val = xpp.getAttributeValue("", STATE_TURN_ACTION_UNIT);
		
		// The unit is looked up only within the resolved player. Ids that match nothing leave
		// mPlayer or mUnit null.
		if (val != null && mPlayer != null) {
			int unitId = Integer.parseInt(val);
			
			//is the unit alive?
			for (Unit toCheck : mPlayer.getUnits()) {
				if (toCheck.getId() == unitId) {
					mUnit = toCheck;
					break;
				}
			}
			
			//if not, is it RIP?
			if (mUnit == null) {
				for (Unit toCheck : mPlayer.getRIPUnits()) {
					if (toCheck.getId() == unitId) {
						mUnit = toCheck;
						break;
					}
				}
			}
		}

		
		// The next event must be the closing tag, so the element cannot hold children or text.
		xpp.next();
		xpp.require(XmlPullParser.END_TAG, "", STATE_TURN_ACTION);
	}
	
	public TurnAction(TurnActionType type, Player player, Unit unit) {
		mType = type;
		mPlayer = player;
		mUnit = unit;
	}
}
