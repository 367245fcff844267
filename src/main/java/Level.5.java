/*
 * Advances the battle screen by one tick, stepping the dialog, loading and yes/no modes first and
 * otherwise a state machine that covers turn start, cursor selection, movement, target choice, the
 * attack exchange, death and level-up playback, and stage banners. Player sides are driven by key
 * polling on Strings.canvas, and computer sides by the aiStep and aiMoveStep sub-steps, which are
 * timed against aiTime. Every delay compares timestamp with a stored start time, so delays are
 * counted in calls to update. Effects started during a tick are parked in pendingEffects and only
 * merged into effects at the very end of update.
 */
import java.util.Vector;

// Battle screen: moves the map cursor, selects units, plays attacks and level-ups,
// and runs the computer-controlled sides.
public final class Level extends Strings {
    /**
     * Visible map height in pixels; state 21 reduces it by slideOffset, and state 14 resets it to
     * the full height before leaving.
     */
    public int viewHeight;
    /**
     * Horizontal pixel band at each map edge: a cursor target x below it clears panelOnRight and
     * grows panelOffset, and one beyond mapPixelWidth minus it sets panelOnRight and shrinks
     * panelOffset.
     */
    private int scrollMargin;
    private int viewWidth;
    /**
     * When 1, state 11 leaves as soon as the banner has finished, without waiting 3000 ms or for a
     * key.
     */
    private byte autoEnd;
    /**
     * Accepted as confirmation alongside key 16; while softKeyFire is set, a press of it is turned
     * into a press of 16.
     */
    public static int confirmKey = 1024;
    public static int cancelKey = 2048;
    public Sprite overlaySprite;
    public static String[] stringTable;
    public static short[] shortTable;
    /**
     * Cursor frame sets: index 0 for normal selection, index 1 while the computer side points at
     * its attack target.
     */
    private static byte[][] cursorFrames;
    /**
     * Time of the last cursor animation frame; frames advance every 200 ms, which is every fourth
     * tick.
     */
    private long lastCursorFrame;
    /**
     * Time of the last tile step, so a held direction moves the cursor at most once per 150 ms.
     */
    private long lastCursorMove;
    /**
     * Indexed through sideColorIndex[side] to tint the turn-start popup.
     */
    private static int[] sideColors;
    public static final byte[] byteTable;
    public Picture[] pictures;
    private int mapPixelWidth;
    public int mapColumns;
    public int mapRows;
    private Sprite cursor;
    public Sprite markerSprite;
    public Sprite pointerSprite;
    private Sprite hitEffect;
    private Sprite healEffect;
    private Sprite skillEffect;
    /**
     * Tile coordinates of the cursor; the cursor sprite slides toward cursorX * 24, cursorY * 24
     * at 8 pixels per tick.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Main sub-state: 0 idle, 1 choosing a move tile, 2 unit moving, 6 or 7 choosing a target, 8
     * turn start, 13 attack exchange, 21 slide panel, and 10, 11, 14, 20 banner or exit states.
     */
    private byte state;
    /**
     * State to return to when a target choice in state 6 or 7 is cancelled.
     */
    private byte previousState;
    public long timestamp;
    /**
     * Current stage, used to index stageScripts; it is incremented when a state-10 banner
     * completes.
     */
    private int stage;
    /**
     * Position in targets, wrapped at both ends when stepping.
     */
    private int targetIndex;
    private Unit[] targets;
    private Unit selectedUnit;
    private int previousColumn;
    private int previousRow;
    /**
     * Indexed [column][row]; a positive entry marks a tile the selected unit may move to.
     */
    public byte[][] rangeMap;
    private boolean rangeFading;
    private boolean rangeShown;
    private boolean cursorAnimating;
    public Vector units;
    private Vector path;
    /**
     * 0 until the turn-start popup has been shown for the current state-8 visit, then 1; reset to
     * 0 on the following tick.
     */
    private int turnPopupShown;
    private long phaseStart;
    public byte[] sideColorIndex;
    public byte[] sideFlags;
    private byte currentSide;
    private short turn;
    private Unit[] leaders;
    public Unit[][] sideUnits;
    public int[] sideUnitCounts;
    /**
     * Per side: 1 means the side is moved by player keys, 0 means it is run by the AI steps.
     */
    private byte[] sideControl;
    private Popup actionMenu;
    /**
     * Sprites updated every tick and dropped once they turn invisible.
     */
    private Vector effects;
    /**
     * Effects started during a tick; they wait here so that effects is not extended while it is
     * being walked, and are merged at the end of update.
     */
    private Vector pendingEffects;
    /**
     * Unit that has died and is removed 300 ms after deathTime, once its tile is in view.
     */
    private Unit dyingUnit;
    private long deathTime;
    /**
     * While non-null, AI step 7 waits instead of returning to state 0.
     */
    private Unit busyUnit;
    /**
     * Allows cancelKey to undo move or target selection; cleared once any action is committed or
     * cancelled.
     */
    private boolean cancelEnabled;
    private boolean softKeyFire;
    /**
     * Top-level mode: 3 shows dialog text, 0 runs loading steps, 20 asks the yes/no question for
     * Game.settings[0], and any other value runs the battle.
     */
    private byte mode;
    private int loadStep;
    private boolean bannerActive;
    private int bannerTimer;
    /**
     * 0 applies the first hit, 1 waits 800 ms and then counter-attacks or ends, and 2 waits
     * another 800 ms and ends.
     */
    private int attackStep;
    private long attackTime;
    private Unit attacker;
    private Unit defender;
    private boolean cursorMoved;
    private boolean multiAction;
    /**
     * Set to 1 once state 11 has called leaveTo, so that it leaves only once.
     */
    private int phaseLeft;
    /**
     * Each entry is {column, row} of a spot where a spawn effect may appear.
     */
    private byte[][] spawnPoints;
    public Picture leftPicture;
    public Picture rightPicture;
    private Unit hoverUnit;
    private int panelOffset;
    public Sprite iconSprite;
    private Sprite[] spawnEffects;
    public Sprite spawnSprite;
    private int phaseBannerTimer;
    private boolean phaseBannerVisible;
    private boolean phaseBannerActive;
    /**
     * Units waiting to play the level-up animation; only the front one plays, and the others wait.
     */
    private Vector levelUpQueue;
    private Sprite levelUpSprite;
    private Sprite levelUpEffect;
    /**
     * Tick counter for the front level-up: 0 moves the cursor, 1 to 5 spawn effects, and 20
     * finishes.
     */
    private int levelUpStep;
    private int loadProgress;
    /**
     * Per stage, entry 0 and entry 1 are script indices at which finishSlide resumes.
     */
    private byte[][] stageScripts;
    /**
     * Unit the camera follows while it walks; when null the camera follows the cursor.
     */
    private Unit followedUnit;
    private int actionStep;
    private boolean moveDone;
    /**
     * Range overlay alpha; while rangeFading is set it drops by 4 per tick and stops at 0.
     */
    private int rangeAlpha;
    /**
     * Reload value of textCounter, so a new dialog line appears every textDelay + 1 ticks.
     */
    private int textDelay;
    private int textCounter;
    private int textLine;
    private Picture speakerPicture;
    private String[] dialogLines;
    private boolean dialogDone;
    private byte modeAfterDialog;
    /**
     * AI progress for the current unit: 3 moves, 4 decides on an attack, 5 attacks after 500 ms, 6
     * pauses 1000 ms, 7 waits for busyUnit, and other values pick the next unit.
     */
    private byte aiStep;
    private int aiColumn;
    private int aiRow;
    private Unit aiTarget;
    private Unit aiUnit;
    /**
     * Sub-steps of AI step 3: scroll, reveal the range, place the cursor and path, then move.
     */
    private int aiMoveStep;
    private long aiTime;
    /**
     * AI units still to act this turn; a unit stays queued while runAi leaves it in aiUnit.
     */
    private Vector aiQueue;
    private int scriptIndex;
    private boolean scriptRunning;
    /**
     * Banner sequence for states 10, 14 and 20: 0 starts the banner, 1 means the banner is done,
     * and 2 performs the exit or stage change.
     */
    private int turnBannerState;
    private boolean waiting;
    private long waitDuration;
    private long waitStart;
    private boolean panelOnRight;
    private int panelTick;
    private Unit infoUnit;
    private boolean infoVisible;
    /**
     * Slide-in offset of the unit info panel: it shrinks toward 0 while a unit is under the cursor
     * and grows until the panel hides.
     */
    private int infoOffset;
    private int infoTick;
    private Unit[] aiTargets;
    private boolean aiAttacked;
    private String infoName;
    private int infoKind;
    private int infoHp;
    private byte infoSide;
    private byte infoExp;
    private Picture infoPicture;
    private byte nextMode;
    private boolean canMove;
    private int bannerDuration;
    private byte bannerFrame;
    /**
     * 0 while the panel slides open, 1 once it is fully open and waiting for key 32 or closing.
     */
    public int slideState;
    private int slideOffset;
    private boolean slideClosing;
    private int infoPanelY;

    /**
     * Starts closing the state-21 panel and chooses the script index at which to resume: on stage
     * 3, once scriptIndex is already past stageScripts[3][0], it moves on to stageScripts[3][1];
     * in every other case it restarts at stageScripts[stage][0]. Example: stage 3 with entries {4,
     * 9} and scriptIndex 6 resumes at 9, while scriptIndex 2 resumes at 4.
     */
    public final void finishSlide() {
        slideClosing = true;
        if (stage == 3 && scriptIndex > stageScripts[stage][0]) {
            scriptIndex = stageScripts[stage][1];
            return;
        }
        scriptIndex = stageScripts[stage][0];
    }

    /**
     * Runs one tick. The dialog, loading and question modes return early, and a screen switch made
     * by runScript stops the tick. While a banner is counting, the tick also returns early and
     * freezes the map. Otherwise the current state's logic runs, then units, camera, cancel
     * handling and effects are updated in that order.
     */
    public final void update() {
        // Each call counts as 50 ms, so the 150, 200, 300, 500, 800, 1000 and 3000 ms delays below
        // are 3, 4, 6, 10, 16, 20 and 60 ticks.
        timestamp += 50L;
        if (mode == 3) {
            // dialog text
            Level self = this;
            // The dialog finished on the previous tick; the saved mode is restored and the text
            // and picture are released.
            if (dialogDone) {
                self.mode = self.modeAfterDialog;
                self.speakerPicture = null;
                self.dialogLines = null;
                return;
            }
            // The counter is decremented first and reloaded once it goes negative. Example: with
            // textDelay 3 it runs 3, 2, 1, 0, -1, so textLine advances every fourth tick.
            self.textCounter--;
            if (self.textCounter < 0) {
                self.textCounter = 0 + self.textDelay;
                self.textLine++;
            }
            // The dialog ends on key 16, on confirmKey, or once every line has been shown; it is
            // flagged here and left on the next tick.
            if (Strings.canvas.isPressed(16) || self.textLine >= self.dialogLines.length || Strings.canvas.isPressed(Level.confirmKey)) {
                self.dialogDone = true;
                // Ending before the last line resets bannerTimer.
                if (self.textLine < self.dialogLines.length) {
                    self.bannerTimer = 0;
                }
            }
            return;
        }
        if (mode == 0) {
            // loading
            Level self = this;
            // Step 0 initialises the view once and advances; step 1 then calls leaveTo and clears
            // keys on every later tick.
            switch (loadStep) {
                case 0:
                    self.loadProgress = 0;
                    self.initView(0, 1, 0);
                    self.loadStep++;
                    return;
                case 1:
                    self.leaveTo((Strings) null);
                    Strings.canvas.clear();
                    return;
                default:
                    return;
            }
        }
        if (mode == 20) {
            // yes / no question for the first setting
            Level self = this;
            // Confirm or a held 16 sets the setting to true and cancel sets it to false; both go
            // back to mode 0 and release the key so that mode 0 does not see the same press.
            if (!Strings.canvas.isPressed(Level.confirmKey) && !Strings.canvas.isHeld(16)) {
                if (Strings.canvas.isPressed(Level.cancelKey)) {
                    Game.settings[0] = false;
                    self.mode = 0;
                    Strings.canvas.release(Level.cancelKey);
                }
                return;
            }
            Game.settings[0] = true;
            self.mode = 0;
            Strings.canvas.release(Level.confirmKey);
            Strings.canvas.release(16);
            return;
        }
        // Scripts run before any map logic; if a script has shown another screen, this tick does
        // nothing more.
        runScript();
        if (Strings.canvas.current != this) {
            return;
        }
        if (state == 0) {
            // Spawn effects start only in idle state 0, at points whose tile is neither -1 nor 0
            // and whose effect is not already playing. Each such point has about a one-in-eight
            // chance per tick.
            for (int i = 0; i < spawnEffects.length; i++) {
                int tile = tileAt(this.spawnPoints[i][0], this.spawnPoints[i][1]);
                if (spawnEffects[i] != null && tile != -1 && tile != 0 && !spawnEffects[i].visible && Game.random.nextInt() % 8 == 0) {
                    spawnEffects[i].visible = true;
                    spawnEffects[i].setFrame(0);
                    spawnEffects[i].playMode = 1;
                    // Right-aligned inside the tile and 2 pixels above its top edge. Example:
                    // column 3 with a sprite 10 wide gives x = 4 * 24 - 10 = 86.
                    spawnEffects[i].setPosition((this.spawnPoints[i][0] + 1) * 24 - spawnSprite.width, this.spawnPoints[i][1] * 24 - 2);
                    pendingEffects.addElement(spawnEffects[i]);
                }
            }
        }
        if (waiting && timestamp - waitStart >= waitDuration) {
            waiting = false;
        }
        // bannerTimer starts at -7, so a banner lasts bannerDuration + 8 ticks. When it ends,
        // states 10 and 20 mark the banner done, and state 11 starts the phase banner and its 3000
        // ms wait.
        if (bannerActive) {
            bannerTimer++;
            if (bannerTimer > bannerDuration) {
                if (state != 10 && state != 20) {
                    if (state == 11) {
                        phaseBannerActive = true;
                        phaseBannerVisible = true;
                        phaseBannerTimer = 0;
                        phaseLeft = 0;
                        phaseStart = timestamp;
                    }
                } else {
                    turnBannerState = 1;
                }
                bannerActive = false;
            }
            // Nothing else updates while a banner is counting, so units, camera and input stay
            // frozen.
            return;
        }
        // The phase banner disappears after bannerDuration ticks, but phaseBannerActive stays set.
        if (phaseBannerActive && phaseBannerVisible) {
            phaseBannerTimer++;
            if (phaseBannerTimer > bannerDuration) {
                phaseBannerVisible = false;
            }
        }
        if (rangeFading && rangeAlpha > 0) {
            rangeAlpha -= 4;
            if (rangeAlpha < 0) {
                rangeAlpha = 0;
            }
        }
        if (cursorAnimating && timestamp - lastCursorFrame >= 200L) {
            cursor.nextFrame();
            lastCursorFrame = timestamp;
        }
        // slide the cursor sprite towards the selected tile
        int targetX = cursorX * 24;
        int targetY = cursorY * 24;
        int cursorPx = cursor.x;
        int cursorPy = cursor.y;
        if (targetX > cursorPx) {
            cursorPx += 8;
        } else if (targetX < cursorPx) {
            cursorPx -= 8;
        }
        if (targetY > cursorPy) {
            cursorPy += 8;
        } else if (targetY < cursorPy) {
            cursorPy -= 8;
        }
        cursor.setPosition(cursorPx, cursorPy);
        // The info panel is only shown for side 0 units. It sits near the bottom when the cursor
        // is in the top 40 pixels and at y 10 otherwise.
        if ((infoUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1)) != null) {
            infoName = infoUnit.name;
            infoExp = (byte) infoUnit.exp;
            infoKind = infoUnit.kind;
            infoHp = infoUnit.hp;
            infoPicture = infoUnit.pictures[0];
            infoSide = infoUnit.side;
            if (infoSide == 0) {
                infoVisible = true;
                if (targetY < 40) {
                    infoPanelY = viewHeight - 32 - (Game.fontHeight + 13);
                } else {
                    infoPanelY = 10;
                }
                // While showing, infoTick alternates, so the offset shrinks every other tick by
                // quartering: 32, 8, 2, 0.
                if (infoTick == 0) {
                    if (infoOffset > 0) {
                        if (infoOffset < 2) {
                            infoOffset = 0;
                        } else {
                            infoOffset >>= 2;
                        }
                    } else {
                        infoTick = 1;
                    }
                } else {
                    infoTick = 0;
                }
            }
        } else if (infoOffset < 32) {
            if (infoOffset == 0) {
                infoOffset = 1;
            } else {
                infoOffset <<= 2;
            }
        } else {
            infoVisible = false;
        }
        // Near the left edge the panel moves to the left and panelOffset doubles every other tick,
        // 0, 1, 2, 4, and so on up to 32. Near the right edge it halves down to 0. Between the
        // margins neither changes.
        if (targetX < scrollMargin) {
            panelOnRight = false;
            if (panelTick == 0) {
                if (panelOffset < 32) {
                    if (panelOffset == 0) {
                        panelOffset = 1;
                    } else {
                        panelOffset <<= 1;
                    }
                } else {
                    panelTick = 1;
                }
            } else {
                panelTick = 0;
            }
        } else if (targetX > mapPixelWidth - scrollMargin) {
            panelOnRight = true;
            if (panelTick == 0) {
                if (panelOffset > 0) {
                    if (panelOffset < 2) {
                        panelOffset = 0;
                    } else {
                        panelOffset >>= 1;
                    }
                } else {
                    panelTick = 1;
                }
            } else {
                panelTick = 0;
            }
        }
        // Slide panel: it opens 2 pixels per tick until past 40 (21 ticks to 42), waits for key
        // 32, then closes 2 pixels per tick until below 0 and returns to state 0. viewHeight
        // follows the offset throughout.
        if (state == 21) {
            if (slideState == 0) {
                slideOffset += 2;
                if (slideOffset > 40) {
                    slideState = 1;
                }
            } else if (slideClosing) {
                slideOffset -= 2;
                if (slideOffset < 0) {
                    slideState = 0;
                    slideOffset = 0;
                    state = 0;
                    slideClosing = false;
                }
            } else if (Strings.canvas.isPressed(32)) {
                Strings.canvas.release(32);
                finishSlide();
            }
            viewHeight = height - slideOffset;
        }
        // The first tick in state 8 shows the turn popup and returns. The next tick reaching here
        // goes back to idle.
        if (state == 8) {
            // start of a side's turn
            if (turnPopupShown == 0) {
                turnPopupShown = 1;
                showTurnStart();
                String label;
                String message;
                // Player sides see the turn number. On stage 9 once scriptIndex is past 10 they
                // see 30 - turn instead, so turn 12 shows 18. Computer sides use texts 43 and 44.
                if (sideControl[currentSide] == 1) {
                    String count;
                    if (stage == 9 && scriptIndex > 10) {
                        label = "\u5269\u4f59";
                        count = new StringBuffer().append("").append(30 - turn).toString();
                    } else {
                        count = new StringBuffer().append("").append(turn).toString();
                        label = "\u6211\u65b9";
                    }
                    message = Strings.format(35, count);
                } else {
                    int titleId = 43;
                    label = Strings.text(43);
                    int messageId = 44;
                    message = Strings.text(44);
                }
                Object o = null;
                Popup popup = createPopup(message, label, viewHeight, -1500);
                Strings.canvas.show(popup);
                popup.color = sideColors[sideColorIndex[currentSide]];
                return;
            }
            turnPopupShown = 0;
            state = 0;
        } else if (state == 9) {
            state = 0;
        } else if (state == 11) {
            // Leaves once the banner is done, and then either autoEnd is 1, 3000 ms have passed
            // since phaseStart, or any key is pressed; phaseLeft keeps this from running twice.
            if (!bannerActive && phaseLeft == 0 && (autoEnd == 1 || timestamp - phaseStart >= 3000L || Strings.canvas.anyKey())) {
                leaveTo((Strings) null);
                phaseLeft = 1;
                phaseBannerVisible = false;
            }
        } else if (state != 20 && state != 10 && state != 14) {
            if (state == 13) {
                // attack: hit, then counter-attack if possible
                if (attackStep == 0) {
                    // First blow. An attacker of kind 1 with attackType 1 plays the heal effect 10
                    // pixels above the target and shows a "+" label. Any other attackType 1 plays
                    // the skill effect. Everything else plays the hit effect with a "-" label.
                    int damage = attacker.attack(defender);
                    defender.flash(400);
                    if (attacker.kind == 1 && attacker.attackType == 1) {
                        playEffect(healEffect, defender.x, defender.y - 10, 0, 0, 2, 50);
                    } else if (attacker.kind != 1 && attacker.attackType == 1) {
                        playEffect(skillEffect, defender.x, defender.y, 0, 0, 2, 50);
                    } else {
                        playEffect(hitEffect, defender.x, defender.y, 0, 0, 2, 50);
                    }
                    Sprite label;
                    if (attacker.kind == 1 && attacker.attackType == 1) {
                        label = Sprite.text(new StringBuffer().append("+").append(damage).toString(), 0, -4, (byte) 1);
                    } else {
                        label = Sprite.text(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                    }
                    int labelX;
                    // The label is centred on the defender and pushed back inside the map.
                    // Example: mapPixelWidth 240, defender x 228 and width 24 give a centre of
                    // 240; a label 20 wide would reach 250, so labelX becomes 230.
                    if ((labelX = defender.x + defender.width / 2) + label.width / 2 > mapPixelWidth) {
                        labelX = mapPixelWidth - label.width / 2;
                    } else if (labelX - label.width / 2 < 0) {
                        labelX = label.width / 2;
                    }
                    label.setPosition(labelX, defender.y + defender.height);
                    effects.addElement(label);
                    attackTime = timestamp;
                    attackStep++;
                } else if (attackStep == 1) {
                    // After 800 ms the cursor returns to the attacker. The defender strikes back
                    // only when the attacker's kind is not 1 and the defender can reach the
                    // attacker's tile; otherwise the attack ends here.
                    if (timestamp - attackTime >= 800L) {
                        moveCursorTo(attacker.column, attacker.row);
                        if (attacker.kind != 1 && defender.canReach(attacker.column, attacker.row)) {
                            int damage = defender.attack(attacker);
                            attacker.flash(400);
                            playEffect(hitEffect, attacker.x, attacker.y, 0, 0, 2, 50);
                            Sprite counterLabel = Sprite.text(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                            int labelX;
                            if ((labelX = attacker.x + attacker.width / 2) + counterLabel.width / 2 > mapPixelWidth) {
                                labelX = mapPixelWidth - counterLabel.width / 2;
                            } else if (labelX - counterLabel.width / 2 < 0) {
                                labelX = counterLabel.width / 2;
                            }
                            counterLabel.setPosition(labelX, attacker.y + attacker.height);
                            effects.addElement(counterLabel);
                            attackTime = timestamp;
                            attackStep++;
                        } else {
                            endAttack();
                        }
                    }
                } else if (timestamp - attackTime >= 800L) {
                    endAttack();
                }
            } else if (dyingUnit != null) {
                System.out.println("aU=!null");
                // Removal waits 300 ms and also waits until the camera has brought the tile into
                // view. On a player-controlled turn it then checks for turn end and reports the
                // loss.
                if (timestamp - deathTime >= 300L && isTileInView(dyingUnit.column, dyingUnit.row)) {
                    dyingUnit.status = 3;
                    dyingUnit.remove();
                    dyingUnit = null;
                    if (sideControl[currentSide] == 1) {
                        checkTurnOver();
                        Game.onUnitLost();
                    }
                }
            } else if (levelUpQueue.size() > 0) {
                System.out.println("\u5347\u7ea7=!null");
                // Only the front unit plays. Each tick after the cursor reaches it, steps 1 to 5
                // spawn effects and raise the icon by 4 pixels per step, so step 3 puts it at
                // unit.y - 12. Step 5 keeps the icon for 700 ms. Counting continues to 20, when
                // the unit is dequeued with exp set to 100.
                Unit unit = (Unit) levelUpQueue.elementAt(0);
                if (levelUpStep == 0) {
                    moveCursorTo(unit.column, unit.row);
                    levelUpStep = 1;
                } else if (isTileInView(unit.column, unit.row)) {
                    if (levelUpStep <= 5) {
                        int duration = 200;
                        if (levelUpStep == 5) {
                            duration = 700;
                        }
                        // The icon is centred over the unit and kept within the map horizontally
                        // and at the top.
                        int iconX = unit.x + (unit.width - levelUpSprite.width) / 2;
                        int iconY = unit.y - (levelUpStep << 2);
                        if (iconX < 0) {
                            iconX = 0;
                        } else if (iconX + levelUpSprite.width > mapPixelWidth) {
                            iconX = mapPixelWidth - levelUpSprite.width;
                        }
                        if (iconY < 0) {
                            iconY = 0;
                        }
                        playEffect(levelUpEffect, unit.x, unit.y - 1, 0, 0, 2, 50);
                        playEffect(levelUpSprite, iconX, iconY, 0, 0, 1, duration);
                    }
                    levelUpStep++;
                    if (levelUpStep >= 20) {
                        levelUpQueue.removeElement(unit);
                        levelUpStep = 0;
                        unit.exp = 100;
                        // On a player turn the turn-over check only runs once the last queued
                        // level-up has finished.
                        if (sideControl[currentSide] == 1 && levelUpQueue.isEmpty()) {
                            checkTurnOver();
                        }
                    }
                }
            } else if (!scriptRunning) {
                if (state == 2) {
                    // unit finished moving
                    if (this.selectedUnit.status != 1 && moveDone) {
                        Unit moved = this.selectedUnit;
                        Level self = this;
                        followedUnit = null;
                        self.fillMap(self.rangeMap, 0);
                        self.rangeFading = false;
                        if (self.sideControl[self.currentSide] == 1) {
                            self.actionStep = 1;
                            self.cursorAnimating = true;
                            self.cursor.setFrames(cursorFrames[0]);
                            self.state = 3;
                            self.showActionMenu(self.actionsFor(moved, (byte) 0));
                        } else if (self.sideControl[self.currentSide] == 0) {
                            self.aiStep = 4;
                            self.state = 0;
                        }
                    }
                } else if (sideControl[currentSide] == 0) {
                    // computer-controlled side
                    Level self = this;
                    // With a target, the AI marks the unit's range, switches to the aiming cursor
                    // and points at the target, then waits in step 5. Without one, the unit
                    // finishes and the next unit is picked.
                    if (aiStep == 4) {
                        if (self.aiTarget != null) {
                            self.aiStep = 5;
                            self.selectedUnit.markRange(self.rangeMap, self.selectedUnit.column, self.selectedUnit.row);
                            self.rangeShown = true;
                            self.rangeFading = true;
                            self.aiTime = self.timestamp;
                            if (self.aiTarget != null) {
                                self.cursor.setFrames(cursorFrames[1]);
                                self.moveCursorTo(self.aiTarget.column, self.aiTarget.row);
                            }
                        } else {
                            self.state = 0;
                            self.selectedUnit.finish();
                            self.selectedUnit = null;
                            self.aiStep = 0;
                        }
                        self.cursorAnimating = true;
                    } else if (self.aiStep == 5) {
                        // Attacks 500 ms after aiming, then hides the range overlay.
                        if (self.timestamp - self.aiTime >= 500L) {
                            if (self.aiTarget != null) {
                                self.startAttack(self.selectedUnit, self.aiTarget);
                            }
                            self.rangeFading = false;
                            self.rangeShown = false;
                        }
                    } else if (self.aiStep == 7) {
                        if (self.busyUnit == null) {
                            self.aiStep = 0;
                            self.state = 0;
                        }
                    } else if (self.aiStep == 6) {
                        if (self.timestamp - self.aiTime >= 1000L) {
                            self.aiTarget = null;
                            self.aiStep = 0;
                            self.state = 0;
                        }
                    } else if (self.aiStep != 2) {
                        if (self.aiStep == 3) {
                            // aiTime is reset on every scrolling tick, so the 100 ms wait in
                            // sub-step 1 counts from when scrolling completes.
                            if (self.aiMoveStep == 0) {
                                if (self.scrollToward(self.selectedUnit.x + 12, self.selectedUnit.y + 12)) {
                                    self.aiMoveStep = 1;
                                }
                                self.aiTime = self.timestamp;
                            } else if (self.aiMoveStep == 1) {
                                if (self.timestamp - self.aiTime >= 100L) {
                                    self.rangeFading = true;
                                    self.rangeShown = false;
                                    self.aiMoveStep = 2;
                                    self.state = 1;
                                    self.aiTime = self.timestamp;
                                }
                            } else if (self.aiMoveStep == 2) {
                                // After 200 ms the cursor jumps to the destination and the path is
                                // computed for display. After another 200 ms the path is cleared
                                // and the unit walks, with state 2 taking over.
                                if (self.timestamp - self.aiTime >= 200L) {
                                    self.cursorX = self.aiColumn;
                                    self.cursorY = self.aiRow;
                                    self.cursor.setPosition(self.aiColumn * 24, self.aiRow * 24);
                                    self.path = self.selectedUnit.findPath(self.selectedUnit.column, self.selectedUnit.row, self.cursorX, self.cursorY);
                                    self.aiMoveStep = 3;
                                    self.aiTime = self.timestamp;
                                }
                            } else if (self.aiMoveStep == 3 && self.timestamp - self.aiTime >= 200L) {
                                self.path = null;
                                self.selectedUnit.moveTo(self.aiColumn, self.aiRow, true);
                                self.aiStep = 2;
                                self.aiMoveStep = 0;
                                self.state = 2;
                            }
                        } else if (self.aiQueue.size() == 0) {
                            self.aiQueue = null;
                            self.endAiTurn();
                        } else {
                            // A unit that runAi left in aiUnit acts again; otherwise the queue
                            // head is taken. Targets are recomputed before every call, and the
                            // unit leaves the queue only when aiUnit ends up null.
                            Unit next;
                            if ((next = self.aiUnit) == null) {
                                next = (Unit) self.aiQueue.elementAt(0);
                            }
                            self.aiAttacked = false;
                            self.aiTargets = self.findTargets(-1, -1, (byte) 0);
                            self.runAi(next);
                            if (self.aiUnit == null) {
                                self.aiQueue.removeElement(next);
                            }
                        }
                    }
                } else if (acceptsInput()) {
                    // player-controlled side
                    if (softKeyFire && Strings.canvas.isPressed(Level.confirmKey)) {
                        Strings.canvas.press(16);
                        Strings.canvas.release(Level.confirmKey);
                    }
                    if (state != 5) {
                        if (state != 6 && state != 7) {
                            // Steps happen only every 150 ms and only once the sprite sits exactly
                            // on a tile. Left takes precedence over right and up over down.
                            // Coordinates are clamped to the map, yet a move is still recorded at
                            // an edge.
                            if (timestamp - lastCursorMove >= 150L && cursor.x % 24 == 0 && cursor.y % 24 == 0) {
                                if (!Strings.canvas.isHeld(4) && !Strings.canvas.isRepeating(4)) {
                                    if (Strings.canvas.isHeld(8) || Strings.canvas.isRepeating(8)) {
                                        if (cursorX < mapColumns - 1) {
                                            cursorX++;
                                        }
                                        cursorMoved = true;
                                        lastCursorMove = timestamp;
                                    }
                                } else {
                                    if (cursorX > 0) {
                                        cursorX--;
                                    }
                                    cursorMoved = true;
                                    lastCursorMove = timestamp;
                                }
                                if (!Strings.canvas.isHeld(1) && !Strings.canvas.isRepeating(1)) {
                                    if (Strings.canvas.isHeld(2) || Strings.canvas.isRepeating(2)) {
                                        if (cursorY < mapRows - 1) {
                                            cursorY++;
                                        }
                                        cursorMoved = true;
                                        lastCursorMove = timestamp;
                                    }
                                } else {
                                    if (cursorY > 0) {
                                        cursorY--;
                                    }
                                    cursorMoved = true;
                                    lastCursorMove = timestamp;
                                }
                                if (cursorMoved) {
                                    // While choosing a move, the path preview is only recomputed
                                    // for reachable tiles, so an unreachable tile keeps the last
                                    // path. In other states the hovered unit is refreshed.
                                    if (state == 1) {
                                        if (rangeMap[cursorX][cursorY] > 0) {
                                            path = this.selectedUnit.findPath(this.selectedUnit.column, this.selectedUnit.row, cursorX, cursorY);
                                        }
                                    } else {
                                        hoverUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    }
                                }
                                cursorMoved = false;
                            }
                            if (state == 1) {
                                // choosing where to move
                                if (Strings.canvas.isHeld(16) && this.selectedUnit != null && canMove) {
                                    Unit occupant = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    if (rangeMap[cursorX][cursorY] > 0 && (occupant == null || occupant == this.selectedUnit)) {
                                        previousColumn = this.selectedUnit.column;
                                        previousRow = this.selectedUnit.row;
                                        this.selectedUnit.moveTo(cursorX, cursorY, true);
                                        followedUnit = this.selectedUnit;
                                        cursorAnimating = false;
                                        rangeFading = false;
                                        path = null;
                                        actionMenu = null;
                                        cancelEnabled = false;
                                        softKeyFire = false;
                                        state = 2;
                                    }
                                    Strings.canvas.release(16);
                                }
                            } else if (state == 0) {
                                // Cycles to the next living unit of the current side. It starts at
                                // the leader, or after the hovered unit when that unit's kind is
                                // 6, and skips units whose status is 3. Example: with 4 units and
                                // the hovered one at index 3, the search starts at index 0. After
                                // sideUnitCounts tries it gives up, so the status is checked
                                // again.
                                if (Strings.canvas.isHeld(512)) {
                                    // jump to the next unit of the current side that is still alive
                                    int tries = 0;
                                    Unit unit = leaders[currentSide];
                                    if (hoverUnit != null && hoverUnit.kind == 6) {
                                        unit = sideUnits[currentSide][(hoverUnit.index + 1) % sideUnitCounts[currentSide]];
                                    }
                                    while (true) {
                                        tries++;
                                        if (tries >= sideUnitCounts[currentSide] || unit.status != 3) {
                                            break;
                                        }
                                        unit = sideUnits[currentSide][(unit.index + 1) % sideUnitCounts[currentSide]];
                                    }
                                    if (unit != null && unit.status != 3) {
                                        moveCursorTo(unit.column, unit.row);
                                        centerOn(unit.x + 12, unit.y + 12);
                                    }
                                } else if (Strings.canvas.isHeld(32)) {
                                    if (rangeShown) {
                                        fillMap(rangeMap, 0);
                                        rangeFading = false;
                                        rangeShown = false;
                                    } else {
                                        this.selectedUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                        if (this.selectedUnit != null) {
                                            fillMap(rangeMap, 0);
                                            this.selectedUnit.showRange(rangeMap);
                                            rangeShown = true;
                                            rangeFading = true;
                                        }
                                    }
                                    Strings.canvas.release(32);
                                } else if (Strings.canvas.isHeld(16) || Strings.canvas.isHeld(Level.confirmKey)) {
                                    // Only an idle (status 0) unit of the current side opens its
                                    // menus: the action menu when it has more than one action,
                                    // otherwise the unit menu directly. Any other tile opens the
                                    // system menu.
                                    this.selectedUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    if (this.selectedUnit != null && this.selectedUnit.status == 0 && this.selectedUnit.side == currentSide) {
                                        byte[] actions;
                                        if ((actions = actionsFor(this.selectedUnit, (byte) 1)).length > 1) {
                                            showActionMenu(actions);
                                        } else {
                                            multiAction = false;
                                            showUnitMenu(this.selectedUnit);
                                        }
                                    } else {
                                        this.selectedUnit = null;
                                        openSystemMenu(this);
                                    }
                                    Strings.canvas.clear();
                                }
                            }
                        } else {
                            // choosing a target
                            if (!Strings.canvas.isHeld(4) && !Strings.canvas.isHeld(1)) {
                                if (Strings.canvas.isHeld(8) || Strings.canvas.isHeld(2)) {
                                    targetIndex++;
                                    if (targetIndex >= targets.length) {
                                        targetIndex = 0;
                                    }
                                    Strings.canvas.release(8);
                                    Strings.canvas.release(2);
                                    cursorMoved = true;
                                }
                            } else {
                                targetIndex--;
                                if (targetIndex < 0) {
                                    targetIndex = targets.length - 1;
                                }
                                Strings.canvas.release(4);
                                Strings.canvas.release(1);
                                cursorMoved = true;
                            }
                            moveCursorTo(targets[targetIndex].column, targets[targetIndex].row);
                            if (cursorMoved) {
                                hoverUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                            }
                            // Only state 6 starts an attack, but both 6 and 7 close the selection
                            // and disable cancel.
                            if (Strings.canvas.isHeld(16)) {
                                if (state == 6) {
                                    startAttack(this.selectedUnit, targets[targetIndex]);
                                }
                                actionMenu = null;
                                rangeFading = false;
                                rangeShown = false;
                                cancelEnabled = false;
                                softKeyFire = false;
                            }
                            cursorMoved = false;
                        }
                    }
                }
            }
        } else if (turnBannerState != 1 && (state != 14 || turnBannerState == 2)) {
            if (turnBannerState == 0) {
                bannerActive = true;
                bannerFrame = 0;
                bannerTimer = -7;
            } else if (turnBannerState == 2) {
                if (state == 14) {
                    viewHeight = height;
                    viewWidth = width;
                    leaveTo((Strings) null);
                    return;
                }
                if (state == 10 && stage <= 10) {
                    loadStage(stage);
                    startStage();
                    state = 0;
                } else {
                    state = 0;
                    setMode(nextMode);
                }
            }
        } else {
            if (state == 10) {
                stage++;
            }
            turnBannerState = 2;
        }
        // Every unit is updated each tick after the state logic, using the size read before the
        // loop.
        int count = units.size();
        for (int i4 = 0; i4 < count; i4++) {
            ((Unit) units.elementAt(i4)).update();
        }
        Level self = this;
        // The camera aims at the centre of the followed unit or cursor tile, 12 pixels being half
        // of a 24-pixel tile.
        if (followedUnit == null) {
            self.followPoint(self.cursor.x + 12, self.cursor.y + 12);
        } else {
            self.followPoint(self.followedUnit.x + 12, self.followedUnit.y + 12);
        }
        // Cancel during a move choice returns the cursor to the unit and deselects it. During a
        // target choice it restores the earlier state and shows the action menu again.
        if (cancelEnabled && Strings.canvas.isPressed(Level.cancelKey)) {
            if (state == 1) {
                state = 0;
                fillMap(rangeMap, 0);
                path = null;
                cursor.setFrames(cursorFrames[0]);
                moveCursorTo(this.selectedUnit.column, this.selectedUnit.row);
                this.selectedUnit = null;
            } else if (state == 6 || state == 7) {
                state = previousState;
                fillMap(rangeMap, 0);
                cursor.setFrames(cursorFrames[0]);
                moveCursorTo(this.selectedUnit.column, this.selectedUnit.row);
                Strings.canvas.show(actionMenu);
            }
            rangeFading = false;
            rangeShown = false;
            Strings.canvas.release(Level.cancelKey);
            cancelEnabled = false;
            softKeyFire = false;
        }
        // Walks backwards so that removing a finished effect does not skip the next one.
        for (int i4 = effects.size() - 1; i4 >= 0; i4--) {
            Sprite effect;
            (effect = (Sprite) effects.elementAt(i4)).update();
            if (!effect.visible) {
                effects.removeElement(effect);
            }
        }
        // Effects started during this tick join the list only now, so they are first updated on
        // the next tick.
        int pendingCount = pendingEffects.size();
        for (int i4 = 0; i4 < pendingCount; i4++) {
            effects.addElement(pendingEffects.elementAt(i4));
        }
        pendingEffects.removeAllElements();
    }
}
