/*
 * Models one squad unit on the grid map: its look, move and shoot skills grow with use, and it
 * tracks its position, heading and per-turn state, saving and loading all of this as attributes of
 * one XML element. Moving goes cell by cell through the World it was given with setWorld. Each
 * step triggers visibility updates, AI contact updates for NPC players and a possible auto-fire
 * reaction from the opposition, which can kill the unit mid-path. Shooting turns shoot range and
 * distance into a hit chance and scatters misses around the aimed cell. The unit's rank decides
 * the weapon traits used to resolve the shot: area effect, terrain destruction and guided paths.
 * Callers run startTurn before a unit can act; endTurn, aiFinishMove and aiTrainSkills turn the
 * remaining turn into skill growth.
 */
package com.pelrolia.rif.game;

import android.graphics.Point;

import com.pelrolia.rif.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Unit {
	/**
	 * Element and attribute keys shared by saveState and the parsing constructor, so a rename must
	 * keep both sides matching.
	 */
	private static final String STATE_UNIT = "Unit";	

	private static final String STATE_UNIT_ID = "id";	
	private static final String STATE_UNIT_NAME = "name";
	private static final String STATE_UNIT_RANK = "rank";
	private static final String STATE_UNIT_AIOFFENSIVE = "aiOffensive";	
	private static final String STATE_UNIT_AISCOUT = "aiScout";
	private static final String STATE_UNIT_LOOK_RANGE = "lookRange";	
	private static final String STATE_UNIT_MOVE_RANGE = "moveRange";
	private static final String STATE_UNIT_SHOOT_RANGE = "shootRange";	
	private static final String STATE_UNIT_XPOS = "xPos";	
	private static final String STATE_UNIT_YPOS = "yPos";
	private static final String STATE_UNIT_MOVED = "moved";
	private static final String STATE_UNIT_MOVED_UNITS = "movedUnits";
	private static final String STATE_UNIT_KILLED = "killed";
	private static final String STATE_UNIT_HEADING = "heading";
	
	/**
	 * Writes one Unit element that carries all its data as attributes and has no child content.
	 * The World, the owning player, the explore target and the AI auto-fire flags are not written;
	 * the loading side supplies the owning player itself.
	 */
	public void saveState(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {

		serializer.startTag("", STATE_UNIT);
		
		serializer.attribute("", STATE_UNIT_ID, String.valueOf(mId));
		serializer.attribute("", STATE_UNIT_NAME, mName);
		serializer.attribute("", STATE_UNIT_RANK, String.valueOf(mRank));
		serializer.attribute("", STATE_UNIT_AIOFFENSIVE, String.valueOf(mAIOffensive));
		serializer.attribute("", STATE_UNIT_AISCOUT, String.valueOf(mAIScout));
		serializer.attribute("", STATE_UNIT_LOOK_RANGE, String.valueOf(mLookRange));
		serializer.attribute("", STATE_UNIT_MOVE_RANGE, String.valueOf(mMoveRange));
		serializer.attribute("", STATE_UNIT_SHOOT_RANGE, String.valueOf(mShootRange));
		serializer.attribute("", STATE_UNIT_XPOS, String.valueOf(mPosition.x));
		serializer.attribute("", STATE_UNIT_YPOS, String.valueOf(mPosition.y));
		serializer.attribute("", STATE_UNIT_MOVED, String.valueOf(mMoved));
		serializer.attribute("", STATE_UNIT_MOVED_UNITS, String.valueOf(mMovedUnits));
		// Omitted for living units; the parsing constructor reads a missing killed attribute as
		// not killed.
		if (mKilled)
			serializer.attribute("", STATE_UNIT_KILLED, String.valueOf(true));
		serializer.attribute("", STATE_UNIT_HEADING, String.valueOf(mHeading));
		
		serializer.endTag("", STATE_UNIT);

			
	}
	
	/**
	 * Precondition: the parser is on the Unit start tag; it is left on the matching end tag. A
	 * missing numeric attribute makes parseInt or parseFloat throw, while a missing boolean parses
	 * as false. mWorld stays null here, so setWorld must be called before the unit moves or
	 * shoots.
	 */
	Unit(XmlPullParser parser, Player owningPlayer) throws XmlPullParserException, IOException {
		mPlayer = owningPlayer;
		
		parser.require(XmlPullParser.START_TAG, "", STATE_UNIT);
		mId = Integer.parseInt(parser.getAttributeValue("", STATE_UNIT_ID));
		mName = parser.getAttributeValue("", STATE_UNIT_NAME);
		mRank = Integer.parseInt(parser.getAttributeValue("", STATE_UNIT_RANK));
		mAIOffensive = Boolean.parseBoolean(parser.getAttributeValue("", STATE_UNIT_AIOFFENSIVE));
		mAIScout = Boolean.parseBoolean(parser.getAttributeValue("", STATE_UNIT_AISCOUT));
		mLookRange = Float.parseFloat(parser.getAttributeValue("", STATE_UNIT_LOOK_RANGE));
		mMoveRange = Float.parseFloat(parser.getAttributeValue("", STATE_UNIT_MOVE_RANGE));
		mShootRange = Float.parseFloat(parser.getAttributeValue("", STATE_UNIT_SHOOT_RANGE));
		mPosition = new Point(Integer.parseInt(parser.getAttributeValue("", STATE_UNIT_XPOS))
			, Integer.parseInt(parser.getAttributeValue("", STATE_UNIT_YPOS)));				
		mMoved = Boolean.parseBoolean(parser.getAttributeValue("", STATE_UNIT_MOVED));
		mMovedUnits = Float.parseFloat(parser.getAttributeValue("", STATE_UNIT_MOVED_UNITS));
		String killed = parser.getAttributeValue("", STATE_UNIT_KILLED);
		if (killed != null)
			mKilled = Boolean.parseBoolean(killed);
		String heading = parser.getAttributeValue("", STATE_UNIT_HEADING);
		if (heading != null)
			mHeading = Float.parseFloat(heading);
	    // The very next event must be the end tag, which matches the empty element saveState
	    // writes; any text or child inside the element would fail the require.
	    parser.next();
	    parser.require(XmlPullParser.END_TAG, "", STATE_UNIT);
		
	}
	
	/**
	 * Result of moveAlong. Completed also covers running out of move points or reaching a shot
	 * position.
	 */
	public static enum MoveStatus {
		Completed, 
		Blocked, 
		EnemySighted, 
		Killed, 
		AbortAI
	}
	
	
	private int mId;
	private String mName;
	private World mWorld;
	private final Player mPlayer;
	/**
	 * Rank picks the weapon traits and the name entries; canPromote stops promotion at 5.
	 */
	private int mRank = 0;
	/**
	 * Skills are floats that grow by fractions; only their integer parts count in
	 * totalSkillPoints.
	 */
	private float mLookRange, mMoveRange, mShootRange;
	public boolean mAIScout = false;
	public boolean mAIOffensive = false;
	/**
	 * Set by aiFinishMove and cleared by startTurn; while set, aiFinished reports true even though
	 * the unit has not ended its turn.
	 */
	boolean mAIAutoShooter = false;
	boolean mAutoShootDone = false;
	boolean mAISwitchDone = false;
	/**
	 * Starts true, so a new unit cannot act until startTurn clears it.
	 */
	private boolean mMoved = true;
	private boolean mKilled = false;
	/**
	 * Distance walked this turn, summed from World.getDistance per step; any value above zero
	 * blocks look and shoot.
	 */
	private float mMovedUnits = 0.0f;
	/**
	 * Stays at (-1, -1) until the world places the unit through updatePosition.
	 */
	private Point mPosition = new Point(-1, -1);
	/**
	 * Degrees: 0 faces +y, 90 faces +x, 180 faces -y and 270 faces -x, following the step
	 * directions in moveOneCell.
	 */
	public float mHeading;
	Point mAIExploreTarget = null;

	
	/**
	 * Each skill is base + random * (level / 2), with base = level / 3, or level / 2 for NPCs, and
	 * is raised to at least 1. For example, level 6 gives a human skills in [2, 5) and an NPC
	 * skills in [3, 6); level 0 gives 1 for every skill.
	 */
	public Unit(Player player, int baseSkillLevel) {
		mPlayer = player;
		float baseSkill = baseSkillLevel / 3.0f;
	    if (player.isNPC())
	        baseSkill = baseSkillLevel / 2.0f;	        
	    float skillRange = baseSkillLevel / 2.0f;
	    
	    mLookRange = baseSkill + (float)Math.random() * skillRange;
	    mMoveRange = baseSkill + (float)Math.random() * skillRange;
	    mShootRange = baseSkill + (float)Math.random() * skillRange;
	    mLookRange = mLookRange < 1 ? 1 : mLookRange;
	    mMoveRange = mMoveRange < 1 ? 1 : mMoveRange;
	    mShootRange = mShootRange < 1 ? 1 : mShootRange;
	    
	    // The id must be drawn before the name, and it is checked against the player's current
	    // unit lists.
	    generateId();
	    generateNewName();
	}

	private static String mNames[];
	private static String mRankNames[];
	private static String mRankShortNames[];
	private static String mWeaponNames[];
	
	/**
	 * NPC units get a random four-character code: the first two characters come from the first six
	 * characters of the string, the last two from all of it. Human units take a random entry from
	 * the names resource, loaded once and cached in a static field.
	 */
	private void generateNewName() {
		if (mPlayer.isNPC()) {
			char[] rn = new char[4];
			String hex = "ABCDEF0123456789";
			rn[0] = hex.charAt((int)(Math.random() * 6));
			rn[1] = hex.charAt((int)(Math.random() * 6));
			rn[2] = hex.charAt((int)(Math.random() * hex.length()));
			rn[3] = hex.charAt((int)(Math.random() * hex.length()));
			mName = new String(rn);
		} else {
			if (mNames == null) {
				mNames = Game.applicationContext.getResources().getStringArray(R.array.names_array);
			}
			int randomIndex = (int)(Math.random() * mNames.length);
			mName = mNames[randomIndex];
		}
	}
	
	/**
	 * Draws ids in [0, Integer.MAX_VALUE) until the id differs from every living and dead unit of
	 * the same player. Uniqueness is only checked within this player.
	 */
	private void generateId() {
	    boolean unique = false;
	    while (!unique) {
	    	mId = (int)(Math.random() * Integer.MAX_VALUE);
	    	unique = true;
	    	for (Unit u : mPlayer.getUnits()){
	    		if (mId == u.mId) {
	    			unique = false;
	    			break;
	    		}
	    	}
	    	if (unique)
				for (Unit u : mPlayer.getRIPUnits()){
		    		if (mId == u.mId) {
		    			unique = false;
		    			break;
		    		}
		    	}
	    }
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String value) {
		mName = value;
	}

	/**
	 * Player id 0 faces 180 degrees; every other player faces 0.
	 */
	protected void defaultHeading() {
		mHeading = mPlayer.getId() == 0 ? 180.0f : 0.0f;
	}
	
	public float getLookRange() {
	    return mLookRange;
	}
	
	public float getMoveRange() {
	    return mMoveRange;
	}
	
	public float getShootRange() {
	    return mShootRange;
	}

	/**
	 * Adds 1 / max(1, totalSkillPoints / 3), using integer division, so skills grow more slowly as
	 * the unit gets stronger. For example, skills 4.5, 3.2 and 2.9 total 9, giving a step of 1/3;
	 * a total below 6 gives a step of 1.
	 */
	private float increaseSkill(float skill) {
		int increment = Math.max(1, totalSkillPoints() / 3);
	    return skill + 1.0f / increment;
	}

	
	public int totalSkillPoints() {		
	    return (int)mLookRange + (int)mMoveRange + (int)mShootRange;  
	}
	
	
	public boolean getMoved() {
	    return mMoved;
	}

	public void setMoved(boolean value) {
	    mMoved = value;
	}
	
	/**
	 * True once the unit cannot act this turn, or once it was chosen as an auto shooter.
	 */
	boolean aiFinished() {
	    return !canMove() || mAIAutoShooter;
	}
	
	public float getMovedUnits() {
	    return mMovedUnits;
	}
	
	/**
	 * Reports zero once the turn is marked moved, even if range minus used distance is still
	 * positive; a negative remainder is also clamped to zero.
	 */
	public float getRemainingMoves() {
        float ret = mMoveRange - mMovedUnits;
        if (mMoved || ret < 0)
            ret = 0;
        return ret;
	}
	
	public Point getPosition() {
	    return mPosition;
	}
	
	public Player getPlayer() {
	    return mPlayer;
	}

	void setWorld(World value) {
		mWorld = value;
	}
	
	public boolean canMove() {
	    return !mMoved && !mKilled;
	}
	
	public MoveStatus moveTowards(Point cell, boolean stopOnNewEnemy) {
	    List<Point> path = mWorld.pathToTarget(this, cell, true);
	    return moveAlong(path, stopOnNewEnemy);
	}
	
	/**
	 * Passing the TargetInfo makes moveAlong stop as soon as a step puts the unit in shot
	 * position.
	 */
	public MoveStatus moveToShotPosition(List<Point> path, boolean stopOnNewEnemy, TargetInfo ti) {
		return moveAlong(path, 0, path.size(), stopOnNewEnemy, ti);
	}
	
	public MoveStatus moveAlong(List<Point> path, boolean stopOnNewEnemy){
		return moveAlong(path, 0, path.size(), stopOnNewEnemy, null);		
	}
	
	/**
	 * Steps through the path from startIndex for at most maxDistance cells. Each path cell must be
	 * adjacent to the unit's position at that point, or moveOneCell throws. The loop stops on
	 * abort, a blocked cell, the unit's death, a newly sighted enemy, used-up move points or a
	 * reached shot position. An early return skips the visibility update and the moved event.
	 */
	private MoveStatus moveAlong(List<Point> path, int startIndex, int maxDistance, boolean stopOnNewEnemy, TargetInfo ti) {     

	    MoveStatus ret = MoveStatus.Completed;

	    if (maxDistance == 0 || startIndex >= path.size())
	        return ret;

	    // Baseline taken before the first step, so enemies already visible do not stop the move.
	    int visibleEnemyUnits = 0;
	    
	    if (stopOnNewEnemy)
	    		visibleEnemyUnits = mPlayer.getVisibleEnemyCount(); 
	    
	    // The moved event reports the first path cell as the start; endCell stays equal to it if
	    // no step succeeds.
	    Point startCell = path.get(startIndex);
	    Point endCell = startCell;
	    
	    for (int i = startIndex; i < path.size() && i < startIndex + maxDistance; i++) {
	    		if (mPlayer.abortAI()) {
	    			ret = MoveStatus.AbortAI;
	    			break;
	    		}
	        Point cell = path.get(i);


	        // Checking here turns a blocked or occupied cell into a Blocked result instead of the
	        // exception that moveOneCell would throw.
	        if (mWorld.isTraversable(cell) && mWorld.getUnitAtPoint(cell) == null) {
	        	
	            moveOneCell(cell);  
	            
	            endCell = cell;

	            // The unit can die inside moveOneCell when the opposition auto-fires at its new
	            // cell.
	            if (mKilled) {
	                ret = MoveStatus.Killed;
	                break;
	            }

	            if (stopOnNewEnemy) {
	                if (mPlayer.getVisibleEnemyCount() > visibleEnemyUnits) {
	                    if (mPlayer.isUIPlayer())
	                    		mPlayer.mGame.postEnemySighted();
	                    ret = MoveStatus.EnemySighted;
	                    break;
	                }
	            }

	            // moveOneCell sets mMoved once less than 1 move point remains.
	            if (mMoved) {
	                break;
	            }

	            // The target info is recomputed from the new position after every step, so the
	            // stop test uses current line of sight.
	            if (ti != null) {
	            		updateTargetInfo(ti);
	            		if (inShotPosition(ti))
	            			break;
	            }
	        } else {
	            ret = MoveStatus.Blocked;
	            break;
	        }
	    }

	    mPlayer.updateVisibility();
	    mPlayer.mGame.postUnitMoved(this, startCell, endCell);
	    
	    return ret;
	}
	
	/**
	 * Rejects any cell more than one step away on either axis, and any cell that is not
	 * traversable or is occupied. Moving to the current cell does nothing. Only straight steps
	 * change the heading; diagonal steps keep the old one.
	 */
	void moveOneCell(Point cell) {
		if (Math.abs(cell.x - mPosition.x) > 1 || Math.abs(cell.y - mPosition.y) > 1)
			throw new IllegalArgumentException("Cannot move more than one cell through this method.");
		        
	    if (mWorld.isTraversable(cell) && mWorld.getUnitAtPoint(cell) == null) {
	    	if (!mPosition.equals(cell)) {
		        
		        // Copied so the previous coordinates stay available for the distance and the
		        // events after updateUnitPosition runs.
		        Point oldPos = new Point(mPosition);
	    			if (oldPos.x  == cell. x) {
	    				if (oldPos.y < cell.y)
	    					mHeading = 0.0f;
	    				else
	    					mHeading = 180.0f;
	    			}
	    			if (oldPos.y  == cell. y) {
	    				if (oldPos.x < cell.x)
	    					mHeading = 90.0f;
	    				else
	    					mHeading = 270.0f;
	    			}
	    			mWorld.updateUnitPosition(this, cell);	        		        
	    				    	
		    	mMovedUnits += mWorld.getDistance(oldPos, cell);
		        // For example, with range 5.4 and 4.6 used, 0.8 remains, so the turn ends and the
		        // move skill grows.
		        if (mMoveRange - mMovedUnits < 1.0f) {
		            mMoved = true;
		            mMoveRange = increaseSkill(mMoveRange);
		        }
		
		        mWorld.updateUnitVisibility(this);
		                
		        mPlayer.mGame.postMapVisibilityUpdate(mPlayer);
		        mPlayer.mGame.postUnitMoving(this, oldPos, cell);
		        
		        // Every NPC player refreshes its contacts, including this unit's own player when
		        // it is an NPC.
		        for (Player p : mPlayer.mGame.getPlayers()) {
		        	if (p.isNPC())
		        		p.aiUpdateEnemyContacts(mWorld);
		        }
		        
		        // Auto-fire from the opposition can kill this unit, and moveAlong detects that
		        // through mKilled.
		        Player opPlayer = mPlayer.getOppositionPlayer();
		        if (opPlayer.canSee(cell)) {
		        	opPlayer.autoFire(this);
		        }
	    	}
	    } else {
	        throw new IllegalArgumentException("Attempt to move to non traversable cell.");
	    }
	}
	
	/**
	 * Scouts spend the turn looking; any other unit spends it training shoot range. look does
	 * nothing if the scout has already moved this turn.
	 */
	void aiTrainSkills() {
	    if (canMove()) {
	        if (mAIScout)
	            look();
	        else {
	            mShootRange = increaseSkill(mShootRange);
	            mMoved = true;
	        }
	    }
	}
		
	/**
	 * A unit that has partly moved ends its turn with a move-skill gain. Otherwise a non-scout
	 * becomes an auto shooter with 50% chance when the player allows AI auto-fire, leaving its
	 * turn open. Failing that, it trains shooting with 70% chance and looks with 30%.
	 */
	void aiFinishMove() {
	    // try to get some skill by using up current or possible move points
	    if (canMove()) {
	        if (mMovedUnits > 0) {
	            mMoveRange = increaseSkill(mMoveRange);
	            mMoved = true;
	        } else {
	        		// AI scout always scouts
	        		if (mAIScout)
	        			look();
	        		else
	        		{
	        			double chance = Math.random();
	        			if (mPlayer.aiAutoFire && chance < 0.5)
	        				mAIAutoShooter = true;
	        				
		        		if (!mAIAutoShooter) {
		        			if ((Math.random() < 0.7) ) {
			                mShootRange = increaseSkill(mShootRange);
			                mMoved = true;
				            } else {
				            		look();
				            }
		        		}
	        		}
	        }
	    }
	}
	
	public boolean hasLOS(Unit target) {
	    return hasLOS(target.getPosition());
	}
	
	/**
	 * The cell must be visible to the player, and the traced line must reach that exact cell and
	 * not stop at an obstacle before it. The last argument is true only for NPCs without a
	 * destructive weapon.
	 */
	public boolean hasLOS(Point cell) {
	    return mWorld.isVisible(cell, mPlayer) 
	    		&& cell.equals(mWorld.getLOS(mPosition, cell, mPlayer, mPlayer.isNPC() && !weaponDestructive()));
	}
	
	/**
	 * Stores the given Point itself, without copying it.
	 */
	void updatePosition(Point position) {
	    mPosition = position;
	}
	
	/**
	 * Looking and shooting are only allowed before any distance is walked this turn.
	 */
	public boolean canLook() {
	    return canMove() && mMovedUnits == 0;
	}
	
	public void look() {
		if (canLook()) {
			mLookRange = increaseSkill(mLookRange);
		    mMoved = true;
		    
		    mPlayer.updateVisibility();
		    
		    mPlayer.mGame.postUnitLooked(this);
		}
	}
	
	public boolean canShoot() {
	    return canMove() && mMovedUnits == 0;
	}

	public boolean isAlive() {
	    return !mKilled;
	}
	
	/**
	 * Returns null while the unit has no world.
	 */
	public TargetInfo getTargetInfo(Point target) {
		TargetInfo ti;

		if (mWorld == null)
			ti = null;
		else {
			ti = new TargetInfo(target);
			updateTargetInfo(ti);
		}
		return ti;
	}
	
	/**
	 * Guided weapons take the world's guided path: the hit cell is its last point and the distance
	 * is the sum of its step distances; an empty path leaves the hit cell and distance unchanged.
	 * Other weapons trace line of sight, but a target cell with a nonzero value that has any line
	 * of sight counts as hit.
	 */
	private void updateTargetInfo(TargetInfo ti){
		if (weaponGuided()) {
			ti.guidedWeaponPath = mWorld.guidedWeaponPath(this, ti.target, true);
	        if (ti.guidedWeaponPath.size() > 0) {
	            ti.hitCell = ti.guidedWeaponPath.get(ti.guidedWeaponPath.size() - 1);
	            ti.distance = 0;
	            for (int i = 1; i < ti.guidedWeaponPath.size(); i++) {
	            	ti.distance += mWorld.getDistance(ti.guidedWeaponPath.get(i - 1), ti.guidedWeaponPath.get(i));
	            }
	        }
		} else {
			ti.hitCell = mWorld.getLOS(mPosition, ti.target, mPlayer, mPlayer.isNPC() && !weaponDestructive());
			if (!ti.hitCell.equals(ti.target) && mWorld.getCellValue(ti.target) > 0 && mWorld.anyLOS(mPosition, ti.target, mPlayer, mPlayer.isNPC() && !weaponDestructive())) {
				ti.hitCell = ti.target;
			}
			
	        ti.distance = mWorld.getDistance(mPosition, ti.hitCell); 
		}

		
		ti.hitChance = hitFunction(ti.distance);
	}
	
	/**
	 * Only rank 2 is destructive without being guided; it ignores obstructions and uses the
	 * straight distance to the target. Every other weapon needs the traced hit cell to be the
	 * target itself.
	 */
	public boolean inShotPosition(TargetInfo ti) {
        if (weaponDestructive() && !weaponGuided()) {
            return hitFunction(mWorld.getDistance(getPosition(), ti.target)) >= mPlayer.getMinShootChance();
        } else if (ti.hitCell != null && ti.hitCell.equals(ti.target)) {
            return ti.hitChance >= mPlayer.getMinShootChance();
        } else {
            return false;
        }
	}
	
	/**
	 * Computes 0.5 - (d - r) / (2 * sqrt((d - r)^2 + 3r)), where d is the distance and r the shoot
	 * range. This gives 0.5 at d = r, rising toward 1 when closer and falling toward 0 when
	 * farther. For example, r = 4, d = 1 gives about 0.827, and d = 7 gives about 0.173.
	 */
	public float hitFunction(float distance) {
	    float range = mShootRange;
	    return (-(distance - range ) 
	        / (2 * (float)Math.sqrt((Math.pow((distance - range), 2) 
	        
	        + 3 * range)))) + 0.5f;
	}
	
	public void shoot(TargetInfo ti) {
		if (canShoot()) {
			
			if (ti.recalcOnShoot)
				updateTargetInfo(ti);
			
			int xOff = 0;
			int yOff = 0;
			// On a miss, each axis is offset by up to distance * (1 - hitChance) / 2 with a random
			// sign, and at least one axis is forced to be nonzero. For example, distance 6 and
			// chance 0.4 give a maximum of 1.8, so each offset rounds to 0, 1 or 2.
			if (Math.random() >= ti.hitChance) {
				float max = ti.distance * (1.0f - ti.hitChance) / 2.0f;
				
				xOff = (int)Math.round(Math.random() * max);
				yOff = (int)Math.round(Math.random() * max);
				if (xOff == 0 && yOff == 0) {
					double test = Math.random();
					if (test < .333)
						xOff += 1;
					else if (test < .667)
						yOff += 1;
					else {
						xOff += 1;
						yOff += 1;
					}
				}
		        if (Math.random() < 0.5) xOff = 0 - xOff;
		        if (Math.random() < 0.5) yOff = 0 - yOff;
		        
			}
												
			List<Point> guidedWpnPath = null;
			// The aim point is offset from the hit cell computed earlier, not from the requested
			// target.
			Point target = new Point(ti.hitCell.x - xOff, ti.hitCell.y - yOff);
			Point hitCell;
	        if (mPosition.equals(target)) {
	            hitCell = target;
	        } else {
	            // The precomputed path is reused only when no offset applied. The path is cut at
	            // the first invalid or non-traversable cell, and the kept part, hit cell included,
	            // is passed to the shooting event.
	            if (weaponGuided()) {							//do guided weapon path routine
	            	if (target.equals(ti.hitCell))
	            		guidedWpnPath = ti.guidedWeaponPath;
	            	else
	            		guidedWpnPath = mWorld.guidedWeaponPath(this, target, true);
	            	int hitIndex = guidedWpnPath.size() - 1;
	                for (int i = 0; i < guidedWpnPath.size(); i++) {
	                    if (!mWorld.cellValid(guidedWpnPath.get(i)) || !mWorld.isTraversable(guidedWpnPath.get(i))) {
	                        hitIndex = i;
	                        break;
	                    }                  
	                }
	                hitCell = guidedWpnPath.get(hitIndex);
	                guidedWpnPath = new ArrayList<Point>(guidedWpnPath.subList(0, hitIndex + 1));

	            } else {										// do regular weapon LOS routine
	            	// The actual shot is traced with no player and false, unlike the
	            	// player-specific trace used when aiming.
	            	hitCell = mWorld.getLOS(mPosition, target, null, false);
		            if (!hitCell.equals(target) && mWorld.getCellValue(target) > 0 
		            	&& mWorld.anyLOS(mPosition, target, null, false)) {
		            	hitCell = target;
		            }            
	            }
	        }

	        if (hitCell != null) {
	        	
	        	// Faces along the longer axis toward the hit cell, with ties going to the y axis;
	        	// for example, (2, -2) gives 180.
	        	int deltaX = hitCell.x - mPosition.x;
	        	int deltaY = hitCell.y - mPosition.y;
	        	if (Math.abs(deltaY) >= Math.abs(deltaX))
	        		if (deltaY >= 0)
	        			mHeading = 0;
	        		else
	        			mHeading = 180.0f;
	        	else
	        		if (deltaX >= 0)
	        			mHeading = 90.0f;
	        		else
	        			mHeading = 270.0f;
	        	
		        List<Unit> victims = new ArrayList<Unit>();
		        
		        // Skill gain and the end of the turn happen before effects are resolved.
		        mShootRange = increaseSkill(mShootRange);
		        mMoved = true;
		
				ArrayList<Point> destroyedWalls = new ArrayList<Point>();		
				ArrayList<Point> destroyedTrees = new ArrayList<Point>();							
		        mPlayer.mGame.postUnitShooting(this, hitCell, guidedWpnPath);
	            // Read before processShot can clear the cell, so the event reports the terrain
	            // that was there.
	            int worldValue = mWorld.getCellValue(hitCell); 
				if (mWorld.cellValid(hitCell)) {
					boolean destructive = weaponDestructive();
					processShot(hitCell, destructive, victims, destroyedWalls, destroyedTrees);
					// Area weapons hit all eight neighbours with the same destructive setting.
					// Each cell holds at most one unit, so no victim is added twice.
					if (weaponAreaEffect()) {
						processShot(new Point(hitCell.x - 1, hitCell.y - 1), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x, hitCell.y - 1), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x + 1, hitCell.y - 1), destructive, victims, destroyedWalls, destroyedTrees);		
						processShot(new Point(hitCell.x - 1, hitCell.y), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x + 1, hitCell.y), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x - 1, hitCell.y + 1), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x, hitCell.y + 1), destructive, victims, destroyedWalls, destroyedTrees);
						processShot(new Point(hitCell.x + 1, hitCell.y + 1), destructive, victims, destroyedWalls, destroyedTrees);							
					}	
				} 
							        
		        // Each friendly victim adds a penalty, and each enemy victim adds kill score
		        // scaled by its rank + 1. A bonus follows for 2, for 3 to 4, or for more than 4
		        // enemy kills. Victims are killed only after scoring.
		        int friendlyKills = 0;
		        int enemyKills = 0;
		        if (victims.size() > 0) {	
		        	int awarded = 0;
		            for (Unit u : victims) {
		            	if (u.getPlayer() == mPlayer) {
		            		friendlyKills++;
		            		awarded += mPlayer.addScore(Player.ScoreValues.friendlyFirePenalty);
		            	}
		            	else {
		            		enemyKills++;
		            		awarded += mPlayer.addScore(Player.ScoreValues.kill, u.getRank() + 1.0f);	
		            	}
		            }
		            if (enemyKills > 4) {
		            	awarded += mPlayer.addScore(Player.ScoreValues.megakillBonus);
			        mPlayer.mGame.postMultikill(this, GameCallback.MultiKill.megaKill, enemyKills, awarded);
		        		} else if (enemyKills > 2) {
		                awarded += mPlayer.addScore(Player.ScoreValues.multikillBonus);
		    	        mPlayer.mGame.postMultikill(this, GameCallback.MultiKill.multiKill, enemyKills, awarded);
		            }
		            else if (enemyKills > 1) {
		                awarded += mPlayer.addScore(Player.ScoreValues.doublekillBonus);
		    	        mPlayer.mGame.postMultikill(this, GameCallback.MultiKill.doubleKill, enemyKills, awarded);
		            } 
		            for (Unit u : victims) {
		                u.kill(this);
		            }
		        }
		        
		        // The shooter's side sees again if terrain fell or a friendly died; the opposition
		        // sees again if terrain fell or one of its units died.
		        if (!destroyedWalls.isEmpty() || !destroyedTrees.isEmpty() || friendlyKills > 0) {
		        		mPlayer.updateVisibility();
		        }
		        if (!destroyedWalls.isEmpty() || !destroyedTrees.isEmpty() || enemyKills > 0) {
		        		mPlayer.getOppositionPlayer().updateVisibility();
		        }
		        mPlayer.mGame.postUnitHadShot(this, hitCell, victims, destroyedWalls, destroyedTrees, worldValue);
		        if (victims.size() > 0)
		        		mPlayer.mGame.checkWinConditions();
		        
		        if(!destroyedWalls.isEmpty() || !destroyedTrees.isEmpty())	{
		        		//assume enemy is automatically firing at the missing walls/tree
		        	mPlayer.getOppositionPlayer().autoFire(null);
		        }
	        }		
		}
	}
	
	/**
	 * Destructive shots clear cell value 1 as a wall and value 2 as a tree. On easy difficulty,
	 * units of the shooter's own player are never added as victims. Both players are told about
	 * each hit cell.
	 */
	private void processShot(Point hit, boolean destroyStructure, List<Unit> victims, List<Point> destroyedWalls, List<Point> destroyedTrees) {
		if (destroyStructure) {
    			if (mWorld.getCellValue(hit) == 1) {
    				destroyedWalls.add(hit);
        			mWorld.arrayWorld[hit.x][hit.y] = 0;
    			} else if (mWorld.getCellValue(hit) == 2) {
    				destroyedTrees.add(hit);
        			mWorld.arrayWorld[hit.x][hit.y] = 0;    				
    			}
		}
		Unit hitUnit = mWorld.getUnitAtPoint(hit);
		if (hitUnit != null && !(mPlayer.mGame.difficulty == GameDifficulty.easy && hitUnit.getPlayer() == mPlayer))
			victims.add(hitUnit);
		mPlayer.processShot(hit);
		mPlayer.getOppositionPlayer().processShot(hit);
	}
	
	/**
	 * Scores the loss for the victim's own player. In multiplayer games the unit stays in the
	 * world and is only moved to the dead list.
	 */
	private void kill(Unit shooter){
	    mKilled = true;
	    mPlayer.addScore(Player.ScoreValues.unitRIP, getRank() + 1.0f);
	    if (!mPlayer.mGame.isMultiplayer())
	    	mWorld.removeUnit(this);
	    mPlayer.getUnits().remove(this);
	    mPlayer.getRIPUnits().add(this);
	        
	    mPlayer.mGame.addTurnAction(TurnAction.TurnActionType.unitKilled, mPlayer, this);
	}
	
	public void startTurn() {
	    mMovedUnits = 0;
	    mMoved = false;
	    mAIAutoShooter = false;    
	}
	
	/**
	 * Only a unit that walked part of its move turns the leftover into move skill; a unit that did
	 * nothing gains nothing.
	 */
	void endTurn() {
	    if (canMove() && mMovedUnits > 0) {
	        mMoveRange = increaseSkill(mMoveRange);
	        mMoved = true;
	    }
	}
	
	public void promote() {
	    mRank++;
	}
	
	public boolean canPromote() {
	    return mRank < 5;
	}
	
	public int getRank() {
	    return mRank;
	}
	
	public String getRankName() {
		return getRankName(mRank);
	}
	public String getNextRankName() {
		return getRankName(mRank + 1);
	}
	/**
	 * Ranks outside the array are clamped, so at the top rank getNextRankName returns the last
	 * name.
	 */
	private String getRankName(int rank) {
		if (mRankNames == null) {
			mRankNames = Game.applicationContext.getResources().getStringArray(R.array.rank_names_array);
		}
		return rank < 0 ? mRankNames[0] : rank >= mRankNames.length ? mRankNames[mRankNames.length - 1] : mRankNames[rank]; 
	}

	public String getRankShortName() {
		if (mRankShortNames == null) {
			mRankShortNames = Game.applicationContext.getResources().getStringArray(R.array.rank_short_names_array);
		}
		return mRank < 0 ? mRankShortNames[0] : mRank >= mRankShortNames.length ? mRankShortNames[mRankShortNames.length - 1] : mRankShortNames[mRank]; 
	}
	
	/**
	 * Rank 0 has no traits, 1 area, 2 destructive, 3 guided and 4 guided with area effect; rank 5
	 * and above have all three.
	 */
	public boolean weaponAreaEffect() {
		return mRank == 1 || mRank >= 4;
	}
	public boolean weaponDestructive() {
		return mRank == 2 || mRank >= 5;
	}
	public boolean weaponGuided() {
		return mRank >= 3;
	}
	public String getWeaponName() {
		return getWeaponName(mRank);
	}
	
	public String getNextWeaponName() {
		return getWeaponName(mRank + 1);
	}
	
	private String getWeaponName(int rank) {
		if (mWeaponNames == null) {
			mWeaponNames = Game.applicationContext.getResources().getStringArray(R.array.weapon_names_array);
		}
		return rank < 0 ? mWeaponNames[0] : rank >= mWeaponNames.length ? mWeaponNames[mWeaponNames.length - 1] : mWeaponNames[rank]; 
	}
		
	public int getId() {
		return mId;
	}

	/**
	 * Wraps by a single 360 step: 370 becomes 10 and -30 becomes 330, but 800 becomes 440 and
	 * exactly 360 is kept.
	 */
	public void setHeading(float heading) {
		mHeading = heading;
		if (mHeading > 360.0f)
			mHeading -= 360.0f;
		else if (mHeading < 0.0f)
			mHeading += 360.0f;
	}
}
