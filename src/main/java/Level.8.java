/*
 * Runs scripted sequences for stages 0 to 3, one numbered step per call of update2. Each stage is
 * a switch on actionIndex. Most steps show a banner, create, move or remove units, add effect
 * layers, or call setBannerIndex, then advance actionIndex. Some steps hand control to the player
 * through prepareScreen or beginRound. The step after such a call polls a condition (cooldown,
 * animDone, countUnits or bonusScore) on every call and advances only once it holds. scheduleMove
 * pairs with the lastLeftX/lastLeftY check in update2, so the script pauses until a tile is
 * centred. startGame ends the script by setting actionIndex to -1 and putting a message screen in
 * place.
 */
import java.util.Vector;

public final class Level extends Strings {

	public int screenHeight2;
	/**
	 * These are static, so every instance shares one pair of values; update2 and the helpers below
	 * never read them.
	 */
	public static int BASE_WIDTH = 1024, BASE_HEIGHT = 2048;
	public int mapWidth, mapHeight;
	/**
	 * Set to 1 at the start of stages 1 and 2, to 0 at the start of stage 3, and to the argument
	 * of beginRound. Stage 0 changes it only through beginRound.
	 */
	private int phase;
	public Sprite2 cursorSprite, arrowSprite;
	private Sprite2 shadowSprite, effectNormal;
	/**
	 * The values written here are 10, 11, 14, 20 and 21. While it holds 11, update2 skips the
	 * check over grid row 0 that can abandon the script.
	 */
	private byte animTimer;
	/**
	 * startGame copies this into animStart when the script ends.
	 */
	public long timestamp;
	/**
	 * Chooses which script update2 follows. Only 0, 1, 2 and 3 have scripts; stage 9 appears only
	 * in the abandon check.
	 */
	private int stage;
	/**
	 * Set true by prepareScreen and by the steps that release a wave. It is set false again once
	 * the awaited condition is met, always beside active2 except at stage 3 step 136, which sets
	 * only active2.
	 */
	private boolean active;
	/**
	 * Emptied by beginRound, so each round starts with no queued messages.
	 */
	public Vector messages;

	private long animStart;

	/**
	 * beginRound resets it to 0. Stage 1 step 16 waits for it to pass 2, stage 2 step 31 waits for
	 * it to pass 6, and in stage 9 a value above 30 after step 10 abandons the script.
	 */
	private short bonusScore;
	/**
	 * Stage 0 steps 54, 66 and 76 fill slots 0 and 1, and stage 3 step 60 fills slot 0 only. The
	 * array must already exist with at least two slots before those steps run.
	 */
	private Unit[] anchorPieces;
	/**
	 * update2 reads only row 0, and only its first unitCounts[0] entries.
	 */
	public Unit[][] grid;
	public int[] unitCounts;

	/**
	 * update2 runs script steps only while this equals 1; any other value freezes the script
	 * without losing its place.
	 */
	private byte frameDelay;
	/**
	 * Set true only by the active3 branch of update2, together with loadIndex 0 and animTimer 11.
	 */
	private boolean finished;

	private int loadIndex;
	/**
	 * Screen that prepareScreen puts in place, with key 0 enabled and key 1 disabled.
	 */
	private MenuPanel display;
	private boolean active2;

	/**
	 * Set true by a step shortly after most scheduled moves and never cleared in this class.
	 */
	private boolean flashDone;
	/**
	 * Set to 12 by stage 3 step 2 and by every prepareScreen call.
	 */
	private int dropSpeed;
	/**
	 * Countdown between script steps, consumed at the top of update2. A value of n delays the next
	 * step by n - 1 calls.
	 */
	private int animIndex;
	/**
	 * Screen shown at step 1 of every stage; prepareScreen sets this reference to null.
	 */
	private MenuPanel animFont;

	/**
	 * Current step of the stage script; -1 after startGame, which stops update2 for good. Steps
	 * usually advance by one, but several jump, so the numbers are labels rather than a strict
	 * order.
	 */
	private int actionIndex;
	/**
	 * When true, update2 ignores the stage scripts and only runs the one-off branch at its top.
	 */
	private boolean active3;
	/**
	 * Tile the script is waiting to reach, set by scheduleMove; -1 in lastLeftX means no target is
	 * pending.
	 */
	private int lastLeftX;
	private int lastLeftY;
	/**
	 * Zeroed by startGame, beginRound and stage 3 step 137.
	 */
	private int counter2;
	/**
	 * beginRound clears animDone, and the step after each beginRound waits until it turns true
	 * again.
	 */
	private boolean facingRight, animDone;

	/**
	 * Assigned right after each beginRound call, with a different value from 0 to 10 for each
	 * round.
	 */
	private byte listFlags;

	/**
	 * Reassigned by several steps through Unit.create. Later steps move or remove whichever unit
	 * it holds at that moment.
	 */
	private Unit enemyTrackA;

	private Unit archerUnit;
	private Unit commanderUnit;
	private Unit enemyTrackD;
	/**
	 * Zeroed at stage 0 step 3. Stage 0 steps 14, 23, 38, 49, 60, 72 and 85 start a round only
	 * while it is 0; this class writes it nowhere else.
	 */
	public int cooldown;
	private int dropTicks;

	/**
	 * Performs at most one script step per call. A wait countdown, the active3 branch, the
	 * frameDelay gate, a pending move target and an abandon check can each end the call first;
	 * otherwise the switch for the current stage runs the case matching actionIndex.
	 */
	private void update2() {
		// do nothing if waiting
		if (animIndex > 0 && --animIndex > 0) {
			return;
		}

		// The first call with actionIndex 0 sets up the finish state and moves actionIndex to 1.
		// Every later call returns here, so no stage script runs while active3 is set.
		if (active3) {
			if (actionIndex == 0) {
				finished = true;
				loadIndex = 0;
				animTimer = 11;
				actionIndex = 1;
			}
			return;
		}

		// actionIndex -1 is the end marker written by startGame. frameDelay must be exactly 1 for
		// any step to run.
		if (frameDelay != 1 || actionIndex == -1) {
			return;
		}

		// a move target is pending
		if (lastLeftX != -1) {
			// scheduleMove has already advanced actionIndex when it set this target. So the step
			// after it runs on the first call in which isCentredOnTile reports the tile, and not
			// before.
			if (!isCentredOnTile(lastLeftX, lastLeftY)) {
				// wait until the target tile is reached
				return;
			}

			// reset target
			lastLeftX = -1;
			lastLeftY = -1;
		}

		if (stage == 2 && stage == 1) {
			if (countUnits(-1, -1, (byte) 0) == 0) {
				reset();
				return;
			}
		} else if (animTimer != 11) {
			// Unless animTimer is 11, the script is abandoned through reset() if any of the first
			// unitCounts[0] units in grid row 0 has state 3.
			boolean canContinue = true;
			for (int u = 0; u < unitCounts[0]; ++u) {
				if (grid[0][u].state == 3) {
					canContinue = false;
					break;
				}
			}
			// For stage 9 only, passing step 10 with bonusScore above 30 also abandons the script.
			if (stage == 9 && actionIndex > 10 && bonusScore > 30) {
				canContinue = false;
			}

			if (!canContinue) {
				reset();
				return;
			}
		}

		// Stage 0 path: steps 0 to 13, then a jump to 24. Steps 14 to 23 and 25 onward are entered
		// only when actionIndex is placed there by something other than a plain increment.
		if (stage == 0) {
			switch (actionIndex) {
			case 0:
				// The first step does nothing but advance, so the screen switch happens on the
				// following call.
				++actionIndex;
				return;
			case 1:
				// Each stage puts animFont on screen at step 1, before any banner or move.
				game.setScreen(animFont);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 2:
				flashDone = true;
				// scheduleMove advances actionIndex itself, so this case has no increment; step 3
				// waits until tile (2, 6) is centred.
				scheduleMove(2, 6);
				setBannerIndex(30);
				return;
			case 3:
				cooldown = 0;
				dropTicks = 0;
				// Clears both counters so that the later steps gated on cooldown can pass.
				animTimer = 21;
				++actionIndex;
				return;
			case 4:
				commanderUnit.moveTo(3, 6, false);
				setBannerIndex(20);
				++actionIndex;
				return;
			case 5: {
				// Banner steps follow one pattern: show getString(n) with two byte arguments, call
				// setBannerIndex(5), then advance by one. The last argument alternates between 1
				// and -1 from one banner to the next.
				createBanner(getString(129), (byte) 11, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 6:
				scheduleMove(10, 2);
				setBannerIndex(5);
				return;
			case 7:
				archerUnit.moveTo(9, 3, false);
				commanderUnit.moveTo(10, 6, false);
				setBannerIndex(60);
				++actionIndex;
				return;
			case 8: {
				// Step 7 moved commanderUnit to (10, 6), and this looks up the unit at (11, 6)
				// with the byte arguments 0 and -1.
				Unit unit = findUnit(11, 6, (byte) 0, (byte) -1);
				// Both layers take their position from the unit, so they are added before remove()
				// is called.
				addLayer(effectNormal, unit.posX, unit.posY, 0, 0, 1, 50);
				addLayer(shadowSprite, unit.posX, unit.posY, 0, -3, 1, 100);
				unit.remove();
				setBannerIndex(20);
				++actionIndex;
			}
				return;
			case 9: {
				Unit unit = findUnit(10, 3, (byte) 0, (byte) -1);
				addLayer(effectNormal, unit.posX, unit.posY, 0, 0, 1, 50);
				addLayer(shadowSprite, unit.posX, unit.posY, 0, -3, 1, 100);
				unit.remove();
				setBannerIndex(20);
				++actionIndex;
			}
				return;
			case 10:
				scheduleMove(8, 11);
				setBannerIndex(5);
				return;
			case 11:
				enemyTrackA.moveTo(7, 10, false);
				enemyTrackD.moveTo(9, 12, false);
				setBannerIndex(50);
				++actionIndex;
				return;
			case 12: {
				Unit unit = findUnit(7, 11, (byte) 0, (byte) -1);
				addLayer(effectNormal, unit.posX, unit.posY, 0, 0, 1, 50);
				addLayer(shadowSprite, unit.posX, unit.posY, 0, -3, 1, 100);
				unit.remove();
				setBannerIndex(20);
				++actionIndex;
			}
				return;
			case 13: {
				Unit unit = findUnit(10, 12, (byte) 0, (byte) -1);
				addLayer(effectNormal, unit.posX, unit.posY, 0, 0, 1, 50);
				addLayer(shadowSprite, unit.posX, unit.posY, 0, -3, 1, 100);
				unit.remove();
				setBannerIndex(20);
				// Jumps from 13 straight to 24, where updateActionIndex takes over choosing the
				// next step.
				actionIndex = 24;
			}
				return;
			case 14:
				// Polled on every call. beginRound runs only once cooldown is 0, and listFlags is
				// set on the same call.
				if (cooldown == 0) {
					beginRound((byte) 0);
					listFlags = 0;
					++actionIndex;
				}
				return;
			case 15:
				// Waits without advancing until the round sets animDone. scheduleMove then both
				// sets the next target and advances.
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(7, 3);
				}
				return;
			case 16:
				flashDone = true;
				setBannerIndex(15);
				++actionIndex;
				return;
			case 17: {
				createBanner(getString(130), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 18:
				// Creating the unit replaces the enemyTrackA reference, so the moves in steps 21,
				// 27 and later act on this new unit.
				enemyTrackA = Unit.create((byte) 6, (byte) 0, 7, 10, (byte) -1);
				enemyTrackA.moveTo(7, 6, false);
				setBannerIndex(20);
				++actionIndex;
				return;
			case 19: {
				createBanner(getString(131), (byte) -1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 20: {
				createBanner(getString(132), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 21:
				enemyTrackA.moveTo(7, 14, false);
				setBannerIndex(15);
				++actionIndex;
				return;
			case 22:
				commanderUnit.moveTo(7, 14, false);
				setBannerIndex(15);
				++actionIndex;
				return;
			case 23:
				if (cooldown == 0) {
					beginRound((byte) 0);
					listFlags = 1;
					// Jumps from 23 to 25, skipping the updateActionIndex call at 24.
					actionIndex = 25;
				}
				return;
			case 24:
				updateActionIndex();
				return;
			case 25:
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(7, 6);
				}
				return;
			case 26:
				flashDone = true;
				setBannerIndex(5);
				++actionIndex;
				return;
			case 27:
				enemyTrackA = Unit.create((byte) 0, (byte) 0, 7, 10, (byte) 16);
				enemyTrackA.moveTo(7, 8, false);
				setBannerIndex(15);
				++actionIndex;
				return;
			case 28: {
				createBanner(getString(133), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 29: {
				createBanner(getString(134), (byte) 6, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 30: {
				createBanner(getString(135), (byte) 6, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 31: {
				createBanner(getString(136), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(143), (byte) 6, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(144), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 34: {
				createBanner(getString(145), (byte) 6, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 35: {
				createBanner(getString(146), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 36:
				enemyTrackA.moveTo(7, 14, false);
				setBannerIndex(25);
				++actionIndex;
				return;
			case 37: {
				createBanner(getString(147), (byte) 6, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 38:
				if (cooldown == 0) {
					beginRound((byte) 1);
					listFlags = 2;
					++actionIndex;
				}
				return;
			case 39:
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(5, 0);
				}
				return;
			case 40:
				flashDone = true;
				setBannerIndex(5);
				++actionIndex;
				return;
			case 41:
				commanderUnit.moveTo(6, 2, false);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 42: {
				createBanner(getString(148), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 43:
				enemyTrackA.moveTo(6, 4, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 44: {
				createBanner(getString(149), (byte) 4, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 45: {
				createBanner(getString(150), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 46: {
				createBanner(getString(151), (byte) 4, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 47:
				enemyTrackA.moveTo(10, 12, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 48: {
				createBanner(getString(152), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 49:
				if (cooldown == 0) {
					beginRound((byte) 1);
					listFlags = 3;
					++actionIndex;
				}
				return;
			case 50:
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(6, 0);
				}
				return;
			case 51:
				flashDone = true;
				setBannerIndex(15);
				++actionIndex;
				return;
			case 52:
				scheduleMove(6, 7);
				setBannerIndex(5);
				return;
			case 53: {
				createBanner(getString(153), (byte) 7, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 54:
				// The chained assignment stores the same new unit both in the named field and in
				// the anchor slot.
				anchorPieces[0] = enemyTrackA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				anchorPieces[1] = archerUnit = Unit.create((byte) 6, (byte) 1,
						0, 6, (byte) -1);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 55:
				commanderUnit.remove();
				setBannerIndex(5);
				++actionIndex;
				return;
			case 56:
				enemyTrackA.moveTo(8, 6, false);
				archerUnit.moveTo(5, 6, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 57:
				// Hands control to the player. The next step polls until countUnits(-1, -1, 1)
				// returns 0, then clears active and active2.
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 58:
				// Polled on every call; the script stays on this step for as long as countUnits
				// reports any match.
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(40);
					++actionIndex;
				}
				return;
			case 59: {
				createBanner(getString(154), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 60:
				if (cooldown == 0) {
					beginRound((byte) 1);
					listFlags = 3;
					++actionIndex;
				}
				return;
			case 61:
				if (animDone) {
					setBannerIndex(15);
					scheduleMove(6, 7);
				}
				return;
			case 62:
				flashDone = true;
				setBannerIndex(25);
				++actionIndex;
				return;
			case 63: {
				createBanner(getString(155), (byte) 7, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 64: {
				createBanner(getString(156), (byte) 7, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 65:
				commanderUnit.remove();
				setBannerIndex(5);
				++actionIndex;
				return;
			case 66:
				// Same placement as step 54. The unit in slot 1 uses type 4 with last argument 20
				// here, and type 3 with 19 at step 76.
				anchorPieces[0] = enemyTrackA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				anchorPieces[1] = archerUnit = Unit.create((byte) 4, (byte) 1,
						0, 6, (byte) 20);
				setBannerIndex(20);
				++actionIndex;
				return;
			case 67:
				enemyTrackA.moveTo(8, 6, false);
				archerUnit.moveTo(5, 6, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 68:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 69:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(10);
					++actionIndex;
				}
				return;
			case 70: {
				createBanner(getString(157), (byte) 4, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(158), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 72:
				if (cooldown == 0) {
					beginRound((byte) 1);
					listFlags = 3;
					++actionIndex;
				}
				return;
			case 73:
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(6, 7);
				}
				return;
			case 74:
				flashDone = true;
				setBannerIndex(25);
				++actionIndex;
				return;
			case 75: {
				createBanner(getString(159), (byte) 7, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 76:
				anchorPieces[0] = enemyTrackA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				anchorPieces[1] = archerUnit = Unit.create((byte) 3, (byte) 1,
						0, 6, (byte) 19);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 77:
				commanderUnit.remove();
				setBannerIndex(5);
				++actionIndex;
				return;
			case 78:
				enemyTrackA.moveTo(8, 6, false);
				archerUnit.moveTo(5, 6, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 79:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 80:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(10);
					++actionIndex;
				}
				return;
			case 81: {
				createBanner(getString(160), (byte) 3, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 82: {
				createBanner(getString(161), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 83:
				scheduleMove(6, 8);
				// scheduleMove has advanced actionIndex, but the new commanderUnit is still
				// created and sent off on this same call. Step 84 then waits for tile (6, 8).
				commanderUnit = Unit.create((byte) 15, (byte) 0, 7, 14,
						(byte) -1);
				commanderUnit.moveTo(7, 8, false);
				setBannerIndex(35);
				return;
			case 84: {
				createBanner(getString(162), (byte) 7, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 85:
				if (cooldown == 0) {
					beginRound((byte) 0);
					listFlags = 1;
					++actionIndex;
				}
				return;
			case 86:
				if (animDone) {
					setBannerIndex(5);
					scheduleMove(7, 6);
				}
				return;
			case 87:
				flashDone = true;
				setBannerIndex(15);
				++actionIndex;
				return;
			case 88:
				archerUnit = Unit.create((byte) 0, (byte) 0, 7, 14, (byte) 16);
				archerUnit.moveTo(7, 8, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 89: {
				createBanner(getString(163), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 90: {
				createBanner(getString(164), (byte) 6, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 91: {
				createBanner(getString(165), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 92: {
				createBanner(getString(166), (byte) 6, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 93: {
				createBanner(getString(167), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 94: {
				createBanner(getString(168), (byte) 6, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 95: {
				createBanner(getString(169), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 96:
				// Last stage 0 step: startGame sets actionIndex to -1, so update2 does nothing
				// more until the state is set up again.
				startGame();
				return;
			default:
				return;
			}
		} else if (stage == 1) {
			switch (actionIndex) {
			case 0:
				phase = 1;
				++actionIndex;
				return;
			case 1:
				game.setScreen(animFont);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 2:
				flashDone = true;
				setBannerIndex(30);
				// Jumps ahead to 64 rather than to step 3.
				actionIndex = 64;
				return;
			case 3: {
				createBanner(getString(179), (byte) 11, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 4:
				setBannerIndex(5);
				// Jumps from 4 to 15, skipping numbers that have no case.
				actionIndex = 15;
				return;
			case 15:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 16:
				// Waits for the round to raise bonusScore past 2, that is, to at least 3, before
				// ending player control.
				if (bonusScore > 2) {
					active2 = false;
					active = false;
					setBannerIndex(10);
					++actionIndex;
				}
				return;
			case 17:
				enemyTrackD = Unit.create((byte) 2, (byte) 0, 19, 14,
						(byte) 18);
				enemyTrackD.moveTo(11, 14, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 18: {
				createBanner(getString(180), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 19: {
				createBanner(getString(181), (byte) -1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 20:
				// Each new unit is sent straight on with moveTo, so all four walk in together
				// rather than appearing at their targets.
				Unit.create((byte) 7, (byte) 1, 9, 3, (byte) -1).moveTo(9, 8,
						false);
				Unit.create((byte) 7, (byte) 1, 11, 4, (byte) -1).moveTo(11, 9,
						false);
				Unit.create((byte) 7, (byte) 1, 9, 5, (byte) -1).moveTo(9, 10,
						false);
				Unit.create((byte) 7, (byte) 1, 11, 6, (byte) -1).moveTo(11,
						11, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 21:
				// Turns control back on without calling prepareScreen, so the screen, dropSpeed
				// and key settings from step 15 stay as they were.
				active2 = true;
				active = true;
				setBannerIndex(10);
				++actionIndex;
				return;
			case 22:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(35);
					++actionIndex;
				}
				return;
			case 23: {
				createBanner(getString(182), (byte) 11, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 24: {
				createBanner(getString(183), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 25: {
				createBanner(getString(184), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 26: {
				createBanner(getString(185), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 27: {
				createBanner(getString(186), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 28: {
				createBanner(getString(187), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 29: {
				createBanner(getString(188), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 30: {
				createBanner(getString(189), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 31: {
				createBanner(getString(190), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(191), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(192), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 34: {
				createBanner(getString(193), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 35:
				startGame();
				return;
			case 64:
				++actionIndex;
				setBannerIndex(5);
				return;
			case 65:
				setBannerIndex(5);
				++actionIndex;
				return;
			case 66: {
				createBanner(getString(171), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 67:
				scheduleMove(10, 15);
				setBannerIndex(15);
				return;
			case 68:
				enemyTrackA.moveTo(10, 14, false);
				setBannerIndex(5);
				++actionIndex;
				return;
			case 69:
				// Looks up units by their current tiles. They must still stand at (9, 1), (11, 2),
				// (9, 3) and (11, 4) when this step runs.
				findUnit(9, 1, (byte) 0, (byte) -1).moveTo(9, 11, false);
				findUnit(11, 2, (byte) 0, (byte) -1).moveTo(11, 12, false);
				findUnit(9, 3, (byte) 0, (byte) -1).moveTo(9, 13, false);
				findUnit(11, 4, (byte) 0, (byte) -1).moveTo(11, 14, false);
				setBannerIndex(45);
				++actionIndex;
				return;
			case 70: {
				createBanner(getString(172), (byte) 11, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(173), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 72: {
				createBanner(getString(174), (byte) 11, (byte) 1);
				setBannerIndex(5);
				// Jumps from 72 to 76.
				actionIndex = 76;
			}
				return;
			case 76: {
				createBanner(getString(175), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 77: {
				createBanner(getString(176), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 78: {
				createBanner(getString(177), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 79: {
				createBanner(getString(178), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 80:
				enemyTrackA.moveTo(11, 18, false);
				commanderUnit.moveTo(10, 17, false);
				setBannerIndex(20);
				// Sends the script back to step 3. The next steps are 3, 4 and then 15 onward.
				actionIndex = 3;
				return;
			default:
				return;
			}
		} else if (stage == 2) {
			switch (actionIndex) {
			case 0:
				phase = 1;
				++actionIndex;
				return;
			case 1:
				game.setScreen(animFont);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 2:
				flashDone = true;
				setBannerIndex(30);
				++actionIndex;
				return;
			case 3:
				scheduleMove(10, 12);
				setBannerIndex(15);
				return;
			case 4:
				commanderUnit.moveTo(11, 10, false);
				enemyTrackA.moveTo(9, 10, false);
				archerUnit.moveTo(10, 12, false);
				++actionIndex;
				setBannerIndex(15);
				return;
			case 5: {
				createBanner(getString(195), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 6: {
				createBanner(getString(196), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 7: {
				createBanner(getString(197), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 8:
				enemyTrackD = Unit.create((byte) 10, (byte) 1, 17, 6, (byte) -1);
				enemyTrackD.moveTo(14, 10, false);
				Unit.create((byte) 7, (byte) 1, 15, 5, (byte) -1).moveTo(15, 9,
						false);
				Unit.create((byte) 7, (byte) 1, 16, 4, (byte) -1).moveTo(15, 11,
						false);
				Unit.create((byte) 7, (byte) 1, 17, 3, (byte) -1).moveTo(16, 12,
						false);
				Unit.create((byte) 7, (byte) 1, 17, 2, (byte) -1).moveTo(16, 9,
						false);
				Unit.create((byte) 7, (byte) 1, 18, 3, (byte) -1).moveTo(16, 7,
						false);
				// The spawns and their moves start before scheduleMove, so they are under way
				// while the script waits for tile (15, 10).
				scheduleMove(15, 10);
				setBannerIndex(25);
				return;
			case 9: {
				createBanner(getString(198), (byte) 8, (byte) -1);
				setBannerIndex(5);
				// Jumps from 9 to 30.
				actionIndex = 30;
			}
				return;
			case 30:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 31:
				// Waits for bonusScore to exceed 6, that is, to reach 7, before clearing both
				// control flags.
				if (bonusScore > 6) {
					active2 = false;
					active = false;
					setBannerIndex(10);
					++actionIndex;
				}
				return;
			case 32: {
				createBanner(getString(199), (byte) 11, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 33:
				Unit.create((byte) 7, (byte) 1, 8, 19, (byte) -1).moveTo(10, 15,
						false);
				Unit.create((byte) 7, (byte) 1, 9, 19, (byte) -1).moveTo(8, 16,
						false);
				Unit.create((byte) 7, (byte) 1, 10, 19, (byte) -1).moveTo(9, 19,
						false);
				Unit.create((byte) 7, (byte) 1, 11, 19, (byte) -1).moveTo(12,
						16, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 34:
				active2 = true;
				active = true;
				setBannerIndex(10);
				++actionIndex;
				return;
			case 35:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(35);
					++actionIndex;
				}
				return;
			case 36: {
				createBanner(getString(200), (byte) 8, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 37: {
				createBanner(getString(201), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 38: {
				createBanner(getString(202), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 39: {
				createBanner(getString(203), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 40: {
				createBanner(getString(204), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 41: {
				createBanner(getString(205), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 42: {
				createBanner(getString(206), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 43: {
				createBanner(getString(207), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 44: {
				createBanner(getString(208), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 45:
				startGame();
				return;
			default:
				return;
			}
		} else if (stage == 3) {
			switch (actionIndex) {
			case 0:
				phase = 0;
				++actionIndex;
				return;
			case 1:
				game.setScreen(animFont);
				setBannerIndex(10);
				++actionIndex;
				return;
			case 2:
				// Set before prepareScreen, which later writes the same value again.
				dropSpeed = 12;
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 3: {
				createBanner(getString(209), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 4: {
				createBanner(getString(210), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 5: {
				createBanner(getString(211), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 6: {
				createBanner(getString(212), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 7:
				scheduleMove(11, 10);
				// The three units start moving on the same call that schedules the wait, so they
				// travel while the script waits for (11, 10).
				commanderUnit.moveTo(11, 10, false);
				enemyTrackA.moveTo(9, 12, false);
				archerUnit.moveTo(12, 12, false);
				setBannerIndex(25);
				return;
			case 8: {
				createBanner(getString(213), (byte) 5, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 9:
				// These units are created without moveTo and stay on their starting tiles.
				Unit.create((byte) 8, (byte) 1, 7, 9, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 6, 11, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 6, 14, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 14, 9, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 16, 11, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 15, 15, (byte) -1);
				setBannerIndex(25);
				++actionIndex;
				return;
			case 10: {
				createBanner(getString(214), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 11:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 12:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(35);
					++actionIndex;
				}
				return;
			case 13: {
				createBanner(getString(215), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 14: {
				createBanner(getString(216), (byte) 0, (byte) 1);
				setBannerIndex(5);
				// Jumps from 14 to 25.
				actionIndex = 25;
			}
				return;
			case 20: {
				createBanner(getString(217), (byte) 0, (byte) -1);
				setBannerIndex(5);
				actionIndex = 20;
			}
				return;
			case 21:
				Unit.create((byte) 8, (byte) 1, 13, 1, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 15, 2, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 13, 3, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 15, 4, (byte) -1);
				setBannerIndex(25);
				++actionIndex;
				return;
			case 22:
				active2 = true;
				active = true;
				setBannerIndex(10);
				++actionIndex;
				return;
			case 23:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(35);
					++actionIndex;
				}
				return;
			case 24: {
				createBanner(getString(218), (byte) 0, (byte) 1);
				setBannerIndex(5);
				actionIndex = 20;
			}
				return;
			case 25:
				// Stage 3 starts rounds without waiting for cooldown. scheduleMove advances on the
				// same call, so step 26 already polls animDone on the next call.
				beginRound((byte) 0);
				listFlags = 4;
				scheduleMove(13, 18);
				return;
			case 26:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 27:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 28:
				// Rebinds commanderUnit, enemyTrackA and archerUnit to new units. Every later
				// stage 3 step that uses these fields acts on these objects.
				commanderUnit = Unit.create((byte) 0, (byte) 1, 14, 19,
						(byte) 16);
				enemyTrackA = Unit
						.create((byte) 1, (byte) 1, 15, 18, (byte) 17);
				archerUnit = Unit.create((byte) 2, (byte) 1, 16, 19, (byte) 18);
				setBannerIndex(20);
				++actionIndex;
				return;
			case 29:
				scheduleMove(10, 11);
				setBannerIndex(25);
				return;
			case 30:
				commanderUnit.moveTo(10, 13, false);
				enemyTrackA.moveTo(12, 13, false);
				archerUnit.moveTo(11, 15, false);
				setBannerIndex(35);
				++actionIndex;
				return;
			case 31: {
				createBanner(getString(219), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(220), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(221), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 34:
				scheduleMove(2, 14);
				commanderUnit.moveTo(0, 13, false);
				enemyTrackA.moveTo(0, 14, false);
				archerUnit.moveTo(0, 15, false);
				setBannerIndex(35);
				return;
			case 35:
				beginRound((byte) 0);
				listFlags = 5;
				scheduleMove(15, 15);
				return;
			case 36:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 37:
				flashDone = true;
				setBannerIndex(30);
				++actionIndex;
				return;
			case 38:
				commanderUnit.moveTo(15, 14, false);
				enemyTrackA.moveTo(14, 15, false);
				// The stage 3 script never assigns enemyTrackD, so it must still hold a unit from
				// before this point, or this call fails.
				enemyTrackD.moveTo(16, 15, false);
				setBannerIndex(30);
				++actionIndex;
				return;
			case 39:
				scheduleMove(16, 5);
				setBannerIndex(25);
				return;
			case 40: {
				createBanner(getString(222), (byte) 11, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 41:
				scheduleMove(15, 15);
				setBannerIndex(25);
				return;
			case 42: {
				createBanner(getString(223), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 43:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 44:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(30);
					++actionIndex;
				}
				return;
			case 45: {
				createBanner(getString(224), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 46: {
				createBanner(getString(225), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 47: {
				createBanner(getString(226), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 48:
				beginRound((byte) 0);
				listFlags = 6;
				scheduleMove(3, 10);
				return;
			case 49:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 50:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 51: {
				createBanner(getString(227), (byte) 9, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 52:
				commanderUnit.moveTo(8, 3, false);
				enemyTrackA.moveTo(9, 3, false);
				archerUnit.moveTo(10, 3, false);
				// Steps 52 and 53 require all four tracked units to be present. They are all sent
				// toward row 3 and then removed together one step later.
				enemyTrackD.moveTo(10, 3, false);
				setBannerIndex(45);
				++actionIndex;
				return;
			case 53:
				commanderUnit.remove();
				enemyTrackA.remove();
				archerUnit.remove();
				enemyTrackD.remove();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 54: {
				createBanner(getString(228), (byte) 8, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 55:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 56:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(30);
					++actionIndex;
				}
				return;
			case 57: {
				createBanner(getString(229), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 58:
				beginRound((byte) 0);
				listFlags = 4;
				scheduleMove(14, 10);
				return;
			case 59:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 60:
				// Only slot 0 of anchorPieces is refilled here; slot 1 keeps whatever unit it held
				// before.
				anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 13, 10,
						(byte) 16);
				Unit.create((byte) 1, (byte) 0, 15, 9, (byte) 17);
				Unit.create((byte) 2, (byte) 0, 15, 11, (byte) 18);
				Unit.create((byte) 5, (byte) 1, 6, 6, (byte) 21);
				Unit.create((byte) 8, (byte) 1, 5, 4, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 7, 4, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 6, 2, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 5, 0, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 7, 0, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 8, 8, (byte) -1);
				setBannerIndex(30);
				++actionIndex;
				return;
			case 61:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 62: {
				createBanner(getString(230), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 63: {
				createBanner(getString(231), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 64: {
				createBanner(getString(232), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 65:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 66:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(30);
					++actionIndex;
				}
				return;
			case 67: {
				createBanner(getString(233), (byte) 5, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 68: {
				createBanner(getString(234), (byte) 2, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 69: {
				createBanner(getString(235), (byte) 5, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 70: {
				createBanner(getString(236), (byte) 1, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(237), (byte) 5, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 72: {
				createBanner(getString(238), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 73: {
				createBanner(getString(239), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 74: {
				createBanner(getString(240), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 75: {
				createBanner(getString(242), (byte) 5, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 76: {
				createBanner(getString(243), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 77:
				beginRound((byte) 0);
				listFlags = 7;
				scheduleMove(14, 3);
				return;
			case 78:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 79:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 80: {
				createBanner(getString(244), (byte) 5, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 81: {
				createBanner(getString(245), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 82: {
				createBanner(getString(246), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 83:
				commanderUnit.moveTo(14, 6, false);
				setBannerIndex(25);
				++actionIndex;
				return;
			case 84: {
				createBanner(getString(247), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 85: {
				createBanner(getString(248), (byte) 4, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 86: {
				createBanner(getString(249), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 87: {
				createBanner(getString(250), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 88:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 89:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(30);
					++actionIndex;
				}
				return;
			case 90:
				beginRound((byte) 0);
				listFlags = 10;
				scheduleMove(11, 12);
				return;
			case 91:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 92:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 93: {
				createBanner(getString(251), (byte) 0, (byte) -1);
				setBannerIndex(5);
				// Jumps from 93 to 140. Step 141 then returns to 94, so banners 252 and 253 show
				// between 251 and the step 94 spawn.
				actionIndex = 140;
			}
				return;
			case 94:
				Unit.create((byte) 3, (byte) 0, 11, 19, (byte) 19).moveTo(11,
						14, false);
				setBannerIndex(20);
				++actionIndex;
				return;
			case 95: {
				createBanner(getString(254), (byte) 3, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 96: {
				createBanner(getString(255), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 97: {
				createBanner(getString(256), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 98: {
				Unit.create((byte) 11, (byte) 1, 11, 9, (byte) -1);
				setBannerIndex(15);
				++actionIndex;
			}
				return;
			case 99: {
				// Places an effect at archerUnit and one at commanderUnit without removing either
				// of them.
				addLayer(effectNormal, archerUnit.posX, archerUnit.posY, 0, 0, 1, 50);
				addLayer(effectNormal, commanderUnit.posX, commanderUnit.posY, 0, 0,
						1, 50);
				setBannerIndex(20);
				++actionIndex;
			}
				return;
			case 100:
				// Removes the unit placed at (11, 9) by step 98; it must still be on that tile.
				findUnit(11, 9, (byte) 0, (byte) -1).remove();
				setBannerIndex(10);
				++actionIndex;
				return;
			case 101: {
				createBanner(getString(257), (byte) 9, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 102: {
				createBanner(getString(258), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 103: {
				createBanner(getString(259), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 104: {
				createBanner(getString(260), (byte) 3, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 105:
				beginRound((byte) 0);
				listFlags = 8;
				scheduleMove(8, 15);
				return;
			case 106:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 107:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 108: {
				createBanner(getString(261), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 109: {
				createBanner(getString(262), (byte) 9, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 110:
				prepareScreen();
				setBannerIndex(15);
				++actionIndex;
				return;
			case 111:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					active2 = false;
					active = false;
					setBannerIndex(30);
					++actionIndex;
				}
				return;
			case 112:
				beginRound((byte) 0);
				listFlags = 9;
				scheduleMove(10, 14);
				return;
			case 113:
				if (animDone) {
					setBannerIndex(5);
					++actionIndex;
				}
				return;
			case 114:
				flashDone = true;
				setBannerIndex(20);
				++actionIndex;
				return;
			case 115: {
				createBanner(getString(263), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 116: {
				createBanner(getString(264), (byte) 3, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 117: {
				createBanner(getString(265), (byte) 9, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 118: {
				createBanner(getString(266), (byte) 3, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 119: {
				createBanner(getString(267), (byte) 9, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 120:
				Unit.create((byte) 12, (byte) 1, 11, 14, (byte) -1);
				setBannerIndex(15);
				++actionIndex;
				return;
			case 121: {
				createBanner(getString(268), (byte) 10, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 122: {
				createBanner(getString(269), (byte) 9, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 123: {
				createBanner(getString(270), (byte) 10, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 124: {
				createBanner(getString(271), (byte) 0, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 125: {
				addLayer(effectNormal, enemyTrackA.posX, enemyTrackA.posY, 0, 0, 1,
						50);
				setBannerIndex(20);
				++actionIndex;
			}
				return;
			case 126: {
				createBanner(getString(272), (byte) 0, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 127: {
				createBanner(getString(273), (byte) 10, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 128: {
				createBanner(getString(274), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 129: {
				createBanner(getString(275), (byte) 10, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 130: {
				createBanner(getString(276), (byte) 9, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 131:
				// Removes the units on (11, 14) and (10, 14). Step 120 placed a unit on the first
				// of these tiles.
				findUnit(11, 14, (byte) 0, (byte) -1).remove();
				findUnit(10, 14, (byte) 0, (byte) -1).remove();
				setBannerIndex(10);
				++actionIndex;
				return;
			case 132: {
				createBanner(getString(277), (byte) 3, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 133: {
				createBanner(getString(278), (byte) 2, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 134: {
				createBanner(getString(279), (byte) 3, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 135: {
				createBanner(getString(280), (byte) 1, (byte) -1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 136:
				active2 = true;
				// Sets active2 alone and shows getString(126) through setText instead of a banner.
				setText(getString(126));
				++actionIndex;
				return;
			case 137:
				counter2 = 0;
				// After this step actionIndex is 138, which has no case, so later calls fall to
				// the default and stage 3 stays idle.
				animTimer = 14;
				++actionIndex;
				return;
			case 140: {
				createBanner(getString(252), (byte) 4, (byte) 1);
				setBannerIndex(5);
				++actionIndex;
			}
				return;
			case 141: {
				createBanner(getString(253), (byte) 2, (byte) -1);
				setBannerIndex(5);
				actionIndex = 94;
			}
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Switches from the scripted view to player control. Speeds, keys, facing and both control
	 * flags are reset here, and animFont is cleared.
	 */
	private void prepareScreen() {
		animFont = null;
		dropSpeed = 12;
		// Restores the shared Unit.moveStep to Unit.baseSpeed; the value is static, so it applies
		// to every unit.
		Unit.moveStep = Unit.baseSpeed;
		// Enables key 0 on display and disables key 1 before display is shown.
		display.setKeyEnabled((byte) 0, true);
		display.setKeyEnabled((byte) 1, false);
		game.setScreen(display);
		facingRight = true;
		active = true;
		active2 = true;
	}

	/**
	 * Records a target tile for update2 to wait on and advances the script, so callers must not
	 * increment actionIndex themselves. Calling it twice in one step would both overwrite the
	 * target and skip a step.
	 */
	private void scheduleMove(int x, int y) {
		lastLeftX = x;
		lastLeftY = y;
		// setTile receives the same coordinates that update2 later checks with isCentredOnTile.
		setTile(x, y);
		++actionIndex;
	}

	/**
	 * Ends the scripted sequence. It shows a message screen built from lookupString(30),
	 * screenHeight2 and 3000, records when the script ended in animStart, and sets animTimer to
	 * 10.
	 */
	private void startGame() {
		game.setScreen(createMessage(null, lookupString(30), screenHeight2,
				3000));
		animStart = timestamp;
		// -1 makes update2 return at its frameDelay check on every later call.
		actionIndex = -1;
		counter2 = 0;
		int delay = 30;
		animTimer = 10;
	}

	/**
	 * Starts a round phase. It clears the round state and sets animDone to false, so the script
	 * step that follows waits until animDone is set true again.
	 */
	private void beginRound(byte newPhase) {
		animDone = false;
		phase = newPhase;
		// Messages from the previous round are discarded, together with bonusScore and counter2
		// below.
		messages.removeAllElements();
		bonusScore = 0;
		counter2 = 0;
		animTimer = 20;
	}

}
