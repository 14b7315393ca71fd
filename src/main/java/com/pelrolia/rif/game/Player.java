/*
 * Holds one side of the game: its live units, dead units, recruit pool, level and total score and,
 * for computer-run sides, a memory of enemy contacts keyed by last seen cell. saveState and the
 * XML constructor write and read these in a fixed order, and newGame, newLevel and setStartPos
 * build and place units before play. startTurn gathers kills from the game's turn actions, resets
 * units and, for an NPC, runs aiTurn. aiTurn picks units through aiNextUnit and shoots via
 * getBestTarget or moves via aiApproachTarget or aiExplore, which can hand control to a friendly
 * unit standing in the way. endTurn auto-fires, then closes the turn and adds the end-turn score.
 */
package com.pelrolia.rif.game;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;

import com.pelrolia.rif.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Player {

	/**
	 * Saved and loaded by ordinal, so reordering these constants changes the meaning of strategies
	 * in existing saved games.
	 */
	public static enum AIStrategies {
		mixed,
		assault,
		defensive
	}
	
	/**
	 * Each constant indexes the static score table filled in getScoreValue from string resources.
	 */
	public static enum ScoreValues {
		action,
		kill,
		doublekillBonus,		
		multikillBonus,
		megakillBonus,
		friendlyFirePenalty,
		unitRIP,
		endTurn
	}
	
	/**
	 * Set true only while autoFire runs, and reported to the game through postAutoFire at the
	 * start and end of that run.
	 */
	public boolean AutoFiring = false;
	boolean aiAutoFire = true;
	/**
	 * Set at the end of startTurn unless the AI was aborted, and cleared by endTurn; saved only
	 * when true.
	 */
	boolean turnStarted = false;
	final Game mGame;
	private int id;
	private String name;
	
	private final List<Unit> units = new ArrayList<Unit>();
	private final List<Unit> ripUnits = new ArrayList<Unit>();
	private final List<Unit> recruitPool = new ArrayList<Unit>();
	/**
	 * Keys are the contacts' own lastContact points; aiUpdateEnemyContacts builds a fresh map
	 * after moving those points, so lookups by cell match current positions.
	 */
	private Map<Point, AIEnemyContact> aiEnemyContacts = new HashMap<Point, AIEnemyContact>();
	private int levelScore;
	private int totalScore;
	private boolean isNPC;
	private AIStrategies aiStrategy = AIStrategies.mixed;
	/**
	 * Shared by all players and filled once, on the first getScoreValue call.
	 */
	private static int [] mScoreValues;
	private String googleId; // for multiplayer
	private String participantId; // for multiplayer
	
	
	
	/**
	 * Replaces the contact map wholesale with the map AIEnemyContact.stateConnectUnits builds from
	 * the current one and the game.
	 */
	void stateConnectEnemyContacts() {
		aiEnemyContacts = AIEnemyContact.stateConnectUnits(aiEnemyContacts, mGame);
	}
	
	private static final String STATE_PLAYER = "Player";
	private static final String STATE_PLAYER_ID = "id";
	private static final String STATE_PLAYER_ISNPC = "isNPC";
	private static final String STATE_PLAYER_ENEMY_CONTACTS = "EnemyContacts";
	private static final String STATE_PLAYER_AISTRATEGY = "aiStrategy";
	private static final String STATE_PLAYER_AIAUTOFIRE = "aiAutoFire";
	private static final String STATE_PLAYER_TURN_STARTED = "turnStarted";
	private static final String STATE_PLAYER_GOOGLE_ID = "googleId";
	private static final String STATE_PLAYER_PARTICIPANT_ID = "participantId";
	
	private static final String STATE_PLAYER_TOTAL_SCORE = "totalScore";
	private static final String STATE_PLAYER_LEVEL_SCORE = "levelScore";
	private static final String STATE_PLAYER_UNITS = "Units";
	private static final String STATE_PLAYER_RIPUNITS = "RIPUnits";
	private static final String STATE_PLAYER_RECRUIT_POOL = "RecruitPool";
	
	/**
	 * Strategy and auto-fire are written only for NPCs, the multiplayer ids only when non-null and
	 * turnStarted only when true, so the reader treats each as optional. The four child sections
	 * follow in the order Units, RIPUnits, RecruitPool, EnemyContacts, which the XML constructor
	 * expects.
	 */
	public void saveState(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", STATE_PLAYER);
		
		serializer.attribute("", STATE_PLAYER_ID, String.valueOf(id));
		serializer.attribute("", STATE_PLAYER_ISNPC, String.valueOf(isNPC));
		if (isNPC) {
			serializer.attribute("", STATE_PLAYER_AISTRATEGY, String.valueOf(aiStrategy.ordinal()));
			serializer.attribute("", STATE_PLAYER_AIAUTOFIRE, String.valueOf(aiAutoFire));
		}
		if (googleId != null) {
			serializer.attribute("", STATE_PLAYER_GOOGLE_ID, googleId);
		}
		if (participantId != null) {
			serializer.attribute("", STATE_PLAYER_PARTICIPANT_ID, participantId);
		}
		serializer.attribute("", STATE_PLAYER_LEVEL_SCORE, String.valueOf(levelScore));
		serializer.attribute("", STATE_PLAYER_TOTAL_SCORE, String.valueOf(totalScore));
		if (turnStarted) {
			serializer.attribute("", STATE_PLAYER_TURN_STARTED, String.valueOf(true));
		}
		
		serializer.startTag("", STATE_PLAYER_UNITS);
		for (Unit unit : units) {
			unit.saveState(serializer);
		}
		serializer.endTag("", STATE_PLAYER_UNITS);
		
		serializer.startTag("", STATE_PLAYER_RIPUNITS);
		for (Unit unit : ripUnits) {
			unit.saveState(serializer);
		}
		serializer.endTag("", STATE_PLAYER_RIPUNITS);
		
		serializer.startTag("", STATE_PLAYER_RECRUIT_POOL);
		for (Unit unit : recruitPool) {
			unit.saveState(serializer);
		}
		serializer.endTag("", STATE_PLAYER_RECRUIT_POOL);
		
		serializer.startTag("", STATE_PLAYER_ENEMY_CONTACTS);
		for (AIEnemyContact contact : aiEnemyContacts.values()) {
			contact.saveState(serializer);
		}
		serializer.endTag("", STATE_PLAYER_ENEMY_CONTACTS);
		
		serializer.endTag("", STATE_PLAYER);
	}

	/**
	 * Reads the element written by saveState; an attribute missing for an optional field leaves
	 * that field's default in place. id and both scores go through Integer.parseInt, which throws
	 * NumberFormatException if they are absent. Live units are placed into the world as they are
	 * read, but dead and recruit-pool units are not.
	 */
	Player(XmlPullParser parser, Game game) throws XmlPullParserException, IOException {
		mGame = game;
		parser.require(XmlPullParser.START_TAG, "", STATE_PLAYER);
		
		id = Integer.parseInt(parser.getAttributeValue("", STATE_PLAYER_ID));
		isNPC = Boolean.parseBoolean(parser.getAttributeValue("",STATE_PLAYER_ISNPC));
		String val = parser.getAttributeValue("",STATE_PLAYER_AISTRATEGY);
		if (val != null) {
			aiStrategy = AIStrategies.values()[Integer.parseInt(val)];
		}
		val = parser.getAttributeValue("", STATE_PLAYER_AIAUTOFIRE);
		if (val != null) {
			aiAutoFire = Boolean.parseBoolean(val);
		}
		googleId = parser.getAttributeValue("",STATE_PLAYER_GOOGLE_ID);
		participantId = parser.getAttributeValue("",STATE_PLAYER_PARTICIPANT_ID);
		levelScore = Integer.parseInt(parser.getAttributeValue("",STATE_PLAYER_LEVEL_SCORE));
		totalScore = Integer.parseInt(parser.getAttributeValue("", STATE_PLAYER_TOTAL_SCORE));
		val = parser.getAttributeValue("", STATE_PLAYER_TURN_STARTED);
		if (val != null) {
			turnStarted = Boolean.parseBoolean(val);
		}

		// Moves from the Player start tag to the next event, which require then insists is the
		// Units start tag.
		int event = parser.next();
		String name = parser.getName();
		
		parser.require(XmlPullParser.START_TAG, "", STATE_PLAYER_UNITS);
		event = parser.next();
		name = parser.getName();
		// Each Unit constructor reads its own element; the following next() steps to the sibling
		// after it, until the Units end tag is reached.
		while (!(event == XmlPullParser.END_TAG && name.equals(STATE_PLAYER_UNITS))) {
			final Unit unit = new Unit(parser, this);
			units.add(unit);
			game.world.addUnit(unit, unit.getPosition());
			event = parser.next();
			name = parser.getName();
		}
		
		// Steps past the Units end tag; the dead-unit section must come directly after.
		parser.next();
		parser.require(XmlPullParser.START_TAG, "", STATE_PLAYER_RIPUNITS);
		event = parser.next();
		name = parser.getName();
		while (!(event == XmlPullParser.END_TAG && name.equals(STATE_PLAYER_RIPUNITS))) {
			final Unit unit = new Unit(parser, this);
			ripUnits.add(unit);
			event = parser.next();
			name = parser.getName();
		}
		
		// After RIPUnits the next event is the RecruitPool start, the EnemyContacts start or the
		// end of the Player element.
		event = parser.next();
		name = parser.getName();
		// These sections are optional
		if (event == XmlPullParser.START_TAG && name.equals(STATE_PLAYER_RECRUIT_POOL)) {
			event = parser.next();
			name = parser.getName();
			while (!(event == XmlPullParser.END_TAG && name.equals(STATE_PLAYER_RECRUIT_POOL))) {
				final Unit unit = new Unit(parser, this);
				recruitPool.add(unit);
				event = parser.next();
				name = parser.getName();
			}
			event = parser.next();
			name = parser.getName();
		}
		
		if (event == XmlPullParser.START_TAG && name.equals(STATE_PLAYER_ENEMY_CONTACTS)) {
			event = parser.next();
			name = parser.getName();
			while (!(event == XmlPullParser.END_TAG && name.equals(STATE_PLAYER_ENEMY_CONTACTS))) {
				final AIEnemyContact contact = new AIEnemyContact(parser, this);
				// Contacts are keyed by their own last-contact point, as in aiUpdateEnemyContacts.
				aiEnemyContacts.put(contact.lastContact, contact);
				event = parser.next();
				name = parser.getName();
			}
		}
		
		parser.next(); // eat END_TAG
		parser.require(XmlPullParser.END_TAG, "", STATE_PLAYER);

		// Recomputes this player's visible cells from the loaded unit positions.
		updateVisibility();
	}

	/**
	 * Used for multiplayer sides; isNPC keeps its default of false.
	 */
	Player(int id, Game game, String googleId, String participantId) {
		this.id = id;
		mGame = game;
		this.googleId = googleId;
		this.participantId = participantId;
	}

	Player(int id, Game game, boolean isNPC) {
		this.id = id;
		mGame = game;
		this.isNPC = isNPC;
		
	}
	
	public int getId() {
		return id;
	}

	public boolean isNPC() {
		return isNPC;
	}
	
	/**
	 * Identity comparison with the game's UI player, not an id match.
	 */
	public boolean isUIPlayer() {
		return mGame.getUIPlayer() == this;
	}

	public String getGoogleId() {
		return googleId;
	}

	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Unit> getUnits() {
		return units;
	}
	
	public List<Unit> getRIPUnits() {
		return ripUnits;
	}
	
	/**
	 * Returns the live pool list. It is filled only when empty, so later calls return the same
	 * units whatever level or numNew are passed, until clearRecruitPool runs. With numNew 0
	 * nothing is added; with numNew 1 the pool gets 2 + 1 = 3 units from createUnit(level).
	 */
	public List<Unit> getRecruitPool(int level, int numNew) {

		int poolSize;
		
		if (numNew == 0) { // no new slots available, no pool available
			poolSize = 0;
		}
		else {
			
			int minPool = 2;
			
			poolSize = minPool+ numNew;
		}
		
		if (recruitPool.isEmpty()) {
			for (int i=0; i< poolSize ; i++) {
				recruitPool.add(createUnit(level));
			}
		}
		
		return recruitPool;
	}
	
	public void clearRecruitPool() {
		recruitPool.clear();
	}
	
	/**
	 * Applies the map's AI settings and resets the level score and dead units for every side; only
	 * an NPC side regenerates its units, contacts and promotions.
	 */
	void newLevel(int level, Levels.Map map) {
		aiStrategy = map.aiStrategy;
		aiAutoFire = map.aiAutoFire;
		levelScore = 0;
		ripUnits.clear();
		
		if (isNPC) {
			aiEnemyContacts.clear();
			units.clear();
			int numOffensive = 0;
			// Rounds level times the map factor to the nearest int; the loop below runs one more
			// time than this. For level 4 and factor 0.6, 2.4 + 0.5 truncates to 2, giving 3
			// units.
			int totalUnits = (int) ((level * map.aiUnitFactor) + 0.5f);
			for (int i=0; i<=totalUnits; i++) {
				final Unit nu = new Unit(this, level);
				// Assault makes every unit offensive, mixed makes each one offensive with a 70%
				// chance, and any other strategy makes none offensive.
				switch (aiStrategy) {
					case assault:
						nu.mAIOffensive = true;
						numOffensive++;
						break;
						
					case mixed:
						nu.mAIOffensive = Math.random() < 0.7;
						if (nu.mAIOffensive) {
							numOffensive++;
						}
						break;
					
					default:
						nu.mAIOffensive = false;
						break;
				}
				
				units.add(nu);
			}
			// One scout per five offensive units, with at least one when there are two to four; 0
			// or 1 offensive unit gives none. For example 7 offensive gives 1 scout and 12 gives
			// 2.
			int numScouts = numOffensive / 5;
			if (numOffensive > 1 && numScouts == 0) { // fewer than 5 offensive units, make at least 1 unit a scout
				numScouts = 1;       
			}
			
			// Each pass picks the offensive non-scout with the greatest look range; the comparison
			// is strict from 0, so a unit with look range 0 is never chosen, and the loop stops
			// early when no candidate is left.
			for (int i=0; i<numScouts; i++) {
				float bestLookSkill = 0f;
				Unit scoutUnit = null;
				for (Unit unit : units) {
					if (unit.mAIOffensive && !unit.mAIScout && unit.getLookRange() > bestLookSkill) {
						bestLookSkill = unit.getLookRange();
						scoutUnit = unit;
					}
				}
				if (scoutUnit == null)
					break;
				
				scoutUnit.mAIScout = true;
			}
			
			// AI units don't know their level, instead promotions are random
			assignPromotions(level-1);
		}		
	}

	/**
	 * Easy grows the squad toward level + 1 units, e.g. level 5 with 4 units gives 2; the result
	 * is zero or negative once the squad is that large. Hard gives none on levels divisible by 3
	 * and one otherwise, normal gives one.
	 */
	public int numNewUnits(int level) {
		
		int ret;
		switch (mGame.getDifficulty()) {  
			case easy:
				ret = (level - units.size() + 1);
				break;

			case hard:
				if (level % 3 == 0) { // no new unit on every 3rd mission
					ret = 0;
				}
				else {
					ret = 1;
				}
				break;
				
			default:
				ret = 1; // normal
				break;
		}
		
		return ret;
	}

	/**
	 * Starting squad size for a new game. Hard uses integer division after doubling, so level 4
	 * gives 2 * 5 / 3 = 3; other difficulties give level + 1.
	 */
	private int totalNewUnits(int level) {
		int ret;
		switch (mGame.getDifficulty()) {

			case hard:
				ret = (2* (level+1)/3);
				break;

			default:
				ret = level + 1;
				break;
		}
		return ret;
	}

	/**
	 * On hard, units are built at half the level rounded down, e.g. level 5 builds level-2 units.
	 */
	private Unit createUnit(int level) {
		Unit unit;
		switch (mGame.getDifficulty()) {

			case hard:
				unit = new Unit(this, level/2);
				break;

			default:
				unit = new Unit(this, level);
				break;
		}
		return unit;
	}
	
	/**
	 * Counts the cells of the inclusive start regions; any exclusive region sets the count to the
	 * whole map, which switches placement to the sampling branch below.
	 */
	void setStartPos(List<Levels.MapRegion> startRegions, World world) {
		int numPossibleLocations = world.getXDim() * world.getYDim();
		int numStartLocations = 0;
		
		for (Levels.MapRegion region : startRegions) {
			if (region.inclusive) {
				numStartLocations += (region.width() * region.height());
			}
			else {
				numStartLocations = numPossibleLocations;
				break;
			}
		}
		
		for (Unit unit : units) {
			Point pos = new Point();
			do {
				// Picks a random index over the inclusive regions laid end to end and walks the
				// regions, subtracting each area, until the index falls inside one. With a 3x2
				// region then a 4x4 region, index 8 passes the first (area 6) and becomes 2 in the
				// second: x = left + 2, y = top + 0.
				if (numStartLocations < numPossibleLocations) {
					int startPos = (int) (Math.random() * numStartLocations);
					for (Levels.MapRegion region : startRegions) {
						int regionArea = region.width() * region.height();
						if (startPos < regionArea) {
							pos.x = startPos % region.width() + region.left();
							pos.y = startPos / region.width() + region.top();
							break;
						}
						startPos -= regionArea;
					}
				}
				else {
					// Samples whole-map cells until one lies inside some inclusive region or
					// outside some exclusive region; a single matching region is enough.
					boolean found = false;
					while (!found) {
						int startPos = (int) (Math.random() * numPossibleLocations);
						pos.x = startPos % world.getXDim();
						pos.y = startPos / world.getXDim();

						for (Levels.MapRegion region : startRegions) {
							if (region.inclusive) {
								if (region.area.contains(pos.x, pos.y)) {
									found = true;
									break;
								}
							}
							else {
								if (!region.area.contains(pos.x, pos.y)) {
									found = true;
									break;
								}
							}
						}
					}
					
				}

			} while (!world.isTraversable(pos) || world.getUnitAtPoint(pos) != null);
			
			world.addUnit(unit, pos);
		}
		
		updateVisibility();
	}
	
	/**
	 * NPC sides are populated in newLevel instead, so here they are only emptied.
	 */
	void newGame(int level) {
		units.clear();
		ripUnits.clear();
		aiEnemyContacts.clear();

		// For AI we use a new level instead
		if (!isNPC) {
			for (int i = 0; i < totalNewUnits(level); i++) {
				units.add(createUnit(level));
			}

			assignPromotions(level-1);
		}		
	}
	
	
	/**
	 * The first pick for promotion i is scaled by i / promotions, so the first goes to index 0 and
	 * early picks favour the front of the list. With 4 units and 2 promotions the second pick
	 * falls in [0, 2). Units that can't promote or are scouts are replaced by uniformly random
	 * picks until an eligible one is found.
	 */
	private void assignPromotions(int promotions) {
		for (int i=0; i< promotions; i++) {
			int unitId = (int)((Math.random() * units.size() * i)/promotions);
			Unit promoted = units.get(unitId);
			while (!promoted.canPromote() || promoted.mAIScout) {
				unitId = (int) (Math.random() * units.size());
				promoted = units.get(unitId);
			}
			promoted.promote();
		}		
	}
	
	/**
	 * Returns before any change when the AI is aborted. turnStarted is set only if no abort
	 * happened during the AI turn.
	 */
	void startTurn() {
		if (abortAI()) {
			return;
		}
		
		// Collect units killed by the previous turn actions
		final List<Unit> victims = new ArrayList<Unit>();
		// Each killed unit from the previous actions is put back into the world at its recorded
		// position and collected for the multiplayer kill report before the action list is
		// cleared.
		for (TurnAction action : mGame.getTurnActions()) {
			switch (action.mType) {
				case unitKilled:
					victims.add(action.mUnit);
					mGame.world.addUnit(action.mUnit, action.mUnit.getPosition());
					break;
					
				default:
					break;
					
			}
		}
		if (victims.size() > 0) {
			mGame.postMultiplayerKills(victims);
		}
		mGame.clearTurnActions(); // this will clear the turn action list
		
		for (Unit unit : units) {
			unit.startTurn();
		}
		
		mGame.postPlayerTurnStarted(this);
		
		if (isNPC) {
			aiTurn();
		}
		if (!abortAI()) {
			turnStarted = true;
		}
	}
	
	/**
	 * autoFire with no target lets each unit shoot at the best visible enemy; if that run gets
	 * aborted, units don't end their turn and no end-turn score is added.
	 */
	void endTurn() {
		if (abortAI()) {
			return;
		}
		
		
		autoFire(null);
		
		if (!abortAI()) {
			for (Unit unit : units) {
				unit.endTurn();
			}
			addScore(Player.ScoreValues.endTurn);		
			turnStarted = false;
		}
	}

	void updateVisibility() {
		final World world = mGame.getWorld();
		world.updatePlayerVisibility(this);
		mGame.postMapVisibilityUpdate(this);
	}
	
	/**
	 * Works for two players only: id 0 maps to index 1 and id 1 to index 0 in the game's player
	 * list.
	 */
	public Player getOppositionPlayer() {
		return mGame.players.get((getId() + 1) % 2);
	}
	
	/**
	 * Rebuilds the contact map from what this player sees now, keeping one contact per enemy unit.
	 */
	public void aiUpdateEnemyContacts(World world) {
		final Set<Unit> visibleUnits = new HashSet<Unit>();
		for (Unit unit : getOppositionPlayer().getUnits()) {
			if (canSee(unit.getPosition())) {
				visibleUnits.add(unit);
			}
		}
		
		// transfer good contacts to new list first
		final HashMap<Point, AIEnemyContact> newList = new HashMap<Point, AIEnemyContact>();
		for (AIEnemyContact contact : aiEnemyContacts.values()) {
			final Unit unit = contact.unit;
			if (unit.isAlive()) {  // in case unit was removed
				// A contact whose unit is visible moves to the unit's current cell and loses its
				// pot-shot mark; removing the unit here stops a second contact being made for it
				// below.
				if (visibleUnits.contains(unit)) {
					final Point pos = unit.getPosition();
					contact.lastContact.set(pos.x, pos.y);
					contact.hadPotShot = false;
					visibleUnits.remove(unit);
					newList.put(contact.lastContact, contact);
				}	
				else {
					// An unseen contact is kept while its last cell is empty or holds another
					// side's unit that is not visible; it is dropped when a friendly unit stands
					// there or a visible, not yet matched enemy does, since that enemy gets its
					// own contact.
					final Unit mapUnit = world.getUnitAtPoint(contact.lastContact);
					if (mapUnit == null || (mapUnit.getPlayer() != this && !visibleUnits.contains(mapUnit))) {
						newList.put(contact.lastContact, contact);
					}
				}
			}
		}
		
		// add any remaining new visible contacts
		for (Unit unit : visibleUnits) {
			AIEnemyContact contact = new AIEnemyContact(unit.getPosition(), unit);
			newList.put(contact.lastContact, contact);
		}
		
		aiEnemyContacts = newList;
	}
	
	/**
	 * Builds a per-cell cost map from the contacts, later passed to the World path searches. Each
	 * contact adds (10 - distance) * 5 to cells within distance 10, truncated to int, so a cell 3
	 * away gains 35. Each cell where one of this player's units died gains 100.
	 */
	private int [][] getDangerMap(World world) {
		final int [][] dangerMap = new int[world.getXDim()][world.getYDim()];
		final float lookRange = 10f;
		for (AIEnemyContact contact : aiEnemyContacts.values()) {
			final Rect lookRect = new Rect(contact.lastContact.x- (int)lookRange, contact.lastContact.y - (int)lookRange, contact.lastContact.x + (int)lookRange, contact.lastContact.y + (int)lookRange);
			// Clips the square to the map; right and bottom are the last valid indices, matching
			// the inclusive loops below.
			lookRect.intersect(0, 0, world.getXDim()-1, world.getYDim()-1);
			Point cell = new Point();
			for (cell.x = lookRect.left; cell.x <= lookRect.right; cell.x++) {
				for (cell.y = lookRect.top; cell.y <= lookRect.bottom; cell.y++) {
					float distance = world.getDistance(cell, contact.lastContact);
					if (distance < lookRange) {
						dangerMap[cell.x][cell.y] += (lookRange - distance) * 5;
					}
				}
			}
		}

		for (Unit unit : ripUnits) { 
			Point pos = unit.getPosition();
			dangerMap[pos.x][pos.y] += 100;
		}
		
		return dangerMap;
	}

	/**
	 * Marks the contact whose last cell is exactly this cell as having been shot at; other cells
	 * are ignored.
	 */
	void processShot(Point cell) {
		final AIEnemyContact contact = aiEnemyContacts.get(cell);
		if (contact != null)
			contact.hadPotShot = true;
	}
	
	/**
	 * A contact is a target when its unit is visible now, or when its last cell is out of sight
	 * and not yet shot at. Contacts already shot at are left for aiExplore to search for.
	 */
	Set<Point> aiGetCurrentTargets() {
		final Set<Point> ret = new HashSet<Point>();
		for (AIEnemyContact contact : aiEnemyContacts.values()) {
			if (canSee(contact.unit.getPosition()) || (!canSee(contact.lastContact) && !contact.hadPotShot)) {
				ret.add(contact.lastContact);
			}
		}
		return ret;
	}
	
	/**
	 * Live view of the contact map's values.
	 */
	public Collection<AIEnemyContact> getEnemyContacts() {
		return aiEnemyContacts.values();
	}
	
	Set<Point> getEnemyPositions() {
		final Set<Point> ret = new HashSet<Point>();
		for (Unit unit : getOppositionPlayer().getUnits()) {
			Point pos = unit.getPosition();
			if (canSee(pos))
				ret.add(pos);
		}
		return ret;
	}

	int getVisibleEnemyCount() {
		int ret = 0;
		for (Unit unit : getOppositionPlayer().getUnits()) {
			if (canSee(unit.getPosition()))
				ret++;
		}
		return ret;
	}

	/**
	 * A target below the minimum shot chance is rejected; any other is accepted when there is no
	 * current best. Above a 0.5 hit chance, easy and normal compare net enemy minus friendly
	 * units, then hit chance; other difficulties compare net ranks first, then net units, then hit
	 * chance. At 0.5 or below, a target wins only if it hits no friendly units and has a higher
	 * hit chance.
	 */
	private boolean isBetterTarget(Unit shooter, TargetInfo currentBest, TargetInfo newTarget) {
		boolean retval = false;
		if (newTarget.hitChance >= getMinShootChance()) {
		if (currentBest == null) {
			retval = true;
		}
		else if (newTarget.hitChance > 0.5) {
			if (mGame.difficulty == GameDifficulty.easy || mGame.difficulty == GameDifficulty.normal) {
				int newStat1 = newTarget.enemyUnits - newTarget.friendlyUnits;
				int currentStat1 = currentBest.enemyUnits - currentBest.friendlyUnits;
				if (newStat1 > currentStat1) {
					retval = true;
				}
				else if (newStat1 == currentStat1) {
					// casualties are the same, highest probability wins
					retval = (newTarget.hitChance > currentBest.hitChance);
				}
			}
			else {
				int newStat1 = newTarget.enemyRanks - newTarget.friendlyRanks;
				int currentStat1 = currentBest.enemyRanks - currentBest.friendlyRanks;
				if (newStat1 > currentStat1) {
					retval = true;
				}
				else if (newStat1 == currentStat1) {
					// ranks are the same, compare unit casualties
					newStat1 = newTarget.enemyUnits - newTarget.friendlyUnits;
					currentStat1 = currentBest.enemyUnits - currentBest.friendlyUnits;
					if (newStat1 > currentStat1) {
						retval = true;
					}
					else if (newStat1 == currentStat1) {
						// casualties are the same, highest probability wins
						retval = (newTarget.hitChance > currentBest.hitChance);
					}
				}
			}
		}
		else if (newTarget.friendlyUnits == 0 && newTarget.hitChance > currentBest.hitChance) {
			retval = true;
		}
		}
		
		return retval;
	}
	
	/**
	 * NPCs need a 30% hit chance to fire; human players accept any chance.
	 */
	public float getMinShootChance() {
		return (this.isNPC()) ? 0.30f : 0f;
	}

	/**
	 * Only a target whose line of fire ends on that target cell is scored. Area-effect weapons
	 * also try the eight neighbours, with checkedCells ensuring each cell is tried once across all
	 * targets.
	 */
	private TargetInfo getBestTarget(Unit shooter, Set<Point> targetList) {
		TargetInfo bestTargetInfo = null;
		HashSet<Point> checkedCells = new HashSet<Point>();
		World world = this.mGame.world;
		for (Point target : targetList) {
			// Reset for each target, and left at 0 when the target itself can't be hit directly.
			float hitProbability = 0;
			TargetInfo ti = shooter.getTargetInfo(target);
			// null if out of range or blocked
			if (ti != null && ti.hitCell != null && ti.hitCell.equals(target)) {
				ti.calculateCasualties(shooter, world,this.aiEnemyContacts);
				hitProbability = ti.hitChance;
				if (isBetterTarget(shooter, bestTargetInfo, ti))
					bestTargetInfo = ti;
			}

			if (shooter.weaponAreaEffect()) {
				checkedCells.add(target);

				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						Point neighborCell = new Point(target.x + i, target.y + j);
						if (!checkedCells.contains(neighborCell) && world.cellValid(neighborCell)) {
							checkedCells.add(neighborCell);

							// Force hit probability for adjacent cells of a
							// guided weapon
							if (shooter.weaponGuided()) {
								// A guided weapon's neighbour cell takes the centre cell's hit
								// chance and is treated as landing on the centre.
								ti = new TargetInfo(neighborCell, hitProbability);
								ti.hitCell = target;
							}
							else {
								// For unguided weapons, aiming at a neighbour counts only if the
								// shot would still stop at the listed target cell.
								ti = shooter.getTargetInfo(neighborCell);
							}

							if (ti != null && ti.hitCell != null && ti.hitCell.equals(target)) {
								ti.calculateCasualties(shooter, world,
										this.aiEnemyContacts);
								if (isBetterTarget(shooter, bestTargetInfo, ti)) {
									bestTargetInfo = ti;
								}
							}
						}
					}
				}
			}
		}

		// Longshot for destructive weapons with no other good shots
		if (bestTargetInfo == null && shooter.weaponDestructive() && !shooter.weaponGuided()) {
			// find opposition positions that are close enough to shoot at
			float closestDistance = 9999f;
			// Aims at the cell where the line of sight to each target stops. A shot is tried only
			// for targets nearer than the best accepted so far and in hit range, so once one is
			// accepted only nearer targets are tried.
			for (Point target : targetList) {
				float dist = world.getDistance(shooter.getPosition(), target);
				if (dist < closestDistance && shooter.hitFunction(dist) >= getMinShootChance()) {
					Point hit = world.getLOS(shooter.getPosition(), target, this, false);
					TargetInfo ti = shooter.getTargetInfo(hit);
					ti.calculateCasualties(shooter, world, this.aiEnemyContacts);
					if (isBetterTarget(shooter, bestTargetInfo, ti)) {
						bestTargetInfo = ti;
						closestDistance = dist;
					}
				}
			}
		}
			
		return bestTargetInfo;
	}

	/**
	 * Returns the next unfinished unit by priority: scouts, then offensive units by weapon type,
	 * then any unit by weapon type. Returns null once every unit is finished.
	 */
	private Unit aiNextUnit() {

		boolean allScouts = true;
		for (Unit unit : units) {
			if (!unit.mAIScout) {
				allScouts = false;
				break;
			}
		}
		// When every unit is a scout, all become offensive non-scouts so that scouting doesn't
		// hold back the last units.
		if (allScouts) {
			// only scouts left, switch them all to offensive units
			for (Unit unit : units) {
				unit.mAIOffensive = true;
				unit.mAIScout = false;
			}
		}
		
		// First scouts
		for (Unit unit : units)
			if (unit.mAIScout && !unit.aiFinished())
				return unit;

		// Then offensive units with area effect weapons
		for (Unit unit : units)
			if (unit.mAIOffensive && !unit.aiFinished() && unit.weaponAreaEffect())
				return unit;

		// Offensive units with destructive unguided weapons come after area-effect ones.
		for (Unit unit : units)
			if (unit.mAIOffensive && !unit.aiFinished() && unit.weaponDestructive() && !unit.weaponGuided())
				return unit;
		
		// Then offensive units with unguided weapons
		for (Unit unit : units)
			if (unit.mAIOffensive && !unit.aiFinished() && !unit.weaponGuided())
				return unit;

		// Then any other offensive units
		for (Unit unit : units)
			if (unit.mAIOffensive && !unit.aiFinished())
				return unit;

		// Then any units with area effect weapons
		for (Unit unit : units)
			if (!unit.aiFinished() && unit.weaponAreaEffect())
				return unit;
		
		// Then any units with unguided weapons
		for (Unit unit : units)
			if (!unit.aiFinished() && !unit.weaponGuided())
				return unit;

		// Anything goes as long as the unit hasn't yet finished
		for (Unit unit : units)
			if (!unit.aiFinished())
				return unit;

		return null;
	}

	/**
	 * Runs units one at a time until every unit is finished or the AI is aborted. Contacts and
	 * targets are refreshed before each unit acts.
	 */
	private void aiTurn() {
		mGame.postDebugInfo("AI", "AI turn started.");
		World world = mGame.getWorld();
		
		Unit npcUnit = null;
		Unit nextUnit = null;
		
		for (Unit unit : units)
			unit.mAISwitchDone = false;
		
		npcUnit = aiNextUnit();
		while (!abortAI() && npcUnit != null) {
			mGame.postDebugInfo("AI", "Unit " + npcUnit.getName() + " turn started");
			aiUpdateEnemyContacts(world);
			Set<Point> targetList = aiGetCurrentTargets();
			boolean exploreTurn = false;
			TargetInfo targetInfo = null;
			// A unit that shoots then finishes its move below, since nextUnit stays null.
			if (npcUnit.canShoot()) {
				targetInfo = getBestTarget(npcUnit, targetList);
			}

			if (targetInfo != null) {
				mGame.postDebugInfo("AI", "Shooting at " + targetInfo.target.toString());
				npcUnit.shoot(targetInfo);
			}
			else if (targetList.size() > 0) {
				// targets but can't shoot
				if (npcUnit.mAIScout) { // we have scouted targets, hold position
					// A scout holds position while it still sees cells; a result of 0 sends it
					// exploring instead.
					float newVisibility = world.updateUnitVisibility(npcUnit);
					if (newVisibility == 0) {
						exploreTurn = true;
					}
					else {
						mGame.postDebugInfo("AI", "Has targets scouted, no move.");
						npcUnit.aiFinishMove();
					}
				}
				else if (npcUnit.mAIOffensive) {
					nextUnit = aiApproachTarget(npcUnit, world, targetList);
				}
				else {
					mGame.postDebugInfo("AI", "Defensive unit, visible targets but can't shoot.");
					npcUnit.aiFinishMove();
				}
			}
			else {  // no known contacts
				exploreTurn = true;
			}
			
			// Only offensive units explore; other units marked to explore just finish below. An
			// under-skilled unit trains instead of moving, e.g. on level 3 any unit below 8 skill
			// points.
			if (exploreTurn && npcUnit.mAIOffensive) {
				if (npcUnit.totalSkillPoints() < mGame.getLevel() + 5) { // try to catch up level
					npcUnit.aiTrainSkills();
					mGame.postDebugInfo("AI", "skill training before move.");
				}
				else {
					nextUnit = aiExplore(npcUnit, world);
				}
			}
			
			
			// A unit returned by approach or explore takes over and the current unit is marked as
			// having handed off. If the returned unit has already handed off, the two would pass
			// control back and forth, so the current unit finishes and the next is chosen
			// normally.
			if (!abortAI()) {
				if (nextUnit != null) {
					if (nextUnit.mAISwitchDone) {
						mGame.postDebugWarning("AI", "Deadlock condition while switching unit roles.");
						npcUnit.aiFinishMove();
						nextUnit = null;
						npcUnit = aiNextUnit();
					}
					else {
						// aiApproachTarget or aiExplore found another unit appropriate for the current situation
						npcUnit.mAISwitchDone = true;
						npcUnit = nextUnit;
						nextUnit = null;
					}
				}
				else {
					npcUnit.aiFinishMove();
					npcUnit = aiNextUnit();
				}
			}
		}

		if (abortAI())
			mGame.postDebugWarning("AI", "AI aborted.");
		else {
			aiUpdateEnemyContacts(world);
			mGame.postDebugInfo("AI", "AI finished.");
		}
	}

	/**
	 * Walks the path cells the unit can still reach, the floor of its remaining moves, e.g. 3
	 * cells for 3.5 moves, and stops at the first non-traversable cell. Returns the first of this
	 * player's units on the way that is not finished; a finished one ends the search with null. A
	 * non-offensive blocker becomes offensive and the mover stops being offensive.
	 */
	private Unit aiBlockingUnit(Unit npcUnit, World world, List<Point> path) { // return a blocking unit from the same player
		Unit blockingUnit;
		int i=0;
		while (i<path.size() && i < (int) npcUnit.getRemainingMoves()) {
			final Point cell = path.get(i);
			if (!world.isTraversable(cell)) {
				break;
			}
			blockingUnit = world.getUnitAtPoint(cell);
			if (blockingUnit != null && blockingUnit.getPlayer() == this) {
				if (blockingUnit.aiFinished()) {
					break;
				}
				mGame.postDebugWarning("AI", "Unit switch from " + npcUnit.getName() + " to " + blockingUnit.getName());
				
				if (!blockingUnit.mAIOffensive) {
					blockingUnit.mAIOffensive = true; // activate
					npcUnit.mAIOffensive = false; 
				}
				
				return blockingUnit;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Moves the unit while it can, returning a unit to hand control to or null. Destinations go by
	 * priority: contacts already shot at, then the nearest unexplored area when the unit has no
	 * explore target, then its stored target. The danger map is built once for the whole call.
	 */
	private Unit aiExplore(Unit npcUnit, World world) {
		List<Point> path;
		Unit unit;
		int[][] dangerMap = getDangerMap(world);
		float distance;
		
		mGame.postDebugInfo("AI", "Exploring.");
		while (npcUnit.canMove()) {
			Set<Point> exploreList = new HashSet<Point>();
			for (AIEnemyContact contact : aiEnemyContacts.values()) {
				if (contact.hadPotShot) {
					exploreList.add(contact.lastContact);
				}
			}
			
			path = null;
			
			if (exploreList.size() > 0) {
				path = world.pathToClosestTarget(npcUnit, exploreList, dangerMap);
				if (!path.isEmpty())
					mGame.postDebugInfo("AI", "Find lost contact, " + path.get(path.size()-1).toString());
			}
			else if (npcUnit.mAIExploreTarget == null) {
				path = world.pathToUnexplored(npcUnit, dangerMap);
				if (!path.isEmpty())
					mGame.postDebugInfo("AI", "Find unexplored, " + path.get(path.size()-1).toString());
			}
			else {
				mGame.postDebugInfo("AI", "Go to explore target, " + npcUnit.mAIExploreTarget.toString());
			}
			
			// Either branch above can yield an empty path, so a random explore target is chosen
			// instead.
			if (path == null || path.isEmpty()) { // no path yet, pick a random explore target
				npcUnit.mAIExploreTarget = aiGetExploreTarget(world);
				path = null;
			}	
			
			if (path == null) {
				path = world.pathToTarget(npcUnit, npcUnit.mAIExploreTarget, true, true, dangerMap);
				
				// A path shorter than two cells does not move the unit, so up to three more random
				// targets are tried.
				for (int i=0; i<3 && path.size() < 2; i++) { // can't get to destination, try 3 times to find an alternative
					npcUnit.mAIExploreTarget = aiGetExploreTarget(world);
					path = world.pathToTarget(npcUnit, npcUnit.mAIExploreTarget, true, true, dangerMap);
				}
			}
			
			unit = aiBlockingUnit(npcUnit, world, path);
			
			// A blocker that has already handed off would cause a deadlock, so up to three new
			// targets are tried to route around it.
			for (int i=0; unit != null && unit.mAISwitchDone && i<3; i++) { // deadlock condition, try three times for valid
				mGame.postDebugWarning("AI", "Resolving explore target deadlock.");
				npcUnit.mAIExploreTarget = aiGetExploreTarget(world);
				path = world.pathToTarget(npcUnit, npcUnit.mAIExploreTarget, true, true, dangerMap);
				unit = aiBlockingUnit(npcUnit, world, path);
			}
			
			if (unit != null) {
				return unit; // blocking unit
			}
			
			// Remembers the distance moved before this step, so a Blocked result with no change
			// shows the unit is boxed in.
			distance = npcUnit.getMovedUnits();
			switch (npcUnit.moveAlong(path, true)) {
				case Killed:
					mGame.postDebugInfo("AI", "Killed while exploring.");
					break;

				case Completed:
					// keep exploring while moves are left
					continue;

				case Blocked:
					mGame.postDebugInfo("AI", "Explore blocked.");
					if (npcUnit.getMovedUnits() == distance) {
						mGame.postDebugWarning("AI", npcUnit.getName() + " is boxed in, wait for next turn.");
						npcUnit.mAIExploreTarget = null;
						npcUnit.aiFinishMove();
					}
					else {
						// moved some distance, keep exploring
						continue;
					}
					break;

				// A scout stops once enemies are seen; other units go straight to approaching the
				// refreshed targets.
				case EnemySighted:
					aiUpdateEnemyContacts(world);
					npcUnit.mAIExploreTarget = null;
					if (npcUnit.mAIScout) {
						mGame.postDebugInfo("AI", "Got enemy scouted.");
						return null;
					}
					return aiApproachTarget(npcUnit, world, aiGetCurrentTargets());
			}
			// Reached after Killed, after a boxed-in Blocked result and for any result not handled
			// above.
			return null;
		}	
		mGame.postDebugInfo("AI", "Explore finished.");
		return null;
	}

	/**
	 * Moves the unit toward the nearest target, weighted by danger, until it reaches a shot
	 * position, has no path, is boxed in, is killed or runs out of moves. Returns a blocking
	 * friendly unit to switch to, otherwise null. A sighting refreshes targets and the danger map
	 * and keeps moving.
	 */
	private Unit aiApproachTarget(Unit npcUnit, World world, Set<Point> targetList) {
		TargetInfo targetInfo;
		List<Point> path;
		Unit unit = null;
		
		int[][] dangerMap = getDangerMap(world);
		
		float distance;
		mGame.postDebugInfo("AI", "Approach targets.");
		while (npcUnit.canMove()) {
			path = world.pathToClosestTarget(npcUnit, targetList, dangerMap);
			if (path.size() == 0) { // can't get to target
				mGame.postDebugInfo("AI", "No path to any targets.");
				break;
			}

			mGame.postDebugInfo("AI", "Approaching target " +  String.valueOf(path.get(path.size()-1)));
			
			unit = aiBlockingUnit(npcUnit, world, path);
			if (unit != null)
				return unit;
				
			Point target = path.get(path.size()-1);
			targetInfo = npcUnit.getTargetInfo(target);
			if (npcUnit.inShotPosition(targetInfo)) {
				mGame.postDebugInfo("AI", "Already in shoot position.");
				break;
			}

			distance = npcUnit.getMovedUnits();
			switch (npcUnit.moveToShotPosition(path, true, targetInfo)) {
				case Completed:
					mGame.postDebugInfo("AI", "Approach finished.");
					break;

				case Blocked:
					mGame.postDebugInfo("AI", "Approach blocked.");
					// No change in moved distance means the unit could not take a step.
					if (npcUnit.getMovedUnits() == distance) {
						mGame.postDebugWarning("AI", npcUnit.getName() + " is boxed in, wait for next turn.");
						npcUnit.aiFinishMove();
					}
					else {
						continue;
					}
					break;

				case Killed:
					mGame.postDebugInfo("AI", "Killed on approach.");
					break;

				case EnemySighted:
					mGame.postDebugInfo("AI", "New enemy sighted on approach, reassess targets.");
					aiUpdateEnemyContacts(world);
					targetList = aiGetCurrentTargets();
			        dangerMap = getDangerMap(world);
			        continue;
			 }
			break; // completed move
		}
		return unit;
	}
	
	/**
	 * Draws random cells, re-rolling up to 10 times while the cell is visible to this player; the
	 * 11th draw is returned even if visible.
	 */
	private Point aiGetExploreTarget(World world) {
		Point ret = new Point( (int)(Math.random() * world.getXDim()) , (int)(Math.random() * world.getYDim()) );
		int tries = 10;
		while (canSee(ret) && tries > 0 ) {
			ret = new Point( (int)(Math.random() * world.getXDim()) , (int)(Math.random() * world.getYDim()) );
			tries--;
		}
		mGame.postDebugInfo("AI", "New explore target, " + ret.toString());
		return ret;
	}

	boolean abortAI() {
		return mGame.abortAI();
	}

	/**
	 * Without a target any unit able to shoot qualifies. With one, the unit needs a guided weapon
	 * with the target visible to this player, or its own line of sight to the target.
	 */
	private Unit getNextAutoShooter(Unit target) {
		for (Unit npcUnit : getUnits()) {
			if (!npcUnit.mAutoShootDone && npcUnit.canShoot()) {
				if (target == null || (npcUnit.weaponGuided() && canSee(target.getPosition())) || npcUnit.hasLOS(target))
				return npcUnit;
			}
		}
		return null;
	}
	
	
	/**
	 * Gives each unit that can shoot one chance to fire. Each is marked done whether it shot or
	 * not, so the loop ends after every unit is tried, when the AI aborts or when the chosen
	 * target dies. With a target, a shot is taken only if it meets the minimum chance; without
	 * one, each unit fires at its best visible enemy.
	 */
	public void autoFire(Unit target) {

		AutoFiring = true;
		mGame.postAutoFire(true);
		for (Unit unit : units)
			unit.mAutoShootDone = false;

		while (!abortAI() && getNextAutoShooter(target) != null && (target == null || target.isAlive())) {
			// end turn
			// or enemy unit selected and still alive
			
			Unit npcUnit = getNextAutoShooter(target);
			if (target != null) {
				TargetInfo ti = npcUnit.getTargetInfo(target.getPosition());
				ti.calculateCasualties(npcUnit, mGame.getWorld(), null);
				if (isBetterTarget(npcUnit, null, ti))
					npcUnit.shoot(ti);
			} else {
				Set<Point> targetList = getEnemyPositions();
				TargetInfo ti = getBestTarget(npcUnit, targetList);
				if (ti != null) {
					npcUnit.shoot(ti);
				}
			}

			npcUnit.mAutoShootDone = true;
		}
		
		AutoFiring = false;
		mGame.postAutoFire(false);
	}


	/**
	 * The validity check comes first, so off-map cells are never passed to isVisible.
	 */
	public boolean canSee(Point cell) {
		World world = mGame.getWorld();
		return world.cellValid(cell) && world.isVisible(cell, this);
	}

	/**
	 * Adds the same amount to both level and total score and returns it.
	 */
	int addScore(ScoreValues which) {
		int value = getScoreValue(which);
		levelScore += value;
		totalScore += value;
		return value;
	}
	
	/**
	 * The product is truncated toward zero: a base of 10 with multiplier 0.25 adds 2.
	 */
	int addScore(ScoreValues which, float multiplier) {
		int value = (int) (getScoreValue(which) * multiplier);
		levelScore += value;
		totalScore += value;
		return value;
	}
	
	public int getLevelScore() {
		return levelScore;
	}
	
	public int getTotalScore() {
		return totalScore;
	}
	
	/**
	 * On first use, reads every score from string resources into the shared table; this needs
	 * Game.applicationContext to be set, and a non-numeric resource throws NumberFormatException.
	 */
	private int getScoreValue(ScoreValues which) {
	
		if (mScoreValues == null) {
			Resources res = Game.applicationContext.getResources();
			mScoreValues = new int[ScoreValues.values().length];
			mScoreValues[ScoreValues.action.ordinal()] = Integer.parseInt(res.getString(R.string.score_action));
			mScoreValues[ScoreValues.kill.ordinal()] = Integer.parseInt(res.getString(R.string.score_kill));
			mScoreValues[ScoreValues.doublekillBonus.ordinal()] = Integer.parseInt(res.getString(R.string.score_doublekill_bonus));
			mScoreValues[ScoreValues.multikillBonus.ordinal()] = Integer.parseInt(res.getString(R.string.score_multikill_bonus));
			mScoreValues[ScoreValues.megakillBonus.ordinal()] = Integer.parseInt(res.getString(R.string.score_megakill_bonus));
			mScoreValues[ScoreValues.friendlyFirePenalty.ordinal()] = Integer.parseInt(res.getString(R.string.score_friendly_fire_penalty));
			mScoreValues[ScoreValues.unitRIP.ordinal()] = Integer.parseInt(res.getString(R.string.score_unitRIP));
			mScoreValues[ScoreValues.endTurn.ordinal()] = Integer.parseInt(res.getString(R.string.score_end_turn));
		}
	
		return mScoreValues[which.ordinal()];
	}
	
}
