/*
 * Builds the main game screen and loads everything it needs. Static and constructor code fill
 * localized text tables from Strings.lookupString ids. initialize() then loads shared resources,
 * menu sprites, sound settings and save-slot summaries. loadSprites() loads the battle sprites
 * once. Both report each step through setLoadProgress, which stores the percentage in loadPercent
 * and repaints at once. screenMode is set to 4 by the constructor, 20 by initialize() and 1 by
 * loadSprites(), and onKey only accepts digits while it is 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Strings, from which it inherits lookupString, fillPlaceholder, screenWidth, screenHeight
 * and the game reference used below.
 */
public final class Level extends Strings {
    /**
     * Height of the bottom terrain panel; it also sets iconPad, (32 - 24) >> 1 = 4.
     */
    private static byte panelHeight = 32;
    /**
     * Width used when wrapping dialog text; viewHeight is the matching height limit, and dialog
     * parts are laid out by subtracting used heights from it.
     */
    public int viewWidth;
    // 屏幕宽度
    /**
     * Passed as the height argument to every createMessage call in this class.
     */
    /**
     * Visible map height in pixels; state 21 reduces it by slideOffset, and state 14 resets it to
     * the full height before leaving.
     */
    public int viewHeight;
    /**
     * Horizontal offset for dialog children, and the wrap width of the sound name in the sound
     * dialog.
     */
    /**
     * Horizontal pixel band at each map edge: a cursor target x below it clears terrainPanelAtLeft and
     * grows panelOffset, and one beyond pixelWidth minus it sets terrainPanelAtLeft and shrinks
     * panelOffset.
     */
    private int halfViewWidth;
    private int halfViewHeight;
    // 屏幕高度
    /**
     * Always the first byte of a save record.
     */
    /**
     * Read from a save and reset to 0 for a new game; a restored value of 0 sets playerInputEnabled once
     * loading ends.
     */
    /**
     * When 1, state 11 leaves as soon as the banner has finished, without waiting 3000 ms or for a
     * key.
     */
    private byte mode;
    /**
     * Accepted as confirmation alongside key 16; while softKeyFire is set, a press of it is turned
     * into a press of 16.
     */
    /**
     * confirmKey and cancelKey serve as the side codes for drawSoftKeyButton: 1024 anchors a button
     * frame on the left, 2048 on the right.
     */
    /**
     * These are static, so every instance shares one pair of values; runScriptStep and the helpers below
     * never read them.
     */
    /**
     * Both of these are public, static and not final, so any code can change them, and every Level
     * sees the change.
     */
    public static int confirmKey = 1024;
    public static int cancelKey = 2048;
    private String[] menuLabels;
    // 主菜单项文字（5 项）
    private String[] menuTexts;
    // 选项菜单文字
    public Sprite2 iconSprite;
    public static String[] itemNames;
    public static String[] attackTypeNames;
    private static String[] itemDescriptions;
    /**
     * Indexed by the shop cursor and subtracted from gold[currentSide] on a purchase, so each entry
     * acts as an item price.
     */
    public static short[] itemPrices = { 20, 0x32 };
    private String[] mainMenuLabels;
    private String[] onOffLabels;
    /**
     * Frame-index sequences for sprites; loadSprites gives row 0 ({0, 1}) to cursorSprite and row 3
     * ({5}) to cursorCopy.
     */
    /**
     * Index 0 is set on cursorSprite when a fight starts or ends, and index 2 when a unit starts
     * moving.
     */
    /**
     * Cursor frame sets: index 0 for normal selection, index 1 while the computer side points at
     * its attack target.
     */
    private static byte[][] animFrames = { { 0, 1 }, { 2, 3, 4 }, { 0, 1 }, { 5 } };
    /**
     * Time of the last cursor animation frame; frames advance every 200 ms, which is every fourth
     * tick.
     */
    private long cursorFrameTime;
    /**
     * Time of the last tile step, so a held direction moves the cursor at most once per 150 ms.
     */
    private long lastCursorMove;
    // 帧序列集合
    /**
     * Indexed by a team color number to tint a save description in the record view.
     */
    /**
     * Indexed by a save slot's recordSlotColors value to colour that slot's header text.
     */
    /**
     * Indexed through sideColorIndex[side] to tint the turn-start popup.
     */
    private static int[] colorPalette = { 10526880, 7865105, 136540, 39473, 16754 };
    private Sprite2[] manTiles;
    /**
     * terrainDefense and terrainMoveCost are parallel tables of 21 entries each, the same count as terrainNames.
     */
    // score bonus per terrain type
    public static final byte[] terrainDefense = { 0, 0, 0, 0, 2, 0, 0, 1, 1, 1, 0, 0, 0, 0, 3, 0, 2, 3, 3, 2, 2 };
    public static final byte[] terrainMoveCost = { 1, 1, 1, 100, 2, 100, 100, 2, 2, 2, 100, 100, 1, 100, 2, 100, 100, 3, 2, 2, 5 };
    private int menuTop;
    // 颜色表
    public Sprite[] minimapTiles;
    /**
     * Filled in the constructor with one row per terrain sheet: row 0 has 44 entries, matching the
     * 44 frames of map0 in mapFrames[0], and row 1 has 58, matching map1 in mapFrames[1]. A tile frame
     * index is only valid in the row of its own sheet.
     */
    private byte[][] tileTerrainTypes;
    private String[] terrainNames;
    /**
     * Set by loadLevel to mapWidth * 24. A 15-wide map gives 360 and a 20-wide map gives 480.
     */
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Pixel offset added to every map coordinate when drawing; it is zero or negative when the map
     * is wider than the viewport and positive when a small map is centred.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set per level to the number of entries in each layout row. Levels 9 and 10, and any level
     * number with no case, leave the previous value in place.
     */
    public int mapWidth;
    /**
     * Set per level to the number of rows in the layout table. Like mapWidth, levels 9 and 10
     * carry it over from the previous load.
     */
    public int mapHeight;
    /**
     * Two frame arrays of 24x24 map tiles, set by loadSprites; mapFrames[0] comes from map0 and
     * mapFrames[1] from map1.
     */
    private Sprite[][] mapFrames;
    /**
     * Set to 1 at the start of stages 1 and 2, to 0 at the start of stage 3, and to the argument
     * of beginRound. Stage 0 changes it only through beginRound.
     */
    private int tilesetIndex;
    private Sprite2 cursorSprite;
    private Sprite2 cursorCopy;
    public Sprite2 arrowSprite;
    public Sprite2 scrollArrowSprite;
    public Sprite2 buttonsSprite;
    public Sprite2 frameSprite;
    private Sprite2 smokeSprite;
    private Sprite2 defeatEffectSprite;
    private Sprite2 effectNormal;
    private Sprite2 addHpSprite;
    private Sprite2 effectAlt;
    /**
     * Tile coordinates of the cursor; the cursor sprite slides toward cursorX * 24, cursorY * 24
     * at 8 pixels per tick.
     */
    public int cursorX;
    // 光标所在的瓦片 X 坐标
    public int cursorY;
    // 光标所在的瓦片 Y 坐标
    /**
     * Per-tile bytes; the cells named by spawnPoints are restored one byte each from a save, and the
     * whole table is drawn by the map panel.
     */
    /**
     * One row per map line of tile codes for the current level; it is replaced on every load.
     */
    /**
     * Indexed [column][row]; values above 89 are overlay tiles drawn over a base tile.
     */
    /**
     * Holds mapHeight rows of mapWidth bytes each; level 4, for example, has 20 rows of 20. It is
     * replaced on every load except levels 9 and 10.
     */
    private byte[][] layoutTable;
    /**
     * Small state code: 0 returns to normal play, unitActionMenu acts only while it is 3, and
     * choosing a target sets it to 6 after copying the old value into stateBeforeTargeting.
     */
    /**
     * Main sub-state: 0 idle, 1 choosing a move tile, 2 unit moving, 6 or 7 choosing a target, 8
     * turn start, 13 attack exchange, 21 slide panel, and 10, 11, 14, 20 banner or exit states.
     */
    /**
     * The values written here are 10, 11, 14, 20 and 21. While it holds 11, runScriptStep skips the
     * check over grid row 0 that can abandon the script.
     */
    private byte state;
    /**
     * State to return to when a target choice in state 6 or 7 is cancelled.
     */
    private byte stateBeforeTargeting;
    /**
     * completeStage copies this into animStart when the script ends.
     */
    public long timestamp;
    // 当前游戏时间戳
    /**
     * This is separate from the lvl passed to loadLevel. It picks the enemy-table row in
     * buildActionList and decides whether loadLevel takes a new snapshot.
     */
    /**
     * Current stage, used to index cutsceneEndSteps; it is incremented when a state-10 banner
     * completes.
     */
    /**
     * Chooses which script runScriptStep follows. Only 0, 1, 2 and 3 have scripts; stage 9 appears only
     * in the abandon check.
     */
    private int stage;
    /**
     * Position in targets, wrapped at both ends when stepping.
     */
    private int targetIndex;
    private Unit[] targetCandidates;
    private Unit selectedUnit;
    private int moveOriginX;
    private int moveOriginY;
    // 当前关卡编号
    /**
     * Scratch grid that is cleared and then marked with a unit's reach or attack range.
     */
    /**
     * Indexed [column][row]; a positive entry marks a tile the selected unit may move to.
     */
    /**
     * Same [column][row] indexing as layoutTable; a positive value gets the alphaSprite overlay on
     * that tile.
     */
    /**
     * planMove zeroes this grid and lets the planned unit mark it; only tiles holding a positive
     * value are considered as destinations.
     */
    /**
     * Allocated again on every load. The first index runs over mapWidth and the second over
     * mapHeight, which is the opposite nesting from the layout literals. Every map shown is
     * square, so both orders have the same extent.
     */
    public byte[][] rangeGrid;
    // 地图格子的属性标记
    private boolean rangeGridShown;
    private boolean attackRangeShown;
    /**
     * Set true by handOverToPlayer and by the steps that release a wave. It is set false again once
     * the awaited condition is met, always beside playerInputEnabled except at stage 3 step 136, which sets
     * only playerInputEnabled.
     */
    private boolean cursorAndHudShown;
    /**
     * When true, loadLevel skips starting the banner state at its end. All other steps of the load
     * still run.
     */
    private boolean inRestore;
    /**
     * Holds Unit objects; saveState stores its size as a single byte.
     */
    /**
     * Holds Unit objects, which the map view draws each frame.
     */
    /**
     * Emptied by beginRound, so each round starts with no queued messages.
     */
    public Vector mapUnits;
    /**
     * Each element is a short[] {tileX, tileY}, one per path step in order; it is null when no path
     * is shown.
     */
    private Vector movePath;
    /**
     * 0 until the turn-start popup has been shown for the current state-8 visit, then 1; reset to
     * 0 on the following tick.
     */
    private int turnPopupShown;
    private long animStart;
    // 地图上的单位列表
    /**
     * On load, the second stored value is used as the side count: it sizes grid and unitCounts and
     * bounds the per-side restore loop.
     */
    // number of sides taking turns
    private byte sideCount;
    private byte[] scratchBuffer;
    public byte[] sideColorIndex;
    public byte[] sideAllianceIds;
    private byte currentSide;
    // 当前行动方的 team
    /**
     * beginRound resets it to 0. Stage 1 step 16 waits for it to pass 2, stage 2 step 31 waits for
     * it to pass 6, and in stage 9 a value above 30 after step 10 abandons the script.
     */
    private short turnNumber;
    /**
     * One leader unit per side, or null. It drives the camera position and cursorHistory.
     */
    /**
     * Stage 0 steps 54, 66 and 76 fill slots 0 and 1, and stage 3 step 60 fills slot 0 only. The
     * array must already exist with at least two slots before those steps run.
     */
    /**
     * Only slot 0 is written here, and loadLevel never allocates this array, so it must already
     * have at least one slot before level 2 or any level from 5 up is loaded. Levels 0, 1, 3 and 4
     * leave slot 0 as it was.
     */
    private Unit[] sideLeaders;
    // 每个 team 的大将
    /**
     * runScriptStep reads only row 0, and only its first unitCounts[0] entries.
     */
    public Unit[][] sideUnits;
    public int[] unitCounts;
    /**
     * Gold per side, indexed by currentSide when buying.
     */
    public int[] gold;
    // 每个 team 累计金钱
    /**
     * Last cursor tile per side as {x, y}; after a load the cursor and view jump to the currentSide
     * entry.
     */
    /**
     * Last cursor tile per side, as {x, y}, seeded from the leaders on load.
     */
    /**
     * Indexed by side; entry 0 holds the saved cursor x and entry 1 the saved cursor y, written in
     * nextTurn before the side changes.
     */
    private byte[][] cursorHistory;
    // 每个 team 光标上次所在位置
    /**
     * A value of 0 makes beginFight and finishFight start the AI timer with aiStep 6; 1 lets
     * finishFight run the victory check.
     */
    /**
     * Per side: when the entry for the current side is 0, loadLevel sorts units by priority.
     */
    /**
     * Per side: 1 means the side is moved by player keys, 0 means it is run by the AI steps.
     */
    /**
     * Per side: a value of 1 makes the side player-driven (cursor restored, playerMoveStep,
     * turnNumber counted), while 0 sends it through buildAiQueue.
     */
    private byte[] sidePlayerControlled;
    // 每个 team 是否为 AI 控制（0=AI, 1=玩家）
    private MenuPanel unitActionMenu;
    /**
     * Sprites updated every tick and dropped once they turn invisible.
     */
    /**
     * Holds Sprite2 effects, drawn in map space above the units and cursor.
     */
    private Vector effects;
    /**
     * Effects started during a tick; they wait here so that effects is not extended while it is
     * being walked, and are merged at the end of update.
     */
    private Vector pendingEffects;
    // 动画精灵列表
    /**
     * Unit that has died and is removed 300 ms after fightEndTime, once its tile is in view.
     */
    private Unit fallenUnit;
    private Unit targetUnit;
    private long fightEndTime;
    /**
     * While non-null, AI step 7 waits instead of returning to state 0.
     */
    private Unit busyUnit;
    // 战斗结束时的时间戳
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
    /**
     * Selects render's screen: 4 progress bar, 3 text page, 20 prompt; any other non-zero value
     * allows the map view, and 1 also enables the bottom-left button.
     */
    /**
     * runScriptStep runs script steps only while this equals 1; any other value freezes the script
     * without losing its place.
     */
    private byte screenMode;
    private int loadingStep;
    /**
     * Set true only by the scriptAbandoned branch of runScriptStep, together with screenWipeStep 0 and state 11.
     */
    private boolean screenWipeActive;
    private int screenWipeStep;
    /**
     * 0 applies the first hit, 1 waits 800 ms and then counter-attacks or ends, and 2 waits
     * another 800 ms and ends.
     */
    private int attackStep;
    private long attackTime;
    private Unit attacker;
    private Unit defender;
    private boolean cursorMoved;
    private boolean isLoading;
    private MenuPanel helpDialog;
    private MenuPanel helpTopicList;
    private MenuPanel helpTextBox;
    /**
     * Screen that handOverToPlayer puts in place, with key 0 enabled and key 1 disabled.
     */
    private MenuPanel objectivePanel;
    private int difficulty2;
    private boolean paused;
    /**
     * Set to 1 once state 11 has called showMainMenu, so that it leaves only once.
     */
    private int endScreenDialogShown;
    /**
     * Each entry is {column, row} of a spot where a spawn effect may appear.
     */
    private byte[][] spawnPoints;
    private byte[][] attackRanges;
    public Sprite backgroundA;
    public Sprite backgroundB;
    private Sprite[] icons;
    private Unit hoverUnit;
    private Sprite2 hudIcons;
    public Sprite2 hudIconsSmall;
    private boolean playerInputEnabled;
    private int panelOffset;
    public Sprite2 miniIcons;
    private Sprite2[] spawnEffects;
    public Sprite2 b_smokeSprite;
    private MenuPanel soundDialog;
    private MenuPanel soundOnOffList;
    private Sprite2 alphaSprite;
    /**
     * Set to -7 each time a level is loaded outside a restore.
     */
    private int revealWipeColumn;
    /**
     * Set to true together with revealWipeColumn and roundLoaded at the end of a non-restore load.
     * Nothing shown here clears it.
     */
    private boolean revealWipeVisible;
    /**
     * Set true by a step shortly after most scheduled moves and never cleared in this class.
     */
    private boolean revealWipeRunning;
    private boolean showPath;
    /**
     * finishFight adds each surviving fighter whose levelUp returned true; the victory check
     * only runs while this is empty.
     */
    /**
     * Units waiting to play the level-up animation; only the front one plays, and the others wait.
     */
    private Vector levelUpQueue;
    private Sprite2 levelUpSprite;
    private Sprite2 levelUpEffectSprite;
    /**
     * Tick counter for the front level-up: 0 moves the cursor, 1 to 5 spawn effects, and 20
     * finishes.
     */
    private int levelUpStep;
    private MenuPanel shopDialog;
    private MenuPanel shopItemList;
    private MenuPanel shopItemText;
    private MenuPanel itemUseDialog;
    private MenuPanel itemUseHeader;
    private MenuPanel itemUseList;
    private MenuPanel itemUseText;
    private Sprite2 arrowIconSprite;
    private Unit shopUnit;
    private int pageIndex;
    private String headerText;
    private String[] recordSlotLabels;
    // 各存档记录的描述文字
    /**
     * -1 means the record has no color, and buildRecordView then skips the palette lookup.
     */
    /**
     * One entry per save slot; -1 marks an empty slot, which is saved into without a confirmation.
     */
    private byte[] recordSlotColors;
    private MenuPanel loadGameDialog;
    private MenuPanel saveGameDialog;
    // 各存档记录的颜色编号
    private MenuPanel recordSlotList;
    private MenuPanel recordSlotText;
    private MenuPanel exitDialog;
    private MenuPanel endTurnPrompt;
    private MenuPanel overwritePrompt;
    private int loadPercent;
    /**
     * Digit strings matched by onKey; index 0 acts on the stage counter and index 1
     * adds gold.
     */
    private static String[] cheatCodes = { "14281428", "18241824" };
    /**
     * Per stage, entry 0 and entry 1 are script indices at which finishSlide resumes.
     */
    private byte[][] cutsceneEndSteps;
    /**
     * Digits typed so far toward a code; onKey replaces it with an empty buffer once it
     * stops being a prefix of any code.
     */
    private StringBuffer cheatBuffer;
    private static String[] levelNames;
    /**
     * Unit the camera follows while it walks; when null the camera follows the cursor.
     */
    private Unit followedUnit;
    /**
     * Set to 12 by stage 3 step 2 and by every handOverToPlayer call.
     */
    private int maxScrollStep;
    private int minScrollStep;
    private boolean cameraSettled;
    /**
     * Reload value of textScrollY, so a new dialog line appears every textLineHeight + 1 ticks.
     */
    private int textLineHeight;
    private int textScrollY;
    private int textVisibleLines;
    private int textTopLine;
    private int shakeTimer;
    private Sprite dialog;
    public Sprite2 wenziSprite;
    public Sprite logoFrame;
    private String[] dialogLines;
    private boolean dialogDone;
    private byte modeBeforeText;
    private int textStartMode;
    private int textEndMode;
    private int rowCount;
    private int statsBarHeight;
    private int pathThickness;
    private int pathHalfThickness;
    // AI move priority per unit type, lower moves first
    private static byte[] aiMovePriority = { 0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    /**
     * AI progress for the current unit: 3 moves, 4 decides on an attack, 5 attacks after 500 ms, 6
     * pauses 1000 ms, 7 waits for busyUnit, and other values pick the next unit.
     */
    /**
     * planMove leaves this at 0 when a blocking unit must move first, and at 3 when the chosen
     * move is ready.
     */
    private byte aiStep;
    private int aiColumn;
    private int aiRow;
    /**
     * Outputs of planMove: the best tile and target found, both reset whenever a better score
     * appears.
     */
    private Unit aiTarget;
    private Unit blockingUnit;
    private Unit bestAltTarget;
    /**
     * Sub-steps of AI step 3: scroll, reveal the range, place the cursor and path, then move.
     */
    private int aiMoveStep;
    // AI 状态机
    private long aiTime;
    private int[] blinkSteps;
    private int damageIndex;
    /**
     * AI units still to act this turn; a unit stays queued while planMove leaves it in blockingUnit.
     */
    private Vector aiQueue;
    /**
     * Countdown between script steps, consumed at the top of runScriptStep. A value of n delays the next
     * step by n - 1 calls.
     */
    private int scriptDelay;
    /**
     * Screen shown at step 1 of every stage; handOverToPlayer sets this reference to null.
     */
    private MenuPanel stageTitleMessage;
    // AI 开始时间戳
    /**
     * Current step of the stage script; -1 after completeStage, which stops runScriptStep for good. Steps
     * usually advance by one, but several jump, so the numbers are labels rather than a strict
     * order.
     */
    /**
     * Rewound to 0 by triggerDefeat. loadLevel does not touch it.
     */
    private int actionIndex;
    private boolean scriptDelaySet;
    /**
     * When true, runScriptStep ignores the stage scripts and only runs the one-off branch at its top.
     */
    /**
     * Set to true by triggerDefeat. loadLevel leaves it unchanged.
     */
    private boolean scriptAbandoned;
    /**
     * Tile the script is waiting to reach, set by panToTile; -1 in waitTileX means no target is
     * pending.
     */
    private int waitTileX;
    private int waitTileY;
    /**
     * Banner sequence for states 10, 14 and 20: 0 starts the banner, 1 means the banner is done,
     * and 2 performs the exit or stage change.
     */
    /**
     * Zeroed by completeStage, beginRound and stage 3 step 137.
     */
    private int turnBannerState;
    private boolean shakeActive;
    private long shakeDuration;
    private long shakeStartTime;
    private MenuPanel confirmBox;
    private MenuPanel infoBox;
    /**
     * beginRound clears roundLoaded, and the step after each beginRound waits until it turns true
     * again.
     */
    private boolean terrainPanelAtLeft;
    private int panelTick;
    private Unit infoUnit;
    private boolean infoVisible;
    /**
     * Slide-in offset of the unit info panel: it shrinks toward 0 while a unit is under the cursor
     * and grows until the panel hides.
     */
    private int infoOffset;
    private int infoTick;
    private Unit[] targetUnits;
    private boolean playerThreatened;
    private String infoName;
    private int infoType;
    private int infoLevel;
    private byte infoSide;
    private byte infoHp;
    private Sprite infoSprite;
    /**
     * Set to true at the end of a non-restore load. Nothing shown here clears it.
     */
    private boolean roundLoaded;
    /**
     * Assigned right after each beginRound call, with a different value from 0 to 10 for each
     * round.
     */
    private byte pendingRound;
    public Sprite2 menuEdgeSprite;
    private MenuPanel scriptPanel;
    private boolean playerMoveEnabled;
    private MenuPanel attackTypeList;
    private MenuPanel attackTypeDialog;
    public Sprite xiaoshouFrame;
    private Sprite enemyIcon;
    /**
     * Reset to seven zero bytes for a new game, and read back from a save one byte per element, so
     * the save length follows the array's current length.
     */
    /**
     * visitedFlags is indexed through visitIds[row][column]. visitTileYs[row] holds the cursorY
     * values that select a column. The rows are chosen by stage.
     */
    private byte[] visitedFlags;
    private byte[][] visitTileYs;
    /**
     * Row chosen from the stage, column from visitColumn; the value indexes both visitedFlags and
     * visitScriptSteps.
     */
    private byte[][] visitIds;
    private byte[] visitScriptSteps;
    /**
     * This is -1 when no column in visitTileYs matched the cursor row.
     */
    private byte visitColumn;
    private int delayFrames;
    private byte fadeStep;
    private boolean enemyAlive;
    /**
     * Stats snapshot with eight ints per unit. It survives across loads, and a new snapshot
     * replaces it only when units exist and stage is not 8.
     */
    private int[][] savedPieceStats;
    private int textBottomY;
    /**
     * These four unit references are set per level by loadLevel and are null for any level that
     * does not create them.
     */
    /**
     * Reassigned by several steps through Unit.create. Later steps move or remove whichever unit
     * it holds at that moment.
     */
    /**
     * scriptActorA, scriptActorB, scriptActorC and scriptActorD are set to null at the start of every
     * load. Only the levels that need them fill them in; level 4 fills none.
     */
    private Unit scriptActorA;
    private Unit scriptActorB;
    private Unit scriptActorC;
    private Unit scriptActorD;
    /**
     * 0 while the panel slides open, 1 once it is fully open and waiting for key 32 or closing.
     */
    /**
     * Zeroed at stage 0 step 3. Stage 0 steps 14, 23, 38, 49, 60, 72 and 85 start a round only
     * while it is 0; this class writes it nowhere else.
     */
    public int slidePhase;
    private int slideOffset;
    private boolean slideClosing;
    private Sprite2 pointMarker;
    private boolean pointMarkerShown;
    private int hudY;
    public static String[] unitNames;

    static {
        // Runs once when the class loads, so these shared tables exist before any Level is built.
        // The ids read here form one block: 53 and 54 for choices, 55 and 56 for prompts, 57 to 63
        // for info, 64 to 89 for unitNames and 90 to 100 for levelNames.
        itemNames = new String[2];
        itemNames[0] = Strings.lookupString(53);
        itemNames[1] = Strings.lookupString(54);

        attackTypeNames = new String[7];
        attackTypeNames[0] = Strings.lookupString(57);
        attackTypeNames[1] = Strings.lookupString(58);
        attackTypeNames[2] = Strings.lookupString(59);
        attackTypeNames[3] = Strings.lookupString(60);
        attackTypeNames[4] = Strings.lookupString(61);
        attackTypeNames[5] = Strings.lookupString(62);
        attackTypeNames[6] = Strings.lookupString(63);

        itemDescriptions = new String[2];
        itemDescriptions[0] = Strings.lookupString(55);
        itemDescriptions[1] = Strings.lookupString(56);

        levelNames = new String[11];
        levelNames[0] = Strings.lookupString(90);
        levelNames[1] = Strings.lookupString(91);
        levelNames[2] = Strings.lookupString(92);
        levelNames[3] = Strings.lookupString(93);
        levelNames[4] = Strings.lookupString(94);
        levelNames[5] = Strings.lookupString(95);
        levelNames[6] = Strings.lookupString(96);
        levelNames[7] = Strings.lookupString(97);
        levelNames[8] = Strings.lookupString(98);
        levelNames[9] = Strings.lookupString(99);
        levelNames[10] = Strings.lookupString(100);

        unitNames = new String[26];
        // Example: i = 0 reads id 64 and i = 25 reads id 89, just below the first level-name id
        // 90.
        for (int i = 0; i < 26; i++) {
            unitNames[i] = Strings.lookupString(i + 64);
        }
    }

    /**
     * Loads menu-level resources in a fixed order and reports progress from 0 up to 0x64 (100) as
     * it goes. It then reads sound flags and fills the three save-slot labels, and ends by setting
     * screenMode to 20. Any IOException from the sprite loads is passed on to the caller.
     */
    public final void initialize() throws IOException {
        setLoadProgress(0);

        // Game.loadResources runs first; every later step depends on the shared data it sets up.
        Game.loadResources();
        setLoadProgress(19);

        logoFrame = new Sprite("logobg", true);

        setLoadProgress(0x16);

        // Registers this screen as the static host for MenuPanel before any panel work is done.
        MenuPanel.host = this;
        setLoadProgress(0x1e);

        Game.initGlyphSets();
        setLoadProgress(0x20);
        Game.initPlayers();
        // Each track advances progress by one from 0x20, so track i reports 0x20 + i.
        for (int i = 0; i < Game.trackNames.length; i++) {
            Game.loadTrack(i);

            setLoadProgress(i + 0x20);
        }
        hudIcons = new Sprite2("hud_icons", (byte) 3, (byte) 0, (byte) 13, (byte) 16, true);

        setLoadProgress(0x26);

        hudIconsSmall = new Sprite2("hud_icons_2", (byte) 2, (byte) 0, (byte) 11, (byte) 11, true);

        setLoadProgress(0x28);

        scrollArrowSprite = new Sprite2("arrow", (byte) 2, (byte) 2, (byte) 14, (byte) 8, true);

        setLoadProgress(0x2a);

        arrowSprite = new Sprite2("side_arrow", (byte) 2, (byte) 2, (byte) 8, (byte) 14, true);

        setLoadProgress(0x2c);

        buttonsSprite = new Sprite2("buttons", (byte) 4, (byte) 2, (byte) 14, (byte) 12, true);

        setLoadProgress(0x2e);

        frameSprite = new Sprite2("menub", (byte) 8, (byte) 2, (byte) 11, (byte) 8, true);

        setLoadProgress(0x30);

        backgroundA = new Sprite("menuBG0", true);
        backgroundB = new Sprite("menuBG1", true);

        setLoadProgress(0x32);

        setLoadProgress(0x34);

        // Only the frame array of the menuWord sheet is kept; the Sprite2 wrapper itself is not
        // stored.
        icons = new Sprite2("menuWord", (byte) 12, (byte) 2, (byte) 29, (byte) 11, true).frames;

        setLoadProgress(0x36);

        alphaSprite = new Sprite2("alpha", (byte) 2, (byte) 0, (byte) 24, (byte) 24, true);

        setLoadProgress(0x38);

        wenziSprite = new Sprite2("wenzi", (byte) 6, (byte) 2, (byte) 49, (byte) 13, true);

        setLoadProgress(0x3a);

        setLoadProgress(0x3e);
        setLoadProgress(0x40);

        // As with icons, only the 19 frames of the sheet are kept, as slots.
        minimapTiles = new Sprite2("m", (byte) 19, (byte) 0, (byte) 10, (byte) 10, true).frames;

        setLoadProgress(0x46);

        miniIcons = new Sprite2("mini_icons", (byte) 4, (byte) 2, (byte) 10, (byte) 10, true);

        setLoadProgress(0x48);

        menuTop = 0x28;
        viewWidth = screenWidth;
        viewHeight = screenHeight;

        // Half of the screen size by shift; for example a width of 176 gives halfViewWidth 88.
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        // rows of 16 pixels needed to cover the screen height, rounded up
        delayFrames = viewHeight >> 4;
        // Example: a height of 208 gives 13 with no remainder and stays 13, while 220 also gives
        // 13, but 13 << 4 = 208 < 220, so it becomes 14.
        if (delayFrames << 4 < viewHeight) {
            delayFrames++;
        }
        loadingStep = 0;
        try {
            // The low three bits of the first byte of settings record 0 switch the three sound
            // flags. For example, b[0] = 5 (binary 101) gives true, false, true. If the record is
            // missing or unreadable, the exception is swallowed and the flags keep their earlier
            // values.
            byte[] b = Game.loadRecord("settings", 0);
            for (int i = 0; i < 3; i++) {
                Game.soundEnabled[i] = (b[0] & (1 << i)) != 0;
            }
        } catch (Exception e) {
        }

        setLoadProgress(0x4a);

        try {
            // Any failure reading settings record 1 is ignored, so startup continues without it.
            Game.loadRecord("settings", 1);
        } catch (Exception e) {
        }
        setLoadProgress(0x4c);

        setLoadProgress(0x54);
        recordSlotLabels = new String[3];

        // -1 marks a slot with no save; a filled slot gets the side colour byte read from its record.
        recordSlotColors = new byte[3];
        for (int i = 0; i < 3; i++) {
            recordSlotColors[i] = -1;
            byte[] t = null;
            try {
                // A missing or unreadable record leaves t null, which is then treated the same as
                // an empty one.
                t = Game.loadRecord("save", i);
            } catch (Exception e) {
            }
            if (t == null || t.length == 0) {
                // An empty slot shows string 0x15 (21) with a blank line above and below, so the
                // label has the same three-line shape as a filled one.
                recordSlotLabels[i] = "\n " + Strings.lookupString(0x15) + "\n ";
            } else {
                // Reads only the leading fields of a save record: one skipped byte, the stage
                // byte, two skipped bytes, the side colour byte, and a signed short for the turn. The
                // rest of the record is not read here.
                DataInputStream s = new DataInputStream(new ByteArrayInputStream(t));
                s.readByte();

                int stage = s.readByte();

                s.readByte();

                s.readByte();

                int sideColor = s.readByte();

                int turn = s.readShort();

                s.close();

                recordSlotColors[i] = (byte) sideColor;
                // The local stage shadows the field of the same name, so reading a
                // save slot here never changes the current game state.
                recordSlotLabels[i] = buildSaveLabel(stage, turn);
            }
        }
        setLoadProgress(0x5a);
        setLoadProgress(0x60);
        setLoadProgress(0x64);

        screenMode = 20;
    }

    /**
     * Stores the percentage in loadPercent and calls game.repaintNow right away, so each step can be
     * drawn before the next blocking load starts.
     */
    private void setLoadProgress(int progress) {
        loadPercent = progress;
        game.repaintNow();
    }

    /**
     * Two-line slot label: the level name, then string 35 with its placeholder filled by
     * turn + 1. For example, stage 3 and turn 4 give levelNames[3], a newline, and
     * string 35 filled with "5". stage must be 0 to 10 to index levelNames.
     */
    private static String buildSaveLabel(int stage, int turn) {
        return levelNames[stage] + "\n" + Strings.fillPlaceholder(35, "" + (turn + 1));
    }

    /**
     * Clears the side leaders for the restored side count, so that only the leader flags of the
     * save record set them again.
     */
    private void prepareSides() {
        sideLeaders = new Unit[sideCount];
    }

    /**
     * True only while playerInputEnabled is set and this Level is the screen the game currently shows.
     */
    private boolean isActiveCanvas() {
        return playerInputEnabled && game.screen == this;
    }

    /**
     * Loads the battle sprites once; a non-null manTiles means this has already been done, so
     * later calls only run the garbage collector and return. System.gc runs first to free memory
     * before the large loads. screenMode is set to 1 here, which opens onKey.
     */
    private void loadSprites() {
        System.gc();
        if (manTiles != null) {
            return;
        }

        setLoadProgress(0x2);

        halfViewHeight = viewHeight >> 1;
        screenMode = 1;

        // Unit tables are built with this Level before any battle sprite is loaded.
        Unit.initTables(this);

        setLoadProgress(0x4);

        // manTiles is assigned before its entries are filled, so the guard above already treats
        // loading as done from this point on.
        manTiles = new Sprite2[16];
        for (byte i = 0; i < 16; i++) {
            // Progress runs from 4 to 19 as the sixteen sheets manT0 to manT15 load.
            setLoadProgress(i + 0x4);

            manTiles[i] = new Sprite2("manT" + i, (byte) 2, (byte) 2, (byte) 24, (byte) 24, true);
        }

        mapFrames = new Sprite[2][];
        mapFrames[0] = new Sprite2("map0", (byte) 44, (byte) 0, (byte) 24, (byte) 24, true).frames;
        mapFrames[1] = new Sprite2("map1", (byte) 58, (byte) 0, (byte) 24, (byte) 24, true).frames;

        // Keeps the earlier sheets of this run reachable; each new Sprite and Sprite2 below is
        // stored in its own field.
        enemyIcon = new Sprite("enemy", true);

        setLoadProgress(23);

        menuEdgeSprite = new Sprite2("menu", (byte) 1, (byte) 0, (byte) 42, (byte) 36, true);

        setLoadProgress(25);

        xiaoshouFrame = new Sprite("xiaoshou", true);

        setLoadProgress(27);

        cursorSprite = new Sprite2("cursor", (byte) 6, (byte) 0, (byte) 18, (byte) 18, true);

        setLoadProgress(30);

        defeatEffectSprite = new Sprite2("spark", (byte) 6, (byte) 2, (byte) 24, (byte) 24, true);

        setLoadProgress(35);

        smokeSprite = new Sprite2("smoke", (byte) 4, (byte) 2, (byte) 21, (byte) 20, true);

        setLoadProgress(40);

        effectNormal = new Sprite2("redspark", (byte) 6, (byte) 2, (byte) 20, (byte) 20, true);

        setLoadProgress(42);

        addHpSprite = new Sprite2("addhp", (byte) 5, (byte) 2, (byte) 22, (byte) 37, true);

        setLoadProgress(45);

        effectAlt = new Sprite2("kingatack", (byte) 5, (byte) 2, (byte) 29, (byte) 40, true);

        setLoadProgress(50);

        levelUpEffectSprite = new Sprite2("levele", (byte) 6, (byte) 2, (byte) 24, (byte) 36, true);

        setLoadProgress(55);

        arrowIconSprite = new Sprite2("arrow_icons", (byte) 2, (byte) 0, (byte) 7, (byte) 7, true);

        setLoadProgress(60);
        levelUpSprite = new Sprite2("levelup", (byte) 1, (byte) 0, (byte) 47, (byte) 11, true);

        setLoadProgress(70);

        iconSprite = new Sprite2("property", (byte) 2, (byte) 2, (byte) 17, (byte) 24, true);

        setLoadProgress(80);

        // The sequence is set on cursorSprite before it is copied, and only then is cursorCopy
        // switched to its own one-frame sequence {5}. The copy therefore starts from the same
        // sheet but shows a different frame.
        cursorSprite.setSequence(animFrames[0]);
        cursorCopy = new Sprite2(cursorSprite);
        cursorCopy.setSequence(animFrames[3]);

        setLoadProgress(90);

        b_smokeSprite = new Sprite2("b_smoke", (byte) 4, (byte) 0, (byte) 13, (byte) 10, true);

        pointMarker = new Sprite2("point", (byte) 1, (byte) 0, (byte) 17, (byte) 19, true);

        setLoadProgress(100);

    }

    /**
     * Appends one digit and checks the buffer against each code, but only when mode is 0,
     * screenMode is 1 and state is 0. A full match of code 0 sets actionIndex to 9, 32
     * or 10 on stages 8, 2 and 10, and calls completeStage on any other stage. A full match of code 1
     * adds 1000 to gold[currentSide], which has two entries, so currentSide must be 0 or 1 there.
     */
    public final void onKey(int digit) {
        if (mode == 0 && screenMode == 1) {
            if (state == 0) {
                int i2 = 0;
                this.cheatBuffer.append(digit);
                String cheatCode = cheatBuffer.toString();

                for (int i = 0; i < cheatCodes.length; i++) {
                    if (cheatCode.equals(cheatCodes[i])) {

                        if (i == 0) {
                            if (stage == 8) {
                                actionIndex = 9;
                            } else if (stage == 2) {
                                actionIndex = 32;
                            } else if (stage == 10) {
                                actionIndex = 10;
                            } else {
                                completeStage();
                            }
                        } else if (i == 1) {

                            gold[currentSide] += 999 + 1;
                        }
                    } else if (cheatCodes[i].startsWith(cheatCode)) {
                        // still a prefix of some code: keep collecting digits
                        i2 = 1;
                    }
                }
                // The whole buffer is dropped, including the digit just typed. For example, after
                // "142", typing "5" gives "1425", which is no prefix, so the buffer becomes empty
                // and the code must be started again from its first digit.
                if (i2 == 0) {
                    cheatBuffer = new StringBuffer();
                }
            }
        }
    }

    public final void refresh() {

    }

    /**
     * Fills the per-instance text tables and lookup tables, then sets starting values for turn,
     * menu, scroll and selection state. screenMode starts at 4, so cheat digits are ignored
     * until loadSprites sets it to 1.
     */
    public Level(Display display) {
        menuLabels = new String[5];
        menuLabels[0] = Strings.lookupString(7);

        menuLabels[1] = Strings.lookupString(8);

        menuLabels[2] = Strings.lookupString(9);

        menuLabels[3] = Strings.lookupString(10);

        menuLabels[4] = Strings.lookupString(11);

        menuTexts = new String[7];
        menuTexts[0] = Strings.lookupString(12);

        menuTexts[1] = Strings.lookupString(13);

        menuTexts[2] = Strings.lookupString(14);

        menuTexts[3] = Strings.lookupString(16);

        menuTexts[4] = Strings.lookupString(17);

        menuTexts[5] = Strings.lookupString(37);

        menuTexts[6] = Strings.lookupString(38);

        mainMenuLabels = new String[6];

        mainMenuLabels[0] = Strings.lookupString(1);

        mainMenuLabels[1] = Strings.lookupString(2);

        mainMenuLabels[2] = Strings.lookupString(3);

        mainMenuLabels[3] = Strings.lookupString(4);

        mainMenuLabels[4] = Strings.lookupString(5);

        mainMenuLabels[5] = Strings.lookupString(6);

        onOffLabels = new String[2];
        onOffLabels[0] = Strings.lookupString(18);
        onOffLabels[1] = Strings.lookupString(19);

        tileTerrainTypes = new byte[][]{
            { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 10, 6, 6, 6, 11, 6, 6, 4, 11, 2, 2, 6, 6, 6, 6,
              6, 6, 11, 10, 10, 12, 14, 12, 13, 13, 15, 2, 2, 6 },
            { 0, 3, 3, 3, 0, 0, 0, 0, 1, 4, 1, 1, 1, 1, 5, 5, 5, 5, 5, 5, 5, 1, 5, 7, 7, 8, 9, 12, 12, 12, 16, 16,
              16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 1, 1, 1, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 }
        };

        // 21 hint strings, one for each entry of terrainDefense and terrainMoveCost. Entries 19 and 20 reuse
        // ids 114 and 119, so they show the same text as entries 13 and 18.
        terrainNames = new String[21];
        terrainNames[0] = Strings.lookupString(101);

        terrainNames[1] = Strings.lookupString(102);

        terrainNames[2] = Strings.lookupString(103);

        terrainNames[3] = Strings.lookupString(104);

        terrainNames[4] = Strings.lookupString(105);

        terrainNames[5] = Strings.lookupString(106);

        terrainNames[6] = Strings.lookupString(107);

        terrainNames[7] = Strings.lookupString(108);

        terrainNames[8] = Strings.lookupString(109);

        terrainNames[9] = Strings.lookupString(110);

        terrainNames[10] = Strings.lookupString(111);

        terrainNames[11] = Strings.lookupString(112);

        terrainNames[12] = Strings.lookupString(113);

        terrainNames[13] = Strings.lookupString(114);

        terrainNames[14] = Strings.lookupString(115);

        terrainNames[15] = Strings.lookupString(116);

        terrainNames[16] = Strings.lookupString(117);

        terrainNames[17] = Strings.lookupString(118);

        terrainNames[18] = Strings.lookupString(119);

        terrainNames[19] = Strings.lookupString(114);

        terrainNames[20] = Strings.lookupString(119);

        cutsceneEndSteps = new byte[][]{ { 14 }, { 15 }, { 26 }, { 24, 43 }, { 14 }, { 45, 71 }, { 14 }, { 41 }, { 23 }, { 27 } };

        visitedFlags = new byte[]{ 0, 0, 0, 0, 0, 0, 0 };

        // visitTileYs and visitIds share one shape of five rows with 3, 1, 1, 1 and 1 entries.
        // The values in visitIds count 0 to 6 across all entries in order.
        visitTileYs = new byte[][]{ { 8, 11, 14 }, { 1 }, { 11 }, { 11 }, { 16 } };

        visitIds = new byte[][]{ { 0, 1, 2 }, { 3 }, { 4 }, { 5 }, { 6 } };

        // Seven entries, the same length as visitedFlags.
        visitScriptSteps = new byte[]{ 20, 22, 24, 42, 22, 46, 46 };

        infoName = "";
        playerMoveEnabled = true;
        terrainPanelAtLeft = true;
        panelTick = 0;
        tilesetIndex = 1;
        cursorFrameTime = 0L;
        rangeGridShown = false;
        attackRangeShown = false;
        cursorAndHudShown = true;
        mapUnits = new Vector();
        sideCount = 2;
        scratchBuffer = new byte[5];
        sideColorIndex = new byte[4];
        sideAllianceIds = new byte[4];
        currentSide = 0;
        // Two entries, indexed by currentSide in onKey; sideColorIndex, sideAllianceIds and
        // sidePlayerControlled hold four each.
        gold = new int[2];
        cursorHistory = new byte[4][2];
        sidePlayerControlled = new byte[4];
        effects = new Vector();
        pendingEffects = new Vector();
        cancelEnabled = false;
        softKeyFire = false;
        screenWipeActive = false;
        cursorMoved = false;
        isLoading = false;
        difficulty2 = 8;
        paused = false;
        playerInputEnabled = true;
        spawnEffects = new Sprite2[0];
        levelUpQueue = new Vector(2);
        pageIndex = 0;
        cheatBuffer = new StringBuffer();
        followedUnit = null;
        maxScrollStep = 12;
        minScrollStep = 1;
        statsBarHeight = 20;
        pathThickness = 8;
        // pathHalfThickness is derived from pathThickness by shift, so pathThickness 8 gives 4; it must be recomputed
        // if pathThickness changes.
        pathHalfThickness = pathThickness >> 1;
        aiStep = 0;
        scriptDelaySet = false;
        scriptAbandoned = false;
        waitTileX = -1;
        waitTileY = -1;
        turnBannerState = 0;
        shakeActive = false;
        // Starts at 4. initialize later sets 20 and loadSprites sets 1, the only value at which
        // onKey accepts input.
        screenMode = 4;
    }

    /*
     * Holds the state of one tile-based battle: the units on the map, each team's gold and cursor, the
     * AI timing, and the menus shown over the map. beginMoveSelection marks a unit's reachable cells and
     * beginFight stores the attacker and defender pair. finishFight then resolves that pair, queues
     * death effects and hands control back to the player or the AI. saveState writes all of this state
     * into one byte array in a fixed field order and refreshes the record view built by
     * buildRecordView. Menus are MenuPanel objects handed to game.setScreen, with this level or a
     * given screen as their next screen.
     */
    /**
     * 关卡：管理地图上的单位、战斗流程、菜单与存档。
     */

    /** SAVE 动作：收集所有游戏状态，序列化到 byte[]，保存到记录存储 */
    private void saveState(int slot, Strings nextScreen) {
        // Any exception ends the save silently, so no record is written and no confirmation
        // message appears.
        try {
            // Copies the live cursor into the current side's history first, so the per-team block
            // below stores where the cursor is now.
            this.cursorHistory[this.currentSide][0] = (byte) this.cursorX;
            this.cursorHistory[this.currentSide][1] = (byte) this.cursorY;
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            DataOutputStream streamWriter;
            (streamWriter = new DataOutputStream(bufferStream)).writeByte(this.mode);
            streamWriter.writeByte(this.stage);
            streamWriter.writeByte(this.sideCount);
            streamWriter.writeByte(this.currentSide);
            streamWriter.writeByte(this.sideColorIndex[this.currentSide]);
            streamWriter.writeShort(this.turnNumber);
            streamWriter.writeShort((short) this.actionIndex);
            streamWriter.writeByte(this.difficulty2);
            // This second sideCount byte is the count of the per-team blocks that follow, since
            // the loop below runs sideCount times.
            streamWriter.writeByte(this.sideCount);

            // Each team block is 6 bytes (byte, byte, short, byte, byte), so two teams write 12
            // bytes.
            int count = this.sideCount;
            int index = 0;
            for (index = 0; index < count; index++) {
                streamWriter.writeByte(this.sideAllianceIds[index]);
                streamWriter.writeByte(this.sidePlayerControlled[index]);
                streamWriter.writeShort(this.gold[index]);
                streamWriter.writeByte(this.cursorHistory[index][0]);
                streamWriter.writeByte(this.cursorHistory[index][1]);
            }

            streamWriter.writeByte(this.tilesetIndex);

            // Writes one layoutTable byte per spawn point, read at that point's stored [0] and [1]
            // coordinates.
            count = this.spawnPoints.length;
            int i = 0;
            for (i = 0; i < count; i++) {
                streamWriter.writeByte(this.layoutTable[this.spawnPoints[i][0]][this.spawnPoints[i][1]]);
            }

            streamWriter.writeByte(this.mapUnits.size());
            count = this.mapUnits.size();

            i = 0;
            for (i = 0; i < count; i++) {
                Unit o = (Unit) this.mapUnits.elementAt(i);
                // A unit record is 18 bytes: seven bytes, three shorts, three bytes and two buff
                // bytes; kind 10 adds a short and a byte for 21 in total.
                streamWriter.writeByte(o.type);
                streamWriter.writeByte(o.team);
                streamWriter.writeByte(o.state);
                streamWriter.writeByte(o.status);
                streamWriter.writeByte(o.hp);
                streamWriter.writeByte(o.level);
                streamWriter.writeByte(o.moveRange);
                streamWriter.writeShort(o.experience);
                streamWriter.writeShort(o.tileX);
                streamWriter.writeShort(o.tileY);
                streamWriter.writeByte(o.targetX);
                streamWriter.writeByte(o.targetY);
                streamWriter.writeByte(o.typeOverride);
                for (int j = 0; j < 2; j++) {
                    streamWriter.writeByte(o.slots[j]);
                }
                // 类型 10 的单位额外记录数值以及是否为本 team 的大将
                if (o.type == 10) {
                    streamWriter.writeShort(o.mapIndex);
                    // Compares by reference, so 1 is written only for the very object held as that
                    // team's leader.
                    streamWriter.writeByte(this.sideLeaders[o.team] != o ? 0 : 1);
                }
            }

            count = this.visitedFlags.length;
            index = 0;
            for (index = 0; index < count; index++) {
                streamWriter.writeByte(this.visitedFlags[index]);
            }

            // Both flags are stored inverted: true is written as 0 and false as 1.
            streamWriter.writeByte(this.scriptDelaySet ? 0 : 1);
            streamWriter.writeByte(this.pointMarkerShown ? 0 : 1);
            if (this.pointMarkerShown) {
                // Stores map layer offsets in 24-pixel tiles, e.g. offsetX 96 becomes 4;
                // write(int) keeps only the low byte.
                streamWriter.write(this.pointMarker.offsetX / 24);
                streamWriter.write(this.pointMarker.offsetY / 24);
            }

            byte[] data = bufferStream.toByteArray();
            streamWriter.close();
            Game.saveRecord("save", slot, data);

            // Updates the cached label and color for this slot, so the record view shows the new
            // save at once.
            recordSlotLabels[slot] = buildSaveLabel(stage, turnNumber);
            recordSlotColors[slot] = sideColorIndex[currentSide];
            recordSlotText.showWrappedText(null, recordSlotLabels[slot], viewWidth, -1);
            recordSlotText.gradientColor = colorPalette[recordSlotColors[slot]];
            recordSlotText.update();

            MenuPanel menu;
            (menu = createMessage(null, lookupString(10), viewHeight, 1000)).nextScreen = nextScreen;
            game.setScreen(menu);
        } catch (Exception e) {
            return;
        }
    }

    /** 玩家选单的"战斗"——创建战斗序列 */
    private void beginFight(Unit attackerUnit, Unit defenderUnit) {
        // A defender in state 4 gets only an effect at its position and no fight; attacker and
        // defender are left unchanged.
        if (defenderUnit.state == 4) {
            targetUnit = defenderUnit;
            spawnEffect(effectNormal, targetUnit.offsetX, targetUnit.offsetY, 0, 0, 1, 50);
            cursorSprite.setSequence(animFrames[0]);
            if (sidePlayerControlled[currentSide] == 0) {
                aiTime = timestamp;
                aiStep = 6;
                return;
            }
            return;
        }
        state = 13;
        attackStep = 0;
        cursorSprite.setSequence(animFrames[0]);
        // finishFight reads this pair, so it must be set here before that runs.
        attacker = attackerUnit;
        defender = defenderUnit;
    }

    private void finishFight() {
        // Requires attacker and defender to be non-null, as set by beginFight.
        resetBoard();
        // The defender is checked second, so if both fighters fall, fallenUnit ends up as the
        // defender.
        if (attacker.hp <= 0) {
            fallenUnit = attacker;
        } else if (attacker.levelUp()) {
            levelUpQueue.addElement(attacker);
        }
        if (defender.hp <= 0) {
            fallenUnit = defender;
        } else if (defender.levelUp()) {
            levelUpQueue.addElement(defender);
        }
        // Plays track 1, updates the fallen unit's tile and queues the defeatEffectSprite effect there.
        if (fallenUnit != null) {
            Game.playTrack(1, 1);
            moveCursorTo(fallenUnit.tileX, fallenUnit.tileY);
            spawnEffect(defeatEffectSprite, fallenUnit.offsetX, fallenUnit.offsetY, 0, 0, 1, 50);
        }
        fightEndTime = timestamp;
        if (sidePlayerControlled[currentSide] == 0) {
            aiTime = timestamp;
            aiStep = 6;
        }
        cursorSprite.setSequence(animFrames[0]);
        state = 0;

        // For action indexes 46, 53 and 60 on stage 0, the break skips finishAction and the
        // victory check; on any other stage these cases fall through to default.
        switch (actionIndex) {
            case 46:
            case 53:
            case 60:
                if (stage == 0) {
                    break;
                }
            default:
                attacker.finishAction();
                // Victory is checked only when no level-ups are pending, nobody died and the
                // player is the acting side.
                if (levelUpQueue.isEmpty() && fallenUnit == null && sidePlayerControlled[currentSide] == 1) {
                    selectNextIdleUnit();
                }
        }
        // Cleared so a later call cannot act on the finished pair.
        defender = null;
        attacker = null;
    }

    /** 将精灵 parent 加入动画精灵列表，并设置其屏幕偏移量 */
    public final Sprite2 spawnEffect(Sprite2 parent, int offsetX, int offsetY, int speedX, int speedY, int repeatCount, int frameTime) {
        Sprite2 layer;
        (layer = Sprite2.createEffect(parent, speedX, speedY, 0, repeatCount, frameTime, (byte) 0)).setOffset(offsetX, offsetY);
        pendingEffects.addElement(layer);
        return layer;
    }

    /** 开始一个单位的移动——计算可达范围 */
    private void beginMoveSelection(Unit theUnit) {
        softKeyFire = true;
        cancelEnabled = true;
        maxScrollStep = 12;
        state = 1;
        cursorMoved = true;

        // 清空格子属性，重新计算该单位的可移动范围
        clearGrid(rangeGrid, 0);
        theUnit.computeReach(rangeGrid);

        rangeGridShown = true;
        attackRangeShown = false;
        cursorSprite.setSequence(animFrames[2]);
    }

    /** 显示命令列表面板 */
    private void showMainMenu(Strings nextScreen) {
        MenuPanel panel = new MenuPanel((byte) 0, 0);
        // Scroll items are placed at menuX and menuY.
        panel.setupTitleMenu(mainMenuLabels, viewWidth, viewHeight);
        panel.setNextScreen(nextScreen);
        game.setScreen(panel);
    }

    private void showGameMenu(Strings nextScreen) {
        MenuPanel panel = new MenuPanel((byte) 24, 0);
        Sprite[] menuIcons = new Sprite[5];
        int i = 0;
        // The main menu uses icons 0 to 4; option icons start at index 5.
        for (i = 0; i < 5; i++) {
            menuIcons[i] = icons[i];
        }
        panel.setIconItems(menuLabels, menuIcons, viewWidth - 100, 3, 20);
        panel.setNextScreen(nextScreen);
        game.setScreen(panel);
    }

    /** 显示由 indexes 指定的选项菜单 */
    private void showActionMenu(byte[] indexes) {
        unitActionMenu = new MenuPanel((byte) 24, 0);
        int length = indexes.length;
        String[] texts = new String[length];
        Sprite[] icons = new Sprite[length];
        int i;
        for (i = 0; i < indexes.length; i++) {
            texts[i] = menuTexts[indexes[i]];
            // The icon for option n is icons[n + 5], matching the five main menu icons at the
            // start of the array.
            icons[i] = this.icons[indexes[i] + 5];
        }
        // The subtraction binds before >>, so the list is centered vertically: a height of 320
        // with 3 items gives (320 - 60) >> 1 = 130.
        unitActionMenu.setIconItems(texts, icons, (viewWidth >> 1) - 50, viewHeight - length * 20 >> 1, 20);
        unitActionMenu.setNextScreen(this);
        game.setScreen(unitActionMenu);
    }

    /** 构建存档记录选择界面 */
    private MenuPanel buildRecordView(String title) {
        int i;
        String[] labels = new String[3];
        // There are always three slots, labeled e.g. "记录 1/3".
        for (i = 0; i < 3; i++) {
            labels[i] = new StringBuffer().append("记录 ").append(i + 1).append("/").append(3).toString();
        }

        recordSlotList = new MenuPanel((byte) 14, 0);
        recordSlotList.setItems(labels, viewWidth, -1);

        recordSlotText = new MenuPanel((byte) 10, 0);
        // The description starts at slot 0, which is the same slot saveState writes when called
        // with slot 0.
        recordSlotText.showWrappedText(null, recordSlotLabels[0], viewWidth, -1);
        if (recordSlotColors[0] != -1) {
            recordSlotText.gradientColor = colorPalette[recordSlotColors[0]];
        }

        MenuPanel container = new MenuPanel((byte) 15, 15);
        // Centers the count label and description together vertically; half the title height is
        // then added before placing them.
        int top = (viewHeight - recordSlotList.height - recordSlotText.height) / 2;
        MenuPanel titlePanel;
        (titlePanel = new MenuPanel((byte) 10, 0)).showWrappedText(null, title, viewWidth, -1);
        container.addChild(titlePanel, 0, 0, 0);
        i = top + titlePanel.height / 2;
        container.addChild(recordSlotList, 0, i, 0);
        i += recordSlotList.height;
        container.addChild(recordSlotText, 0, i, 20);
        container.busy = true;
        container.setKeyEnabled((byte) 0, true);
        return container;
    }

    /*
     * Holds the state of one playing screen (map size, cursor, per-side units, gold, save slots and
     * menu panels) and routes every menu callback through handleEvent. The handler first matches the
     * panel object against the dialog fields it created earlier, then the action code, and finally the
     * chosen label text against localized strings. Each dialog field therefore doubles as a marker for
     * which callback is in flight. Dialogs are built on demand, shown with game.setScreen and given a
     * screen to return to, and their fields are set to null when they close. Loading a save rebuilds
     * level, sides and units from a byte record read in one fixed order.
     */

  /**
   * Called with the panel that raised the event, the chosen row index, its label text and an
   * action code. Action 0 accepts, 1 is the alternative choice in most dialogs, and 2 or 3 make
   * list panels refresh their description of the entry at index.
   */
  public final void handleEvent(MenuPanel panel, int index, String label,
      byte action) throws IOException {
    // Confirms the pending move only in state 3: the unit is placed on the stored hero tile, its
    // reach is recomputed on rangeGrid, and its turn restarts.
    if ((panel == unitActionMenu) && (action == 1)) {
      if (state == 3) {
        selectedUnit.setPosition(moveOriginX, moveOriginY);
        selectedUnit.computeReach(rangeGrid);
        beginMoveSelection(selectedUnit);
        cursorMoved = true;
      }
      return;
    }

    // Action 0 ends the game loop; anything else just forgets the exit prompt.
    if (panel == exitDialog) {
      if (action == 0) {
        game.stopRunning();
      } else {
        exitDialog = null;
      }

      return;
    }

    // Action 0 resets the animation and returns to the map; otherwise play resumes with state
    // at 0.
    if (panel == endTurnPrompt) {
      if (action == 0) {
        endTurn();
        game.setScreen(this);
        endTurnPrompt = null;
      } else {
        state = 0;
        endTurnPrompt = null;
      }

      return;
    }

    // An event with no panel always advances actionIndex. Action 0 also brings this screen back,
    // and any other action resets state.
    if (panel == null) {
      if (action == 0) {
        actionIndex++;
        game.setScreen(this);
        scriptPanel = null;
      } else {
        actionIndex++;
        state = 0;
        scriptPanel = null;
      }

      return;
    }

    // Overwrite confirmation: action 0 saves into the slot under recordSlotList's cursor, and any
    // answer closes the prompt.
    if (panel == overwritePrompt) {
      if (action == 0) {
        saveState(recordSlotList.cursor, saveGameDialog);
      }

      overwritePrompt = null;
      return;
    }

    // Events from shopItemList skip this whole block and reach the description refresh at the end of
    // the method.
    if (panel != shopItemList) {
      // itemUseList rows are {item slot, quantity}. Browsing rewraps the description into the space
      // left under the header and the list, and the header shows the browsed item and count.
      if (panel == itemUseList) {
        if ((action == 2) || (action == 3)) {
          String description = null;
          description = itemDescriptions[(itemUseList.gridCells[index][0])];
          itemUseText.showWrappedText(null, description, viewWidth,
              viewHeight - itemUseHeader.height - itemUseList.height);
          itemUseHeader.selectedSlot = itemUseList.gridCells[index][0];
          itemUseHeader.itemQuantity = itemUseList.gridCells[index][1];

          itemUseText.update();
          itemUseHeader.update();
        }

        return;
      }

      // Action 0 takes the attack type under attackTypeList's cursor and moves it to the front of
      // attackTypes. For example, {4, 7} with cursor 1 gives attackType 7 and the array {7, 4}.
      if (panel == attackTypeDialog) {
        if (action == 0) {
          selectedUnit.attackType = selectedUnit.attackTypes[(attackTypeList.cursor)];
          if ((selectedUnit.attackTypes.length > 0)
              && (selectedUnit.attackTypes[0] != selectedUnit.attackType)) {
            byte temp = selectedUnit.attackTypes[0];
            selectedUnit.attackTypes[0] = selectedUnit.attackType;
            selectedUnit.attackTypes[1] = temp;
          }

          clearGrid(rangeGrid, 0);
          stateBeforeTargeting = state;
          state = 6;
          cursorMoved = true;

          // A type 1 unit using terrain type 1 searches for targets with mode 2; every other case
          // uses mode 0.
          if ((selectedUnit.type == 1) && (selectedUnit.attackType == 1))
            targetCandidates = selectedUnit.findTargets(selectedUnit.tileX,
                selectedUnit.tileY, (byte) 2);
          else {
            targetCandidates = selectedUnit.findTargets(selectedUnit.tileX,
                selectedUnit.tileY, (byte) 0);
          }
          targetIndex = 0;
          rangeGridShown = true;
          attackRangeShown = true;
          selectedUnit.markRange(rangeGrid, selectedUnit.tileX, selectedUnit.tileY);

          // The cursor starts on the first target found; targetIndex 0 pairs with it.
          cursorSprite.setSequence(animFrames[1]);
          moveCursorTo(targetCandidates[targetIndex].tileX,
              targetCandidates[targetIndex].tileY);
          cancelEnabled = true;
          softKeyFire = true;
          game.setScreen(this);
        }
        // There is no return after this block, so once these fields are cleared the label checks
        // below still run for this event.
        attackTypeDialog = null;
        attackTypeList = null;
      }

      // Using an item: both known item kinds restore hp to 100. The unit's stock of the chosen
      // kind then drops by one, and the turn ends with a victory check.
      if (panel == itemUseDialog) {
        if (action == 0) {
          Unit u = null;
          u = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);

          switch (itemUseList.gridCells[itemUseList.cursor][0]) {
          case 0:
            u.hp = 100;
            break;
          case 1:
            u.hp = 100;
          }

          u.slots[itemUseList.gridCells[itemUseList.cursor][0]] = (byte) (u.slots[itemUseList
              .gridCells[itemUseList.cursor][0]] - 1);
          u.finishAction();
          selectNextIdleUnit();
          state = 0;
          game.setScreen(this);
          itemUseDialog = null;
          itemUseList = null;
          itemUseHeader = null;
          itemUseHeader = null;
        }

        return;
      }

      // Shop purchase. If the price is higher than the side's gold, the method returns and the
      // dialog stays open. Otherwise one unit of the item is added and its price deducted; for
      // example, gold 300 and price 120 leave 180.
      if (panel == shopDialog) {
        Unit u = null;
        u = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
        if (action == 0) {
          if (itemPrices[(shopItemList.cursor)] > gold[currentSide]) {
            return;
          }
          u.slots[(shopItemList.cursor)] = (byte) (u.slots[shopItemList.cursor] + 1);
          gold[currentSide] -= itemPrices[shopItemList.cursor];
          u.finishAction();
          selectNextIdleUnit();
          state = 0;

          game.setScreen(this);
        }
        // This runs for any action, so leaving the shop still ends the unit's action and checks
        // for victory.
        u.finishAction();
        selectNextIdleUnit();
        state = 0;

        shopDialog = null;
        shopItemList = null;
        return;
      }

      // Browsing a limit entry shows help text: index 0 uses string 42, and any other index uses
      // 44 + index, so index 3 shows string 47.
      if (panel == helpTopicList) {
        if ((action == 2) || (action == 3)) {
          String d = null;
          if (index == 0)
            d = lookupString(36 + 6);
          else {
            d = lookupString(44 + index);
          }
          helpTextBox.showWrappedText(null, d, viewWidth, helpTextBox.height);
          helpTextBox.update();
        }

        return;
      }

      if (panel == helpDialog) {
        helpDialog = null;
        helpTopicList = null;
        helpTextBox = null;
        return;
      }

      if (panel == null) {
        return;
      }
      if (panel == null) {
        confirmBox = null;
        infoBox = null;
        return;
      }

      if (panel == objectivePanel) {
        if (action == 0) {
          game.setScreen(this);
        }
        return;
      }

      // Action 1 applies the sound choice: list cursor 0 means on, and that value is compared with
      // all three sound flags.
      if (panel == soundDialog) {
        if (action == 1) {
          boolean musicWasOn = Game.soundEnabled[0];
          boolean soundChanged = false;
          for (int i = 0; i < 3; i++) {
            boolean soundOn = (soundOnOffList.cursor == 0);

            if (soundOn != Game.soundEnabled[i]) {
              Game.soundEnabled[i] = soundOn;
              soundChanged = true;
            }

          }

          // When a flag changed, the flags are packed as bit i per enabled flag into one byte (all
          // three on gives 7) and stored. Storage errors are ignored.
          if (soundChanged) {
            try {
              byte[] settingsRecord = new byte[1];
              for (int i = 0; i < 3; i++) {
                if (Game.soundEnabled[i]) {
                  settingsRecord[0] = (byte) (settingsRecord[0] | 1 << i);
                }
              }

              Game.saveRecord("settings", 0, settingsRecord);
            } catch (Exception ignored) {
            }

            // Music changes only when flag 0 flipped: it stops when that flag is off and restarts
            // track 0 when it is on.
            if (musicWasOn != Game.soundEnabled[0]) {
              if (!Game.soundEnabled[0]) {
                Game.stopMusic();
              } else {
                Game.playTrack(0, 0);
              }
            }
          }
          soundDialog = null;
          soundOnOffList = null;
        }
        return;
      }

      // Save menu: an empty slot (recordSlotColors -1) is written at once. A used slot first opens an
      // overwrite prompt that returns to this list.
      if (panel == saveGameDialog) {
        if (action == 0) {
          int slot = recordSlotList.cursor;
          if (recordSlotColors[slot] == -1) {
            saveState(slot, panel);
          } else {
            overwritePrompt = createMessage(null, lookupString(22 + 2),
                viewHeight, -1);
            overwritePrompt.setKeyEnabled((byte) 0, true);
            overwritePrompt.setNextScreen(panel);
            game.setScreen(overwritePrompt);
          }

        } else {
          saveGameDialog = null;
          recordSlotList = null;
          recordSlotText = null;
        }
      } else if (panel == loadGameDialog) {
        if (action == 0) {
          byte[] working = null;
          try {
            working = Game.loadRecord("save", recordSlotList.cursor);
          } catch (Exception ignored) {
          }
          if (working != null) {
            loadGameDialog = null;
            recordSlotList = null;
            recordSlotText = null;
            game.setScreen(this);
            // isLoading is set and the screen repainted before sprites and the level load, so
            // loading is visible while it runs.
            isLoading = true;
            game.repaintNow();
            loadSprites();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                working));
            // Record header: mode, stage and a byte into sideCount; the level is loaded at once
            // so the arrays filled below exist. Then come currentSide, one unused byte, turnNumber
            // and actionIndex.
            mode = in.readByte();
            stage = in.readByte();
            sideCount = in.readByte();
            loadLevel(stage);
            currentSide = in.readByte();
            in.readByte();
            turnNumber = in.readShort();
            actionIndex = in.readShort();

            // replay the story event that matches the saved progress
            int event = 0;
            boolean replay = false;
            // Picks the story event to replay from stage and progress. For example, stage 3 with
            // actionIndex 40 replays event 5. The exact values 35, 48, 58 and 77, and 90 through
            // 105, match no range.
            if ((stage == 0) && (actionIndex > 49)) {
              event = 3;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 25) && (actionIndex < 35)) {
              event = 4;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 35) && (actionIndex < 48)) {
              event = 5;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 48) && (actionIndex < 58)) {
              event = 6;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 58) && (actionIndex < 77)) {
              event = 4;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 77) && (actionIndex < 90)) {
              event = 7;
              replay = true;
            } else if ((stage == 3) && (actionIndex > 105)) {
              event = 8;
              replay = true;
            }
            if (replay) {
              // inRestore is set only while the event replays, so loadRound can tell a restore
              // apart from normal play.
              inRestore = true;
              loadRound((byte) event);
              inRestore = false;
            }

            // After two setting bytes, each side stores six bytes: sideAllianceIds, sidePlayerControlled, a short of
            // gold, and the cursor x and y.
            difficulty2 = in.readByte();
            sideCount = in.readByte();
            for (int i = 0; i < sideCount; i++) {
              sideAllianceIds[i] = in.readByte();
              sidePlayerControlled[i] = in.readByte();
              gold[i] = in.readShort();
              cursorHistory[i][0] = in.readByte();
              cursorHistory[i][1] = in.readByte();
            }
            tilesetIndex = in.readByte();
            for (int i = 0; i < spawnPoints.length; i++) {
              layoutTable[spawnPoints[i][0]][spawnPoints[i][1]] = in.readByte();
            }
            // grid and unitCounts are rebuilt for the restored side count before prepareSides and
            // before any unit is created.
            sideUnits = new Unit[sideCount][8];
            unitCounts = new int[sideCount];
            prepareSides();
            mapUnits = new Vector();

            // Each unit takes 18 bytes: seven single bytes, the experience and position shorts, the
            // target x and y, a byte passed to Unit.create, and two slot counts. Type 10 units add
            // a mapIndex short and a leader flag byte, for 21 bytes.
            byte unitTotal = in.readByte();
            for (int i = 0; i < unitTotal; i++) {
              byte type = in.readByte();
              byte side = in.readByte();
              byte state = in.readByte();
              byte status = in.readByte();
              byte hp = in.readByte();
              byte level = in.readByte();
              byte moves = in.readByte();
              short experience = in.readShort();
              short posX = in.readShort();
              short posY = in.readShort();
              byte targetX = in.readByte();
              byte targetY = in.readByte();
              Unit u = Unit.create(type, side, posX, posY, in.readByte());
              u.state = state;
              u.experience = experience;
              // Level and refresh come before hp and moves are assigned, so the saved values are
              // what remain afterwards.
              u.setLevel(level);
              u.status = status;
              u.updateBonuses();
              u.hp = hp;
              u.moveRange = moves;
              u.targetX = targetX;
              u.targetY = targetY;
              for (int j = 0; j < 2; j++) {
                u.slots[j] = in.readByte();
              }
              if (type == 10) {
                u.mapIndex = in.readShort();
                if (in.readByte() == 1) {
                  // A set flag makes this type 10 unit the leader of its owner's side.
                  sideLeaders[u.team] = u;
                }
              }
            }

            for (int i = 0; i < visitedFlags.length; i++) {
              visitedFlags[i] = in.readByte();
            }
            // A zero byte here means map data follows: two tile coordinates scaled by 24 pixels,
            // so tile (3, 5) moves the layer to (72, 120).
            scriptDelaySet = in.readByte() == 0;
            pointMarkerShown = in.readByte() == 0;
            if (pointMarkerShown) {
              pointMarker.setOffset(in.readByte() * 24, in.readByte() * 24);
            }
            in.close();

            // The cursor and view are restored from the current side's saved cursor tile.
            moveCursorTo(cursorHistory[currentSide][0], cursorHistory[currentSide][1]);
            centreCameraOn(cursorHistory[currentSide][0],
                cursorHistory[currentSide][1]);
            Game.stopMusic();
            if (mode == 0) {
              playerInputEnabled = true;
            }
            isLoading = false;
            state = 0;
          }
        } else {
          loadGameDialog = null;
          recordSlotList = null;
          recordSlotText = null;
        }

      } else if (panel == recordSlotList) {
        if ((action == 2) || (action == 3)) {
          recordSlotText.showWrappedText(null, recordSlotLabels[index], viewWidth, -1);
          if (recordSlotColors[index] == -1)
            recordSlotText.gradientColor = 2370117;
          else {
            recordSlotText.gradientColor = colorPalette[recordSlotColors[index]];
          }
          recordSlotText.update();
        }
        return;
      }

      // Any mode 7 panel just returns to this screen.
      if (panel.mode == 7) {
        game.setScreen(this);
        return;
      }

      // Only accepted events with a label go on to the label commands below; music stops if the
      // sound list is open and a different panel raised the event.
      if ((label == null) || (action != 0)) {
        if ((soundOnOffList != null) && (panel != soundOnOffList)) {
          Game.stopMusic();
        }
        return;
      }

      // New game: clears progress flags, starts at stage 0 in mode 1 and loads sprites and the
      // level while isLoading is set.
      if ((label.equals(mainMenuLabels[0])) || (panel == null)) {
        loadPercent = 0;
        game.setScreen(this);
        visitedFlags = null;
        visitedFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        stage = 0;
        mode = 0;
        sidePlayerControlled[1] = 0;
        isLoading = true;
        tilesetIndex = 1;
        game.repaintNow();
        System.gc();
        loadSprites();
        loadLevel(stage);

        startStage();
        Game.stopMusic();
        isLoading = false;
        state = 0;
        return;
      }

      // Item use dialog for the unit under the cursor. Only kinds with a positive count are
      // listed; count starts at -1, so count + 1 is the number listed. For example, slots {0, 2}
      // give one entry {1, 2}.
      if (label.equals(lookupString(38))) {
        Unit u = null;
        if ((u = unitAt(cursorX, cursorY, (byte) 0, (byte) -1)) != null) {
          byte[][] temp = new byte[2][2];
          byte count = -1;

          boolean yes = false;
          // The description ends as the name of the last listed item, or a fixed string when the
          // unit holds none.
          String descr = lookupString(40 + 1);
          for (byte i = 0; i < 2; i = (byte) (i + 1)) {
            if (u.slots[i] > 0) {
              descr = itemDescriptions[i];
              count = (byte) (count + 1);
              temp[count][0] = i;
              temp[count][1] = u.slots[i];
              yes = true;
            }
          }

          itemUseDialog = new MenuPanel((byte) 15, 15);
          itemUseDialog.firstPageHeight = viewHeight;

          itemUseHeader = new MenuPanel((byte) 20, 2);
          itemUseList = new MenuPanel((byte) 17, count + 1);
          itemUseText = new MenuPanel((byte) 10, 3);
          itemUseText.focusable = true;
          itemUseHeader.selectedSlot = -2;

          // With no items, a placeholder list is used, selectedSlot is -1 and the accept key stays
          // off because yes is false.
          if (count + 1 != 0) {
            itemUseList.gridCells = new byte[count + 1][2];
            System.arraycopy(temp, 0, itemUseList.gridCells, 0, count + 1);
            itemUseHeader.selectedSlot = itemUseList.gridCells[0][0];
            itemUseHeader.itemQuantity = itemUseList.gridCells[0][1];
          } else {
            itemUseList.gridCells = new byte[3][2];
            itemUseHeader.selectedSlot = -1;
            itemUseHeader.itemQuantity = 0;
          }

          itemUseText.showWrappedText(null, descr, viewWidth, viewHeight
              - itemUseHeader.height - itemUseList.height);

          itemUseDialog.addChild(itemUseHeader, 0, 0, 0);
          itemUseDialog.addChild(itemUseText, 0, itemUseHeader.height, 0);
          itemUseDialog.addChild(itemUseList, 0, viewHeight, 32);

          // The shiftX offsets move the header and list left by their widths and the description
          // right by its width.
          itemUseHeader.shiftX -= itemUseHeader.width;
          itemUseText.shiftX += itemUseText.width;
          itemUseList.shiftX -= itemUseList.width;

          itemUseDialog.busy = true;
          itemUseDialog.setNextScreen(this);
          if (yes) {
            itemUseDialog.setKeyEnabled((byte) 0, true);
          }
          game.setScreen(itemUseDialog);
        }
        return;
      }

      if (label.equals(lookupString(10))) {
        saveGameDialog = buildRecordView(label);
        saveGameDialog.setNextScreen(panel);
        game.setScreen(saveGameDialog);
        return;
      }

      if (label.equals(mainMenuLabels[1])) {
        loadGameDialog = buildRecordView(label);
        loadGameDialog.setNextScreen(panel);
        game.setScreen(loadGameDialog);
        return;
      }

      if (label.equals(mainMenuLabels[2])) {
        soundDialog = new MenuPanel((byte) 15, 15);

        MenuPanel title = new MenuPanel((byte) 10, 0);
        title.showWrappedText(null, label, viewWidth, -1);
        soundDialog.addChild(title, 0, 0, 16 | 4);
        int height = title.height;

        MenuPanel soundName = new MenuPanel((byte) 10, 8);
        soundName.showWrappedText(null, Game.soundNames[0], halfViewWidth, -1);
        soundDialog.addChild(soundName, 0, height, 16 | 4);
        soundOnOffList = new MenuPanel((byte) 14, 4);
        soundOnOffList.setItems(onOffLabels, halfViewWidth, soundName.height);
        soundOnOffList.cursor = (Game.soundEnabled[0] ? 0 : 1);

        soundDialog.addChild(soundOnOffList, centerX, height, 16 | 4);
        soundDialog.focusIndex = 2;
        soundDialog.setNextScreen(panel);
        game.setScreen(soundDialog);
        return;
      }

      // Builds nine entries of the form "text i/9": index 0 uses string 25 and the others use
      // string 20, so entry 3 reads string 20 followed by " 3/9".
      if (label.equals(mainMenuLabels[3])) {
        helpDialog = new MenuPanel((byte) 15, 15);

        MenuPanel title = new MenuPanel((byte) 10, 0);
        title.showWrappedText(null, label, viewWidth, -1);
        String[] limits = new String[9];
        for (int i = 0; i <= 8; i++) {
          if ((0 < i) && (i < 9)) {
            StringBuffer limit = new StringBuffer();
            limits[i] = limit.append(lookupString(20)).append(" ").append(i)
                .append("/").append(9).toString();
          } else if (i == 0) {
            StringBuffer limit = new StringBuffer();
            limits[i] = limit.append(lookupString(25)).append(" ").append(i)
                .append("/").append(9).toString();
          }
        }
        helpTopicList = new MenuPanel((byte) 14, 2);
        helpTopicList.setItems(limits, viewWidth, -1);
        helpTextBox = new MenuPanel((byte) 10, 1);
        // The help text gets the height left after the title, the list and two button rows.
        helpTextBox.showWrappedText(null, lookupString(36 + 6), viewWidth,
            viewHeight - title.height - helpTopicList.height
                - (buttonsSprite.cellHeight << 1));

        int height = title.height + buttonsSprite.cellHeight;

        helpDialog.addChild(helpTopicList, halfViewWidth, height, 16 | 1);

        height += helpTopicList.height;
        helpDialog.addChild(helpTextBox, halfViewWidth, height, 16 | 1);

        helpDialog.addChild(title, 0, 0, 0);
        helpDialog.setNextScreen(panel);

        helpDialog.busy = true;
        game.setScreen(helpDialog);
        return;
      }

      if (label.equals(mainMenuLabels[4])) {
        game.setScreen(this);
        startTextPage(1, 0, 2);
        return;
      }

      if (label.equals(mainMenuLabels[5])) {
        exitDialog = createMessage(null, lookupString(22 + 4), viewHeight, -1);
        exitDialog.setKeyEnabled((byte) 0, true);
        exitDialog.setNextScreen(panel);
        game.setScreen(exitDialog);
        return;
      }

      if (label.equals(lookupString(11))) {
        Game.playTrack(0, 0);
        showMainMenu(panel);
        return;
      }

      // Resumes from pause and restarts the active unit's turn.
      if (label.equals(lookupString(16))) {
        paused = false;
        beginMoveSelection(selectedUnit);
        game.setScreen(this);
        return;
      }

      // Terrain choice dialog. An alive enemy disables key 1. In stage 0, when actionIndex is 45,
      // 52 or 59, the method returns here; otherwise the later label checks still run.
      if ((label.equals(lookupString(14)))
          || (label.endsWith(lookupString(12 + 1)))) {
        attackTypeDialog = new MenuPanel((byte) 15, 15);

        attackTypeList = new MenuPanel((byte) 44, 12);
        attackTypeDialog.firstPageHeight = viewHeight;
        attackTypeDialog.width = attackTypeList.width;
        attackTypeList.panelColor = 4587528;
        attackTypeList.gradientColor = 4587528;

        attackTypeDialog.addChild(attackTypeList, 5, 10, 0);
        attackTypeDialog.busy = true;
        attackTypeDialog.setNextScreen(panel);

        attackTypeDialog.setKeyEnabled((byte) 0, true);
        game.setScreen(attackTypeDialog);
        if (enemyAlive) {
          attackTypeDialog.setKeyEnabled((byte) 1, false);
        }

        if (stage == 0) {
          if ((actionIndex == 41 + 4) || (actionIndex == 41 + 11)
              || (actionIndex == 41 + 18)) {
            return;
          }
        }
      }

      // Shop dialog: the header, the item list and the description are stacked and centred
      // vertically. For example, with viewHeight 300 and part heights 60, 90 and 30, the top
      // offset is 60.
      if (label.equals(lookupString(37))) {
        shopDialog = new MenuPanel((byte) 15, 15);
        shopDialog.firstPageHeight = viewHeight;

        MenuPanel m = new MenuPanel((byte) 10, 3);

        m.showWrappedText(null, lookupString(63 + 56), viewWidth,
            menuEdgeSprite.frames[0].height);
        m.hasArrows = true;
        m.clipDisabled = true;
        shopItemList = new MenuPanel((byte) 12, 3);

        shopItemText = new MenuPanel((byte) 10, 1);
        shopItemText.clipDisabled = true;
        shopItemText.focusable = true;
        shopItemText.showWrappedText(null, itemDescriptions[0], viewWidth, 30);
        m.busy = true;
        shopItemText.busy = true;
        m.panelColor = 7143436;
        m.gradientColor = 7143436;

        shopItemList.panelColor = 4587528;
        shopItemList.gradientColor = 4587528;

        shopItemText.panelColor = 2424836;
        shopItemText.gradientColor = 2424836;

        int height = viewHeight - m.height - shopItemList.height - shopItemText.height;
        height >>= 1;

        shopDialog.addChild(m, 0, height, 0);
        shopDialog.addChild(shopItemList, 0, height + m.height, 0);
        shopDialog.addChild(shopItemText, 0, height + m.height + shopItemList.height, 0);
        shopItemText.shiftX += shopItemText.width;
        shopItemList.shiftX -= shopItemList.width;

        shopDialog.busy = true;
        shopDialog.setNextScreen(this);
        shopDialog.setKeyEnabled((byte) 0, true);
        game.setScreen(shopDialog);
        return;
      }

      // Ends the active unit's action. At stage 0 with actionIndex 41 the unit's state is reset
      // and progress moves to 42 without a victory check.
      if (label.equals(lookupString(17))) {
        if ((actionIndex == 41) && (stage == 0)) {
          selectedUnit.finishAction();
          selectedUnit.state = 0;
          actionIndex += 1;
          resetBoard();
          state = 0;
          game.setScreen(this);

          return;
        }
        selectedUnit.finishAction();
        resetBoard();
        state = 0;
        game.setScreen(this);
        selectNextIdleUnit();
        return;
      }

      // Maps stage to an visitIds row (1→0, 2→1, 4→2, 7 or 9→3, 10→4), and any other stage is
      // used as the row itself. It then marks the chosen entry and jumps actionIndex to that
      // entry's cost.
      if (label.equals(lookupString(12))) {
        game.setScreen(this);
        int st = stage;
        if (stage == 1)
          st = 0;
        else if (stage == 2)
          st = 1;
        else if (stage == 4)
          st = 2;
        else if ((stage == 7) || (stage == 9))
          st = 3;
        else if (stage == 10) {
          st = 4;
        }

        byte c = visitIds[st][visitColumn];
        visitedFlags[c] = 1;
        actionIndex = visitScriptSteps[c];
        return;
      }

      if (label.equals(lookupString(7))) {
        endTurn();
        game.setScreen(this);
        return;
      }

      // Map overview: the title goes on top and the map panel, sized to the height left, is placed
      // at halfViewWidth with a vertical offset of half the difference between the title height and one
      // button row.
      if (label.equals(lookupString(7 + 1))) {
        MenuPanel mainPanel = new MenuPanel((byte) 15, 15);

        MenuPanel headerPanel = new MenuPanel((byte) 10, 0);
        headerPanel.showWrappedText(null, headerText, viewWidth, -1);
        MenuPanel mapPanel = new MenuPanel((byte) 8, 0);
        mapPanel.setupMap(viewWidth, viewHeight - headerPanel.height
            - buttonsSprite.cellHeight, layoutTable, mapUnits);
        mainPanel.addChild(mapPanel, halfViewWidth, halfViewHeight
            + ((headerPanel.height - buttonsSprite.cellHeight) / 2), 3);
        mainPanel.addChild(headerPanel, 0, 0, 0);
        mainPanel.setNextScreen(panel);
        mainPanel.busy = true;
        game.setScreen(mainPanel);
        return;
      }

      if (label.equals(lookupString(7 + 2))) {
        objectivePanel.setKeyEnabled((byte) 0, false);
        objectivePanel.setNextScreen(panel);
        game.setScreen(objectivePanel);
      }
      return;
    }

    // Browsing the shop list rewraps the description of the item at index.
    if ((action == 2) || (action == 3)) {
      String descr = null;
      descr = itemDescriptions[index];
      shopItemText.showWrappedText(null, descr, viewWidth, 30);
      shopItemText.phase = -1;
      shopItemText.update();
    }

    return;
  }

    /*
     * Sets up and runs a tile-map stage. loadLevel resets per-stage state, snapshots the stats of side
     * 0's units into savedPieceStats, and builds the map table and units for the chosen level. It then
     * copies the saved stats back onto new units whose typeOverride matches, and sizes the cell grid
     * and camera. During play, buildActionList turns a unit's surroundings into a trimmed list of menu
     * action codes. selectNextIdleUnit either moves the selection to a side-0 unit that still has state 0 or
     * opens a dialog. All methods share the fields below and those inherited from Strings.
     */

    /**
     * idx is a signed byte, so only 0 through 127 can reach manTiles, and only if below
     * manTiles.length; a value past the end or a negative value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Sprite2 getUnitSprite(byte idx) {
        return this.manTiles[idx];
    }

    /**
     * Called by loadLevel after savePieceStates, so clearing these references cannot affect the
     * snapshot taken just before.
     */
    private void resetCollections() {
        this.mapUnits = new Vector();
        this.selectedUnit = null;
        this.targetCandidates = null;
        this.followedUnit = null;
    }

    /**
     * Each unit from getHeroUnits(-1, -1, 0) is compared against every snapshot row, and matching
     * is by typeOverride, not by position. The loop never breaks, so if two rows share a
     * typeOverride, the later row's values win. For example, row {5, 120, 3, 0, 2, 4, 9, 6} on a
     * unit with typeOverride 5 gives experience 120, slots {3, 0}, level 2, damage 4 to 9 and
     * defense 6.
     */
    private void restorePieceStates() {
        // savedPieceStats stays null until savePieceStates first finds at least one unit, so the first
        // load has nothing to restore.
        if (this.savedPieceStats == null) {
            return;
        }
        Unit[] ourPieces = getHeroUnits(-1, -1, (byte) 0);
        for (int i = 0; i < ourPieces.length; i++) {
            for (int j = 0; j < this.savedPieceStats.length; j++) {
                if (this.savedPieceStats[j][0] == ourPieces[i].typeOverride) {
                    ourPieces[i].experience = this.savedPieceStats[j][1];
                    // Slots and level are narrowed back to byte, which matches how savePieceStates
                    // widened them, so values round-trip unchanged.
                    ourPieces[i].slots[0] = (byte) this.savedPieceStats[j][2];
                    ourPieces[i].slots[1] = (byte) this.savedPieceStats[j][3];
                    ourPieces[i].level = (byte) this.savedPieceStats[j][4];
                    ourPieces[i].minDamage = this.savedPieceStats[j][5];
                    ourPieces[i].maxDamage = this.savedPieceStats[j][6];
                    ourPieces[i].defense = this.savedPieceStats[j][7];
                }
            }
        }
    }

    private void savePieceStates() {
        Unit[] ourPieces = getHeroUnits(-1, -1, (byte) 0);
        // With no units, the method returns before allocating, so any earlier snapshot survives
        // and loadLevel still restores it.
        if (ourPieces.length == 0) {
            return;
        }
        // Each row has eight ints: typeOverride, experience, two slots, level, minimum damage,
        // maximum damage and defense. restorePieceStates reads the same column order.
        this.savedPieceStats = new int[ourPieces.length][8];
        for (int i = 0; i < this.savedPieceStats.length; i++) {
            this.savedPieceStats[i][0] = ourPieces[i].typeOverride;
            this.savedPieceStats[i][1] = ourPieces[i].experience;
            this.savedPieceStats[i][2] = ourPieces[i].slots[0];
            this.savedPieceStats[i][3] = ourPieces[i].slots[1];
            this.savedPieceStats[i][4] = ourPieces[i].level;
            this.savedPieceStats[i][5] = ourPieces[i].minDamage;
            this.savedPieceStats[i][6] = ourPieces[i].maxDamage;
            this.savedPieceStats[i][7] = ourPieces[i].defense;
        }
    }

    /**
     * Only units whose first slot is zero or below are changed: -1 becomes 2 and 0 becomes 3,
     * while positive values are left as they are.
     */
    private void restockHerbs(byte allyDelta, byte enemyDelta) {
        Unit[] allPieces = getUnitsMatching(-1, -1, (byte) 0);
        for (int i = 0; i < allPieces.length; i++) {
            if (allPieces[i].slots[0] <= 0) {
                // bArr is the unit's own slots array, so the addition writes straight into the
                // unit.
                byte[] bArr = allPieces[i].slots;
                bArr[0] = (byte) (bArr[0] + 3);
            }
        }
    }

    /**
     * Order matters here. First the snapshot of the old units is taken, then the fields are reset,
     * then the new units are created, and only then is the snapshot applied to them.
     */
    private void loadLevel(int lvl) {
        this.effects = new Vector();
        this.showPath = false;
        this.cursorAndHudShown = true;
        this.screenWipeActive = false;
        this.movePath = null;
        this.fallenUnit = null;
        this.shopUnit = null;
        this.targetUnit = null;
        this.busyUnit = null;
        // levelUpQueue must already exist; it is emptied in place rather than replaced.
        this.levelUpQueue.removeAllElements();
        this.turnNumber = (short) 1;
        this.currentSide = (byte) 0;
        this.actionIndex = 0;
        // When stage is 8, no new snapshot is taken, so restorePieceStates below applies whatever
        // savedPieceStats already held.
        if (this.stage != 8) {
            savePieceStates();
        }
        resetCollections();
        this.sideLeaders = null;
        // For lvl 2 the old table is kept only until case 2 assigns its own; every other value
        // drops it first.
        if (lvl != 2) {
            this.layoutTable = null;
        }
        this.rangeGrid = null;
        int i = 0;
        this.sideCount = (byte) 0;
        for (int i2 = 0; i2 < 5; i2++) {
            this.scratchBuffer[i2] = -1;
        }
        this.cursorMoved = true;
        // The final value, 2, is what sizes grid, unitCounts and sideLeaders below, giving one
        // entry per side.
        this.sideCount = (byte) 2;
        this.gold[1] = 0;
        this.scratchBuffer[1] = (byte) 0;
        this.scratchBuffer[2] = (byte) 1;
        // These two-entry arrays are indexed by side. Because currentSide is 0 and sidePlayerControlled[0]
        // is 1, buildAiQueue at the end of loading is skipped.
        this.sideColorIndex[0] = (byte) 1;
        this.sideColorIndex[1] = (byte) 2;
        this.sideAllianceIds[0] = (byte) 0;
        this.sideAllianceIds[1] = (byte) 1;
        this.sidePlayerControlled[0] = (byte) 1;
        this.sidePlayerControlled[1] = (byte) 0;
        // Two rows of eight unit slots. sideLeaders also gets length 2, and only index 0 is
        // filled by the cases below.
        this.sideUnits = new Unit[this.sideCount][8];
        this.unitCounts = new int[this.sideCount];
        this.sideLeaders = new Unit[this.sideCount];
        // Reset so that a level which does not set one of these four references leaves it null
        // rather than pointing at a unit from the previous level.
        this.scriptActorA = null;
        this.scriptActorB = null;
        this.scriptActorC = null;
        this.scriptActorD = null;
        // lvl must be a valid index into levelNames, or this throws before any map is built.
        this.headerText = levelNames[lvl];
        // Each case sets the map size, a layoutTable whose row count and row length equal that
        // size, and the units. It also calls restockHerbs and builds the level's intro message
        // from headerText.
        switch (lvl) {
            case 0:
                // A 15 by 15 map is 360 by 360 pixels at 24 pixels per tile.
                this.mapWidth = 15;
                this.mapHeight = 15;
                this.layoutTable = new byte[][]{new byte[]{4, 50, 54, 43, 30, 8, 8, 8, 46, 43, 39, 39, 39, 39, 16}, new byte[]{48, 51, 55, 43, 33, 8, 8, 8, 46, 43, 33, 8, 8, 27, 22}, new byte[]{49, 52, 56, 43, 31, 8, 8, 8, 46, 43, 31, 8, 8, 27, 22}, new byte[]{0, 53, 57, 43, 23, 8, 8, 8, 46, 43, 26, 8, 8, 27, 22}, new byte[]{38, 38, 38, 43, 31, 8, 8, 8, 46, 43, 33, 8, 8, 27, 22}, new byte[]{39, 39, 39, 43, 33, 8, 8, 8, 46, 43, 32, 27, 8, 27, 22}, new byte[]{27, 27, 27, 43, 31, 8, 8, 8, 47, 44, 8, 8, 8, 8, 9}, new byte[]{8, 8, 46, 43, 32, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}, new byte[]{8, 8, 47, 44, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}, new byte[]{8, 8, 8, 8, 8, 8, 8, 45, 42, 8, 8, 8, 8, 8, 9}, new byte[]{42, 8, 8, 8, 8, 8, 8, 46, 43, 30, 27, 8, 8, 27, 22}, new byte[]{43, 30, 8, 8, 8, 8, 8, 46, 43, 23, 8, 8, 8, 27, 22}, new byte[]{43, 23, 8, 8, 8, 8, 8, 29, 43, 31, 8, 8, 8, 27, 22}, new byte[]{43, 31, 8, 8, 8, 8, 8, 28, 43, 33, 27, 27, 8, 27, 22}, new byte[]{43, 33, 8, 40, 38, 38, 38, 38, 38, 38, 36, 34, 8, 27, 17}};
                this.sideLeaders[0] = Unit.create((byte) 7, (byte) 1, 5, 6, (byte) -1);
                // scriptActorC and sideLeaders[0] are the same object, so changes through either
                // are seen by both.
                this.scriptActorC = this.sideLeaders[0];
                this.scriptActorB = Unit.create((byte) 7, (byte) 1, 1, 5, (byte) -1);
                this.scriptActorA = Unit.create((byte) 7, (byte) 1, 1, 7, (byte) -1);
                this.scriptActorD = Unit.create((byte) 7, (byte) 1, 3, 8, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 10, 3, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 11, 6, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 7, 11, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 10, 12, (byte) -1);
                restockHerbs((byte) 0, (byte) 3);
                this.objectivePanel = createMessage(this.headerText, "\u6218\u80dc\u5bf9\u624b", this.viewHeight, -1);
                break;
            case 1:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{38, 38, 43, 25, 8, 22, 22, 2, 0, 50, 54, 0, 0, 0, 0, 0, 4, 4, 0, 4}, new byte[]{39, 39, 43, 31, 8, 22, 22, 2, 48, 51, 55, 0, 50, 54, 0, 4, 4, 0, 0, 4}, new byte[]{8, 46, 43, 26, 8, 22, 22, 2, 49, 52, 56, 48, 52, 55, 4, 4, 0, 0, 0, 4}, new byte[]{8, 46, 43, 33, 8, 22, 22, 2, 0, 53, 57, 49, 52, 56, 0, 0, 0, 0, 4, 4}, new byte[]{8, 46, 43, 32, 8, 22, 22, 2, 0, 50, 54, 0, 53, 57, 0, 4, 4, 4, 4, 0}, new byte[]{8, 47, 44, 8, 8, 22, 22, 2, 48, 52, 55, 0, 0, 0, 4, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 22, 22, 2, 49, 52, 56, 0, 0, 4, 0, 50, 54, 0, 50, 54}, new byte[]{8, 8, 8, 8, 8, 22, 22, 3, 0, 53, 57, 0, 0, 0, 48, 52, 55, 48, 52, 55}, new byte[]{8, 8, 8, 8, 8, 15, 15, 0, 0, 0, 0, 0, 0, 0, 49, 52, 56, 49, 52, 56}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 53, 57, 0, 53, 57}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 22, 22, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0}, new byte[]{42, 8, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 54}, new byte[]{43, 30, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, 48, 52, 55}, new byte[]{43, 33, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49, 52, 56}, new byte[]{43, 26, 8, 8, 8, 22, 22, 2, 0, 50, 54, 6, 0, 0, 0, 0, 50, 54, 53, 57}, new byte[]{43, 31, 8, 8, 8, 22, 22, 2, 48, 52, 55, 0, 0, 0, 0, 48, 52, 55, 50, 54}, new byte[]{43, 33, 8, 8, 8, 22, 22, 2, 49, 52, 56, 6, 0, 0, 0, 49, 52, 56, 52, 55}};
                // scriptActorB and scriptActorD are left null for this level because of the reset
                // above.
                this.sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 10, 19, (byte) 16);
                this.scriptActorC = this.sideLeaders[0];
                Unit.create((byte) 7, (byte) 1, 9, 1, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 11, 2, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 9, 3, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 11, 4, (byte) -1);
                this.scriptActorA = Unit.create((byte) 1, (byte) 0, 10, 9, (byte) 17);
                this.objectivePanel = createMessage(this.headerText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.viewHeight, -1);
                restockHerbs((byte) 0, (byte) 3);
                break;
            case 2:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{0, 0, 0, 0, 50, 54, 0, 4, 48, 55, 0, 0, 0, 0, 0, 0, 20, 8, 8, 8}, new byte[]{0, 0, 0, 48, 51, 55, 0, 0, 49, 56, 0, 0, 5, 48, 55, 0, 20, 8, 8, 8}, new byte[]{0, 0, 0, 49, 52, 56, 48, 55, 0, 0, 0, 48, 55, 49, 56, 0, 20, 8, 8, 8}, new byte[]{21, 21, 6, 0, 53, 57, 49, 56, 0, 0, 0, 49, 56, 0, 0, 0, 20, 8, 8, 8}, new byte[]{19, 15, 15, 15, 15, 15, 15, 15, 15, 16, 21, 6, 0, 0, 0, 4, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 15, 15, 16, 21, 0, 48, 55, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 45, 42, 8, 8, 8, 22, 21, 0, 49, 56, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 46, 43, 30, 8, 8, 15, 15, 15, 15, 15, 14, 8, 8, 8}, new byte[]{20, 8, 40, 38, 38, 38, 38, 43, 33, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 41, 39, 39, 39, 39, 43, 31, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 31, 27, 27, 43, 26, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 33, 8, 46, 43, 31, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 25, 8, 46, 43, 33, 8, 8, 8, 45, 42, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 33, 8, 46, 43, 32, 8, 8, 8, 46, 43, 30, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 32, 8, 47, 44, 8, 8, 8, 8, 46, 43, 26, 8, 45, 42, 8, 8}, new byte[]{20, 8, 47, 44, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 31, 8, 46, 43, 30, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 33, 8, 46, 43, 33, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 31, 27, 27, 43, 31, 8}, new byte[]{20, 8, 8, 8, 8, 29, 8, 8, 8, 8, 8, 8, 40, 38, 38, 38, 38, 43, 25, 8}, new byte[]{14, 18, 8, 8, 8, 28, 8, 8, 8, 8, 8, 8, 41, 39, 39, 39, 39, 43, 31, 8}};
                // The local variable stores one created unit into both sideLeaders[0] and
                // scriptActorC.
                Unit[] unitArr = this.sideLeaders;
                Unit create = Unit.create((byte) 0, (byte) 0, 10, 18, (byte) 16);
                unitArr[0] = create;
                this.scriptActorC = create;
                this.scriptActorA = Unit.create((byte) 1, (byte) 0, 9, 19, (byte) 17);
                this.scriptActorB = Unit.create((byte) 2, (byte) 0, 11, 19, (byte) 18);
                restockHerbs((byte) 0, (byte) 3);
                this.objectivePanel = createMessage(this.headerText, "\u6218\u80dc\u6240\u6709\u654c\u4eba", this.viewHeight, -1);
                break;
            case 3:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 36, 25, 25, 25, 25, 25, 25, 25, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 35, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 14, 4, 4, 4}, new byte[]{4, 4, 4, 4, 4, 12, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25}, new byte[]{25, 25, 25, 25, 25, 25, 25, 25, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24}, new byte[]{34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 13, 7, 7, 7}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 9, 43, 43, 43}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}};
                // scriptActorD stays null for this level.
                this.sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 10, 15, (byte) 16);
                this.scriptActorC = this.sideLeaders[0];
                this.scriptActorB = Unit.create((byte) 1, (byte) 0, 11, 16, (byte) 17);
                this.scriptActorA = Unit.create((byte) 2, (byte) 0, 12, 15, (byte) 18);
                restockHerbs((byte) 0, (byte) 3);
                this.objectivePanel = createMessage(this.headerText, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", this.viewHeight, -1);
                break;
        }
        // Runs after every case has created its units, so saved stats land on the new objects.
        restorePieceStates();
        // rangeGrid is indexed [x][y], with mapWidth first. A new Java byte array is already zero, so
        // the loop below rewrites zeros.
        this.rangeGrid = new byte[this.mapWidth][this.mapHeight];
        this.damageIndex = 0;
        byte[][] arrayList = new byte[30][2];
        for (short s = 0; s < this.mapWidth; s = (short) (s + 1)) {
            for (short s2 = 0; s2 < this.mapHeight; s2 = (short) (s2 + 1)) {
                this.rangeGrid[s][s2] = 0;
            }
        }
        // With spawnPoints empty, spawnEffects gets length 0 and the spawn loop below runs zero times.
        this.blinkSteps = new int[0];
        this.spawnPoints = new byte[0][];
        this.attackRanges = new byte[0][2];
        System.arraycopy(arrayList, 0, this.attackRanges, 0, 0);
        // At 24 pixels per tile, a 20-tile map becomes 480 pixels.
        this.pixelWidth = this.mapWidth * 24;
        this.pixelHeight = this.mapHeight * 24;
        this.scriptAbandoned = false;
        // cursorHistory needs a row for each leader slot. A side without a leader gets {0, 0}.
        // Coordinates are narrowed to byte, which holds every tile index used here, since the
        // largest map is 20 wide.
        for (short s3 = 0; s3 < this.sideLeaders.length; s3 = (short) (s3 + 1)) {
            if (this.sideLeaders[s3] == null) {
                this.cursorHistory[s3][0] = 0;
                this.cursorHistory[s3][1] = 0;
            } else {
                this.cursorHistory[s3][0] = (byte) this.sideLeaders[s3].tileX;
                this.cursorHistory[s3][1] = (byte) this.sideLeaders[s3].tileY;
            }
        }
        // The camera is centred and the tile set only when the current side has a leader;
        // otherwise both calls are skipped.
        if (this.sideLeaders[this.currentSide] != null) {
            centreCameraOn(this.sideLeaders[this.currentSide].tileX, this.sideLeaders[this.currentSide].tileY);
            moveCursorTo(this.sideLeaders[this.currentSide].tileX, this.sideLeaders[this.currentSide].tileY);
        }
        this.spawnEffects = new Sprite2[this.spawnPoints.length];
        // Only spawn points whose palette value is 8 get an effect sprite, which starts inactive;
        // all other entries of spawnEffects stay null.
        while (true) {
            short s4 = (short) i;
            if (s4 >= this.spawnPoints.length) {
                break;
            }
            if (terrainAt(this.spawnPoints[s4][0], this.spawnPoints[s4][1]) == 8) {
                this.spawnEffects[s4] = Sprite2.createEffect(this.b_smokeSprite, 0, -1, 0, 1, 250, (byte) 0);
                this.spawnEffects[s4].active = false;
            }
            i = s4 + 1;
        }
        if (this.sidePlayerControlled[this.currentSide] == 0) {
            buildAiQueue();
        }
    }

    /**
     * Scans from the last unit down. The first one found with state 0 gets the tile selection and
     * the method returns. The dialog is shown only when index 0 is reached and it too is not in
     * state 0. With an empty array, i starts at -1, the loop never runs and nothing happens.
     */
    private void selectNextIdleUnit() {
        Unit[] ourRemainingUnits = getUnitsMatching(-1, -1, (byte) 0);
        int i = ourRemainingUnits.length - 1;
        while (i > -1) {
            if (ourRemainingUnits[i].state == 0) {
                moveCursorTo(ourRemainingUnits[i].tileX, ourRemainingUnits[i].tileY);
                return;
            } else if (i != 0) {
                i--;
            } else {
                // The dialog text comes from lookupString(40). It enables key 0 and names this
                // screen as the one to return to, so closing it comes back here.
                this.endTurnPrompt = createMessage(null, Strings.lookupString(40), this.viewHeight, -1);
                this.endTurnPrompt.setKeyEnabled((byte) 0, true);
                this.endTurnPrompt.setNextScreen(this);
                game.setScreen(this.endTurnPrompt);
                return;
            }
        }
    }

    private void resetBoard() {
        this.targetIndex = 0;
        this.selectedUnit = null;
        // Set to an empty array rather than null, unlike resetCollections, so code that reads its
        // length after this call sees 0.
        this.targetCandidates = new Unit[0];
        clearGrid(this.rangeGrid, 0);
        this.rangeGridShown = false;
        this.attackRangeShown = false;
    }

    /**
     * Writes 0 to every cell from [0][0] to [mapWidth-1][mapHeight-1], so the array passed in must
     * be at least that large.
     */
    private void clearGrid(byte[][] grid, int fill) {
        for (int i = 0; i < this.mapWidth; i++) {
            for (int i2 = 0; i2 < this.mapHeight; i2++) {
                grid[i][i2] = 0;
            }
        }
    }

    /**
     * Codes are appended in a fixed order into a scratch array sized by menuTexts.length, then
     * copied into an array of exactly count entries. At most five codes are produced, because code
     * 2 and code 1 cannot both apply. Example: a type 2 unit with targets, enemyAlive false, a
     * cursor on neither palette 18 nor 19, and terrain 0 gives {2, 4}.
     */
    private byte[] buildActionList(Unit actor, byte terrain) {
        int count;
        int i = 0;
        byte[] temp = new byte[this.menuTexts.length];
        // A type 1 unit gets code 2 only when its attackType is not 1; all other types need only
        // one target from findTargets with mode 0.
        if ((actor.type != 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 0).length > 0) || (actor.type == 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 0).length > 0 && actor.attackType != 1)) {
            // While enemyAlive is true, code 2 is held back until actionIndex passes 42. For
            // example, turn 42 gets no code 2, while turn 43 does.
            if (!this.enemyAlive || (this.enemyAlive && this.actionIndex > 42)) {
                count = 0 + 1;
                temp[0] = (byte) 2;
            } else {
                count = 0;
            }
        } else {
            count = 0;
        }
        // This is the counterpart for type 1 units with attackType 1: code 1, using findTargets
        // with mode 2.
        if (actor.type == 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 2).length > 0 && actor.attackType == 1) {
            temp[count] = (byte) 1;
            count++;
        }
        if (terrainAt(this.cursorX, this.cursorY) == 18) {
            temp[count] = (byte) 5;
            count++;
        }
        // visitColumn is reset to -1 first, so a failed match cannot leave the column from an
        // earlier call in place.
        if (actor.type == 13 && terrainAt(this.cursorX, this.cursorY) == 19) {
            boolean allow;
            int row;
            this.visitColumn = (byte) -1;
            // Each stage that allows this action has its own row in the enemy tables.
            switch (this.stage) {
                case 1:
                    row = 0;
                    break;
                case 2:
                    row = 1;
                    break;
                case 4:
                    row = 2;
                    break;
                case 7:
                case 9:
                    row = 3;
                    break;
                case 10:
                    row = 4;
                    break;
                default:
                    row = -1;
                    break;
            }
            if (row == -1) {
                allow = false;
            } else {
                // There is no break, so if several columns equal cursorY, the last one becomes
                // visitColumn.
                for (byte column = 0; column < this.visitTileYs[row].length; column++) {
                    if (this.visitTileYs[row][column] == this.cursorY) {
                        this.visitColumn = column;
                    }
                }
                // The action is also refused once the flag indexed through visitIds for this
                // row and column is nonzero.
                if (this.visitColumn == (byte) -1 || this.visitedFlags[this.visitIds[row][this.visitColumn]] != (byte) 0) {
                    allow = false;
                } else {
                    allow = true;
                }
            }
            if (allow) {
                i = count + 1;
                temp[count] = (byte) 0;
                count = i;
            }
        }
        // Terrain 1 adds two codes, 3 and then 6; any other terrain adds only code 4.
        if (terrain == (byte) 1) {
            i = count + 1;
            temp[count] = (byte) 3;
            count = i + 1;
            temp[i] = (byte) 6;
        } else {
            temp[count] = (byte) 4;
            count++;
        }
        byte[] newArray = new byte[count];
        System.arraycopy(temp, 0, newArray, 0, count);
        return newArray;
    }

    /*
     * Advances the battle screen by one tick, stepping the dialog, loading and yes/no modes first and
     * otherwise a state machine that covers turn start, cursor selection, movement, target choice, the
     * attack exchange, death and level-up playback, and stage banners. Player sides are driven by key
     * polling on Strings.canvas, and computer sides by the aiStep and aiMoveStep sub-steps, which are
     * timed against aiTime. Every delay compares timestamp with a stored start time, so delays are
     * counted in calls to load. Effects started during a tick are parked in pendingEffects and only
     * merged into effects at the very end of update.
     */

    public Sprite pointerSprite;
    private int actionStep;
    /**
     * Range overlay alpha; while rangeGridShown is set it drops by 4 per tick and stops at 0.
     */
    private int rangeAlpha;

    /**
     * Starts closing the state-21 panel and chooses the script index at which to resume: on stage
     * 3, once actionIndex is already past cutsceneEndSteps[3][0], it moves on to cutsceneEndSteps[3][1];
     * in every other case it restarts at cutsceneEndSteps[stage][0]. Example: stage 3 with entries {4,
     * 9} and actionIndex 6 resumes at 9, while actionIndex 2 resumes at 4.
     */
    public final void finishSlide() {
        slideClosing = true;
        if (stage == 3 && actionIndex > cutsceneEndSteps[stage][0]) {
            actionIndex = cutsceneEndSteps[stage][1];
            return;
        }
        actionIndex = cutsceneEndSteps[stage][0];
    }

    /**
     * Runs one tick. The dialog, loading and question modes return early, and a screen switch made
     * by runScriptStep stops the tick. While a banner is counting, the tick also returns early and
     * freezes the map. Otherwise the current state's logic runs, then units, camera, cancel
     * handling and effects are updated in that order.
     */
    public final void tick() {
        // Each call counts as 50 ms, so the 150, 200, 300, 500, 800, 1000 and 3000 ms delays below
        // are 3, 4, 6, 10, 16, 20 and 60 ticks.
        timestamp += 50L;
        if (screenMode == 3) {
            // dialog text
            // The dialog finished on the previous tick; the saved mode is restored and the text
            // and picture are released.
            if (dialogDone) {
                this.screenMode = this.modeBeforeText;
                this.dialog = null;
                this.dialogLines = null;
                return;
            }
            // The counter is decremented first and reloaded once it goes negative. Example: with
            // textLineHeight 3 it runs 3, 2, 1, 0, -1, so textTopLine advances every fourth tick.
            this.textScrollY--;
            if (this.textScrollY < 0) {
                this.textScrollY = 0 + this.textLineHeight;
                this.textTopLine++;
            }
            // The dialog ends on key 16, on confirmKey, or once every line has been shown; it is
            // flagged here and left on the next tick.
            if (Strings.game.consumePressed(16) || this.textTopLine >= this.dialogLines.length || Strings.game.consumePressed(Level.confirmKey)) {
                this.dialogDone = true;
                // Ending before the last line resets screenWipeStep.
                if (this.textTopLine < this.dialogLines.length) {
                    this.screenWipeStep = 0;
                }
            }
            return;
        }
        if (screenMode == 0) {
            // loading
            // Step 0 initialises the view once and advances; step 1 then calls showMainMenu and clears
            // keys on every later tick.
            switch (loadingStep) {
                case 0:
                    this.loadPercent = 0;
                    this.startTextPage(0, 1, 0);
                    this.loadingStep++;
                    return;
                case 1:
                    this.showMainMenu(null);
                    Strings.game.clearKeys();
                    return;
                default:
                    return;
            }
        }
        if (screenMode == 20) {
            // yes / no question for the first setting
            // Confirm or a held 16 sets the setting to true and cancel sets it to false; both go
            // back to mode 0 and release the key so that mode 0 does not see the same press.
            if (!Strings.game.consumePressed(Level.confirmKey) && !Strings.game.isHeld(16)) {
                if (Strings.game.consumePressed(Level.cancelKey)) {
                    Game.soundEnabled[0] = false;
                    this.screenMode = 0;
                    Strings.game.releaseKey(Level.cancelKey);
                }
                return;
            }
            Game.soundEnabled[0] = true;
            this.screenMode = 0;
            Strings.game.releaseKey(Level.confirmKey);
            Strings.game.releaseKey(16);
            return;
        }
        // Scripts run before any map logic; if a script has shown another screen, this tick does
        // nothing more.
        runScriptStep();
        if (Strings.game.screen != this) {
            return;
        }
        if (state == 0) {
            // Spawn effects start only in idle state 0, at points whose tile is neither -1 nor 0
            // and whose effect is not already playing. Each such point has about a one-in-eight
            // chance per tick.
            for (int i = 0; i < spawnEffects.length; i++) {
                int tile = unitIndexAt(this.spawnPoints[i][0], this.spawnPoints[i][1]);
                if (spawnEffects[i] != null && tile != -1 && tile != 0 && !spawnEffects[i].active && Game.random.nextInt() % 8 == 0) {
                    spawnEffects[i].active = true;
                    spawnEffects[i].setFrame(0);
                    spawnEffects[i].repeatCount = 1;
                    // Right-aligned inside the tile and 2 pixels above its top edge. Example:
                    // column 3 with a sprite 10 wide gives x = 4 * 24 - 10 = 86.
                    spawnEffects[i].setOffset((this.spawnPoints[i][0] + 1) * 24 - b_smokeSprite.cellWidth, this.spawnPoints[i][1] * 24 - 2);
                    pendingEffects.addElement(spawnEffects[i]);
                }
            }
        }
        if (shakeActive && timestamp - shakeStartTime >= shakeDuration) {
            shakeActive = false;
        }
        // screenWipeStep starts at -7, so a banner lasts delayFrames + 8 ticks. When it ends,
        // states 10 and 20 mark the banner done, and state 11 starts the reveal wipe and its 3000
        // ms wait.
        if (screenWipeActive) {
            screenWipeStep++;
            if (screenWipeStep > delayFrames) {
                if (state != 10 && state != 20) {
                    if (state == 11) {
                        revealWipeRunning = true;
                        revealWipeVisible = true;
                        revealWipeColumn = 0;
                        endScreenDialogShown = 0;
                        animStart = timestamp;
                    }
                } else {
                    turnBannerState = 1;
                }
                screenWipeActive = false;
            }
            // Nothing else updates while a banner is counting, so units, camera and input stay
            // frozen.
            return;
        }
        // The reveal wipe disappears after delayFrames ticks, but revealWipeRunning stays set.
        if (revealWipeRunning && revealWipeVisible) {
            revealWipeColumn++;
            if (revealWipeColumn > delayFrames) {
                revealWipeVisible = false;
            }
        }
        if (rangeGridShown && rangeAlpha > 0) {
            rangeAlpha -= 4;
            if (rangeAlpha < 0) {
                rangeAlpha = 0;
            }
        }
        if (cursorAndHudShown && timestamp - cursorFrameTime >= 200L) {
            cursorSprite.nextFrame();
            cursorFrameTime = timestamp;
        }
        // slide the cursor sprite towards the selected tile
        int targetX = cursorX * 24;
        int targetY = cursorY * 24;
        int cursorPx = cursorSprite.offsetX;
        int cursorPy = cursorSprite.offsetY;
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
        cursorSprite.setOffset(cursorPx, cursorPy);
        // The info panel is only shown for side 0 units. It sits near the bottom when the cursor
        // is in the top 40 pixels and at y 10 otherwise.
        if ((infoUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1)) != null) {
            infoName = infoUnit.name;
            infoHp = (byte) infoUnit.hp;
            infoType = infoUnit.type;
            infoLevel = infoUnit.level;
            infoSprite = infoUnit.frames[0];
            infoSide = infoUnit.team;
            if (infoSide == 0) {
                infoVisible = true;
                if (targetY < 40) {
                    hudY = viewHeight - 32 - (Game.boldBaseline + 13);
                } else {
                    hudY = 10;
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
        if (targetX < halfViewWidth) {
            terrainPanelAtLeft = false;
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
        } else if (targetX > pixelWidth - halfViewWidth) {
            terrainPanelAtLeft = true;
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
            if (slidePhase == 0) {
                slideOffset += 2;
                if (slideOffset > 40) {
                    slidePhase = 1;
                }
            } else if (slideClosing) {
                slideOffset -= 2;
                if (slideOffset < 0) {
                    slidePhase = 0;
                    slideOffset = 0;
                    state = 0;
                    slideClosing = false;
                }
            } else if (Strings.game.consumePressed(32)) {
                Strings.game.releaseKey(32);
                finishSlide();
            }
            viewHeight = screenHeight - slideOffset;
        }
        // The first tick in state 8 shows the turn popup and returns. The next tick reaching here
        // goes back to idle.
        if (state == 8) {
            // start of a side's turn
            if (turnPopupShown == 0) {
                turnPopupShown = 1;
                nextTurn();
                String label;
                String message;
                // Player sides see the turn number. On stage 9 once actionIndex is past 10 they
                // see 30 - turn instead, so turn 12 shows 18. Computer sides use texts 43 and 44.
                if (sidePlayerControlled[currentSide] == 1) {
                    String count;
                    if (stage == 9 && actionIndex > 10) {
                        label = "\u5269\u4f59";
                        count = new StringBuffer().append("").append(30 - turnNumber).toString();
                    } else {
                        count = new StringBuffer().append("").append(turnNumber).toString();
                        label = "\u6211\u65b9";
                    }
                    message = Strings.fillPlaceholder(35, count);
                } else {
                    label = Strings.lookupString(43);
                    message = Strings.lookupString(44);
                }
                MenuPanel popup = createMessage(label, message, viewHeight, -1500);
                Strings.game.setScreen(popup);
                popup.gradientColor = colorPalette[sideColorIndex[currentSide]];
                return;
            }
            turnPopupShown = 0;
            state = 0;
        } else if (state == 9) {
            state = 0;
        } else if (state == 11) {
            // Leaves once the banner is done, and then either mode is 1, 3000 ms have passed
            // since animStart, or any key is pressed; endScreenDialogShown keeps this from running twice.
            if (!screenWipeActive && endScreenDialogShown == 0 && (mode == 1 || timestamp - animStart >= 3000L || Strings.game.anyKeyHeld())) {
                showMainMenu(null);
                endScreenDialogShown = 1;
                revealWipeVisible = false;
            }
        } else if (state != 20 && state != 10 && state != 14) {
            if (state == 13) {
                // attack: hit, then counter-attack if possible
                if (attackStep == 0) {
                    // First blow. An attacker of kind 1 with attackType 1 plays the heal effect 10
                    // pixels above the target and shows a "+" label. Any other attackType 1 plays
                    // the skill effect. Everything else plays the hit effect with a "-" label.
                    int damage = attacker.attack(defender);
                    defender.startFlash(400);
                    if (attacker.type == 1 && attacker.attackType == 1) {
                        spawnEffect(addHpSprite, defender.offsetX, defender.offsetY - 10, 0, 0, 2, 50);
                    } else if (attacker.type != 1 && attacker.attackType == 1) {
                        spawnEffect(effectAlt, defender.offsetX, defender.offsetY, 0, 0, 2, 50);
                    } else {
                        spawnEffect(effectNormal, defender.offsetX, defender.offsetY, 0, 0, 2, 50);
                    }
                    Sprite2 label;
                    if (attacker.type == 1 && attacker.attackType == 1) {
                        label = Sprite2.createText(new StringBuffer().append("+").append(damage).toString(), 0, -4, (byte) 1);
                    } else {
                        label = Sprite2.createText(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                    }
                    int labelX;
                    // The label is centred on the defender and pushed back inside the map.
                    // Example: pixelWidth 240, defender x 228 and width 24 give a centre of
                    // 240; a label 20 wide would reach 250, so labelX becomes 230.
                    if ((labelX = defender.offsetX + defender.cellWidth / 2) + label.cellWidth / 2 > pixelWidth) {
                        labelX = pixelWidth - label.cellWidth / 2;
                    } else if (labelX - label.cellWidth / 2 < 0) {
                        labelX = label.cellWidth / 2;
                    }
                    label.setOffset(labelX, defender.offsetY + defender.cellHeight);
                    effects.addElement(label);
                    attackTime = timestamp;
                    attackStep++;
                } else if (attackStep == 1) {
                    // After 800 ms the cursor returns to the attacker. The defender strikes back
                    // only when the attacker's kind is not 1 and the defender can reach the
                    // attacker's tile; otherwise the attack ends here.
                    if (timestamp - attackTime >= 800L) {
                        moveCursorTo(attacker.tileX, attacker.tileY);
                        if (attacker.type != 1 && defender.canCounterAttack(attacker.tileX, attacker.tileY)) {
                            int damage = defender.attack(attacker);
                            attacker.startFlash(400);
                            spawnEffect(effectNormal, attacker.offsetX, attacker.offsetY, 0, 0, 2, 50);
                            Sprite2 counterLabel = Sprite2.createText(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                            int labelX;
                            if ((labelX = attacker.offsetX + attacker.cellWidth / 2) + counterLabel.cellWidth / 2 > pixelWidth) {
                                labelX = pixelWidth - counterLabel.cellWidth / 2;
                            } else if (labelX - counterLabel.cellWidth / 2 < 0) {
                                labelX = counterLabel.cellWidth / 2;
                            }
                            counterLabel.setOffset(labelX, attacker.offsetY + attacker.cellHeight);
                            effects.addElement(counterLabel);
                            attackTime = timestamp;
                            attackStep++;
                        } else {
                            finishFight();
                        }
                    }
                } else if (timestamp - attackTime >= 800L) {
                    finishFight();
                }
            } else if (fallenUnit != null) {
                System.out.println("aU=!null");
                // Removal waits 300 ms and also waits until the camera has brought the tile into
                // view. On a player-controlled turn it then checks for turn end and reports the
                // loss.
                if (timestamp - fightEndTime >= 300L && isCentredOnTile(fallenUnit.tileX, fallenUnit.tileY)) {
                    fallenUnit.state = 3;
                    fallenUnit.remove();
                    fallenUnit = null;
                    if (sidePlayerControlled[currentSide] == 1) {
                        selectNextIdleUnit();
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
                    moveCursorTo(unit.tileX, unit.tileY);
                    levelUpStep = 1;
                } else if (isCentredOnTile(unit.tileX, unit.tileY)) {
                    if (levelUpStep <= 5) {
                        int duration = 200;
                        if (levelUpStep == 5) {
                            duration = 700;
                        }
                        // The icon is centred over the unit and kept within the map horizontally
                        // and at the top.
                        int iconX = unit.offsetX + (unit.cellWidth - levelUpSprite.cellWidth) / 2;
                        int iconY = unit.offsetY - (levelUpStep << 2);
                        if (iconX < 0) {
                            iconX = 0;
                        } else if (iconX + levelUpSprite.cellWidth > pixelWidth) {
                            iconX = pixelWidth - levelUpSprite.cellWidth;
                        }
                        if (iconY < 0) {
                            iconY = 0;
                        }
                        spawnEffect(levelUpEffectSprite, unit.offsetX, unit.offsetY - 1, 0, 0, 2, 50);
                        spawnEffect(levelUpSprite, iconX, iconY, 0, 0, 1, duration);
                    }
                    levelUpStep++;
                    if (levelUpStep >= 20) {
                        levelUpQueue.removeElement(unit);
                        levelUpStep = 0;
                        unit.hp = 100;
                        // On a player turn the turn-over check only runs once the last queued
                        // level-up has finished.
                        if (sidePlayerControlled[currentSide] == 1 && levelUpQueue.isEmpty()) {
                            selectNextIdleUnit();
                        }
                    }
                }
            } else if (!scriptAbandoned) {
                if (state == 2) {
                    // unit finished moving
                    if (this.selectedUnit.state != 1 && cameraSettled) {
                        Unit moved = this.selectedUnit;
                        followedUnit = null;
                        this.clearGrid(this.rangeGrid, 0);
                        this.rangeGridShown = false;
                        if (this.sidePlayerControlled[this.currentSide] == 1) {
                            this.actionStep = 1;
                            this.cursorAndHudShown = true;
                            this.cursorSprite.setSequence(animFrames[0]);
                            this.state = 3;
                            this.showActionMenu(this.buildActionList(moved, (byte) 0));
                        } else if (this.sidePlayerControlled[this.currentSide] == 0) {
                            this.aiStep = 4;
                            this.state = 0;
                        }
                    }
                } else if (sidePlayerControlled[currentSide] == 0) {
                    // computer-controlled side
                    // With a target, the AI marks the unit's range, switches to the aiming cursor
                    // and points at the target, then waits in step 5. Without one, the unit
                    // finishes and the next unit is picked.
                    if (aiStep == 4) {
                        if (this.aiTarget != null) {
                            this.aiStep = 5;
                            this.selectedUnit.markRange(this.rangeGrid, this.selectedUnit.tileX, this.selectedUnit.tileY);
                            this.attackRangeShown = true;
                            this.rangeGridShown = true;
                            this.aiTime = this.timestamp;
                            if (this.aiTarget != null) {
                                this.cursorSprite.setSequence(animFrames[1]);
                                this.moveCursorTo(this.aiTarget.tileX, this.aiTarget.tileY);
                            }
                        } else {
                            this.state = 0;
                            this.selectedUnit.finishAction();
                            this.selectedUnit = null;
                            this.aiStep = 0;
                        }
                        this.cursorAndHudShown = true;
                    } else if (this.aiStep == 5) {
                        // Attacks 500 ms after aiming, then hides the range overlay.
                        if (this.timestamp - this.aiTime >= 500L) {
                            if (this.aiTarget != null) {
                                this.beginFight(this.selectedUnit, this.aiTarget);
                            }
                            this.rangeGridShown = false;
                            this.attackRangeShown = false;
                        }
                    } else if (this.aiStep == 7) {
                        if (this.busyUnit == null) {
                            this.aiStep = 0;
                            this.state = 0;
                        }
                    } else if (this.aiStep == 6) {
                        if (this.timestamp - this.aiTime >= 1000L) {
                            this.aiTarget = null;
                            this.aiStep = 0;
                            this.state = 0;
                        }
                    } else if (this.aiStep != 2) {
                        if (this.aiStep == 3) {
                            // aiTime is reset on every scrolling tick, so the 100 ms wait in
                            // sub-step 1 counts from when scrolling completes.
                            if (this.aiMoveStep == 0) {
                                if (this.isCameraCentredOn(this.selectedUnit.offsetX + 12, this.selectedUnit.offsetY + 12)) {
                                    this.aiMoveStep = 1;
                                }
                                this.aiTime = this.timestamp;
                            } else if (this.aiMoveStep == 1) {
                                if (this.timestamp - this.aiTime >= 100L) {
                                    this.rangeGridShown = true;
                                    this.attackRangeShown = false;
                                    this.aiMoveStep = 2;
                                    this.state = 1;
                                    this.aiTime = this.timestamp;
                                }
                            } else if (this.aiMoveStep == 2) {
                                // After 200 ms the cursor jumps to the destination and the path is
                                // computed for display. After another 200 ms the path is cleared
                                // and the unit walks, with state 2 taking over.
                                if (this.timestamp - this.aiTime >= 200L) {
                                    this.cursorX = this.aiColumn;
                                    this.cursorY = this.aiRow;
                                    this.cursorSprite.setOffset(this.aiColumn * 24, this.aiRow * 24);
                                    this.movePath = this.selectedUnit.findPath(this.selectedUnit.tileX, this.selectedUnit.tileY, this.cursorX, this.cursorY);
                                    this.aiMoveStep = 3;
                                    this.aiTime = this.timestamp;
                                }
                            } else if (this.aiMoveStep == 3 && this.timestamp - this.aiTime >= 200L) {
                                this.movePath = null;
                                this.selectedUnit.moveTo(this.aiColumn, this.aiRow, true);
                                this.aiStep = 2;
                                this.aiMoveStep = 0;
                                this.state = 2;
                            }
                        } else if (this.aiQueue.size() == 0) {
                            this.aiQueue = null;
                            this.endTurn();
                        } else {
                            // A unit that planMove left in blockingUnit acts again; otherwise the queue
                            // head is taken. Targets are recomputed before every call, and the
                            // unit leaves the queue only when blockingUnit ends up null.
                            Unit next;
                            if ((next = this.blockingUnit) == null) {
                                next = (Unit) this.aiQueue.elementAt(0);
                            }
                            this.playerThreatened = false;
                            this.targetUnits = this.getUnitsMatching(-1, -1, (byte) 0);
                            this.planMove(next);
                            if (this.blockingUnit == null) {
                                this.aiQueue.removeElement(next);
                            }
                        }
                    }
                } else if (isActiveCanvas()) {
                    // player-controlled side
                    if (softKeyFire && Strings.game.consumePressed(Level.confirmKey)) {
                        Strings.game.pressKey(16);
                        Strings.game.releaseKey(Level.confirmKey);
                    }
                    if (state != 5) {
                        if (state != 6 && state != 7) {
                            // Steps happen only every 150 ms and only once the sprite sits exactly
                            // on a tile. Left takes precedence over right and up over down.
                            // Coordinates are clamped to the map, yet a move is still recorded at
                            // an edge.
                            if (timestamp - lastCursorMove >= 150L && cursorSprite.offsetX % 24 == 0 && cursorSprite.offsetY % 24 == 0) {
                                if (!Strings.game.isHeld(4) && !Strings.game.isHeldLong(4)) {
                                    if (Strings.game.isHeld(8) || Strings.game.isHeldLong(8)) {
                                        if (cursorX < mapWidth - 1) {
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
                                if (!Strings.game.isHeld(1) && !Strings.game.isHeldLong(1)) {
                                    if (Strings.game.isHeld(2) || Strings.game.isHeldLong(2)) {
                                        if (cursorY < mapHeight - 1) {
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
                                        if (rangeGrid[cursorX][cursorY] > 0) {
                                            movePath = this.selectedUnit.findPath(this.selectedUnit.tileX, this.selectedUnit.tileY, cursorX, cursorY);
                                        }
                                    } else {
                                        hoverUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    }
                                }
                                cursorMoved = false;
                            }
                            if (state == 1) {
                                // choosing where to move
                                if (Strings.game.isHeld(16) && this.selectedUnit != null && playerMoveEnabled) {
                                    Unit occupant = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    if (rangeGrid[cursorX][cursorY] > 0 && (occupant == null || occupant == this.selectedUnit)) {
                                        moveOriginX = this.selectedUnit.tileX;
                                        moveOriginY = this.selectedUnit.tileY;
                                        this.selectedUnit.moveTo(cursorX, cursorY, true);
                                        followedUnit = this.selectedUnit;
                                        cursorAndHudShown = false;
                                        rangeGridShown = false;
                                        movePath = null;
                                        unitActionMenu = null;
                                        cancelEnabled = false;
                                        softKeyFire = false;
                                        state = 2;
                                    }
                                    Strings.game.releaseKey(16);
                                }
                            } else if (state == 0) {
                                // Cycles to the next living unit of the current side. It starts at
                                // the leader, or after the hovered unit when that unit's kind is
                                // 6, and skips units whose status is 3. Example: with 4 units and
                                // the hovered one at index 3, the search starts at index 0. After
                                // unitCounts tries it gives up, so the status is checked
                                // again.
                                if (Strings.game.isHeld(512)) {
                                    // jump to the next unit of the current side that is still alive
                                    int tries = 0;
                                    Unit unit = sideLeaders[currentSide];
                                    if (hoverUnit != null && hoverUnit.type == 6) {
                                        unit = sideUnits[currentSide][(hoverUnit.slotIndex + 1) % unitCounts[currentSide]];
                                    }
                                    while (true) {
                                        tries++;
                                        if (tries >= unitCounts[currentSide] || unit.state != 3) {
                                            break;
                                        }
                                        unit = sideUnits[currentSide][(unit.slotIndex + 1) % unitCounts[currentSide]];
                                    }
                                    if (unit != null && unit.state != 3) {
                                        moveCursorTo(unit.tileX, unit.tileY);
                                        centreCameraOn(unit.tileX, unit.tileY);
                                    }
                                } else if (Strings.game.isHeld(32)) {
                                    if (attackRangeShown) {
                                        clearGrid(rangeGrid, 0);
                                        rangeGridShown = false;
                                        attackRangeShown = false;
                                    } else {
                                        this.selectedUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                        if (this.selectedUnit != null) {
                                            clearGrid(rangeGrid, 0);
                                            this.selectedUnit.markMoveArea(rangeGrid);
                                            attackRangeShown = true;
                                            rangeGridShown = true;
                                        }
                                    }
                                    Strings.game.releaseKey(32);
                                } else if (Strings.game.isHeld(16) || Strings.game.isHeld(Level.confirmKey)) {
                                    // Only an idle (status 0) unit of the current side opens its
                                    // menus: the action menu when it has more than one action,
                                    // otherwise the unit menu directly. Any other tile opens the
                                    // system menu.
                                    this.selectedUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    if (this.selectedUnit != null && this.selectedUnit.state == 0 && this.selectedUnit.team == currentSide) {
                                        byte[] actions;
                                        if ((actions = buildActionList(this.selectedUnit, (byte) 1)).length > 1) {
                                            showActionMenu(actions);
                                        } else {
                                            isLoading = false;
                                            beginMoveSelection(this.selectedUnit);
                                        }
                                    } else {
                                        this.selectedUnit = null;
                                        showGameMenu(this);
                                    }
                                    Strings.game.clearKeys();
                                }
                            }
                        } else {
                            // choosing a target
                            if (!Strings.game.isHeld(4) && !Strings.game.isHeld(1)) {
                                if (Strings.game.isHeld(8) || Strings.game.isHeld(2)) {
                                    targetIndex++;
                                    if (targetIndex >= targetCandidates.length) {
                                        targetIndex = 0;
                                    }
                                    Strings.game.releaseKey(8);
                                    Strings.game.releaseKey(2);
                                    cursorMoved = true;
                                }
                            } else {
                                targetIndex--;
                                if (targetIndex < 0) {
                                    targetIndex = targetCandidates.length - 1;
                                }
                                Strings.game.releaseKey(4);
                                Strings.game.releaseKey(1);
                                cursorMoved = true;
                            }
                            moveCursorTo(targetCandidates[targetIndex].tileX, targetCandidates[targetIndex].tileY);
                            if (cursorMoved) {
                                hoverUnit = unitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                            }
                            // Only state 6 starts an attack, but both 6 and 7 close the selection
                            // and disable cancel.
                            if (Strings.game.isHeld(16)) {
                                if (state == 6) {
                                    beginFight(this.selectedUnit, targetCandidates[targetIndex]);
                                }
                                unitActionMenu = null;
                                rangeGridShown = false;
                                attackRangeShown = false;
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
                screenWipeActive = true;
                fadeStep = 0;
                screenWipeStep = -7;
            } else if (turnBannerState == 2) {
                if (state == 14) {
                    viewHeight = screenHeight;
                    viewWidth = screenWidth;
                    showMainMenu(null);
                    return;
                }
                if (state == 10 && stage <= 10) {
                    loadLevel(stage);
                    startStage();
                    state = 0;
                } else {
                    state = 0;
                    loadRound(pendingRound);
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
        int count = mapUnits.size();
        for (int i4 = 0; i4 < count; i4++) {
            ((Unit) mapUnits.elementAt(i4)).update();
        }
        // The camera aims at the centre of the followed unit or cursor tile, 12 pixels being half
        // of a 24-pixel tile.
        if (followedUnit == null) {
            this.smoothScrollCamera(this.cursorSprite.offsetX + 12, this.cursorSprite.offsetY + 12);
        } else {
            this.smoothScrollCamera(this.followedUnit.offsetX + 12, this.followedUnit.offsetY + 12);
        }
        // Cancel during a move choice returns the cursor to the unit and deselects it. During a
        // target choice it restores the earlier state and shows the action menu again.
        if (cancelEnabled && Strings.game.consumePressed(Level.cancelKey)) {
            if (state == 1) {
                state = 0;
                clearGrid(rangeGrid, 0);
                movePath = null;
                cursorSprite.setSequence(animFrames[0]);
                moveCursorTo(this.selectedUnit.tileX, this.selectedUnit.tileY);
                this.selectedUnit = null;
            } else if (state == 6 || state == 7) {
                state = stateBeforeTargeting;
                clearGrid(rangeGrid, 0);
                cursorSprite.setSequence(animFrames[0]);
                moveCursorTo(this.selectedUnit.tileX, this.selectedUnit.tileY);
                Strings.game.setScreen(unitActionMenu);
            }
            rangeGridShown = false;
            attackRangeShown = false;
            Strings.game.releaseKey(Level.cancelKey);
            cancelEnabled = false;
            softKeyFire = false;
        }
        // Walks backwards so that removing a finished effect does not skip the next one.
        for (int i4 = effects.size() - 1; i4 >= 0; i4--) {
            Sprite2 effect;
            (effect = (Sprite2) effects.elementAt(i4)).update();
            if (!effect.active) {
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

    /*
     * Draws a tile-based battle map and the screens around it: a loading progress bar, a scrolling
     * text page, a two-choice prompt, and the map view itself. render picks one of these from
     * screenMode first, then from isLoading, screenWipeActive and state. In the map view it draws tiles,
     * units, the planned path, the cursor, effects and the HUD panels. The camera helpers keep
     * cameraX/cameraY inside the map, and drawMap, the units and the effects all add that shared
     * offset to their 24-pixel tile positions. startTextPage and setText fill dialogLines and set
     * screenMode to 3, so the next render draws the text page.
     */

   private boolean isCameraCentredOn(int x, int y) {
      // Compares against the clamped target, so near a map edge this becomes true even though the
      // point cannot reach the focus position.
      return this.cameraX == this.clampCameraX(x) && this.cameraY == this.clampCameraY(y);
   }

   private boolean isCentredOnTile(int x, int y) {
      // Converts a tile to its centre pixel, for example tile (3, 5) gives (84, 132).
      return this.isCameraCentredOn(x * 24 + 12, y * 24 + 12);
   }

   // Camera offset that puts x at the focus point, kept inside the map; small maps are centred.
   private int clampCameraX(int x) {
      // With pixelWidth 480, viewWidth 240 and halfViewWidth 120: x = 60 gives 60, clamped to 0; x =
      // 420 gives -300, clamped to -240; x = 200 gives -80. A 200-pixel map is centred at (240 -
      // 200) / 2 = 20.
      int cx;
      if (this.pixelWidth > this.viewWidth) {
         cx = this.halfViewWidth - x;
         if (cx > 0) {
            cx = 0;
         } else if (cx < this.viewWidth - this.pixelWidth) {
            cx = this.viewWidth - this.pixelWidth;
         }
      } else {
         cx = (this.viewWidth - this.pixelWidth) / 2;
      }

      return cx;
   }

   private int clampCameraY(int y) {
      // Same rule as clampCameraX, using halfViewHeight, pixelHeight and viewHeight.
      int cy;
      if (this.pixelHeight > this.viewHeight) {
         cy = this.halfViewHeight - y;
         if (cy > 0) {
            cy = 0;
         } else if (cy < this.viewHeight - this.pixelHeight) {
            cy = this.viewHeight - this.pixelHeight;
         }
      } else {
         cy = (this.viewHeight - this.pixelHeight) / 2;
      }

      return cy;
   }

   private void centreCameraOn(int x, int y) {
      // Jumps straight to the clamped position of the tile centre with no animation, unlike
      // smoothScrollCamera.
      int pixelY = y * 24 + 12;
      x = x * 24 + 12;
      this.cameraX = this.clampCameraX(x);
      this.cameraY = this.clampCameraY(pixelY);
   }

   // Moves the camera half way towards the target, with the step kept between minScrollStep and maxScrollStep.
   private void smoothScrollCamera(int x, int y) {
      // cameraSettled stays true only when both axes already sit on the target; any step clears it, so
      // repeated calls show when scrolling has settled.
      this.cameraSettled = true;
      x = this.clampCameraX(x);
      y = this.clampCameraY(y);
      int difX = x - this.cameraX;
      int difY = y - this.cameraY;
      if (difX != 0) {
         // The step is half the remaining distance, kept between minScrollStep and maxScrollStep in size
         // but never past the target.
         // With minScrollStep 2 and maxScrollStep 16, difX = -50 gives -25, which is capped at -16; difX
         // = 10 gives 5, which is kept.
         int step = difX / 2;
         if (difX < 0) {
            if (step > -this.minScrollStep) {
               step = Math.max(difX, -this.minScrollStep);
            } else if (step < -this.maxScrollStep) {
               step = -this.maxScrollStep;
            }
         } else if (step < this.minScrollStep) {
            step = Math.min(difX, this.minScrollStep);
         } else if (step > this.maxScrollStep) {
            step = this.maxScrollStep;
         }

         this.cameraX += step;
         this.cameraSettled = false;
      }

      if (difY != 0) {
         int step = difY / 2;
         if (difY < 0) {
            if (step > -this.minScrollStep) {
               step = Math.max(difY, -this.minScrollStep);
            } else if (step < -this.maxScrollStep) {
               step = -this.maxScrollStep;
            }
         } else if (step < this.minScrollStep) {
            step = Math.min(difY, this.minScrollStep);
         } else if (step > this.maxScrollStep) {
            step = this.maxScrollStep;
         }

         this.cameraY += step;
         this.cameraSettled = false;
      }

   }

   private void moveCursorTo(int x, int y) {
      this.cursorX = x;
      this.cursorY = y;
      // The action layer is placed at the tile's top-left in map space; render adds the camera
      // offset when it draws it.
      this.cursorSprite.setOffset(x * 24, y * 24);
      this.hoverUnit = this.unitAt(this.cursorX, this.cursorY, (byte)0, (byte)-1);
   }

   private void drawMap(Graphics graphics) {
      // Visible tile range. With cameraX -100 and viewWidth 240: startCol is 100 / 24 = 4,
      // startX is -100 % 24 = -4, so the first column begins 4 pixels off screen, and endCol is
      // 339 / 24 = 14. Rows and columns are clamped to the map.
      int startCol;
      if ((startCol = -this.cameraX / 24) < 0) {
         startCol = 0;
      }

      int startRow;
      if ((startRow = -this.cameraY / 24) < 0) {
         startRow = 0;
      }

      int endCol;
      if ((endCol = (this.viewWidth - this.cameraX - 1) / 24) >= this.mapWidth) {
         endCol = this.mapWidth - 1;
      }

      int endRow;
      if ((endRow = (this.viewHeight - this.cameraY - 1) / 24) >= this.mapHeight) {
         endRow = this.mapHeight - 1;
      }

      int startX;
      if (this.cameraX < 0) {
         startX = this.cameraX % 24;
      } else {
         startX = this.cameraX;
      }

      int drawY;
      if (this.cameraY < 0) {
         drawY = this.cameraY % 24;
      } else {
         drawY = this.cameraY;
      }

      int overlayFrame = 0;
      // The highlight overlay uses alphaSprite frame 1 when attackRangeShown, otherwise frame 0.
      if (this.attackRangeShown) {
         overlayFrame = 1;
      }

      byte ind = 0;

      // Any failing index ends the drawing of this frame; the handler prints the tile value it
      // reached and the table size.
      try {
         for(int y = startRow; y <= endRow; ++y) {
            int x = startX;

            for(int i = startCol; i <= endCol; ++i) {
               // Tiles above 89 are drawn over a base ground tile
               if ((ind = this.layoutTable[i][y]) > 89) {
                  // The base tile is frame 31 on stage 6 and frame 35 otherwise; the overlay frame
                  // is the value minus 10, so a layout value of 95 draws frame 85.
                  if (this.stage == 6) {
                     this.mapFrames[this.tilesetIndex][31].paint(graphics, x, drawY);
                  } else {
                     this.mapFrames[this.tilesetIndex][35].paint(graphics, x, drawY);
                  }

                  this.mapFrames[this.tilesetIndex][ind - 10].paint(graphics, x, drawY);
               } else {
                  this.mapFrames[this.tilesetIndex][ind].paint(graphics, x, drawY);
               }

               this.rangeGridShown = true;
               if (this.rangeGridShown && this.rangeGrid[i][y] > 0) {
                  this.alphaSprite.drawFrame(graphics, overlayFrame, x, drawY, 0);
               }

               x += 24;
            }

            drawY += 24;
         }

      } catch (Exception e) {
         System.out.println(ind + "==错误块");
         System.out.println(this.layoutTable.length + "==宽");
         System.out.println(this.layoutTable[0].length + "==高");
      }
   }

   private void drawLoadingBar(Graphics graphics) {
      // loadPercent is shown as a percentage after string 28; anchor 17 is HCENTER|TOP, centred on
      // the screen.
      graphics.setFont(Game.boldFont);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);
      Game.drawText(graphics, Strings.lookupString(28) + this.loadPercent + "%", this.screenWidth / 2, (this.screenHeight - Game.boldFont.getHeight()) / 2, 17);
   }

   // Blends each RGB channel from one colour towards another by step / steps.
   public static int blendColor(int from, int to, int step, int steps) {
      // The endpoints are returned exactly, so step 0 and step == steps never lose a bit to the
      // integer division.
      if (step == 0) {
         return from;
      } else if (step == steps) {
         return to;
      } else {
         // Each channel is kept in place by its mask instead of being shifted. Blending from black
         // to 0xdfe0ca at step 8 of 16 gives red 0x6f8000 masked to 0x6f0000, green 0x7000 and
         // blue 0x65, so the result is 0x6f7065.
         int red = from & 16711680;
         int green = from & '\uff00';
         int blue = from & 255;
         return (((to & 16711680) - red) * step / steps & 16711680) + red | (((to & '\uff00') - green) * step / steps & '\uff00') + green | ((to & 255) - blue) * step / steps + blue;
      }
   }

   private void startTextPage(int page, int textStartMode, int textEndMode) {
      // Builds a text page from string page + 127 and stores the current screenMode in modeBeforeText
      // before switching render to mode 3.
      this.textStartMode = textStartMode;
      this.textEndMode = textEndMode;
      if (this.textStartMode == 3) {
         this.textStartMode = 1;
      }

      if (this.textEndMode == 3) {
         this.textEndMode = 1;
      }

      this.modeBeforeText = this.screenMode;
      this.textLineHeight = Game.lineSpacing;
      this.rowCount = 0;
      // screenWipeStep 16 matches the 16 steps render passes to blendColor, so the text starts at full
      // brightness.
      this.screenWipeStep = 16;
      String text = Strings.lookupString(page + 127);
      // The text area holds screenHeight / lineSpacing lines; with height 320 and spacing 16, that
      // is 20 lines, and the first line starts at 304. textBottomY takes the same value as the
      // lower edge, so the loop in render stops any line that starts at or below it.
      this.textVisibleLines = this.screenHeight / this.textLineHeight;
      this.textScrollY = this.screenHeight - this.textLineHeight;
      this.dialogLines = Strings.wrapText(text, this.screenWidth, Game.italicFont, false);
      this.textBottomY = this.textScrollY;
      this.textTopLine = 0;
      this.dialogDone = false;
      Strings.game.clearKeys();
      this.screenMode = 3;
      // Only pages 0 and 1 start track 0.
      if (page < 2) {
         Game.playTrack(0, 0);
      }

   }

   private void setText(String text) {
      // Works like startTextPage for text the caller supplies, but sets both cell values to 3 and
      // leaves textBottomY as it was, so the earlier lower limit still bounds the lines.
      this.modeBeforeText = this.screenMode;
      this.dialogLines = Strings.wrapText(text, this.screenWidth, Game.italicFont, false);
      this.screenWipeStep = 16;
      this.dialogDone = false;
      this.textStartMode = 3;
      this.textEndMode = 3;
      this.rowCount = 0;
      this.textLineHeight = Game.lineSpacing;
      this.textVisibleLines = this.screenHeight / this.textLineHeight;
      this.textScrollY = this.screenHeight - this.textLineHeight;
      this.textTopLine = 0;
      Strings.game.clearKeys();
      this.screenMode = 3;
   }

   public final void render(Graphics graphics) {
      // In mode 4, with screenHeight 320 the bar is 320 / 18 = 17 pixels high, never under 12. At
      // 50% on a 240-pixel screen the fill is 50 * 234 / 100 = 117 pixels wide.
      if (this.screenMode == 4) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setFont(Game.boldFont);
         graphics.setColor(0);
         graphics.drawString(Strings.lookupString(28), this.screenWidth / 2, this.screenHeight / 2 - 1, 33);
         int barHeight;
         if ((barHeight = this.screenHeight / 18) < 12) {
            barHeight = 12;
         }

         int barY = this.screenHeight / 2 + 1;
         graphics.setColor(13553358);
         MenuPanel.fillRoundedRect(graphics, 1, barY, this.screenWidth - 2, barHeight);
         graphics.setColor(2370117);
         MenuPanel.fillRoundedRect(graphics, 2, barY + 2, this.loadPercent * (this.screenWidth - 6) / 100, barHeight - 4);
      } else if (this.screenMode == 3) {
         Graphics textGraphics = graphics;
         textGraphics.setFont(Game.italicFont);
         textGraphics.setColor(0);
         textGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         textGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         int fade = this.screenWipeStep;
         // When the text is done and textEndMode is 2, the fade level drops by 24 and is clamped at
         // 0, giving black text.
         if (this.dialogDone && this.textEndMode == 2 && (fade -= 24) < 0) {
            fade = 0;
         }

         int lineY = this.textScrollY;
         int index = this.textTopLine;

         // Draws from textTopLine at most textVisibleLines lines, stopping at the end of dialogLines or
         // at the textBottomY lower limit.
         for(; index < this.textTopLine + this.textVisibleLines && index < this.dialogLines.length && lineY < this.textBottomY; lineY += this.textLineHeight) {
            int visible = this.textLineHeight;
            // A line nearer the top than one line height shows lineY pixels; a line crossing the
            // lower limit shows what is left above it.
            if (lineY < 0 + this.textLineHeight) {
               visible = lineY;
            } else if (lineY + this.textLineHeight > this.textBottomY) {
               visible = this.textBottomY - lineY;
            }

            int color;
            // Lines partly outside the text area fade towards black
            if (visible < this.textLineHeight) {
               int lineHeight = this.textLineHeight;
               int part = visible;
               // Scales each channel of the text colour by visible / lineHeight; a line half
               // visible (8 of 16 pixels) gets 0x6f7065.
               color = (0xdfe0ca & 16711680) * part / lineHeight & 16711680 | (0xdfe0ca & '\uff00') * part / lineHeight & '\uff00' | part * 202 / lineHeight;
            } else {
               color = 14672074;
            }

            if (this.dialogDone) {
               color = blendColor(0, color, fade, 16);
            }

            textGraphics.setColor(color);
            Game.drawText(textGraphics, this.dialogLines[index], this.centerX, lineY + 3, 17);
            ++index;
         }

         if (!this.dialogDone) {
            // The left button frame 2 is shown only while the text is still running.
            this.drawSoftKeyButton(textGraphics, confirmKey, 2, this.screenHeight);
         }
      } else if (this.screenMode == 20) {
         Graphics promptGraphics = graphics;
         Strings screen = this;
         promptGraphics.setColor(0);
         promptGraphics.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
         promptGraphics.setColor(16777215);
         // Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, so the two choices sit in the
         // bottom corners.
         Game.drawText(promptGraphics, "是否开启音乐", screen.screenWidth >> 1, screen.screenHeight >> 1, 17);
         Game.drawText(promptGraphics, "是", 10, screen.screenHeight, 36);
         Game.drawText(promptGraphics, "否", screen.screenWidth - 10, screen.screenHeight, 40);
      } else if (this.isLoading) {
         this.drawLoadingBar(graphics);
      } else if (this.screenWipeActive) {
         // Until screenWipeStep reaches delayFrames, screenWipeStep is passed to drawWipe; after that
         // the screen is black for state 10 or 11, otherwise it shows the loading bar.
         if (this.screenWipeStep >= this.delayFrames) {
            if (this.state == 11 || this.state == 10) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else {
               this.drawLoadingBar(graphics);
            }
         } else {
            this.drawWipe(graphics, 0, this.screenWipeStep);
         }
      } else {
         // At screenMode 0 the map is skipped and only the overlay buttons and banner below are
         // drawn.
         if (this.screenMode != 0) {
            if (this.state == 14) {
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else if ((this.state == 10 || this.state == 20) && this.turnBannerState >= 1) {
               this.drawLoadingBar(graphics);
            } else if (this.state == 11 && !this.screenWipeActive) {
               String message = Strings.lookupString(29);
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.setFont(Game.boldFont);
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if (this.mode == 0) {
                  graphics.setColor(16777215);
                  int messageY = this.centerY - Game.boldFont.getHeight() / 2;
                  Game.drawText(graphics, message, this.centerX, messageY, 17);
               }
            } else {
               // The map draws only in the viewWidth × viewHeight viewport; a centred small
               // map leaves borders, so the viewport is cleared to black first.
               graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
               if (this.pixelWidth < this.viewWidth || this.pixelHeight < this.viewHeight) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
               }

               if (this.shakeActive) {
                  // The offsets are the remainders of two random draws; the translation is undone
                  // right away so the layers after the map are not shaken.
                  int shakeX = Game.nextRandom() % 10;
                  int shakeY = Game.nextRandom() % 4;
                  graphics.translate(shakeX, shakeY);
                  this.drawMap(graphics);
                  graphics.translate(-shakeX, -shakeY);
               } else {
                  this.drawMap(graphics);
               }

               int count = this.mapUnits.size();

               for(int i = 0; i < count; ++i) {
                  Unit unit;
                  // Units in state 3 are skipped, and the active unit is drawn later so it appears
                  // above the other units and the path.
                  if ((unit = (Unit)this.mapUnits.elementAt(i)).state != 3 && unit != this.selectedUnit) {
                     unit.drawAt(graphics, this.cameraX, this.cameraY);
                  }
               }

               count = this.mapUnits.size();

               // Stats are drawn in a second pass so no unit's sprite covers another unit's stats.
               for(int i = 0; i < count; ++i) {
                  ((Unit)this.mapUnits.elementAt(i)).paintStats(graphics, this.cameraX, this.cameraY);
               }

               // Path segments join each step to its neighbours; the last step shows the cursor
               if (this.movePath != null) {
                  graphics.setColor(14745682);
                  // With pathThickness 8 the segment is 14 pixels and the inset 10. A join toward the
                  // right neighbour covers left + 10 to left + 24, and one toward the left covers
                  // left to left + 14. Each tile draws joins to both its previous and next step,
                  // so neighbouring tiles meet at their shared edge. Steps that are not adjacent
                  // draw no join.
                  int segment = 12 + this.pathThickness / 4;
                  int inset = 24 - segment;
                  int steps = this.movePath.size();

                  for(int step = 0; step < steps; ++step) {
                     short[] pos = (short[])this.movePath.elementAt(step);
                     int left = pos[0] * 24 + this.cameraX;
                     int top = pos[1] * 24 + this.cameraY;
                     int midX = left + 12;
                     int midY = top + 12;
                     if (step != 0) {
                        short[] prev = (short[])this.movePath.elementAt(step - 1);
                        if (prev[0] == pos[0] + 1) {
                           graphics.fillRect(left + inset, midY - this.pathHalfThickness, segment, this.pathThickness);
                        } else if (prev[0] == pos[0] - 1) {
                           graphics.fillRect(left, midY - this.pathHalfThickness, segment, this.pathThickness);
                        } else if (prev[1] == pos[1] + 1) {
                           graphics.fillRect(midX - this.pathHalfThickness, top + inset, this.pathThickness, segment);
                        } else if (prev[1] == pos[1] - 1) {
                           graphics.fillRect(midX - this.pathHalfThickness, top, this.pathThickness, segment);
                        }
                     }

                     // The last step draws cursorCopy at the tile centre and no forward join; the
                     // clip is reset first so the cursor is not cut off.
                     if (step == steps - 1) {
                        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                        this.cursorCopy.drawCurrent(graphics, midX, midY, 3);
                     } else {
                        short[] next = (short[])this.movePath.elementAt(step + 1);
                        if (next[0] == pos[0] + 1) {
                           graphics.fillRect(left + inset, midY - this.pathHalfThickness, segment, this.pathThickness);
                        } else if (next[0] == pos[0] - 1) {
                           graphics.fillRect(left, midY - this.pathHalfThickness, segment, this.pathThickness);
                        } else if (next[1] == pos[1] + 1) {
                           graphics.fillRect(midX - this.pathHalfThickness, top + inset, this.pathThickness, segment);
                        } else if (next[1] == pos[1] - 1) {
                           graphics.fillRect(midX - this.pathHalfThickness, top, this.pathThickness, segment);
                        }
                     }
                  }
               }

               if (this.selectedUnit != null) {
                  this.selectedUnit.drawAt(graphics, this.cameraX, this.cameraY);
                  this.selectedUnit.paintStats(graphics, this.cameraX, this.cameraY);
               }

               if (this.pointMarkerShown) {
                  this.pointMarker.drawFrame(graphics, 0, this.cameraX + 12, this.cameraY + 12, 3);
               }

               if (this.cursorAndHudShown) {
                  this.cursorSprite.drawCurrent(graphics, this.cameraX + 12, this.cameraY + 12, 3);
                  // On stage 0, while playerMoveEnabled is false, the listed actionIndex values draw
                  // pointMarker again above the cursor.
                  if (!this.playerMoveEnabled && this.stage == 0 && (this.actionIndex == 41 || this.actionIndex == 45 || this.actionIndex == 52 || this.actionIndex == 59)) {
                     this.pointMarker.drawFrame(graphics, 0, this.cameraX + 12, this.cameraY + 12, 3);
                  }
               }

               int effectCount = this.effects.size();

               // Effects are drawn last in map space, each moved by its own yOffset.
               for(int i = 0; i < effectCount; ++i) {
                  Sprite2 effect;
                  (effect = (Sprite2)this.effects.elementAt(i)).drawAt(graphics, this.cameraX, this.cameraY + effect.yOffset);
               }

               // The clip goes back to the full screen because the HUD panels reach outside the
               // map viewport.
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               int iconPad = (panelHeight - 24) >> 1;
               graphics.setFont(Game.boldFont);
               int panelWidth = 20 + Game.sampleWidth;
               int panelEdge;
               if (this.terrainPanelAtLeft) {
                  panelEdge = 10;
               } else {
                  panelEdge = this.screenWidth - 10;
               }

               // The panel begins 10 pixels from the left or right edge, depending on terrainPanelAtLeft,
               // and moves left by two pixels for each panelOffset tick.
               int panelX = panelEdge - (this.panelOffset << 1);
               if (this.cursorAndHudShown) {
                  MenuPanel.drawBox(graphics, panelX, this.screenHeight - panelHeight, panelWidth + 1, panelHeight, 12, 136876, 136876, this.panelOffset, panelHeight);
                  int textX = panelX + 2;
                  int textY = this.screenHeight - (panelHeight + Game.boldFont.getHeight() >> 1);
                  graphics.setColor(16711680);
                  // The terrain name and value come from the table index terrainAt gives for
                  // the cursor tile.
                  Game.drawText(graphics, this.terrainNames[terrainAt(this.cursorX, this.cursorY)], textX, textY, 21);
                  String value = "." + terrainDefense[terrainAt(this.cursorX, this.cursorY)];
                  int valueX = textX + (panelWidth - 2);
                  int valueY = textY + (Game.boldFont.getHeight() >> 1);
                  Game.drawAligned(graphics, value, valueX, valueY, 0, 10);
                  // iconPad is 0 only when panelHeight is 24 or 25.
                  if (iconPad == 0) {
                     graphics.setColor(0);
                     graphics.drawRect(valueX, valueY, 24, 24);
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               int boxHeight = Game.lineSpacing + 4 + Game.glyphHeight((byte)1);
               int boxWidth = (Game.sampleWidth << 1) + panelHeight;
               // Works out to -3 * infoOffset, so the box sits at x = 0 and slides off to the left
               // as infoOffset grows.
               int boxX = 10 - (this.infoOffset * 3 + 10);
               if (this.cursorAndHudShown && this.infoVisible) {
                  MenuPanel.drawBox(graphics, boxX, this.hudY, boxWidth, boxHeight, 3, 0, 0, 0, 0);
                  graphics.setFont(Game.boldFont);
                  graphics.setColor(65280);
                  if (this.infoSide == 0) {
                     this.infoSprite.paint(graphics, boxX + 2, this.hudY + (boxHeight >> 1), 18);
                  } else {
                     this.enemyIcon.paint(graphics, boxX + 2, this.hudY + (boxHeight >> 1), 6);
                  }

                  Game.drawGradientText(graphics, this.infoName, boxX + 28, this.hudY + 2, 16739842, 16776960, 21);
                  // The level suffix is drawn at the right edge only when the name does not
                  // already end with it.
                  if (!this.infoName.endsWith(unitNames[this.infoType])) {
                     Game.drawGradientText(graphics, unitNames[this.infoType], boxX + boxWidth - 2, this.hudY + 2, 16739842, 16776960, 25);
                  }

                  this.hudIcons.drawFrame(graphics, 2, boxX + 34, this.hudY + boxHeight, 40);
                  Game.drawAligned(graphics, this.infoLevel + "", boxX + 44, this.hudY + boxHeight - 2, 0, 40);
                  this.hudIconsSmall.drawFrame(graphics, 0, boxX + boxWidth - 27, this.hudY + boxHeight, 40);
                  Game.drawAligned(graphics, this.infoHp + "", boxX + boxWidth - 3, this.hudY + boxHeight - 2, 0, 40);
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               }

               // In state state 6 the preview shows two bars. The top bar compares the active
               // unit with the target. The bottom bar is the reverse, placed so it overlaps the
               // button strip by 2 pixels. With viewHeight 300, button height 20 and statsBarHeight
               // 24, it starts at 258.
               if (this.state == 6 && this.targetCandidates[this.targetIndex].state != 4) {
                  this.drawUnitStats(graphics, this.selectedUnit, this.targetCandidates[this.targetIndex], 0, 0);
                  int lowerTop = this.viewHeight - this.buttonsSprite.cellHeight - this.statsBarHeight + 2;
                  this.drawUnitStats(graphics, this.targetCandidates[this.targetIndex], this.selectedUnit, lowerTop, 1);
               }

               if (this.state == 21) {
                  graphics.setColor(0);
                  // Two black bars of height slideOffset close in from the top and bottom edges.
                  graphics.fillRect(0, 0, this.screenWidth, this.slideOffset);
                  graphics.fillRect(0, this.screenHeight - this.slideOffset, this.screenWidth, this.slideOffset);
                  if (this.slidePhase == 1 && !this.slideClosing) {
                     Game.drawGradientText(graphics, "按0键跳过", this.halfViewWidth, this.screenHeight - 35, 16739842, 16776960, 18);
                  }
               }
            }
         }

         // The soft-key buttons are drawn only while isActiveCanvas holds: cancel on the right,
         // target on the left, and frame 3 in mode 1 unless the current side's flag is set and
         // state is not 0, and never while state is 11.
         if (this.isActiveCanvas()) {
            if (this.cancelEnabled) {
               this.drawSoftKeyButton(graphics, cancelKey, 1, this.viewHeight);
            }

            if (this.softKeyFire) {
               this.drawSoftKeyButton(graphics, confirmKey, 0, this.viewHeight);
            }

            if (this.screenMode == 1 && (this.sidePlayerControlled[this.currentSide] == 0 || this.state == 0) && this.state != 11) {
               this.drawSoftKeyButton(graphics, confirmKey, 3, this.viewHeight);
            }
         }

         // The banner is drawn last so it covers the map and the HUD.
         if (this.revealWipeVisible) {
            this.drawWipe(graphics, 1, this.revealWipeColumn);
         }
      }
   }

   public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      // Three nested fills leave a 1-pixel outer ring of the first colour, a 2-pixel ring of the
      // second colour and a centre of the first colour.
      graphics.setColor(4344163);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(16115637);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(4344163);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   // Draws a bar with the unit's damage range, defence and level in three columns.
   private void drawUnitStats(Graphics graphics, Unit unit, Unit target, int top, int mode) {
      int barHeight = this.statsBarHeight - 2;
      // The bar colour shows whether the unit is on team 0.
      graphics.setColor(unit.team == 0 ? 7865105 : 136540);
      graphics.fillRect(0, top, this.viewWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(0, barHeight + top, this.viewWidth, 2);
      int columnX = 10;
      int centreY = barHeight / 2 + top;

      for(int column = 0; column < 3; ++column) {
         this.hudIcons.drawFrame(graphics, column, columnX + 1, centreY, 6);
         int textStart = columnX + (this.hudIcons.cellWidth + 2);
         int rowTop = top + 1;
         int columnWidth;
         // Column widths are fixed for screens up to 120 or 132 pixels wide, and otherwise scaled
         // from a 176-pixel layout. With viewWidth 240 the first column is 61 * 240 / 176 = 83
         // pixels, and the last column takes what remains, minus 20.
         if (column == 0) {
            if (this.screenWidth <= 120) {
               columnWidth = 54;
            } else if (this.screenWidth <= 132) {
               columnWidth = 56;
            } else {
               columnWidth = 61 * this.viewWidth / 176;
            }
         } else if (column == 1) {
            if (this.screenWidth <= 120) {
               columnWidth = 25;
            } else if (this.screenWidth <= 132) {
               columnWidth = 28;
            } else {
               columnWidth = 47 * this.viewWidth / 176;
            }
         } else {
            columnWidth = this.viewWidth - 20 - textStart;
         }

         int innerHeight = barHeight - 2;
         int textX = textStart + 1;
         if (column == 0 || this.screenWidth > 132) {
            textX += 4;
         }

         int modifier = 0;
         String text;
         if (column == 0) {
            // In the bottom bar, mode 1, the range shows "0-0" when the target cannot reach the
            // unit's tile.
            if (mode != 0 && !target.canCounterAttack(unit.tileX, unit.tileY)) {
               text = "0-0";
            } else {
               int bonus;
               // One modifier shifts both ends of the range; min 5, max 8 and a bonus of 2 give
               // "7-10".
               modifier = bonus = unit.getDamageModifier(target);
               text = (unit.minDamage + bonus) + "-" + (unit.maxDamage + bonus);
            }
         } else if (column == 1) {
            int terrain = unit.getTerrainBonus();
            text = "" + (unit.defense + terrain);
         } else {
            text = "" + unit.level;
         }

         Game.drawGlyphString(graphics, text, textX, rowTop + 2, 1);
         // Only the damage column sets modifier, so the up or down arrow (frame 0 or 1) appears
         // only there.
         if (modifier > 0) {
            this.arrowIconSprite.drawFrame(graphics, 0, this.screenWidth >> -9, rowTop + innerHeight / 2, 6);
         } else if (modifier < 0) {
            this.arrowIconSprite.drawFrame(graphics, 1, this.screenWidth >> -9, rowTop + innerHeight / 2, 6);
         }

         // The next column starts where this column's width ends, measured from its text start,
         // not from its icon.
         columnX = textStart + columnWidth;
      }

   }

   // Side 1024 anchors the button frame on the left edge, 2048 on the right edge.
   public final void drawSoftKeyButton(Graphics graphics, int side, int frame, int y) {
      // A side other than 1024 or 2048 draws at x = 0 with anchor 0. Anchors 36 and 40 are
      // LEFT|BOTTOM and RIGHT|BOTTOM, so y is the bottom edge of the button.
      int x = 0;
      int anchor = 0;
      if (side == confirmKey) {
         anchor = 36;
      } else if (side == cancelKey) {
         x = this.screenWidth;
         anchor = 40;
      }

      this.buttonsSprite.drawFrame(graphics, frame, x, y, anchor);
   }

    /*
     * Runs a turn-based tile battle. Units live in the mapUnits vector and are located through the
     * layout and palette grids. nextTurn saves the leaving side's cursor, advances currentSide and
     * refreshes every unit's state. It then either queues the new side's units for computer play or
     * hands control to the player. planMove fills cells through the unit's computeReach and then scores
     * every reachable tile with scoreMove. Both methods share playerThreatened, targetUnits and the
     * best-move fields. startStage builds the header message and sets per-stage values such as
     * starting gold, move step and drop speed.
     */

    private int firstUnitTile;
    private boolean turnStarted;

    /**
     * Returns the first matching unit in list order. kind 0 accepts any unit not in state 3, and
     * kind 1 accepts only state 3 units; any other kind finds nothing. A state 1 unit going from
     * (2,2) to (4,2) is found at (4,2), not at (2,2).
     */
    public final Unit unitAt(final int x, final int y, final byte kind, final byte unused)
    {
        final int n = mapUnits.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(mapUnits.elementAt(i));
            int ux;
            int uy;
            // moving units are counted at their destination
            if (u.state == 1)
            {
                ux = u.targetX;
                uy = u.targetY;
            }
            else
            {
                ux = u.tileX;
                uy = u.tileY;
            }
            if ((x == ux) && (y == uy))
            {
                if (kind == 0)
                {
                    if (u.state != 3)
                    {
                        return u;
                    }
                }
                else if ((kind == 1) && (u.state == 3))
                {
                    return u;
                }
            }
        }
        return null;
    }

    public final byte terrainAt(final int x, final int y)
    {
        // Layout values above 89 are shifted down by 10 before indexing the current tile set, so
        // 95 reads palette entry 85 while 85 also reads entry 85.
        if (layoutTable[x][y] > 89)
        {
            return tileTerrainTypes[tilesetIndex][layoutTable[x][y] - 10];
        }
        return tileTerrainTypes[tilesetIndex][layoutTable[x][y]];
    }

    /**
     * Restarts the animation at frame 0 with a timer of 8, measuring from the current timestamp.
     */
    private void endTurn()
    {
        turnPopupShown = 0;
        state = 8;
        animStart = timestamp;
    }

    private void nextTurn()
    {
        cursorHistory[currentSide][0] = (byte)cursorX;
        cursorHistory[currentSide][1] = (byte)cursorY;
        // Wraps around the number of sides; with two sides, side 1 is followed by side 0.
        currentSide = (byte)((currentSide + 1) % sideCount);
        if (sidePlayerControlled[currentSide] == 1)
        {
            turnNumber++;
        }
        // State 3 units lose one lifetime per turn, except type 9, and expire at zero or below.
        // Every other unit drops back to state 0 and is notified: code 1 when flag bit 0 is set
        // and its effectSide is the new side, code 2 when it belongs to that side.
        for (int i = mapUnits.size() - 1; i >= 0; i--)
        {
            final Unit u = (Unit)(mapUnits.elementAt(i));
            if (u.state == 3)
            {
                if ((u.type != 9) && (--u.lifetime <= 0))
                {
                    u.remove();
                }
            }
            else
            {
                u.state = 0;
                if (((u.status & 1) != 0) && (u.effectSide == currentSide))
                {
                    u.notifyTurn(1);
                }
                if (u.team == currentSide)
                {
                    u.notifyTurn(2);
                }
            }
        }
        for (int i = 0; i < spawnPoints.length; i++)
        {
            blinkSteps[i] = 0;
        }
        if (sidePlayerControlled[currentSide] == 1)
        {
            // A player side gets its cursor back where it left it on its previous turn.
            moveCursorTo(cursorHistory[currentSide][0], cursorHistory[currentSide][1]);
        }
        turnStarted = true;
        if (sidePlayerControlled[currentSide] == 0)
        {
            buildAiQueue();
        }
        else
        {
            Unit.moveStep = Unit.baseSpeed;
        }
        // skip sides that have no units left
        if (countUnits(-1, 0, currentSide) <= 0)
        {
            nextTurn();
        }
    }

    /**
     * Unit tiles come in pairs starting at firstUnitTile; with firstUnitTile 100, tiles 102 and
     * 103 both give index 1, and tiles below it give -1.
     */
    private int unitIndexAt(final int x, final int y)
    {
        if (layoutTable[x][y] >= firstUnitTile)
        {
            return (layoutTable[x][y] - firstUnitTile) / 2;
        }
        return -1;
    }

    /**
     * Takes the current side's state 0 units that are on the map (tileY above -1). It inserts each
     * one before the first queued unit with a larger aiMovePriority value, or with an equal value and
     * more health. With priorities 2 then 1, the second unit goes to the front. Equal priority and
     * health keep arrival order.
     */
    private void buildAiQueue()
    {
        final Unit[] units = getUnitsMatching(-1, 0, currentSide);
        aiQueue = new Vector(units.length);
        // insertion sort by type priority, then by health
        for (int i = 0; i < units.length; i++)
        {
            int j;
            for (j = 0; j < i; j++)
            {
                final Unit queued = (Unit)(aiQueue.elementAt(j));
                final byte queuedPriority = aiMovePriority[queued.type];
                final byte priority = aiMovePriority[units[i].type];
                if ((priority < queuedPriority) || ((priority == queuedPriority) && (units[i].hp < queued.hp)))
                {
                    aiQueue.insertElementAt(units[i], j);
                    break;
                }
            }
            // No earlier slot was found, so the unit goes to the end.
            if (j == i)
            {
                aiQueue.addElement(units[i]);
            }
        }
        // Switching to the AI move step and zeroing aiMoveStep and aiStep makes the queue start from
        // its first unit.
        Unit.moveStep = Unit.aiMoveStep;
        aiMoveStep = 0;
        aiStep = 0;
    }

    private void planMove(final Unit unit)
    {
        this.selectedUnit = unit;
        cursorAndHudShown = true;
        // The grid must be cleared before computeReach, or reachable tiles from an earlier plan would
        // stay positive.
        clearGrid(rangeGrid, 0);
        this.selectedUnit.computeReach(rangeGrid);
        rangeGridShown = false;
        // Selects team 0 units in any state except 3.
        final Unit[] players = getUnitsMatching(-1, -1, (byte)0);
        if (players.length > 0)
        {
            for (int i = 0; i < players.length; i++)
            {
                // Once set, playerThreatened is never cleared here, so it stays true for every
                // later plan. It is set when findTargets around some team 0 unit returns more than
                // one unit.
                if (!playerThreatened && (players[i].tileY >= 0) && (players[i].findTargets(players[i].tileX, players[i].tileY, 1, 5, (byte)0).length > 1))
                {
                    playerThreatened = true;
                }
            }
        }
        int best = -10000;
        final int width = rangeGrid.length;
        for (int x = 0; x < width; x++)
        {
            final int height = rangeGrid[x].length;
            for (int y = 0; y < height; y++)
            {
                Unit occupant;
                // A reachable tile is usable when it is empty or holds this unit. While no
                // blocking unit is pending, it is also usable when it holds an idle state 0
                // teammate, who would then be moved out of the way.
                if ((rangeGrid[x][y] > 0) && (((occupant = unitAt(x, y, (byte)0, (byte)(-1))) == null) || (occupant == unit)
                        || ((blockingUnit == null) && (occupant.team == unit.team) && (occupant.state == 0))))
                {
                    final Unit[] targets = unit.findTargets(x, y, (byte)0);
                    for (int t = 0; t < targets.length; t++)
                    {
                        final int score = scoreMove(unit, x, y, targets[t]);
                        // Only a strictly higher score replaces the best, so on ties the first
                        // tile in x-then-y order wins.
                        if (score > best)
                        {
                            bestAltTarget = null;
                            aiTarget = targets[t];
                            best = score;
                            aiColumn = x;
                            aiRow = y;
                        }
                    }
                    final int score = scoreMove(unit, x, y, null);
                    if (score > best)
                    {
                        aiTarget = null;
                        bestAltTarget = null;
                        best = score;
                        aiColumn = x;
                        aiRow = y;
                    }
                }
            }
        }
        blockingUnit = null;
        final Unit occupant = unitAt(aiColumn, aiRow, (byte)0, (byte)(-1));
        // If the winning tile is held by another unit, that unit becomes blockingUnit and aiStep
        // returns to 0 without moving the planned unit.
        if ((occupant != null) && (occupant != unit))
        {
            // another unit stands on the chosen tile and has to move first
            blockingUnit = occupant;
            aiStep = 0;
            return;
        }
        moveCursorTo(unit.tileX, unit.tileY);
        followedUnit = unit;
        aiStep = 3;
    }

    /**
     * A move that attacks a target earns its damage doubled when the target is not inRange from
     * (x,y). Otherwise it earns damage times 3/2 minus the damage taken back. Damage 20 gives
     * 40+120=160 out of range, or 30-10+120=140 in range with 10 taken back. Targets of type 13
     * get 180 instead of 120.
     */
    private int scoreMove(final Unit unit, final int x, final int y, final Unit target)
    {
        int score = 0;
        if (target != null)
        {
            if (!target.canCounterAttack(x, y))
            {
                score = unit.estimateDamage(x, y, target) << 1;
            }
            else
            {
                score = unit.estimateDamage(x, y, target) * 3 / 2 - target.estimateDamage(x, y, unit);
            }
            if (target.type == 13)
            {
                score += 180;
            }
            else
            {
                score += 120;
            }
        }
        else if (unit.hp > 30)
        {
            if ((x == unit.tileX) && (y == unit.tileY))
            {
                score = playerThreatened ? 15 : 0;
            }
            if (playerThreatened)
            {
                for (int i = 0; i < targetUnits.length; i++)
                {
                    final int dist = Math.abs(x - targetUnits[i].tileX) + Math.abs(y - targetUnits[i].tileY);
                    if (dist < 11)
                    {
                        score -= dist;
                        score += 10;
                    }
                }
            }
            else if (targetUnits.length > 0)
            {
                score -= Math.abs(x - targetUnits[0].tileX) + Math.abs(y - targetUnits[0].tileY);
                score += 80;
            }
        }
        // The terrain bonus is added in every case, including the no-target case for units at 30
        // health or less.
        int total = score + terrainDefense[terrainAt(x, y)];
        // weak units prefer tiles far from where they stand
        if (unit.hp < 30)
        {
            // With a move range of 5 and a tile 4 steps away, this adds 20*4/4 = 20. Integer
            // division rounds down, and health of exactly 30 gets no bonus.
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / (Unit.moveRanges[unit.type] - 1);
        }
        return total;
    }

    private void setScriptDelay(final int idx)
    {
        scriptDelay = idx;
        scriptDelaySet = true;
    }

    /**
     * An autoClose value below -10 starts the panel shifted right by its own width and uses the
     * negated value as countdown, so -500 gives 500. The y position is half of delay, and the
     * panel returns to this screen when done.
     */
    private MenuPanel createMessage(String title, String text, int delay, int autoClose)
    {
        final MenuPanel p = new MenuPanel((byte)10, 12);
        p.showWrappedText(title, text, screenWidth, -1);
        p.setPosition(centerX, delay / 2, 3);
        p.nextScreen = this;
        if (autoClose < -10)
        {
            p.shiftX += p.width;
            p.countdown = -autoClose;
        }
        else
        {
            p.countdown = autoClose;
        }
        return p;
    }

    /**
     * Builds a three-line banner and shows it at once. An anchor above 1 puts the banner's bottom
     * at mid-screen, otherwise at the screen bottom. Anchors 2 and 3 become 1 and -1, and other
     * values pass unchanged.
     */
    private MenuPanel createBanner(final String text, final byte autoClose, final byte anchor)
    {
        final MenuPanel p = new MenuPanel((byte)7, 12);
        final int h = 3 * Game.lineHeight;
        p.showMessage(text, screenWidth, h, (byte)(-1));
        int y;
        if (anchor > 1)
        {
            y = (viewHeight >> 1) - h;
        }
        else
        {
            y = viewHeight - h;
        }
        byte a = anchor;
        if (anchor == 2)
        {
            a = 1;
        }
        else if (anchor == 3)
        {
            a = -1;
        }
        p.hasArrows = true;
        p.anchor = a;
        p.setPosition(0, y, 0);
        game.setScreen(p);
        return p;
    }

    /**
     * Depends only on the unit list: it collects team 0 units with a positive typeOverride (the named heroes) not in state 3.
     * Unlike getUnitsMatching, it keeps units whose tileY is negative.
     */
    private Unit[] getHeroUnits(final int unusedIndex, final int stateFilter, final byte teamFilter)
    {
        final Vector result = new Vector();
        final int n = mapUnits.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(mapUnits.elementAt(i));
            if (((u.state != 3) || (-1 == u.state)) && (u.team == 0) && (u.typeOverride > 0))
            {
                result.addElement(u);
            }
        }
        final Unit[] ret = new Unit[result.size()];
        result.copyInto(ret);
        return ret;
    }

    /**
     * stateFilter is compared with each unit's state and teamFilter with its team. A stateFilter of
     * -1 means any state but 3, and a teamFilter of -1 means any team. Units with tileY of -1 or
     * below are left out.
     */
    private Unit[] getUnitsMatching(final int unusedIndex, final int stateFilter, final byte teamFilter)
    {
        final Vector result = new Vector();
        final int n = mapUnits.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(mapUnits.elementAt(i));
            if ((((stateFilter == -1) && (u.state != 3)) || (stateFilter == u.state)) && ((teamFilter == -1) || (u.team == teamFilter)))
            {
                if (u.tileY > -1)
                {
                    result.addElement(u);
                }
            }
        }
        final Unit[] ret = new Unit[result.size()];
        result.copyInto(ret);
        return ret;
    }

    /**
     * Uses the same state and team filter as getUnitsMatching but does not check tileY.
     */
    private int countUnits(final int unusedIndex, final int stateFilter, final byte teamFilter)
    {
        int count = 0;
        final int cnt = mapUnits.size();
        for (int i = 0; i < cnt; i++)
        {
            final Unit u = (Unit)(mapUnits.elementAt(i));
            if ((((stateFilter == -1) && (u.state != 3)) || (stateFilter == u.state)) && ((teamFilter == -1) || (u.team == teamFilter)))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Paints delayFrames rows of 16-pixel cells across eight columns starting at column width. The
     * black square's side shrinks 16, 14, ..., 2 from column to column. Stripe 0 fills that square
     * plus everything left of the columns. Any other stripe fills the right and bottom remainder
     * of each cell plus everything from column width+7 to the screen edge.
     */
    private void drawWipe(final Graphics g, final int stripe, final int width)
    {
        for (int row = 0; row < delayFrames; row++)
        {
            int alpha = 16;
            for (int col = 0; col < 8; col++)
            {
                g.setColor(0);
                if (stripe == 0)
                {
                    g.fillRect((col + width) << 4, row << 4, alpha, alpha);
                }
                else
                {
                    g.fillRect(((col + width) << 4) + alpha, row << 4, 16 - alpha, 16);
                    g.fillRect((col + width) << 4, (row << 4) + alpha, 16, 16 - alpha);
                    g.fillRect((width + 7) << 4, row << 4, screenWidth - ((width + 7) << 4), 16);
                }
                alpha -= 2;
                if (alpha <= 0)
                {
                    alpha = 0;
                }
            }
            if (stripe == 0)
            {
                g.fillRect(0, row << 4, width << 4, 16);
            }
        }
    }

    private void startStage()
    {
        // Mode 0 also builds the centred header message, shifted left by its own width, and arms
        // the banner at offset -7.
        if (mode == 0)
        {
            panelOffset = 0;
            playerInputEnabled = false;
            stageTitleMessage = createMessage(null, headerText, screenHeight, 2000);
            stageTitleMessage.setPosition(centerX, centerY, 3);
            stageTitleMessage.shiftX -= stageTitleMessage.width;
            stageTitleMessage.hasArrows = true;
            revealWipeRunning = true;
            revealWipeVisible = true;
            revealWipeColumn = -7;
        }
        switch (stage)
        {
            // The first stage starts side 0 with 20 gold and a move step of 4, and centres and
            // selects the first leader.
            case 0:
                difficulty2 = 0;
                gold[0] = 20;
                Unit.moveStep = 4;
                maxScrollStep = 12;
                centreCameraOn(sideLeaders[0].tileX, sideLeaders[0].tileY);
                moveCursorTo(sideLeaders[0].tileX, sideLeaders[0].tileY);
                // Each stage clears revealWipeRunning, cursorAndHudShown and actionIndex, overriding the revealWipeRunning
                // set for mode 0. Stage values outside 0 to 3 change nothing here.
                revealWipeRunning = false;
                cursorAndHudShown = false;
                actionIndex = 0;
                break;
            case 1:
                startTextPage(43, 3, (byte)3);
                difficulty2 = 1;
                maxScrollStep = 12;
                revealWipeRunning = false;
                cursorAndHudShown = false;
                actionIndex = 0;
                break;
            case 2:
                startTextPage(67, 3, (byte)3);
                difficulty2 = 0;
                revealWipeRunning = false;
                cursorAndHudShown = false;
                actionIndex = 0;
                break;
            case 3:
                difficulty2 = 1;
                centreCameraOn(sideLeaders[0].tileX, sideLeaders[0].tileY);
                revealWipeRunning = false;
                cursorAndHudShown = false;
                actionIndex = 0;
                break;
        }
    }

    /*
     * Runs scripted sequences for stages 0 to 3, one numbered step per call of runScriptStep. Each stage is
     * a switch on actionIndex. Most steps show a banner, create, move or remove units, add effect
     * layers, or call setScriptDelay, then advance actionIndex. Some steps hand control to the player
     * through handOverToPlayer or beginRound. The step after such a call polls a condition (slidePhase,
     * roundLoaded, countUnits or turnNumber) on every call and advances only once it holds. panToTile
     * pairs with the waitTileX/waitTileY check in runScriptStep, so the script pauses until a tile is
     * centred. completeStage ends the script by setting actionIndex to -1 and putting a message screen in
     * place.
     */

	/**
	 * Performs at most one script step per call. A wait countdown, the scriptAbandoned branch, the
	 * screenMode gate, a pending move target and an abandon check can each end the call first;
	 * otherwise the switch for the current stage runs the case matching actionIndex.
	 */
	private void runScriptStep() {
		// do nothing if waiting
		if (scriptDelay > 0 && --scriptDelay > 0) {
			return;
		}

		// The first call with actionIndex 0 sets up the finish state and moves actionIndex to 1.
		// Every later call returns here, so no stage script runs while scriptAbandoned is set.
		if (scriptAbandoned) {
			if (actionIndex == 0) {
				screenWipeActive = true;
				screenWipeStep = 0;
				state = 11;
				actionIndex = 1;
			}
			return;
		}

		// actionIndex -1 is the end marker written by completeStage. screenMode must be exactly 1 for
		// any step to run.
		if (screenMode != 1 || actionIndex == -1) {
			return;
		}

		// a move target is pending
		if (waitTileX != -1) {
			// panToTile has already advanced actionIndex when it set this target. So the step
			// after it runs on the first call in which isCentredOnTile reports the tile, and not
			// before.
			if (!isCentredOnTile(waitTileX, waitTileY)) {
				// wait until the target tile is reached
				return;
			}

			// reset target
			waitTileX = -1;
			waitTileY = -1;
		}

		if (stage == 2 || stage == 1) {
			if (countUnits(-1, -1, (byte) 0) == 0) {
				triggerDefeat();
				return;
			}
		} else if (state != 11) {
			// Unless state is 11, the script is abandoned through triggerDefeat() if any of the first
			// unitCounts[0] units in grid row 0 has state 3.
			boolean canContinue = true;
			for (int u = 0; u < unitCounts[0]; ++u) {
				if (sideUnits[0][u].state == 3) {
					canContinue = false;
					break;
				}
			}
			// For stage 9 only, passing step 10 with turnNumber above 30 also abandons the script.
			if (stage == 9 && actionIndex > 10 && turnNumber > 30) {
				canContinue = false;
			}

			if (!canContinue) {
				triggerDefeat();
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
				// Each stage puts stageTitleMessage on screen at step 1, before any banner or move.
				game.setScreen(stageTitleMessage);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 2:
				revealWipeRunning = true;
				// panToTile advances actionIndex itself, so this case has no increment; step 3
				// waits until tile (2, 6) is centred.
				panToTile(2, 6);
				setScriptDelay(30);
				return;
			case 3:
				slidePhase = 0;
				slideOffset = 0;
				// Clears both counters so that the later steps gated on slidePhase can pass.
				state = 21;
				++actionIndex;
				return;
			case 4:
				scriptActorC.moveTo(3, 6, false);
				setScriptDelay(20);
				++actionIndex;
				return;
			case 5: {
				// Banner steps follow one pattern: show getString(n) with two byte arguments, call
				// setScriptDelay(5), then advance by one. The last argument alternates between 1
				// and -1 from one banner to the next.
				createBanner(getString(129), (byte) 11, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 6:
				panToTile(10, 2);
				setScriptDelay(5);
				return;
			case 7:
				scriptActorB.moveTo(9, 3, false);
				scriptActorC.moveTo(10, 6, false);
				setScriptDelay(60);
				++actionIndex;
				return;
			case 8: {
				// Step 7 moved scriptActorC to (10, 6), and this looks up the unit at (11, 6)
				// with the byte arguments 0 and -1.
				Unit unit = unitAt(11, 6, (byte) 0, (byte) -1);
				// Both layers take their position from the unit, so they are added before remove()
				// is called.
				spawnEffect(effectNormal, unit.offsetX, unit.offsetY, 0, 0, 1, 50);
				spawnEffect(smokeSprite, unit.offsetX, unit.offsetY, 0, -3, 1, 100);
				unit.remove();
				setScriptDelay(20);
				++actionIndex;
			}
				return;
			case 9: {
				Unit unit = unitAt(10, 3, (byte) 0, (byte) -1);
				spawnEffect(effectNormal, unit.offsetX, unit.offsetY, 0, 0, 1, 50);
				spawnEffect(smokeSprite, unit.offsetX, unit.offsetY, 0, -3, 1, 100);
				unit.remove();
				setScriptDelay(20);
				++actionIndex;
			}
				return;
			case 10:
				panToTile(8, 11);
				setScriptDelay(5);
				return;
			case 11:
				scriptActorA.moveTo(7, 10, false);
				scriptActorD.moveTo(9, 12, false);
				setScriptDelay(50);
				++actionIndex;
				return;
			case 12: {
				Unit unit = unitAt(7, 11, (byte) 0, (byte) -1);
				spawnEffect(effectNormal, unit.offsetX, unit.offsetY, 0, 0, 1, 50);
				spawnEffect(smokeSprite, unit.offsetX, unit.offsetY, 0, -3, 1, 100);
				unit.remove();
				setScriptDelay(20);
				++actionIndex;
			}
				return;
			case 13: {
				Unit unit = unitAt(10, 12, (byte) 0, (byte) -1);
				spawnEffect(effectNormal, unit.offsetX, unit.offsetY, 0, 0, 1, 50);
				spawnEffect(smokeSprite, unit.offsetX, unit.offsetY, 0, -3, 1, 100);
				unit.remove();
				setScriptDelay(20);
				// Jumps from 13 straight to 24, where finishSlide takes over choosing the
				// next step.
				actionIndex = 24;
			}
				return;
			case 14:
				// Polled on every call. beginRound runs only once slidePhase is 0, and pendingRound is
				// set on the same call.
				if (slidePhase == 0) {
					beginRound((byte) 0);
					pendingRound = 0;
					++actionIndex;
				}
				return;
			case 15:
				// Waits without advancing until the round sets roundLoaded. panToTile then both
				// sets the next target and advances.
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(7, 3);
				}
				return;
			case 16:
				revealWipeRunning = true;
				setScriptDelay(15);
				++actionIndex;
				return;
			case 17: {
				createBanner(getString(130), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 18:
				// Creating the unit replaces the scriptActorA reference, so the moves in steps 21,
				// 27 and later act on this new unit.
				scriptActorA = Unit.create((byte) 6, (byte) 0, 7, 10, (byte) -1);
				scriptActorA.moveTo(7, 6, false);
				setScriptDelay(20);
				++actionIndex;
				return;
			case 19: {
				createBanner(getString(131), (byte) -1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 20: {
				createBanner(getString(132), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 21:
				scriptActorA.moveTo(7, 14, false);
				setScriptDelay(15);
				++actionIndex;
				return;
			case 22:
				scriptActorC.moveTo(7, 14, false);
				setScriptDelay(15);
				++actionIndex;
				return;
			case 23:
				if (slidePhase == 0) {
					beginRound((byte) 0);
					pendingRound = 1;
					// Jumps from 23 to 25, skipping the finishSlide call at 24.
					actionIndex = 25;
				}
				return;
			case 24:
				finishSlide();
				return;
			case 25:
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(7, 6);
				}
				return;
			case 26:
				revealWipeRunning = true;
				setScriptDelay(5);
				++actionIndex;
				return;
			case 27:
				scriptActorA = Unit.create((byte) 0, (byte) 0, 7, 10, (byte) 16);
				scriptActorA.moveTo(7, 8, false);
				setScriptDelay(15);
				++actionIndex;
				return;
			case 28: {
				createBanner(getString(133), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 29: {
				createBanner(getString(134), (byte) 6, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 30: {
				createBanner(getString(135), (byte) 6, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 31: {
				createBanner(getString(136), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(143), (byte) 6, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(144), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 34: {
				createBanner(getString(145), (byte) 6, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 35: {
				createBanner(getString(146), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 36:
				scriptActorA.moveTo(7, 14, false);
				setScriptDelay(25);
				++actionIndex;
				return;
			case 37: {
				createBanner(getString(147), (byte) 6, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 38:
				if (slidePhase == 0) {
					beginRound((byte) 1);
					pendingRound = 2;
					++actionIndex;
				}
				return;
			case 39:
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(5, 0);
				}
				return;
			case 40:
				revealWipeRunning = true;
				setScriptDelay(5);
				++actionIndex;
				return;
			case 41:
				scriptActorC.moveTo(6, 2, false);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 42: {
				createBanner(getString(148), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 43:
				scriptActorA.moveTo(6, 4, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 44: {
				createBanner(getString(149), (byte) 4, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 45: {
				createBanner(getString(150), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 46: {
				createBanner(getString(151), (byte) 4, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 47:
				scriptActorA.moveTo(10, 12, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 48: {
				createBanner(getString(152), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 49:
				if (slidePhase == 0) {
					beginRound((byte) 1);
					pendingRound = 3;
					++actionIndex;
				}
				return;
			case 50:
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(6, 0);
				}
				return;
			case 51:
				revealWipeRunning = true;
				setScriptDelay(15);
				++actionIndex;
				return;
			case 52:
				panToTile(6, 7);
				setScriptDelay(5);
				return;
			case 53: {
				createBanner(getString(153), (byte) 7, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 54:
				// The chained assignment stores the same new unit both in the named field and in
				// the leader slot.
				sideLeaders[0] = scriptActorA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				sideLeaders[1] = scriptActorB = Unit.create((byte) 6, (byte) 1,
						0, 6, (byte) -1);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 55:
				scriptActorC.remove();
				setScriptDelay(5);
				++actionIndex;
				return;
			case 56:
				scriptActorA.moveTo(8, 6, false);
				scriptActorB.moveTo(5, 6, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 57:
				// Hands control to the player. The next step polls until countUnits(-1, -1, 1)
				// returns 0, then clears cursorAndHudShown and playerInputEnabled.
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 58:
				// Polled on every call; the script stays on this step for as long as countUnits
				// reports any match.
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(40);
					++actionIndex;
				}
				return;
			case 59: {
				createBanner(getString(154), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 60:
				if (slidePhase == 0) {
					beginRound((byte) 1);
					pendingRound = 3;
					++actionIndex;
				}
				return;
			case 61:
				if (roundLoaded) {
					setScriptDelay(15);
					panToTile(6, 7);
				}
				return;
			case 62:
				revealWipeRunning = true;
				setScriptDelay(25);
				++actionIndex;
				return;
			case 63: {
				createBanner(getString(155), (byte) 7, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 64: {
				createBanner(getString(156), (byte) 7, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 65:
				scriptActorC.remove();
				setScriptDelay(5);
				++actionIndex;
				return;
			case 66:
				// Same placement as step 54. The unit in slot 1 uses type 4 with last argument 20
				// here, and type 3 with 19 at step 76.
				sideLeaders[0] = scriptActorA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				sideLeaders[1] = scriptActorB = Unit.create((byte) 4, (byte) 1,
						0, 6, (byte) 20);
				setScriptDelay(20);
				++actionIndex;
				return;
			case 67:
				scriptActorA.moveTo(8, 6, false);
				scriptActorB.moveTo(5, 6, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 68:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 69:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(10);
					++actionIndex;
				}
				return;
			case 70: {
				createBanner(getString(157), (byte) 4, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(158), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 72:
				if (slidePhase == 0) {
					beginRound((byte) 1);
					pendingRound = 3;
					++actionIndex;
				}
				return;
			case 73:
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(6, 7);
				}
				return;
			case 74:
				revealWipeRunning = true;
				setScriptDelay(25);
				++actionIndex;
				return;
			case 75: {
				createBanner(getString(159), (byte) 7, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 76:
				sideLeaders[0] = scriptActorA = Unit.create((byte) 0, (byte) 0,
						12, 6, (byte) 16);
				sideLeaders[1] = scriptActorB = Unit.create((byte) 3, (byte) 1,
						0, 6, (byte) 19);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 77:
				scriptActorC.remove();
				setScriptDelay(5);
				++actionIndex;
				return;
			case 78:
				scriptActorA.moveTo(8, 6, false);
				scriptActorB.moveTo(5, 6, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 79:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 80:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(10);
					++actionIndex;
				}
				return;
			case 81: {
				createBanner(getString(160), (byte) 3, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 82: {
				createBanner(getString(161), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 83:
				panToTile(6, 8);
				// panToTile has advanced actionIndex, but the new scriptActorC is still
				// created and sent off on this same call. Step 84 then waits for tile (6, 8).
				scriptActorC = Unit.create((byte) 15, (byte) 0, 7, 14,
						(byte) -1);
				scriptActorC.moveTo(7, 8, false);
				setScriptDelay(35);
				return;
			case 84: {
				createBanner(getString(162), (byte) 7, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 85:
				if (slidePhase == 0) {
					beginRound((byte) 0);
					pendingRound = 1;
					++actionIndex;
				}
				return;
			case 86:
				if (roundLoaded) {
					setScriptDelay(5);
					panToTile(7, 6);
				}
				return;
			case 87:
				revealWipeRunning = true;
				setScriptDelay(15);
				++actionIndex;
				return;
			case 88:
				scriptActorB = Unit.create((byte) 0, (byte) 0, 7, 14, (byte) 16);
				scriptActorB.moveTo(7, 8, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 89: {
				createBanner(getString(163), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 90: {
				createBanner(getString(164), (byte) 6, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 91: {
				createBanner(getString(165), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 92: {
				createBanner(getString(166), (byte) 6, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 93: {
				createBanner(getString(167), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 94: {
				createBanner(getString(168), (byte) 6, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 95: {
				createBanner(getString(169), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 96:
				// Last stage 0 step: completeStage sets actionIndex to -1, so runScriptStep does nothing
				// more until the state is set up again.
				completeStage();
				return;
			default:
				return;
			}
		} else if (stage == 1) {
			switch (actionIndex) {
			case 0:
				tilesetIndex = 1;
				++actionIndex;
				return;
			case 1:
				game.setScreen(stageTitleMessage);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 2:
				revealWipeRunning = true;
				setScriptDelay(30);
				// Jumps ahead to 64 rather than to step 3.
				actionIndex = 64;
				return;
			case 3: {
				createBanner(getString(179), (byte) 11, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 4:
				setScriptDelay(5);
				// Jumps from 4 to 15, skipping numbers that have no case.
				actionIndex = 15;
				return;
			case 15:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 16:
				// Waits for the round to raise turnNumber past 2, that is, to at least 3, before
				// ending player control.
				if (turnNumber > 2) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(10);
					++actionIndex;
				}
				return;
			case 17:
				scriptActorD = Unit.create((byte) 2, (byte) 0, 19, 14,
						(byte) 18);
				scriptActorD.moveTo(11, 14, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 18: {
				createBanner(getString(180), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 19: {
				createBanner(getString(181), (byte) -1, (byte) -1);
				setScriptDelay(5);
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
				setScriptDelay(35);
				++actionIndex;
				return;
			case 21:
				// Turns control back on without calling handOverToPlayer, so the screen, maxScrollStep
				// and key settings from step 15 stay as they were.
				playerInputEnabled = true;
				cursorAndHudShown = true;
				setScriptDelay(10);
				++actionIndex;
				return;
			case 22:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(35);
					++actionIndex;
				}
				return;
			case 23: {
				createBanner(getString(182), (byte) 11, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 24: {
				createBanner(getString(183), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 25: {
				createBanner(getString(184), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 26: {
				createBanner(getString(185), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 27: {
				createBanner(getString(186), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 28: {
				createBanner(getString(187), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 29: {
				createBanner(getString(188), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 30: {
				createBanner(getString(189), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 31: {
				createBanner(getString(190), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(191), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(192), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 34: {
				createBanner(getString(193), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 35:
				completeStage();
				return;
			case 64:
				++actionIndex;
				setScriptDelay(5);
				return;
			case 65:
				setScriptDelay(5);
				++actionIndex;
				return;
			case 66: {
				createBanner(getString(171), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 67:
				panToTile(10, 15);
				setScriptDelay(15);
				return;
			case 68:
				scriptActorA.moveTo(10, 14, false);
				setScriptDelay(5);
				++actionIndex;
				return;
			case 69:
				// Looks up units by their current tiles. They must still stand at (9, 1), (11, 2),
				// (9, 3) and (11, 4) when this step runs.
				unitAt(9, 1, (byte) 0, (byte) -1).moveTo(9, 11, false);
				unitAt(11, 2, (byte) 0, (byte) -1).moveTo(11, 12, false);
				unitAt(9, 3, (byte) 0, (byte) -1).moveTo(9, 13, false);
				unitAt(11, 4, (byte) 0, (byte) -1).moveTo(11, 14, false);
				setScriptDelay(45);
				++actionIndex;
				return;
			case 70: {
				createBanner(getString(172), (byte) 11, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(173), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 72: {
				createBanner(getString(174), (byte) 11, (byte) 1);
				setScriptDelay(5);
				// Jumps from 72 to 76.
				actionIndex = 76;
			}
				return;
			case 76: {
				createBanner(getString(175), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 77: {
				createBanner(getString(176), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 78: {
				createBanner(getString(177), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 79: {
				createBanner(getString(178), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 80:
				scriptActorA.moveTo(11, 18, false);
				scriptActorC.moveTo(10, 17, false);
				setScriptDelay(20);
				// Sends the script back to step 3. The next steps are 3, 4 and then 15 onward.
				actionIndex = 3;
				return;
			default:
				return;
			}
		} else if (stage == 2) {
			switch (actionIndex) {
			case 0:
				tilesetIndex = 1;
				++actionIndex;
				return;
			case 1:
				game.setScreen(stageTitleMessage);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 2:
				revealWipeRunning = true;
				setScriptDelay(30);
				++actionIndex;
				return;
			case 3:
				panToTile(10, 12);
				setScriptDelay(15);
				return;
			case 4:
				scriptActorC.moveTo(11, 10, false);
				scriptActorA.moveTo(9, 10, false);
				scriptActorB.moveTo(10, 12, false);
				++actionIndex;
				setScriptDelay(15);
				return;
			case 5: {
				createBanner(getString(195), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 6: {
				createBanner(getString(196), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 7: {
				createBanner(getString(197), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 8:
				scriptActorD = Unit.create((byte) 10, (byte) 1, 17, 6, (byte) -1);
				scriptActorD.moveTo(14, 10, false);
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
				// The spawns and their moves start before panToTile, so they are under way
				// while the script waits for tile (15, 10).
				panToTile(15, 10);
				setScriptDelay(25);
				return;
			case 9: {
				createBanner(getString(198), (byte) 8, (byte) -1);
				setScriptDelay(5);
				// Jumps from 9 to 30.
				actionIndex = 30;
			}
				return;
			case 30:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 31:
				// Waits for turnNumber to exceed 6, that is, to reach 7, before clearing both
				// control flags.
				if (turnNumber > 6) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(10);
					++actionIndex;
				}
				return;
			case 32: {
				createBanner(getString(199), (byte) 11, (byte) 1);
				setScriptDelay(5);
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
				setScriptDelay(35);
				++actionIndex;
				return;
			case 34:
				playerInputEnabled = true;
				cursorAndHudShown = true;
				setScriptDelay(10);
				++actionIndex;
				return;
			case 35:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(35);
					++actionIndex;
				}
				return;
			case 36: {
				createBanner(getString(200), (byte) 8, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 37: {
				createBanner(getString(201), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 38: {
				createBanner(getString(202), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 39: {
				createBanner(getString(203), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 40: {
				createBanner(getString(204), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 41: {
				createBanner(getString(205), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 42: {
				createBanner(getString(206), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 43: {
				createBanner(getString(207), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 44: {
				createBanner(getString(208), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 45:
				completeStage();
				return;
			default:
				return;
			}
		} else if (stage == 3) {
			switch (actionIndex) {
			case 0:
				tilesetIndex = 0;
				++actionIndex;
				return;
			case 1:
				game.setScreen(stageTitleMessage);
				setScriptDelay(10);
				++actionIndex;
				return;
			case 2:
				// Set before handOverToPlayer, which later writes the same value again.
				maxScrollStep = 12;
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 3: {
				createBanner(getString(209), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 4: {
				createBanner(getString(210), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 5: {
				createBanner(getString(211), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 6: {
				createBanner(getString(212), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 7:
				panToTile(11, 10);
				// The three units start moving on the same call that schedules the wait, so they
				// travel while the script waits for (11, 10).
				scriptActorC.moveTo(11, 10, false);
				scriptActorA.moveTo(9, 12, false);
				scriptActorB.moveTo(12, 12, false);
				setScriptDelay(25);
				return;
			case 8: {
				createBanner(getString(213), (byte) 5, (byte) -1);
				setScriptDelay(5);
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
				setScriptDelay(25);
				++actionIndex;
				return;
			case 10: {
				createBanner(getString(214), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 11:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 12:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(35);
					++actionIndex;
				}
				return;
			case 13: {
				createBanner(getString(215), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 14: {
				createBanner(getString(216), (byte) 0, (byte) 1);
				setScriptDelay(5);
				// Jumps from 14 to 25.
				actionIndex = 25;
			}
				return;
			case 20: {
				createBanner(getString(217), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 21:
				Unit.create((byte) 8, (byte) 1, 13, 1, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 15, 2, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 13, 3, (byte) -1);
				Unit.create((byte) 8, (byte) 1, 15, 4, (byte) -1);
				setScriptDelay(25);
				++actionIndex;
				return;
			case 22:
				playerInputEnabled = true;
				cursorAndHudShown = true;
				setScriptDelay(10);
				++actionIndex;
				return;
			case 23:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(35);
					++actionIndex;
				}
				return;
			case 24: {
				createBanner(getString(218), (byte) 0, (byte) 1);
				setScriptDelay(5);
				actionIndex = 20;
			}
				return;
			case 25:
				// Stage 3 starts rounds without waiting for slidePhase. panToTile advances on the
				// same call, so step 26 already polls roundLoaded on the next call.
				beginRound((byte) 0);
				pendingRound = 4;
				panToTile(13, 18);
				return;
			case 26:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 27:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 28:
				// Rebinds scriptActorC, scriptActorA and scriptActorB to new units. Every later
				// stage 3 step that uses these fields acts on these objects.
				scriptActorC = Unit.create((byte) 0, (byte) 1, 14, 19,
						(byte) 16);
				scriptActorA = Unit
						.create((byte) 1, (byte) 1, 15, 18, (byte) 17);
				scriptActorB = Unit.create((byte) 2, (byte) 1, 16, 19, (byte) 18);
				setScriptDelay(20);
				++actionIndex;
				return;
			case 29:
				panToTile(10, 11);
				setScriptDelay(25);
				return;
			case 30:
				scriptActorC.moveTo(10, 13, false);
				scriptActorA.moveTo(12, 13, false);
				scriptActorB.moveTo(11, 15, false);
				setScriptDelay(35);
				++actionIndex;
				return;
			case 31: {
				createBanner(getString(219), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 32: {
				createBanner(getString(220), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 33: {
				createBanner(getString(221), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 34:
				panToTile(2, 14);
				scriptActorC.moveTo(0, 13, false);
				scriptActorA.moveTo(0, 14, false);
				scriptActorB.moveTo(0, 15, false);
				setScriptDelay(35);
				return;
			case 35:
				beginRound((byte) 0);
				pendingRound = 5;
				panToTile(15, 15);
				return;
			case 36:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 37:
				revealWipeRunning = true;
				setScriptDelay(30);
				++actionIndex;
				return;
			case 38:
				scriptActorC.moveTo(15, 14, false);
				scriptActorA.moveTo(14, 15, false);
				// The stage 3 script never assigns scriptActorD, so it must still hold a unit from
				// before this point, or this call fails.
				scriptActorD.moveTo(16, 15, false);
				setScriptDelay(30);
				++actionIndex;
				return;
			case 39:
				panToTile(16, 5);
				setScriptDelay(25);
				return;
			case 40: {
				createBanner(getString(222), (byte) 11, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 41:
				panToTile(15, 15);
				setScriptDelay(25);
				return;
			case 42: {
				createBanner(getString(223), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 43:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 44:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(30);
					++actionIndex;
				}
				return;
			case 45: {
				createBanner(getString(224), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 46: {
				createBanner(getString(225), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 47: {
				createBanner(getString(226), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 48:
				beginRound((byte) 0);
				pendingRound = 6;
				panToTile(3, 10);
				return;
			case 49:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 50:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 51: {
				createBanner(getString(227), (byte) 9, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 52:
				scriptActorC.moveTo(8, 3, false);
				scriptActorA.moveTo(9, 3, false);
				scriptActorB.moveTo(10, 3, false);
				// Steps 52 and 53 require all four tracked units to be present. They are all sent
				// toward row 3 and then removed together one step later.
				scriptActorD.moveTo(10, 3, false);
				setScriptDelay(45);
				++actionIndex;
				return;
			case 53:
				scriptActorC.remove();
				scriptActorA.remove();
				scriptActorB.remove();
				scriptActorD.remove();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 54: {
				createBanner(getString(228), (byte) 8, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 55:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 56:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(30);
					++actionIndex;
				}
				return;
			case 57: {
				createBanner(getString(229), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 58:
				beginRound((byte) 0);
				pendingRound = 4;
				panToTile(14, 10);
				return;
			case 59:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 60:
				// Only slot 0 of sideLeaders is refilled here; slot 1 keeps whatever unit it held
				// before.
				sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 13, 10,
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
				setScriptDelay(30);
				++actionIndex;
				return;
			case 61:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 62: {
				createBanner(getString(230), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 63: {
				createBanner(getString(231), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 64: {
				createBanner(getString(232), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 65:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 66:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(30);
					++actionIndex;
				}
				return;
			case 67: {
				createBanner(getString(233), (byte) 5, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 68: {
				createBanner(getString(234), (byte) 2, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 69: {
				createBanner(getString(235), (byte) 5, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 70: {
				createBanner(getString(236), (byte) 1, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 71: {
				createBanner(getString(237), (byte) 5, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 72: {
				createBanner(getString(238), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 73: {
				createBanner(getString(239), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 74: {
				createBanner(getString(240), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 75: {
				createBanner(getString(242), (byte) 5, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 76: {
				createBanner(getString(243), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 77:
				beginRound((byte) 0);
				pendingRound = 7;
				panToTile(14, 3);
				return;
			case 78:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 79:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 80: {
				createBanner(getString(244), (byte) 5, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 81: {
				createBanner(getString(245), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 82: {
				createBanner(getString(246), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 83:
				scriptActorC.moveTo(14, 6, false);
				setScriptDelay(25);
				++actionIndex;
				return;
			case 84: {
				createBanner(getString(247), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 85: {
				createBanner(getString(248), (byte) 4, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 86: {
				createBanner(getString(249), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 87: {
				createBanner(getString(250), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 88:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 89:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(30);
					++actionIndex;
				}
				return;
			case 90:
				beginRound((byte) 0);
				pendingRound = 10;
				panToTile(11, 12);
				return;
			case 91:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 92:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 93: {
				createBanner(getString(251), (byte) 0, (byte) -1);
				setScriptDelay(5);
				// Jumps from 93 to 140. Step 141 then returns to 94, so banners 252 and 253 show
				// between 251 and the step 94 spawn.
				actionIndex = 140;
			}
				return;
			case 94:
				Unit.create((byte) 3, (byte) 0, 11, 19, (byte) 19).moveTo(11,
						14, false);
				setScriptDelay(20);
				++actionIndex;
				return;
			case 95: {
				createBanner(getString(254), (byte) 3, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 96: {
				createBanner(getString(255), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 97: {
				createBanner(getString(256), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 98: {
				Unit.create((byte) 11, (byte) 1, 11, 9, (byte) -1);
				setScriptDelay(15);
				++actionIndex;
			}
				return;
			case 99: {
				// Places an effect at scriptActorB and one at scriptActorC without removing either
				// of them.
				spawnEffect(effectNormal, scriptActorB.offsetX, scriptActorB.offsetY, 0, 0, 1, 50);
				spawnEffect(effectNormal, scriptActorC.offsetX, scriptActorC.offsetY, 0, 0,
						1, 50);
				setScriptDelay(20);
				++actionIndex;
			}
				return;
			case 100:
				// Removes the unit placed at (11, 9) by step 98; it must still be on that tile.
				unitAt(11, 9, (byte) 0, (byte) -1).remove();
				setScriptDelay(10);
				++actionIndex;
				return;
			case 101: {
				createBanner(getString(257), (byte) 9, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 102: {
				createBanner(getString(258), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 103: {
				createBanner(getString(259), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 104: {
				createBanner(getString(260), (byte) 3, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 105:
				beginRound((byte) 0);
				pendingRound = 8;
				panToTile(8, 15);
				return;
			case 106:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 107:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 108: {
				createBanner(getString(261), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 109: {
				createBanner(getString(262), (byte) 9, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 110:
				handOverToPlayer();
				setScriptDelay(15);
				++actionIndex;
				return;
			case 111:
				if (countUnits(-1, -1, (byte) 1) == 0) {
					playerInputEnabled = false;
					cursorAndHudShown = false;
					setScriptDelay(30);
					++actionIndex;
				}
				return;
			case 112:
				beginRound((byte) 0);
				pendingRound = 9;
				panToTile(10, 14);
				return;
			case 113:
				if (roundLoaded) {
					setScriptDelay(5);
					++actionIndex;
				}
				return;
			case 114:
				revealWipeRunning = true;
				setScriptDelay(20);
				++actionIndex;
				return;
			case 115: {
				createBanner(getString(263), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 116: {
				createBanner(getString(264), (byte) 3, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 117: {
				createBanner(getString(265), (byte) 9, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 118: {
				createBanner(getString(266), (byte) 3, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 119: {
				createBanner(getString(267), (byte) 9, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 120:
				Unit.create((byte) 12, (byte) 1, 11, 14, (byte) -1);
				setScriptDelay(15);
				++actionIndex;
				return;
			case 121: {
				createBanner(getString(268), (byte) 10, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 122: {
				createBanner(getString(269), (byte) 9, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 123: {
				createBanner(getString(270), (byte) 10, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 124: {
				createBanner(getString(271), (byte) 0, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 125: {
				spawnEffect(effectNormal, scriptActorA.offsetX, scriptActorA.offsetY, 0, 0, 1,
						50);
				setScriptDelay(20);
				++actionIndex;
			}
				return;
			case 126: {
				createBanner(getString(272), (byte) 0, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 127: {
				createBanner(getString(273), (byte) 10, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 128: {
				createBanner(getString(274), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 129: {
				createBanner(getString(275), (byte) 10, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 130: {
				createBanner(getString(276), (byte) 9, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 131:
				// Removes the units on (11, 14) and (10, 14). Step 120 placed a unit on the first
				// of these tiles.
				unitAt(11, 14, (byte) 0, (byte) -1).remove();
				unitAt(10, 14, (byte) 0, (byte) -1).remove();
				setScriptDelay(10);
				++actionIndex;
				return;
			case 132: {
				createBanner(getString(277), (byte) 3, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 133: {
				createBanner(getString(278), (byte) 2, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 134: {
				createBanner(getString(279), (byte) 3, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 135: {
				createBanner(getString(280), (byte) 1, (byte) -1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 136:
				playerInputEnabled = true;
				// Sets playerInputEnabled alone and shows getString(126) through setText instead of a banner.
				setText(getString(126));
				++actionIndex;
				return;
			case 137:
				turnBannerState = 0;
				// After this step actionIndex is 138, which has no case, so later calls fall to
				// the default and stage 3 stays idle.
				state = 14;
				++actionIndex;
				return;
			case 140: {
				createBanner(getString(252), (byte) 4, (byte) 1);
				setScriptDelay(5);
				++actionIndex;
			}
				return;
			case 141: {
				createBanner(getString(253), (byte) 2, (byte) -1);
				setScriptDelay(5);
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
	 * flags are reset here, and stageTitleMessage is cleared.
	 */
	private void handOverToPlayer() {
		stageTitleMessage = null;
		maxScrollStep = 12;
		// Restores the shared Unit.moveStep to Unit.baseSpeed; the value is static, so it applies
		// to every unit.
		Unit.moveStep = Unit.baseSpeed;
		// Enables key 0 on objectivePanel and disables key 1 before objectivePanel is shown.
		objectivePanel.setKeyEnabled((byte) 0, true);
		objectivePanel.setKeyEnabled((byte) 1, false);
		game.setScreen(objectivePanel);
		terrainPanelAtLeft = true;
		cursorAndHudShown = true;
		playerInputEnabled = true;
	}

	/**
	 * Records a target tile for runScriptStep to wait on and advances the script, so callers must not
	 * increment actionIndex themselves. Calling it twice in one step would both overwrite the
	 * target and skip a step.
	 */
	private void panToTile(int x, int y) {
		waitTileX = x;
		waitTileY = y;
		// moveCursorTo receives the same coordinates that runScriptStep later checks with isCentredOnTile.
		moveCursorTo(x, y);
		++actionIndex;
	}

	/**
	 * Ends the scripted sequence. It shows a message screen built from lookupString(30),
	 * viewHeight and 3000, records when the script ended in animStart, and sets state to
	 * 10.
	 */
	private void completeStage() {
		game.setScreen(createMessage(null, lookupString(30), viewHeight,
				3000));
		animStart = timestamp;
		// -1 makes runScriptStep return at its screenMode check on every later call.
		actionIndex = -1;
		turnBannerState = 0;
		state = 10;
	}

	/**
	 * Starts a round phase. It clears the round state and sets roundLoaded to false, so the script
	 * step that follows waits until roundLoaded is set true again.
	 */
	private void beginRound(byte newPhase) {
		roundLoaded = false;
		tilesetIndex = newPhase;
		// Messages from the previous round are discarded, together with turnNumber and turnBannerState
		// below.
		mapUnits.removeAllElements();
		turnNumber = 0;
		turnBannerState = 0;
		state = 20;
	}

     
    /**
     * Builds the playing field for a numbered level. loadRound picks the map size, the byte layout
     * table and the starting units for that level, then derives the pixel size and a fresh per-cell
     * grid from the map size. Units are kept in up to four named fields and in the first slot of
     * sideLeaders, and several levels make that slot and one of the fields refer to the same unit.
     * After the units exist, loadRound calls restockHerbs and then restorePieceStates, and
     * inRestore decides whether the banner state is started. Levels 9 and 10 reuse the size and layout
     * of whatever was loaded before them, so they depend on call order.
     */

    /**
     * Rebuilds the level state for the given number. The switch only sets size, layout and units;
     * the common tail after it runs for every level. A number with no case therefore ends with
     * null unit fields, a null layout and the previous map size.
     */
    private void loadRound(final byte level) {
        // levels 9 and 10 keep the layout of the level loaded before them
        if (level != 9 && level != 10) {
            // Because the layout is cleared first, a level number with no case ends with a null
            // table rather than the previous one.
            this.layoutTable = null;
        }
        // Cleared before the switch so that a unit from the previous level never carries over into
        // a level that does not assign that field.
        this.scriptActorC = null;
        this.scriptActorA = null;
        this.scriptActorD = null;
        this.scriptActorB = null;
        // Each case sets size, layout and units together. mapWidth must equal the length of every
        // layout row and mapHeight the number of rows, as in the 15 by 15 tables of levels 0 to 3.
        switch (level) {
            case 0: {
                this.mapWidth = 15;
                this.mapHeight = 15;
                // Rows run top to bottom, and each inner array is one row of mapWidth bytes, so
                // the literal is indexed first by row and then by column.
                this.layoutTable = new byte[][]{
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {29, 16, 16, 16, 16, 16, 16, 16, 16, 30, 31, 43, 43, 43, 43},
                        {17, 21, 20, 24, 24, 24, 24, 24, 17, 21, 20, 43, 43, 43, 43},
                        {17, 19, 20, 24, 24, 24, 24, 24, 32, 21, 20, 43, 43, 43, 43},
                        {17, 33, 20, 24, 24, 24, 24, 24, 26, 27, 28, 43, 43, 43, 43},
                        {17, 21, 23, 24, 36, 36, 24, 24, 24, 24, 24, 43, 43, 43, 43},
                        {17, 19, 20, 24, 36, 36, 24, 24, 24, 24, 24, 43, 43, 43, 43},
                        {17, 33, 20, 24, 24, 24, 24, 24, 29, 30, 31, 43, 43, 43, 43},
                        {17, 21, 20, 24, 24, 24, 24, 24, 32, 21, 20, 43, 43, 43, 43},
                        {17, 19, 20, 24, 24, 24, 24, 24, 17, 21, 20, 43, 43, 43, 43},
                        {26, 16, 16, 16, 16, 16, 16, 16, 16, 27, 28, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}
                };
                // Levels 0, 1 and 3 create only the commander and leave sideLeaders[0] untouched.
                this.scriptActorC = Unit.create((byte) 0, (byte) 0, 7, 4, (byte) (-1));
                break;
            }
            case 1: {
                this.mapWidth = 15;
                this.mapHeight = 15;
                this.layoutTable = new byte[][]{
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 30, 31, 43, 43},
                        {17, 21, 20, 25, 25, 25, 25, 25, 25, 25, 17, 21, 20, 43, 43},
                        {17, 33, 20, 24, 24, 36, 24, 36, 24, 24, 17, 21, 20, 43, 43},
                        {17, 21, 20, 24, 24, 24, 24, 24, 24, 24, 26, 27, 28, 43, 43},
                        {17, 21, 20, 36, 24, 24, 24, 24, 24, 36, 24, 24, 24, 43, 43},
                        {17, 21, 20, 24, 24, 24, 36, 24, 24, 24, 24, 24, 24, 43, 43},
                        {17, 21, 20, 36, 24, 24, 24, 24, 24, 36, 24, 24, 24, 43, 43},
                        {17, 21, 20, 24, 24, 24, 24, 24, 24, 24, 29, 30, 31, 43, 43},
                        {17, 33, 20, 24, 24, 36, 24, 36, 24, 24, 17, 21, 20, 43, 43},
                        {17, 21, 20, 24, 24, 24, 24, 24, 24, 24, 17, 21, 20, 43, 43},
                        {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 27, 28, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}
                };
                this.scriptActorC = Unit.create((byte) 13, (byte) 0, 7, 6, (byte) (-1));
                break;
            }
            case 2: {
                this.mapWidth = 15;
                this.mapHeight = 15;
                this.layoutTable = new byte[][]{
                        {51, 52, 52, 52, 51, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {52, 51, 51, 52, 51, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {15, 15, 15, 15, 15, 14, 8, 19, 15, 15, 15, 15, 16, 8, 8},
                        {8, 8, 8, 8, 8, 8, 8, 20, 51, 51, 51, 52, 22, 8, 8},
                        {8, 8, 8, 8, 8, 8, 8, 20, 51, 52, 52, 51, 22, 8, 8},
                        {8, 8, 8, 8, 8, 8, 8, 20, 52, 52, 51, 52, 22, 8, 8},
                        {8, 8, 8, 8, 8, 8, 8, 20, 52, 51, 51, 51, 22, 8, 8},
                        {8, 8, 8, 8, 8, 8, 8, 14, 18, 18, 18, 18, 17, 8, 8},
                        {18, 18, 18, 19, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {52, 52, 51, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {52, 51, 51, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {51, 51, 52, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {52, 52, 51, 20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                        {51, 51, 52, 14, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18},
                        {51, 52, 52, 52, 52, 51, 52, 51, 51, 52, 51, 51, 52, 51, 51}
                };
                this.scriptActorC = Unit.create((byte) 0, (byte) 0, 6, 0, (byte) 16);
                // sideLeaders[0] and scriptActorC now refer to the same object, so a change made
                // through either one is visible through the other.
                this.sideLeaders[0] = this.scriptActorC;
                // scriptActorB and scriptActorD stay null for this level.
                this.scriptActorA = Unit.create((byte) 4, (byte) 0, 12, 6, (byte) 20);
                break;
            }
            case 3: {
                this.mapWidth = 15;
                this.mapHeight = 15;
                this.layoutTable = new byte[][]{
                        {21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21},
                        {21, 19, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16, 21, 8},
                        {21, 20, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 17, 8, 8},
                        {21, 20, 21, 19, 15, 15, 15, 15, 15, 15, 16, 21, 22, 8, 8},
                        {21, 20, 21, 20, 21, 21, 21, 21, 21, 21, 22, 8, 22, 8, 8},
                        {21, 20, 21, 20, 21, 8, 8, 8, 8, 8, 22, 8, 22, 8, 8},
                        {21, 20, 21, 20, 8, 8, 10, 12, 8, 8, 9, 8, 16, 8, 8},
                        {21, 20, 8, 20, 8, 8, 11, 13, 8, 8, 9, 8, 17, 8, 21},
                        {21, 20, 8, 20, 8, 8, 8, 8, 8, 8, 22, 8, 22, 8, 21},
                        {8, 20, 8, 20, 8, 8, 8, 8, 8, 8, 22, 8, 22, 8, 8},
                        {8, 20, 8, 14, 18, 18, 18, 18, 18, 18, 17, 8, 22, 8, 8},
                        {8, 20, 8, 21, 21, 21, 21, 21, 21, 21, 21, 8, 16, 8, 8},
                        {8, 14, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 17, 21, 8},
                        {8, 8, 8, 21, 8, 8, 8, 8, 8, 8, 8, 21, 21, 21, 21},
                        {21, 8, 21, 21, 21, 8, 8, 8, 8, 8, 21, 21, 21, 21, 21}
                };
                // As in levels 0 and 1, this is the only unit created, and its last argument is
                // -1.
                this.scriptActorC = Unit.create((byte) 15, (byte) 0, 7, 8, (byte) (-1));
                break;
            }
            case 4: {
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{
                        {43, 0, 4, 4, 4, 8, 43, 43, 43, 43, 1, 6, 5, 24, 24, 24, 24, 24, 9, 43},
                        {43, 2, 6, 5, 25, 9, 43, 43, 43, 43, 1, 15, 5, 24, 24, 24, 24, 24, 9, 43},
                        {43, 2, 6, 5, 35, 9, 43, 43, 43, 43, 1, 6, 5, 24, 24, 24, 24, 24, 9, 43},
                        {43, 2, 15, 5, 24, 14, 4, 4, 4, 8, 1, 6, 5, 24, 24, 24, 24, 24, 9, 43},
                        {4, 12, 6, 5, 24, 25, 25, 25, 25, 9, 1, 6, 5, 24, 24, 24, 13, 7, 10, 43},
                        {25, 25, 25, 25, 24, 24, 24, 24, 24, 9, 1, 15, 5, 24, 24, 24, 9, 43, 43, 43},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 14, 12, 6, 5, 24, 24, 24, 9, 43, 43, 43},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25, 35, 24, 24, 9, 43, 43, 43},
                        {7, 11, 6, 5, 34, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {43, 2, 15, 5, 35, 24, 24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 14, 4, 4, 4},
                        {43, 3, 7, 7, 7, 7, 11, 6, 5, 34, 24, 35, 24, 24, 24, 24, 25, 25, 25, 25},
                        {43, 0, 4, 4, 4, 4, 12, 6, 5, 34, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24},
                        {43, 2, 15, 5, 25, 25, 25, 25, 25, 24, 35, 24, 24, 24, 24, 24, 24, 24, 24, 24},
                        {4, 12, 6, 5, 34, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
                        {25, 25, 25, 25, 24, 24, 24, 24, 24, 24, 24, 24, 13, 7, 7, 11, 6, 5, 24, 24},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 2, 15, 5, 24, 24},
                        {7, 7, 7, 7, 7, 7, 11, 6, 5, 24, 24, 24, 9, 43, 43, 2, 6, 5, 24, 24},
                        {43, 43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 9, 43, 43, 2, 6, 5, 24, 24},
                        {43, 43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 9, 43, 43, 3, 7, 7, 7, 7},
                        {43, 43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 9, 43, 43, 43, 43, 43, 43, 43}
                };
                // Level 4 creates no units, so all four unit fields stay null after the load and
                // sideLeaders[0] keeps its previous value.
                break;
            }
            case 5: {
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{
                        {0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43},
                        {2, 6, 5, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 9, 43, 43},
                        {2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 35, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 13, 7, 7, 7, 7, 11, 6, 5, 24, 24, 24, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 14, 4, 4, 4, 8, 2, 6, 5, 24, 24, 24, 9, 43, 43},
                        {2, 15, 5, 24, 24, 24, 25, 25, 25, 25, 9, 2, 15, 5, 24, 24, 24, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 9, 2, 6, 5, 24, 24, 24, 14, 4, 4},
                        {3, 7, 7, 7, 7, 11, 6, 5, 24, 24, 9, 2, 6, 5, 24, 24, 24, 25, 25, 25},
                        {0, 4, 4, 4, 4, 12, 6, 5, 24, 24, 9, 2, 15, 5, 24, 24, 24, 24, 24, 24},
                        {2, 6, 5, 25, 25, 25, 25, 25, 24, 24, 9, 2, 6, 5, 24, 24, 24, 24, 24, 24},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 9, 2, 6, 5, 24, 24, 24, 24, 24, 24},
                        {2, 15, 5, 24, 24, 13, 7, 7, 7, 7, 10, 3, 7, 7, 7, 7, 7, 7, 7, 7},
                        {2, 6, 5, 24, 24, 9, 43, 43, 0, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43},
                        {2, 6, 5, 24, 24, 14, 4, 4, 12, 6, 5, 25, 25, 25, 25, 25, 25, 9, 43, 43},
                        {2, 15, 5, 24, 24, 25, 25, 25, 25, 25, 25, 35, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 13, 11, 6, 5, 24, 24, 24, 9, 43, 43},
                        {3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 1, 6, 5, 24, 24, 24, 9, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 1, 6, 5, 24, 24, 24, 9, 43, 43}
                };
                // This level keeps three units: scriptActorC (which is also sideLeaders[0]),
                // scriptActorA and scriptActorD. scriptActorB stays null.
                this.scriptActorC = Unit.create((byte) 0, (byte) 0, 19, 14, (byte) 16);
                this.sideLeaders[0] = this.scriptActorC;
                this.scriptActorA = Unit.create((byte) 1, (byte) 0, 19, 15, (byte) 17);
                this.scriptActorD = Unit.create((byte) 2, (byte) 0, 19, 16, (byte) 18);
                // The remaining units of this level are created without storing the result in any
                // Level field. Only the four named fields and sideLeaders[0] give later code a
                // direct reference to a unit.
                Unit.create((byte) 8, (byte) 1, 15, 5, (byte) (-1));
                Unit.create((byte) 8, (byte) 1, 17, 5, (byte) (-1));
                Unit.create((byte) 8, (byte) 1, 6, 4, (byte) (-1));
                Unit.create((byte) 8, (byte) 1, 4, 5, (byte) (-1));
                Unit.create((byte) 8, (byte) 1, 9, 18, (byte) (-1));
                Unit.create((byte) 8, (byte) 1, 11, 18, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 16, 7, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 13, 4, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 2, 5, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 2, 3, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 8, 15, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 10, 15, (byte) (-1));
                break;
            }
            case 6: {
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{
                        {43, 43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 9, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 14, 4, 4, 4, 4, 4, 4, 8},
                        {0, 4, 4, 4, 4, 8, 2, 15, 5, 24, 24, 24, 25, 25, 25, 25, 25, 25, 36, 9},
                        {2, 6, 5, 36, 25, 9, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 9, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 15, 5, 35, 24, 9, 3, 7, 7, 7, 7, 7, 7, 11, 6, 5, 24, 24, 24, 9},
                        {2, 6, 5, 24, 35, 9, 43, 43, 43, 43, 43, 43, 43, 1, 15, 5, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 14, 4, 4, 4, 4, 4, 4, 4, 12, 6, 5, 24, 24, 24, 9},
                        {2, 15, 5, 24, 24, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 15, 5, 24, 24, 13, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10},
                        {2, 6, 5, 24, 24, 14, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8},
                        {2, 6, 5, 24, 24, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 9},
                        {2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9},
                        {2, 6, 5, 24, 24, 24, 13, 7, 7, 7, 7, 7, 7, 11, 6, 5, 24, 24, 35, 9},
                        {2, 6, 5, 35, 24, 24, 9, 43, 43, 43, 43, 43, 43, 2, 15, 5, 24, 35, 35, 9},
                        {3, 7, 7, 7, 7, 7, 10, 43, 43, 43, 43, 43, 43, 2, 6, 5, 35, 35, 35, 9},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 3, 7, 7, 7, 7, 7, 10}
                };
                // Unlike levels 2 and 5, slot 0 holds its own unit here. It is separate from
                // scriptActorC, which is created further down.
                this.sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 3, 12, (byte) 16);
                Unit.create((byte) 1, (byte) 0, 4, 10, (byte) 17);
                Unit.create((byte) 2, (byte) 0, 2, 10, (byte) 18);
                Unit.create((byte) 7, (byte) 1, 15, 8, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 13, 8, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 10, 4, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 9, 12, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 8, 17, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 10, 16, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 9, 14, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 8, 3, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 14, 6, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 14, 10, (byte) (-1));
                Unit.create((byte) 10, (byte) 1, 4, 17, (byte) (-1));
                // In this level all four named fields come from units created with a second
                // argument of 1, while sideLeaders[0] comes from one created with 0. Every other
                // level fills its named fields from the 0 group.
                this.scriptActorC = Unit.create((byte) 11, (byte) 1, 3, 16, (byte) (-1));
                this.scriptActorA = Unit.create((byte) 9, (byte) 1, 2, 17, (byte) (-1));
                this.scriptActorB = Unit.create((byte) 9, (byte) 1, 3, 18, (byte) (-1));
                this.scriptActorD = Unit.create((byte) 7, (byte) 1, 5, 18, (byte) (-1));
                break;
            }
            case 7: {
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43},
                        {43, 43, 43, 43, 43, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 6, 5, 36, 25, 25, 25, 25, 25, 25, 25, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 35, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 14, 4, 4, 4},
                        {4, 4, 4, 4, 4, 12, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25},
                        {25, 25, 25, 25, 25, 25, 25, 25, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24},
                        {34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 13, 7, 7, 7},
                        {24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 9, 43, 43, 43},
                        {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43},
                        {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 43, 43, 43},
                        {43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}
                };
                this.sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 13, 4, (byte) 16);
                // scriptActorA is the same object as the leader unit. Levels 8, 9 and 10 repeat
                // this pattern.
                this.scriptActorA = this.sideLeaders[0];
                this.scriptActorB = Unit.create((byte) 1, (byte) 0, 15, 3, (byte) 17);
                this.scriptActorD = Unit.create((byte) 2, (byte) 0, 13, 2, (byte) 18);
                // scriptActorC here is a separate unit created with a last argument of 20, the
                // same value level 2 used for its scriptActorA.
                this.scriptActorC = Unit.create((byte) 4, (byte) 0, 10, 13, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 15, 1, (byte) 21);
                Unit.create((byte) 6, (byte) 1, 5, 11, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 7, 11, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 4, 13, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 6, 13, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 10, 12, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 10, 15, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 15, 12, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 17, 12, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 14, 14, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 16, 14, (byte) (-1));
                Unit.create((byte) 6, (byte) 1, 11, 17, (byte) (-1));
                break;
            }
            case 8: {
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{
                        {0, 4, 4, 4, 4, 4, 8, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43},
                        {2, 21, 20, 25, 25, 25, 14, 12, 27, 28, 25, 25, 25, 25, 25, 25, 25, 9, 43, 43},
                        {2, 33, 20, 24, 24, 24, 25, 25, 25, 25, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 24, 24, 24, 24, 24, 24, 24, 24, 24, 13, 11, 30, 31, 24, 14, 4, 4},
                        {2, 33, 20, 24, 24, 24, 13, 11, 30, 31, 24, 24, 9, 2, 33, 20, 24, 25, 25, 25},
                        {2, 21, 20, 24, 24, 24, 9, 3, 11, 30, 31, 24, 14, 12, 27, 28, 24, 24, 24, 24},
                        {2, 21, 20, 35, 24, 24, 9, 43, 2, 21, 20, 24, 25, 25, 25, 25, 24, 24, 24, 24},
                        {2, 33, 20, 24, 35, 24, 9, 43, 2, 33, 20, 24, 24, 24, 24, 24, 24, 13, 7, 7},
                        {2, 21, 20, 35, 24, 24, 9, 43, 2, 21, 20, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 24, 35, 35, 9, 43, 2, 21, 20, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 33, 20, 24, 24, 35, 9, 43, 2, 33, 20, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 35, 35, 24, 9, 43, 2, 21, 20, 24, 24, 24, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 24, 24, 24, 14, 4, 12, 27, 28, 24, 24, 24, 24, 24, 24, 14, 4, 4},
                        {2, 33, 20, 24, 24, 24, 25, 25, 25, 25, 25, 24, 24, 24, 24, 24, 24, 25, 25, 25},
                        {2, 21, 20, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
                        {2, 21, 20, 24, 24, 24, 24, 24, 24, 24, 13, 11, 30, 31, 24, 24, 24, 13, 7, 7},
                        {2, 33, 20, 24, 24, 24, 24, 24, 24, 24, 9, 2, 33, 20, 24, 24, 24, 9, 43, 43},
                        {2, 21, 20, 24, 24, 24, 24, 24, 24, 24, 9, 2, 21, 20, 24, 24, 24, 9, 43, 43},
                        {3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 3, 7, 7, 7, 7, 7, 10, 43, 43}
                };
                this.sideLeaders[0] = Unit.create((byte) 0, (byte) 0, 10, 14, (byte) 16);
                this.scriptActorA = this.sideLeaders[0];
                this.scriptActorB = Unit.create((byte) 1, (byte) 0, 8, 13, (byte) 17);
                this.scriptActorD = Unit.create((byte) 2, (byte) 0, 10, 16, (byte) 18);
                this.scriptActorC = Unit.create((byte) 4, (byte) 0, 8, 15, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 6, 16, (byte) 21);
                // Levels 8 and 9 also create a unit with first argument 3 and last argument 19.
                // Like the other unnamed units, it gets no field.
                Unit.create((byte) 3, (byte) 0, 6, 18, (byte) 19);
                Unit.create((byte) 7, (byte) 1, 11, 3, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 11, 5, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 13, 4, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 15, 7, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 17, 9, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 17, 15, (byte) (-1));
                Unit.create((byte) 7, (byte) 1, 2, 4, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 17, 7, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 15, 9, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 14, 11, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 15, 14, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 15, 16, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 4, 4, (byte) (-1));
                Unit.create((byte) 9, (byte) 1, 3, 6, (byte) (-1));
                Unit.create((byte) 11, (byte) 1, 16, 4, (byte) (-1));
                break;
            }
            case 9: {
                // Levels 9 and 10 set neither size nor layout, so the map from the previous load
                // is reused with a new set of units.
                this.scriptActorA = Unit.create((byte) 0, (byte) 0, 11, 11, (byte) 16);
                this.sideLeaders[0] = this.scriptActorA;
                this.scriptActorB = Unit.create((byte) 1, (byte) 0, 9, 12, (byte) 17);
                this.scriptActorD = Unit.create((byte) 2, (byte) 0, 8, 14, (byte) 18);
                this.scriptActorC = Unit.create((byte) 4, (byte) 0, 9, 16, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 11, 16, (byte) 21);
                Unit.create((byte) 3, (byte) 0, 13, 15, (byte) 19);
                // A single unit with second argument 1 is added here. Level 10 adds none.
                Unit.create((byte) 11, (byte) 1, 10, 14, (byte) (-1));
                break;
            }
            case 10: {
                // The positions differ from level 9, but the same anchored and named roles are
                // filled in the same order.
                this.scriptActorA = Unit.create((byte) 0, (byte) 0, 12, 11, (byte) 16);
                this.sideLeaders[0] = this.scriptActorA;
                this.scriptActorB = Unit.create((byte) 1, (byte) 0, 10, 13, (byte) 17);
                this.scriptActorD = Unit.create((byte) 2, (byte) 0, 10, 11, (byte) 18);
                this.scriptActorC = Unit.create((byte) 4, (byte) 0, 11, 12, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 12, 13, (byte) 21);
                break;
            }
        }
        // Runs only after the switch, once every unit of the level has been created.
        // restorePieceStates follows it in this fixed order.
        this.restockHerbs((byte) 0, (byte) 3);
        this.restorePieceStates();
        // Pixel size is 24 per cell: 15 cells give 360 and 20 give 480. For levels 9 and 10 this
        // recomputes the same values from the carried-over map size.
        this.pixelWidth = this.mapWidth * 24;
        this.pixelHeight = this.mapHeight * 24;
        // A new grid replaces the old one on every load, including levels 9 and 10, so anything
        // written into rangeGrid during the previous level is dropped.
        this.rangeGrid = new byte[this.mapWidth][this.mapHeight];
        // Java already fills a new byte array with zeros. The fresh grid is then passed to
        // clearGrid along with 0.
        this.clearGrid(this.rangeGrid, 0);
        // During a restore, the three banner fields keep whatever values they already had.
        if (!this.inRestore) {
            this.revealWipeVisible = true;
            // revealWipeColumn is set together with revealWipeVisible and roundLoaded, so the three always
            // start from the same combination after a normal load.
            this.revealWipeColumn = -7;
            this.roundLoaded = true;
        }
    }

    /**
     * Rewinds the action sequence by setting actionIndex to 0 and scriptAbandoned to true, then calls
     * setScriptDelay with 20. It touches none of the map, layout or unit fields that loadRound
     * sets.
     */
    private void triggerDefeat() {
        this.scriptAbandoned = true;
        this.actionIndex = 0;
        this.setScriptDelay(20);
    }
}
