/*
 * Represents a map unit: a sprite with combat stats taken from per-type tables, a tile position
 * and an animation state. initTables must run first, because it sets the shared Level and the
 * tables that the constructor and setLevel read. For movement, a flood fill writes the remaining
 * move points into a grid. findPath walks back from the target through the level's rangeGrid,
 * moveTo stores the route, and each update call steps the sprite along it by moveStep pixels while
 * spawning smoke. Combat mixes a damage roll, an attack-type matchup and terrain defense, with hp
 * kept on a 0 to 100 scale.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit  extends Sprite2
{

	/**
	 * Index into the per-type tables, each of which holds 16 entries.
	 */
	public byte type;
	public byte team;
	
	public static byte heightOffset=12;
	
	/**
	 * Tile coordinates; once a move finishes, the pixel offset is 24 times these.
	 */
	public short tileX;
	public short tileY;
	public int targetX;
	public int targetY;
	public short level;
	public int minDamage;
	public int maxDamage;
	public int defense;
	public int hp;
	public int experience;
	public int moveRange;
	public byte attackType;
	/**
	 * Bit flags read by updateBonuses: bit 0 lowers the attack and defense bonuses by 10, and bit
	 * 1 raises the attack bonus by 10.
	 */
	public byte status;
	
	private int stepCounter;
	public String name;
	public byte[] slots;
	private short resistBonus;
	private short attackBonus;
	private short defenseBonus;
	public int slotIndex;
	public int mapIndex;
		
	
	private boolean flashing;
	private boolean flashPhase=true;
	private long flashStart;
	private int flashDuration;
	
	private long lastIdleTime;
	/**
	 * Values used here: 0 idle, 1 walking a path, 2 done acting (drawn with frame index 1), 4 not
	 * drawn and unable to counter.
	 */
	public byte state;
	/**
	 * Next path entry to walk toward; entry 0 is the tile the walk started on.
	 */
	private short pathIndex;
	
	public byte frameX, frameY;
	private Vector path;

	private static Level map;

	public static byte[] moveRanges = new byte[16];
	private static byte[][] damageRanges = new byte[16][2];
	
	private static byte[] defenseValues = new byte[16];
	private static byte[] maxRanges = new byte[16];
	private static byte[] minRanges = new byte[16];
	private static byte[][] attackTypeTable;

	public static byte baseSpeed=6;
	/**
	 * Pixels moved per update while walking; it starts equal to baseSpeed, so a tile takes 4
	 * updates at the default speed.
	 */
	public static byte moveStep=baseSpeed;
	// the computer's walking step; a divisor of 24 so that moveTo lands on the tile
	public static byte aiMoveStep=12;
	// turns left for a lying (state 3) unit, counted down at each side change
	public int lifetime;
	// the side whose turn start ends status bit 0
	public byte effectSide;
	
	private byte frame;
	public byte[] attackTypes;
	public int typeOverride;

	private Unit( byte type, byte team, int pos1, int pos2, boolean addToUnitList, byte overrideType )
	{
		// map must already be set by initTables, because it supplies the sprite before anything
		// else runs; team is stored later by create.
		super( map.getUnitSprite( type ) );
		
		this.type = type;
		state = 0;
		slots = new byte[2];
		tileX = (short)pos1;
		tileY = (short)pos2;
		typeOverride = overrideType;
		setOffset( pos1 * 24, pos2 * 24);
		setLevel( (byte)0 );

		if ( addToUnitList )
		{
			map.mapUnits.addElement( this );
		}
	}

	/**
	 * Rebuilds the stats from the type tables, adding 2 per level to min damage, max damage and
	 * defense; for example, type 0 at level 3 deals 51 to 56 with defense 16. typeOverride changes
	 * only the name.
	 */
	public final void setLevel( byte lvl )
	{
		level = (short)lvl;
		// Only the first entry of the type's attack type list becomes the current attackType.
		attackTypes = attackTypeTable[type];
		attackType = attackTypes[0];
		minDamage = damageRanges[type][0] + ( lvl << 1 );
		maxDamage = damageRanges[type][1] + ( lvl << 1 );
		defense = defenseValues[type] + ( lvl << 1 );
		
		if(typeOverride > -1)
		{
			name=Level.unitNames[typeOverride];			
		}
		else
		{
			name = Level.unitNames[type];			
		}
			
		moveRange = moveRanges[type];
	}

	/**
	 * Starts a shake that lasts 400 of map.timestamp's units; update flips the phase on each call
	 * until it expires.
	 */
	public final void startFlash( int param )
	{
		flashing = true;
		flashStart = map.timestamp;
		flashDuration = 400;
	}

	public static Unit create( byte type, byte team, int pos1, int pos2, byte overrideType )	
	{
		// The constructor is private, so this is the only way to build a unit outside this class;
		// every unit built here joins mapUnits and starts at full hp 100.
		Unit u = new Unit( type, team, pos1, pos2, true, overrideType );
		u.type = type;
		u.team = team;
		u.hp = 100;

			if( type == 0 )
			{
				// Type 0 units are also indexed per team in sideUnits, in creation order; remove
				// does not clear that slot.
				u.slotIndex = map.unitCounts[team];
				map.sideUnits[team][u.slotIndex] = u;
				map.unitCounts[team]++;
			}

		return u;
	}


	public final void remove()
	{
		map.mapUnits.removeElement( this );
	}



	public final int getDamageModifier( Unit other )
	{
		return calcModifier( other );
	}

	/**
	 * Attack types act as a matchup cycle: +15 for a favoured pairing, -15 against an unfavoured
	 * one, and type 1 gets +5 against 0.
	 */
	private int calcModifier( Unit other )
	{
		// Starts from the attackBonus set by updateBonuses. For example, attack type 6 against
		// type 0 with no status gives 15, and a type 3 unit hitting a type 7 unit adds a further
		// 15.
		int result = attackBonus;
		switch( attackType )
		{
			case 0:
				if( other.attackType == 1 ) break;
				if( other.attackType == 3 ) result -= 15;
				break;
			case 3:
				if( other.attackType == 6 )
				{
					result += 15; break;
				}
				if( other.attackType == 1 ) result -= 15;
				break;
			case 6:
				if( other.attackType == 0 )
				{
					result += 15; break;
				}
				if( other.attackType == 3 ) result -= 15;
				break;
			case 1:
				if( other.attackType == 3 )
				{
					result += 15; break;
				}
				if( other.attackType == 0 ) result += 5;
				break;
		}

		if( type == 3 && other.type == 7 ) result += 15;

		return result;
	}

	public final int getTerrainBonus()
	{
		return defenseBonusAt( tileX, tileY );
	}
	
	/**
	 * Terrain defense of any given tile plus the status defense bonus, so a tile can be rated
	 * before the unit moves there.
	 */
	private int defenseBonusAt( int pos1, int pos2 )
	{
		byte terrain = map.terrainAt( pos1, pos2 );
		int defBonus = Level.terrainDefense[terrain];
		return defenseBonus + defBonus;
	}
	
	public final int attack( Unit target )
	{
		// The roll from Game.randomRange plus the matchup modifier, minus the target's defense and
		// terrain bonus, is scaled by the attacker's remaining hp. For example, roll 50, modifier
		// 0 and defense plus terrain 12 give 38, which becomes 19 at hp 50.
		int damage = Game.randomRange( minDamage, maxDamage );
		damage = damage + calcModifier( target ) - ( target.defense + target.getTerrainBonus() );
  		int result = damage * hp / 100;
		
		// The clamp keeps the damage branch from pushing the target's hp below 0 and from
		// crediting more than the hp actually lost.
		if( result < 0 )
		{
			result = 0;
		}
		else if( result > target.hp )
		{
			result = target.hp;
		}

		// Type 1 of team 0 with attack type 1 heals the target by 50 instead of damaging it; result
		// then holds the hp actually restored, e.g. hp 80 gives 100 - 80 = 20.
		if( ( team == 0 ) && ( type == 1 ) && ( attackType == 1 ) )
		{
			target.hp += 50;
			if( target.hp > 100 )
			{
				result = 100 - ( target.hp - 50 );
				target.hp = 100;
			}
			else
			{
				result = 50;
			}
		}
		else
		{
			target.hp -= result;
		}

		// Experience grows by the damage dealt or the hp restored.
		experience += result;
		return result;
	}	

	// spends experience on the next level, up to level 9
	public final boolean levelUp()
	{
		if( level < 9 )
		{
			// Level n+1 costs (n+1)*101 experience, for example 101 from level 0 and 909 from
			// level 8; leftover experience carries over, but each call gains at most one level.
			int needed = ( level + 1 ) * 101;
			if( experience >= needed )
			{
				experience -= needed;
				setLevel( (byte)( level + 1 ) );
				return true;
			}
		}
		return false;
	}

	public final boolean canCounterAttack( int pos1, int pos2 )
	{
		// A counter needs the attacker at Manhattan distance 1, a living unit not in state 4 whose
		// minimum range is 1, and a type other than 1.
		if( state != 4 && hp > 0 && Math.abs( tileX - pos1 ) + Math.abs( tileY - pos2 ) == 1 && minRanges[type] == 1 && type != 1 )
		{
			return true;
		}
		return false;
	}

	// a side's turn starts: code 1 ends the effect laid by effectSide (bit 0), code 2 the unit's own (bit 1)
	public final void notifyTurn( int code )
	{
		// The bit is cleared before the bonuses are rebuilt, so the stat change takes effect at
		// once.
		status &= ( code == 1 ) ? ~1 : ~2;
		updateBonuses();
	}

	public final void updateBonuses()
	{
		// Bonuses are rebuilt from zero on each call, so repeated calls never stack.
		resistBonus = 0;
		attackBonus = 0;
		defenseBonus = 0;

		if( ( status & 1 ) != 0 )
		{
			attackBonus -= 10;
			defenseBonus -= 10;
		}

		if( ( status & 2 ) != 0 )
		{
			attackBonus += 10;
		}
	}
	

	/**
	 * Snaps the tile and the pixel offset together, with no walking animation.
	 */
	public final void setPosition( int pos1, int pos2 )
	{
		tileX = (short)pos1;
		tileY = (short)pos2;

		offsetX = (short)( pos1 * 24 );
		offsetY = (short)( pos2 * 24 );
	}

	public final int estimateDamage( int pos1, int pos2, Unit unit )
	{
		// Returns a fixed score, not a roll: min plus max damage plus defense, the matchup
		// modifier and the bonus of the given tile, scaled by hp. For example, 45+50+10 with
		// modifier and tile bonus 0 stays 105 at hp 100.
		int dmgTo = minDamage + maxDamage;
		dmgTo += ( defense + calcModifier( unit ) ) + defenseBonusAt( pos1, pos2 );

  		return dmgTo * hp / 100;
	}

	// marks free tiles within attack range of the given tile with 127
	public final void markRange( byte[][] moveArea, int pos1, int pos2 )
	{
		byte minRange = minRanges[type];
		byte maxRange = maxRanges[type];

		// The box is clamped to the map, and the distance test below trims it to a diamond ring.
		int x1 = pos1 - maxRange;
		if( x1 < 0 )
		{
			x1 = 0;
		}

		int y1 = pos2 - maxRange;
		if( y1 < 0 )
		{
			y1 = 0;
		}

		int x2 = pos1 + maxRange;
		if( x2 >= map.mapWidth )
		{
			x2 = map.mapWidth - 1;
		}

		int y2 = pos2 + maxRange;
		if( y2 >= map.mapHeight )
		{
			y2 = map.mapHeight - 1;
		}

		for( int x = x1; x <= x2; x++ )
		{
			for( int y = y1; y <= y2; y++ )
			{
				int distance = Math.abs( x - pos1 ) + Math.abs( y - pos2 );
				// Tiles holding a positive move value are left alone, so 127 marks only tiles that
				// can be attacked but not entered.
				if( distance >= minRange && distance <= maxRange && moveArea[x][y] <= 0 )
				{
					moveArea[x][y] = 127;
				}
			}
		}
	}

	public final void markMoveArea( byte[][] moveArea )
	{
		// computeReach first writes the remaining move points into reachable tiles. Then every
		// reached tile marks its attack ring. Move ranges in the table are at most 5, so a 127
		// mark is never mistaken for a reach value.
		computeReach( moveArea );                                //calculates the move area

		for( int x = 0; x < map.mapWidth; x++)
			for( int y = 0; y < map.mapHeight; y++)
			{ 
				if(moveArea[x][y] > 0)
					if( moveArea[x][y] != 127 )
						markRange( moveArea, x, y );
			}

	}

	public final Unit[] findTargets( int originX, int originY, byte team )
	{
		// The third argument is passed on as the search mode (0, 1 or 2), not as a team; alliances
		// are decided by this unit's own team field.
		return findTargets( originX, originY, minRanges[type], maxRanges[type], team );
	}

	/**
	 * Mode 0 collects enemies on teams 0 and 1, mode 1 collects anything unitAt finds in category
	 * 1, and mode 2 collects allied units below 100 hp. Results come column by column from the
	 * box's top-left corner.
	 */
	public final Unit[] findTargets( int originX, int originY, int minRange, int maxRange, byte mode )
	{
		Vector foundUnits = new Vector();
		
		// clamp the search box to the map
		
		int x1 = originX - maxRange;
		
		if(x1 < 0)
		{
			x1 = 0;
		}
		
		int y1 = originY - maxRange;
		
		if(y1 < 0)
		{
			y1 = 0;
		}		
		
		int x2 = originX + maxRange;
		
		if(x2 >= map.mapWidth)
		{
			x2 = map.mapWidth - 1;
		}
		
		int y2 = originY + maxRange;
		
		if(y2 >= map.mapHeight)
		{
			y2 = map.mapHeight - 1;
		}		

		for( int xh = x1; xh <= x2; xh++ ) 
		{
			for( int yh = y1; yh <= y2; yh++ )
			{
				int distance = 0;
				distance = Math.abs( xh - originX ) + Math.abs( yh - originY );
				
				if( distance >= minRange && distance <= maxRange )
				{
					if( mode == 0 )
					{ //enemy units mode
						Unit unit = map.unitAt( xh, yh, (byte)0, (byte)-1 );
						
						if( unit != null )
						{
							// Enemy mode compares sides through sideAllianceIds, so separate teams may be
							// allies, and only teams 0 and 1 are targetable.
							if(map.sideAllianceIds[unit.team] != map.sideAllianceIds[team] && unit.team < 2 )  //only units of teams 0 and 1 can be targeted
							{
								foundUnits.addElement( unit );
							}
						}
					}
					else if( mode == 1 )
					{ 
						Unit unit = map.unitAt( xh, yh, (byte)1, (byte)-1 );
						if(unit != null)                                 
						{
							foundUnits.addElement( unit ); 
						}
						
					}
					else if(mode == 2)
					{//friendly units mode
						Unit unit = map.unitAt( xh, yh, (byte)0, (byte)-1 );
						
						if(unit != null)
						{
							if(unit.hp < 100 && map.sideAllianceIds[unit.team] == map.sideAllianceIds[team])
							{
								foundUnits.addElement( unit );
							}
						}

					}
					
				}
			}


		}

		Unit[] result = new Unit[foundUnits.size()];
		foundUnits.copyInto( result );
		return result;
	}





	/**
	 * With calculatePath the route comes from findPath. Otherwise it is an L-shaped route along
	 * the start row, then down the target column; for example, (2,3) to (4,1) gives
	 * (2,3),(3,3),(4,3),(4,2),(4,1).
	 */
	public final void moveTo( int targetX, int targetY, boolean calculatePath )
	{
		if( calculatePath )
		{
			path = findPath( tileX, tileY, targetX, targetY );

		}
		else
		{
			path = new Vector();

			int from;
			path.addElement( new short[] { tileX, tileY } );
			from = tileX;

			int xDiff = Math.abs( targetX - tileX );
			if( xDiff > 0 )
			{
				int dir = ( targetX - tileX ) / xDiff;
				for( int i = 0; i < xDiff; )
				{
					from += dir;
					path.addElement( new short[] { (short)from, tileY } );
					i ++;
				}
			}

			from = tileY;
			xDiff = Math.abs( targetY - tileY );
			if( xDiff > 0 )
			{
				int dir = ( targetY - tileY ) / xDiff;
				for( int i = 0; i < xDiff; )
				{
					from += dir;
					path.addElement( new short[] { (short)targetX, (short)from } );
					i++;
				}
			}
		}

		this.targetX = targetX;
		this.targetY = targetY;
		// Walking starts at entry 1, because entry 0 is the tile the unit is standing on.
		pathIndex = 1;
		state = 1;
	}

	/**
	 * Recursively steps from the target to the neighbour with the largest rangeGrid value, trying
	 * up, down, left and right in that order on ties, until it reaches the origin. Tiles are
	 * appended as the recursion unwinds, so the list runs from origin to target. Neighbours off
	 * the map count as 0. The walk reaches the origin when rangeGrid holds remaining move points
	 * from a flood that started there.
	 */
	public final Vector findPath( int originX, int originY, int pos1, int pos2 )
	{
		Vector result = null;

		short[] coordinates = new short[] { (short)pos1, (short)pos2 };
		
		if( originX == pos1 && originY == pos2 )
		{
			result = new Vector();
			result.addElement( coordinates );
			return result;
		}

		byte minimal1 = 0;
		byte minimal2 = 0;
		byte minimal3 = 0;
		byte minimal4 = 0;

		if( pos2 > 0 )
		{
			minimal1 = map.rangeGrid[pos1][pos2 - 1];
		}

		if( pos2 < map.mapHeight - 1 )
		{
			minimal2 = map.rangeGrid[pos1][pos2 + 1];
		}

		if( pos1 > 0 )
		{
			minimal3 = map.rangeGrid[pos1 - 1][pos2];
		}

		if( pos1 < map.mapWidth - 1 )
		{
			minimal4 = map.rangeGrid[pos1 + 1][pos2];
		}

		int maximal = Math.max( Math.max( minimal1, minimal2 ), Math.max( minimal3, minimal4 ) );

		if( maximal == minimal1 )
		{
			result = findPath( originX, originY, pos1, pos2 - 1 );
		}
		else if( maximal == minimal2 )
		{
			result = findPath( originX, originY, pos1, pos2 + 1 );
		}
		else if( maximal == minimal3 )
		{
			result = findPath( originX, originY, pos1 - 1, pos2 );
		}
		else if( maximal == minimal4 )
		{
			result = findPath( originX, originY, pos1 + 1, pos2 );
		}
		
		result.addElement( coordinates );
		return result;
	}

	public final void computeReach( byte[][] moveArea )
	{
		floodFill( moveArea, tileX, tileY, moveRanges[type], -1, type, team, false );
	}
	
	/**
	 * Runs a depth-first flood in which each tile keeps the largest remaining move points that
	 * reached it; a branch stops when it arrives with no more than the tile already holds. For
	 * example, range 4 over cost-1 tiles writes 4 at the start and 3, 2, 1 one, two and three
	 * steps away. A tile reached with 0 is written only if the grid held a negative value there.
	 */
	private static boolean floodFill(
			byte[][] moveArea, int posX, int posY, 
			int moveRange, 
			int cameFrom, byte unitType, 
			byte team, boolean stopAtEmptyTile )
	{
		if( moveRange <= moveArea[posX][posY] )
		{
			return false;
		}
			
		moveArea[posX][posY] = (byte)moveRange;

		// With stopAtEmptyTile set the search stops at the first tile holding no unit of category 0 and
		// reports true up the recursion.
		if( stopAtEmptyTile && map.unitAt( posX, posY, (byte)0, (byte)-1 ) == null )
		{
			return true;
		}
		

		//check up for obstacles
		int range = 0;
		// cameFrom names the direction just taken (2 up, 1 down, 8 left, 4 right), so the step
		// straight back is skipped.
		if( cameFrom != 1 )
		{
			range = moveRange - moveCost( posX, posY - 1, unitType, team );  //checks next position cost
			if( range >= 0 )
			{
				if( floodFill( moveArea, posX, posY - 1, range, 2, unitType, team, stopAtEmptyTile ) == true &&  //builds the move area
						stopAtEmptyTile == true )
				{
					return true;
				}
			}
		}

		//check down of obstacles
		if( cameFrom != 2 )
		{
			range = moveRange - moveCost( posX, posY + 1, unitType, team );
			if( range >= 0 )
			{
				if( floodFill( moveArea, posX, posY + 1, range, 1, unitType, team, stopAtEmptyTile ) == true &&
						stopAtEmptyTile == true )
				{
					return true;
				}
			}
		}

		// check left for obstacles
		if( cameFrom != 4 )
		{
			range = moveRange - moveCost( posX - 1, posY, unitType, team );
			if( range >= 0 )
			{
				if( floodFill( moveArea, posX - 1, posY, range, 8, unitType, team, stopAtEmptyTile ) == true &&
						stopAtEmptyTile == true )
				{
					return true;
				}
			}
		}

		// check right for obstacles
		if( cameFrom != 8 )
		{
			range = moveRange - moveCost( posX + 1, posY, unitType, team );
			if( range >= 0 )
			{
				if( floodFill( moveArea, posX + 1, posY, range, 4, unitType, team, stopAtEmptyTile ) == true &&
						stopAtEmptyTile == true )
				{
					return true;
				}
			}
		}

		return false;
	}

	private static int moveCost( int posX, int posY, byte unitType, byte team )
	{
		// Off the map costs 10000 and a tile holding a unit of another alliance costs 1000, both
		// above every move range here, so the flood never enters them; allied units can be passed
		// through. Type 7 pays 1 on every terrain, and other types pay the level's
		// terrainMoveCost.
		if( posX >= 0 && posY >= 0 && posX < map.mapWidth && posY < map.mapHeight )
		{
			byte terrainType = 0;
			Unit unit = map.unitAt( posX, posY, (byte)0, (byte)-1 );
			
			if( unit != null )
			{
				if( map.sideAllianceIds[unit.team] != map.sideAllianceIds[team] )        // condition does not allow to path through non-team units
				{
					return 1000;
				}
			}
			

			terrainType = map.terrainAt( posX, posY );			

			if( unitType == 7 )
			{
				return 1;
			}
			else
			{
				return Level.terrainMoveCost[terrainType];
			}
		}
		return 10000;
	}





    public final void update()
    {
		if( flashing )
		{
			// While the shake lasts, the phase flips on each update, so drawAt alternates a
			// 2-pixel shift left and right.
			if( map.timestamp - flashStart >= flashDuration )
			{
				flashing = false;
			}
			else
			{
				flashPhase = !flashPhase;
			}
		}

		if( state == 1 )
		{
			short[] target;
			int x, y;

			if( pathIndex >= path.size() )
			{
				state = 0;
				// The tile is recomputed from the pixel offset, so it matches where the sprite
				// actually stopped.
				tileX = (short)( offsetX / 24 );
				tileY = (short)( offsetY / 24 );
				path = null;
				pathIndex = 0;
			}
			else
			{
				target = (short[])path.elementAt( pathIndex );
				x = target[0] * 24;
				y = target[1] * 24;
				Sprite2 effect = null;
				
				try
				{
					stepCounter++;
					
					// Smoke spawns every 24/moveStep/2 updates, which is every 2 updates at
					// moveStep 6. A failed spawn is only printed, so the step still happens.
					if( stepCounter >= ( 24 / moveStep / 2 ) )
					{
						effect = map.spawnEffect( map.b_smokeSprite, offsetX, offsetY, 0, 0, 1, Game.randomRange( 1, 4 ) * 50 );
						stepCounter = 0;
					}
				}
				catch( Exception e )
				{
					System.out.println( e.getMessage() );
				}

				// move the unit
				if( x < offsetX )
				{
					frame = 3;
					offsetX -= moveStep;
					if( effect != null ) 
					{
						effect.setOffset( offsetX + this.cellWidth,
										  offsetY + (heightOffset<<1) - effect.cellHeight );
					}
				}
				else if( x > offsetX )
				{
					frame = 2;
					offsetX += moveStep;

					if( effect != null )
					{
						effect.setOffset( offsetX - effect.cellWidth,
								offsetY + (heightOffset<<1) - effect.cellHeight );
					}

				}
				else if( y < offsetY )
				{
					frame = 1;
					offsetY -= moveStep;
					if( effect != null )
					{
						effect.setOffset( offsetX + ( this.cellWidth - effect.cellWidth  ) / 2,
								offsetY + (heightOffset<<1) );
					}

				}
				else if( y > offsetY )
				{
					frame = 0;
					offsetY += moveStep;

					if( effect != null )
					{
						effect.setOffset( offsetX + ( this.cellWidth - effect.cellWidth  ) / 2,
										  offsetY - effect.cellHeight );
					}
				}

				// A tile counts as reached only on exact pixel equality, and only then do the tile
				// and pathIndex advance.
				if( offsetX == x && offsetY == y )
				{ 
					tileX = target[0];
					tileY = target[1];
					pathIndex++;
				}
			}
			super.setOffset( offsetX, offsetY );

		}
		else if( state == 0 )
		{
			// The idle frame ticks once per 200 timestamp units and wraps from 5 back to 3, so
			// from 0 it runs 1, 2, 3, 4 and then alternates between 3 and 4.
			if( map.timestamp - lastIdleTime >= 200 )
			{
				frame++;
				if( frame > 4 ) frame = 3;
				lastIdleTime = map.timestamp;
			}
		}
    }


	public final void finishAction()
	{
		state = 2;
		// Acting ends the unit's turn, and whatever category-1 entry is on its tile is removed.
		Unit unit = map.unitAt( tileX, tileY, (byte)1, (byte)-1 );	// item lying on this tile
		
		if( unit != null )
			unit.remove();                                    
	}
	
	

	
	public final void drawAt( Graphics g, int pos1, int pos2 )
	{
		// State 4 is not drawn at all, and a shaking unit is drawn through Sprite2.drawAt with the
		// shift instead of a state frame.
		if( state == 4)
		{
			return;
		}
		
		if( flashing )
		{
			int offX = flashPhase ? -2 : +2;
			super.drawAt( g, pos1 + offX, pos2 );
			return;
		}
		else if( state == 2 )
		{                                                 
			super.drawFrame( g, 1, pos1, pos2, 20 );
		}	
		else
		{
			super.drawFrame( g, 0, pos1, pos2, 20 );
		}	
				
	}



	public final void paintStats( Graphics g, int pos1, int pos2 )
	{
		int dx = offsetX + pos1;
		int dy = offsetY + pos2;

		// Hp text appears only for damaged units that are not lying in state 3, drawn 5 pixels
		// below the unit's offset.
		if( state != 3 && hp < 100 )
		{

			Game.drawText(g, "" + hp, dx, dy + heightOffset - 7, 0  );
		}
	}




	public static void initTables( Level lvl )
	{
		// Each row is indexed by unit type. Entries 13 to 15 hold zero stats. Type 1's only attack
		// type is 1, which turns its team-0 attacks into heals in attack.
		byte[] moveRangeValues = new byte[]
		          { 5,4,4,4,5,5,4,5,4,5,4,5,5,0,0,0 };

		byte[][] damageRangeValues = new byte[][]
		                { 
						new byte[] { 45,50 },
		  		        new byte[] { 45,55 },
		  		        new byte[] { 45,55 },
		  		        new byte[] { 40,50 },
		  		        new byte[] { 50,60 },
		  		        new byte[] { 50,55 },
		  		        new byte[] { 45,50 },
		  		        new byte[] { 55,60 },    
		  		        new byte[] { 55,65 },
		  		        new byte[] { 55,65 },
		  		        new byte[] { 65,70 },
		  		        new byte[] { 65,75 },
		  		        new byte[] { 65,80 },
		  				new byte[] { 0,0 },
		  				new byte[] { 0,0 },                // fill with zeros
		  				new byte[] { 0,0 }
		  				};
        byte[] defValues = new byte[] 
	            	{10,9,8,7,10,8,6,6,5,5,8,9,10,0,0,0 };

        byte[] maxRangeValues = new byte[] 
		                   {  1,1,1,2,3,1,1,1,1,1,1,2,2,0,0,0 };
		byte[] minRangeValues = new byte[] 
		                   {  1,1,1,1,2,1,1,1,1,1,1,1,1,0,0,0 }; 

		byte[][] attackTypeValues = new byte[][] 
		{              
				new byte[] { 0, 1 },
		                          new byte[] { 1 }, 
				new byte[] { 0, 1 }, 
				new byte[] { 0, 1 }, 
				new byte[] { 0, 1 }, 
				new byte[] { 0, 1 },
				new byte[] { 0 },
				new byte[] { 0 },
				new byte[] { 0 },
				new byte[] { 0 },
				new byte[] { 0 },
				new byte[] { 0 }, 
				new byte[] { 0 }, 
				new byte[] { 0 },
				new byte[] { 0 },
				new byte[] { 0 } 
		};
		
		map = lvl;
		attackTypeTable = attackTypeValues;
		moveRanges = moveRangeValues;
		damageRanges = damageRangeValues;
		defenseValues = defValues;
		maxRanges = maxRangeValues;
		minRanges = minRangeValues;
	}

}
