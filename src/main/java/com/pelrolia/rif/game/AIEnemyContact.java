/*
 * Records where an enemy unit was last seen and whether a pot shot has been taken at it, and
 * writes that record as one empty EnemyContact XML element. Loading takes two steps. The parser
 * constructor keeps only the unit id and leaves unit null. stateConnectUnits later replaces each
 * loaded record with one bound to the live Unit that has that id.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AIEnemyContact {
    private static final String STATE_ENEMY_CONTACT = "EnemyContact";
    private static final String STATE_ENEMY_CONTACT_UNITID = "unitID";
    private static final String STATE_ENEMY_CONTACT_LASTCONTACT_X = "lastContactX";
    private static final String STATE_ENEMY_CONTACT_LASTCONTACT_Y = "lastContactY";
    private static final String STATE_ENEMY_CONTACT_HADPOTSHOT = "hadPotShot";

    /**
     * Kept apart from unit so that a record read from XML can carry the id before its unit is
     * found.
     */
    private final int unitID;
    public final Unit unit;
    public final Point lastContact;
    public boolean hadPotShot = false;

    
    /**
     * For each loaded id, searches every player's units. A match builds a fresh contact with the
     * same point and hadPotShot, keyed by that point, and a record with no matching unit is
     * dropped. Example: a record for unit 7 at (3, 4), with no unit 7 left in any player, adds
     * nothing to the returned map. Two records at the same point leave only the last one put.
     */
    static Map<Point, AIEnemyContact> stateConnectUnits(Map<Point, AIEnemyContact> loadedList, Game game) {
        Map<Point, AIEnemyContact> ret = new HashMap<Point, AIEnemyContact>();
        
        for (final AIEnemyContact loadedContact : loadedList.values()) {
            Unit loadedUnit = null;
            for (Player p : game.getPlayers()) {
                for (Unit u : p.getUnits()) {
                    if (u.getId() == loadedContact.unitID) {
                        loadedUnit = u;
                        break;
                    }
                }
                if (loadedUnit != null) {
                    AIEnemyContact newContact = new AIEnemyContact(loadedContact.lastContact, loadedUnit);
                    newContact.hadPotShot = loadedContact.hadPotShot;
                    ret.put(newContact.lastContact, newContact);
                    break;
                }
            }
        }
        
        return ret;
    }

    public void saveState(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", STATE_ENEMY_CONTACT);
        serializer.attribute("", STATE_ENEMY_CONTACT_UNITID, String.valueOf(this.unitID));
        serializer.attribute("", STATE_ENEMY_CONTACT_LASTCONTACT_X, String.valueOf(this.lastContact.x));
        serializer.attribute("", STATE_ENEMY_CONTACT_LASTCONTACT_Y, String.valueOf(this.lastContact.y));
        serializer.attribute("", STATE_ENEMY_CONTACT_HADPOTSHOT, String.valueOf(this.hadPotShot));
        serializer.endTag("", STATE_ENEMY_CONTACT);        
    }
    
    /**
     * The element must have no content, because after the attributes are read a single next() has
     * to land on its end tag. A missing id or coordinate makes parseInt throw
     * NumberFormatException, while a missing hadPotShot reads as false.
     */
    AIEnemyContact(XmlPullParser parser, Player player) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, "", STATE_ENEMY_CONTACT);

        this.unitID = Integer.parseInt(parser.getAttributeValue("", STATE_ENEMY_CONTACT_UNITID));
        this.unit = null;
        this.lastContact = new Point();
        this.lastContact.x = Integer.parseInt(parser.getAttributeValue("", STATE_ENEMY_CONTACT_LASTCONTACT_X));
        this.lastContact.y = Integer.parseInt(parser.getAttributeValue("", STATE_ENEMY_CONTACT_LASTCONTACT_Y));
        this.hadPotShot = Boolean.parseBoolean(parser.getAttributeValue("", STATE_ENEMY_CONTACT_HADPOTSHOT));
        
        parser.next();

        parser.require(XmlPullParser.END_TAG, "", STATE_ENEMY_CONTACT);
    }

    /**
     * Copies pos, so later changes to the caller's point do not move the contact.
     */
    public AIEnemyContact(final Point pos, final Unit unit) {
        this.lastContact = new Point(pos);
        this.unit = unit;
        this.unitID = unit.getId();
    }
}
