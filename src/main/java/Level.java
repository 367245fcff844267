/*
 * Builds the main game screen and loads everything it needs. Static and constructor code fill
 * localized text tables from Strings.lookupString ids. initialize() then loads shared resources,
 * menu sprites, sound settings and save-slot summaries. loadSprites() loads the battle sprites
 * once. Both report each step through setLoadProgress, which stores the percentage in idleTicks
 * and repaints at once. frameDelayByte is set to 4 by the constructor, 20 by initialize() and 1 by
 * loadSprites(), and handleCheatDigit only accepts digits while it is 1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Extends Strings, from which it inherits lookupString, fillPlaceholder, screenWidth, screenHeight
 * and the game reference used below.
 */
public final class Level extends Strings {
    private static byte stepSize = 32;
    public int screenWidth2;
    public int screenHeight2;
    private int halfWidth;
    private int halfHeight;
    private byte mode;
    public static int BASE_WIDTH = 1024;
    public static int BASE_HEIGHT = 2048;
    private String[] menuLabels;
    private String[] menuTexts;
    public Sprite2 cheatCodeSprite;
    public static String[] choiceTexts;
    public static String[] infoTexts;
    private static String[] promptTexts;
    public static short[] fontWidths = { 20, 0x32 };
    private String[] hintLabels;
    private String[] dialogLabels;
    /**
     * Frame-index sequences for sprites; loadSprites gives row 0 ({0, 1}) to actionLayer and row 3
     * ({5}) to cursorCopy.
     */
    private static byte[][] animFrames = { { 0, 1 }, { 2, 3, 4 }, { 0, 1 }, { 5 } };
    private long startMs;
    private long deadlineTime;
    private static int[] colorPalette = { 10526880, 7865105, 136540, 39473, 16754 };
    private Sprite2[] layoutTable;
    /**
     * BButtons and bButtons are parallel tables of 21 entries each, the same count as hintTexts.
     */
    public static final byte[] BButtons = { 0, 0, 0, 0, 2, 0, 0, 1, 1, 1, 0, 0, 0, 0, 3, 0, 2, 3, 3, 2, 2 };
    public static final byte[] bButtons = { 1, 1, 1, 100, 2, 100, 100, 2, 2, 2, 100, 100, 1, 100, 2, 100, 100, 3, 2, 2, 5 };
    private int menuTop;
    public Sprite[] slots;
    /**
     * Filled in the constructor with one row per terrain sheet: row 0 has 44 entries, matching the
     * 44 frames of map0 in cells[0], and row 1 has 58, matching map1 in cells[1]. A tile frame
     * index is only valid in the row of its own sheet.
     */
    private byte[][] paletteTable;
    private String[] hintTexts;
    private int dialogY;
    private int dialogWidth;
    private int impactX;
    private int impactY;
    public int mapWidth;
    public int mapHeight;
    /**
     * Two frame arrays of 24x24 map tiles, set by loadSprites; cells[0] comes from map0 and
     * cells[1] from map1.
     */
    private Sprite[][] cells;
    private int stepCounter;
    private Sprite2 actionLayer;
    private Sprite2 cursorCopy;
    public Sprite2 cursorSprite;
    public Sprite2 arrowSprite;
    public Sprite2 buttonsSprite;
    public Sprite2 map;
    private Sprite2 shadowSprite;
    private Sprite2 attackLayer;
    private Sprite2 effectNormal;
    private Sprite2 addHpSprite;
    private Sprite2 effectAlt;
    public int cameraX;
    public int cameraY;
    private byte[][] cursorHistory;
    private byte previousState;
    private byte animTimer;
    public long lastMoveTime;
    private int stage;
    private int aiTimer;
    private Unit[] unitList;
    private Unit bestTarget;
    private int blinkCounter;
    private int animIndex;
    public byte[][] mapData;
    private boolean dialogDone;
    private boolean scrollActive;
    private boolean bannerActive;
    private boolean bannerDirty;
    public Vector effects;
    private Vector pendingEffects;
    private int dropTicks;
    private long animStart;
    private byte difficulty;
    private byte[] unitCounts;
    public byte[] sideTypes;
    public byte[] sideFlags;
    private byte currentSide;
    private short turnCount;
    private Unit[] selectedUnits;
    public Unit[][] sideUnits;
    public int[] scores;
    public int[] gold;
    private byte[][] sidePositions;
    private byte[] sideStates;
    private MenuPanel labelBox;
    private Vector firstQueue;
    private Vector secondQueue;
    private Unit activeUnit;
    private Unit targetUnit;
    private long lastStepTime;
    private Unit blockingUnit;
    private boolean flashDone;
    private boolean finished;
    private byte frameDelayByte;
    private int scrollIndex;
    private boolean inRestore;
    private int waitTimer;
    private int scanY;
    private long pauseTime;
    private Unit bestAltTarget;
    private Unit lastUnit;
    private boolean canAct;
    private boolean menuOpen;
    private MenuPanel infoPanel;
    private MenuPanel confirmPanel;
    private MenuPanel listPanel;
    private MenuPanel statusPanel;
    private int frameStep;
    private boolean paused;
    private int menuIndex;
    private byte[][] moveLimits;
    private byte[][] attackRanges;
    public Sprite backgroundA;
    public Sprite backgroundB;
    private Sprite[] icons;
    private Unit focusUnit;
    private Sprite2 hudIcons;
    public Sprite2 hudIconsSmall;
    private boolean active2;
    private int menuSelection;
    public Sprite2 miniIcons;
    private Sprite2[] effects2;
    public Sprite2 b_smokeSprite;
    private MenuPanel dialogPanel;
    private MenuPanel shopPanel;
    private Sprite2 alphaSprite;
    private int itemCounter;
    private boolean showGrid;
    private boolean showRange;
    private boolean showPath;
    private Vector messages;
    private Sprite2 levelUpIcon;
    private Sprite2 levelSprite;
    private int levelUpTimer;
    private MenuPanel unitPanel;
    private MenuPanel terrainPanel;
    private MenuPanel buyPanel;
    private MenuPanel itemPanel;
    private MenuPanel levelPanel;
    private MenuPanel victoryPanel;
    private MenuPanel defeatPanel;
    private Sprite2 arrowIconSprite;
    private Unit shopUnit;
    private int pageIndex;
    private String titleText;
    private String[] itemLabels;
    private byte[] itemSlots;
    private MenuPanel savePanel;
    private MenuPanel loadPanel;
    private MenuPanel settingsPanel;
    private MenuPanel exitPanel;
    private MenuPanel briefPanel;
    private MenuPanel hintPanel;
    private MenuPanel storyPanel;
    private int idleTicks;
    /**
     * Digit strings matched by handleCheatDigit; index 0 acts on the stage counter and index 1
     * adds gold.
     */
    private static String[] cheatCodes = { "14281428", "18241824" };
    private byte[][] unitGroups;
    /**
     * Digits typed so far toward a code; handleCheatDigit replaces it with an empty buffer once it
     * stops being a prefix of any code.
     */
    private StringBuffer cheatBuffer;
    private static String[] levelNames;
    private Unit hoverUnit;
    private int scrollSpeed;
    private int scrollStep;
    private boolean scrolling;
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int shakeTimer;
    private Sprite dialog;
    public Sprite2 wenziSprite;
    public Sprite logoFrame;
    private String[] dialogLines;
    private boolean dialogShown;
    private byte aiPhase;
    private int dialogX;
    private int dialogHeight;
    private int dialogLine;
    private int bannerHeight;
    private int cellSize;
    private int halfCell;
    private static byte[] defaultSounds = { 0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    private byte exitAnim;
    private int effectX;
    private int effectY;
    private Unit attacker;
    private Unit defender;
    private Unit capturer;
    private int effectCounter2;
    private long battleStart;
    private int[] damageValues;
    private int damageIndex;
    private Vector deadUnits;
    private int bobPhase;
    private MenuPanel tipPanel;
    private int cRemaining;
    private boolean cursorMoved;
    private boolean cursorLocked;
    private int selectedX;
    private int selectedY;
    private int selectionCount;
    private boolean autoEnd;
    private long lastKeyTime;
    private long keyRepeatTime;
    private MenuPanel confirmBox;
    private MenuPanel infoBox;
    private boolean firstTurn;
    private int tutorialStep;
    private Unit tutorialUnit;
    private boolean tutorialDone;
    private int hintX;
    private int hintY;
    private Unit[] reinforcements;
    private boolean showHint;
    private String hintText;
    private int hintTimer;
    private int hintLength;
    private byte difficulty2;
    private byte lastDirection;
    private Sprite hintImage;
    private boolean hintVisible;
    private byte hintType;
    public Sprite2 menuRoot;
    private MenuPanel pausePanel;
    private boolean showTutorial;
    private MenuPanel leftPanel;
    private MenuPanel rightPanel;
    public Sprite xiaoshouFrame;
    private Sprite menuExtra;
    private byte[] stageScores;
    private byte[][] spawnPoints;
    private byte[][] spawnBuffer;
    private byte[] enemyCosts;
    private byte effectType;
    private int delayFrames;
    private byte fadeStep;
    private boolean fading;
    private int[][] pathCosts;
    private int pathLength;
    private Unit pathStart;
    private Unit pathEnd;
    private Unit nearestEnemy;
    private Unit weakestEnemy;
    public int score;
    private int fadeTimer;
    private boolean fogEnabled;
    private Sprite2 mapLayer;
    private boolean victory;
    private int endTimer;
    public static String[] indexedTexts;

    static {
        // Runs once when the class loads, so these shared tables exist before any Level is built.
        // The ids read here form one block: 53 and 54 for choices, 55 and 56 for prompts, 57 to 63
        // for info, 64 to 89 for indexedTexts and 90 to 100 for levelNames.
        choiceTexts = new String[2];
        choiceTexts[0] = Strings.lookupString(53);
        choiceTexts[1] = Strings.lookupString(54);

        infoTexts = new String[7];
        infoTexts[0] = Strings.lookupString(57);
        infoTexts[1] = Strings.lookupString(58);
        infoTexts[2] = Strings.lookupString(59);
        infoTexts[3] = Strings.lookupString(60);
        infoTexts[4] = Strings.lookupString(61);
        infoTexts[5] = Strings.lookupString(62);
        infoTexts[6] = Strings.lookupString(63);

        promptTexts = new String[2];
        promptTexts[0] = Strings.lookupString(55);
        promptTexts[1] = Strings.lookupString(56);

        byte[] unusedPair = { 1, 2 };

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

        indexedTexts = new String[26];
        // Example: i = 0 reads id 64 and i = 25 reads id 89, just below the first level-name id
        // 90.
        for (int i = 0; i < 26; i++) {
            indexedTexts[i] = Strings.lookupString(i + 64);
        }
    }

    /**
     * Loads menu-level resources in a fixed order and reports progress from 0 up to 0x64 (100) as
     * it goes. It then reads sound flags and fills the three save-slot labels, and ends by setting
     * frameDelayByte to 20. Any IOException from the sprite loads is passed on to the caller.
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

        arrowSprite = new Sprite2("arrow", (byte) 2, (byte) 2, (byte) 14, (byte) 8, true);

        setLoadProgress(0x2a);

        cursorSprite = new Sprite2("side_arrow", (byte) 2, (byte) 2, (byte) 8, (byte) 14, true);

        setLoadProgress(0x2c);

        buttonsSprite = new Sprite2("buttons", (byte) 4, (byte) 2, (byte) 14, (byte) 12, true);

        setLoadProgress(0x2e);

        map = new Sprite2("menub", (byte) 8, (byte) 2, (byte) 11, (byte) 8, true);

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
        slots = new Sprite2("m", (byte) 19, (byte) 0, (byte) 10, (byte) 10, true).frames;

        setLoadProgress(0x46);

        miniIcons = new Sprite2("mini_icons", (byte) 4, (byte) 2, (byte) 10, (byte) 10, true);

        setLoadProgress(0x48);

        menuTop = 0x28;
        screenWidth2 = screenWidth;
        screenHeight2 = screenHeight;

        // Half of the screen size by shift; for example a width of 176 gives halfWidth 88.
        halfWidth = screenWidth2 >> 1;
        halfHeight = screenHeight2 >> 1;
        // rows of 16 pixels needed to cover the screen height, rounded up
        delayFrames = screenHeight2 >> 4;
        // Example: a height of 208 gives 13 with no remainder and stays 13, while 220 also gives
        // 13, but 13 << 4 = 208 < 220, so it becomes 14.
        if (delayFrames << 4 < screenHeight2) {
            delayFrames++;
        }
        scrollIndex = 0;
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
        itemLabels = new String[3];

        // -1 marks a slot with no save; a filled slot gets the level byte read from its record.
        itemSlots = new byte[3];
        for (int i = 0; i < 3; i++) {
            itemSlots[i] = -1;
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
                itemLabels[i] = "\n " + Strings.lookupString(0x15) + "\n ";
            } else {
                // Reads only the leading fields of a save record: one skipped byte, the stage
                // byte, two skipped bytes, the level byte, and a signed short for cRemaining. The
                // rest of the record is not read here.
                DataInputStream s = new DataInputStream(new ByteArrayInputStream(t));
                s.readByte();

                int stage = s.readByte();

                s.readByte();

                s.readByte();

                int level = s.readByte();

                int cRemaining = s.readShort();

                s.close();

                itemSlots[i] = (byte) level;
                // The locals stage and cRemaining shadow the fields of the same name, so reading a
                // save slot here never changes the current game state.
                itemLabels[i] = buildSaveLabel(stage, cRemaining);
            }
        }
        setLoadProgress(0x5a);
        setLoadProgress(0x60);
        setLoadProgress(0x64);

        frameDelayByte = 20;
    }

    /**
     * Stores the percentage in idleTicks and calls game.repaintNow right away, so each step can be
     * drawn before the next blocking load starts.
     */
    private void setLoadProgress(int progress) {
        idleTicks = progress;
        game.repaintNow();
    }

    /**
     * Two-line slot label: the level name, then string 35 with its placeholder filled by
     * cRemaining + 1. For example, stage 3 and cRemaining 4 give levelNames[3], a newline, and
     * string 35 filled with "5". stage must be 0 to 10 to index levelNames.
     */
    private static String buildSaveLabel(int stage, int cRemaining) {
        return levelNames[stage] + "\n" + Strings.fillPlaceholder(35, "" + (cRemaining + 1));
    }

    /**
     * True only while active2 is set and this Level is the screen the game currently shows.
     */
    private boolean isActiveCanvas() {
        return active2 && game.screen == this;
    }

    /**
     * Loads the battle sprites once; a non-null layoutTable means this has already been done, so
     * later calls only run the garbage collector and return. System.gc runs first to free memory
     * before the large loads. frameDelayByte is set to 1 here, which opens handleCheatDigit.
     */
    private void loadSprites() {
        System.gc();
        if (layoutTable != null) {
            return;
        }

        setLoadProgress(0x2);

        halfHeight = screenHeight2 >> 1;
        frameDelayByte = 1;

        // Unit tables are built with this Level before any battle sprite is loaded.
        Unit.initTables(this);

        setLoadProgress(0x4);

        // layoutTable is assigned before its entries are filled, so the guard above already treats
        // loading as done from this point on.
        layoutTable = new Sprite2[16];
        for (byte i = 0; i < 16; i++) {
            // Progress runs from 4 to 19 as the sixteen sheets manT0 to manT15 load.
            setLoadProgress(i + 0x4);

            layoutTable[i] = new Sprite2("manT" + i, (byte) 2, (byte) 2, (byte) 24, (byte) 24, true);
        }

        cells = new Sprite[2][];
        cells[0] = new Sprite2("map0", (byte) 44, (byte) 0, (byte) 24, (byte) 24, true).frames;
        cells[1] = new Sprite2("map1", (byte) 58, (byte) 0, (byte) 24, (byte) 24, true).frames;

        // Keeps the earlier sheets of this run reachable; each new Sprite and Sprite2 below is
        // stored in its own field.
        menuExtra = new Sprite("enemy", true);

        setLoadProgress(23);

        menuRoot = new Sprite2("menu", (byte) 1, (byte) 0, (byte) 42, (byte) 36, true);

        setLoadProgress(25);

        xiaoshouFrame = new Sprite("xiaoshou", true);

        setLoadProgress(27);

        actionLayer = new Sprite2("cursor", (byte) 6, (byte) 0, (byte) 18, (byte) 18, true);

        setLoadProgress(30);

        attackLayer = new Sprite2("spark", (byte) 6, (byte) 2, (byte) 24, (byte) 24, true);

        setLoadProgress(35);

        shadowSprite = new Sprite2("smoke", (byte) 4, (byte) 2, (byte) 21, (byte) 20, true);

        setLoadProgress(40);

        effectNormal = new Sprite2("redspark", (byte) 6, (byte) 2, (byte) 20, (byte) 20, true);

        setLoadProgress(42);

        addHpSprite = new Sprite2("addhp", (byte) 5, (byte) 2, (byte) 22, (byte) 37, true);

        setLoadProgress(45);

        effectAlt = new Sprite2("kingatack", (byte) 5, (byte) 2, (byte) 29, (byte) 40, true);

        setLoadProgress(50);

        levelSprite = new Sprite2("levele", (byte) 6, (byte) 2, (byte) 24, (byte) 36, true);

        setLoadProgress(55);

        arrowIconSprite = new Sprite2("arrow_icons", (byte) 2, (byte) 0, (byte) 7, (byte) 7, true);

        setLoadProgress(60);
        levelUpIcon = new Sprite2("levelup", (byte) 1, (byte) 0, (byte) 47, (byte) 11, true);

        setLoadProgress(70);

        cheatCodeSprite = new Sprite2("property", (byte) 2, (byte) 2, (byte) 17, (byte) 24, true);

        setLoadProgress(80);

        // The sequence is set on actionLayer before it is copied, and only then is cursorCopy
        // switched to its own one-frame sequence {5}. The copy therefore starts from the same
        // sheet but shows a different frame.
        actionLayer.setSequence(animFrames[0]);
        cursorCopy = new Sprite2(actionLayer);
        cursorCopy.setSequence(animFrames[3]);

        setLoadProgress(90);

        b_smokeSprite = new Sprite2("b_smoke", (byte) 4, (byte) 0, (byte) 13, (byte) 10, true);

        mapLayer = new Sprite2("point", (byte) 1, (byte) 0, (byte) 17, (byte) 19, true);

        setLoadProgress(100);

    }

    /**
     * Appends one digit and checks the buffer against each code, but only when mode is 0,
     * frameDelayByte is 1 and previousState is 0. A full match of code 0 sets cRemaining to 9, 32
     * or 10 on stages 8, 2 and 10, and calls startGame on any other stage. A full match of code 1
     * adds 1000 to gold[currentSide], which has two entries, so currentSide must be 0 or 1 there.
     */
    public final void handleCheatDigit(int digit) {
        if (mode == 0 && frameDelayByte == 1) {
            if (previousState == 0) {
                int i2 = 0;
                this.cheatBuffer.append(digit);
                String cheatCode = cheatBuffer.toString();

                for (int i = 0; i < cheatCodes.length; i++) {
                    if (cheatCode.equals(cheatCodes[i])) {

                        if (i == 0) {
                            if (stage == 8) {
                                cRemaining = 9;
                            } else if (stage == 2) {
                                cRemaining = 32;
                            } else if (stage == 10) {
                                cRemaining = 10;
                            } else {
                                startGame();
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
     * menu, scroll and selection state. frameDelayByte starts at 4, so cheat digits are ignored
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

        hintLabels = new String[6];

        hintLabels[0] = Strings.lookupString(1);

        hintLabels[1] = Strings.lookupString(2);

        hintLabels[2] = Strings.lookupString(3);

        hintLabels[3] = Strings.lookupString(4);

        hintLabels[4] = Strings.lookupString(5);

        hintLabels[5] = Strings.lookupString(6);

        dialogLabels = new String[2];
        dialogLabels[0] = Strings.lookupString(18);
        dialogLabels[1] = Strings.lookupString(19);

        paletteTable = new byte[][]{
            { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 10, 6, 6, 6, 11, 6, 6, 4, 11, 2, 2, 6, 6, 6, 6,
              6, 6, 11, 10, 10, 12, 14, 12, 13, 13, 15, 2, 2, 6 },
            { 0, 3, 3, 3, 0, 0, 0, 0, 1, 4, 1, 1, 1, 1, 5, 5, 5, 5, 5, 5, 5, 1, 5, 7, 7, 8, 9, 12, 12, 12, 16, 16,
              16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 1, 1, 1, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 }
        };

        // 21 hint strings, one for each entry of BButtons and bButtons. Entries 19 and 20 reuse
        // ids 114 and 119, so they show the same text as entries 13 and 18.
        hintTexts = new String[21];
        hintTexts[0] = Strings.lookupString(101);

        hintTexts[1] = Strings.lookupString(102);

        hintTexts[2] = Strings.lookupString(103);

        hintTexts[3] = Strings.lookupString(104);

        hintTexts[4] = Strings.lookupString(105);

        hintTexts[5] = Strings.lookupString(106);

        hintTexts[6] = Strings.lookupString(107);

        hintTexts[7] = Strings.lookupString(108);

        hintTexts[8] = Strings.lookupString(109);

        hintTexts[9] = Strings.lookupString(110);

        hintTexts[10] = Strings.lookupString(111);

        hintTexts[11] = Strings.lookupString(112);

        hintTexts[12] = Strings.lookupString(113);

        hintTexts[13] = Strings.lookupString(114);

        hintTexts[14] = Strings.lookupString(115);

        hintTexts[15] = Strings.lookupString(116);

        hintTexts[16] = Strings.lookupString(117);

        hintTexts[17] = Strings.lookupString(118);

        hintTexts[18] = Strings.lookupString(119);

        hintTexts[19] = Strings.lookupString(114);

        hintTexts[20] = Strings.lookupString(119);

        unitGroups = new byte[][]{ { 14 }, { 15 }, { 26 }, { 24, 43 }, { 14 }, { 45, 71 }, { 14 }, { 41 }, { 23 }, { 27 } };

        stageScores = new byte[]{ 0, 0, 0, 0, 0, 0, 0 };

        // spawnPoints and spawnBuffer share one shape of five rows with 3, 1, 1, 1 and 1 entries.
        // The values in spawnBuffer count 0 to 6 across all entries in order.
        spawnPoints = new byte[][]{ { 8, 11, 14 }, { 1 }, { 11 }, { 11 }, { 16 } };

        spawnBuffer = new byte[][]{ { 0, 1, 2 }, { 3 }, { 4 }, { 5 }, { 6 } };

        // Seven entries, the same length as stageScores.
        enemyCosts = new byte[]{ 20, 22, 24, 42, 22, 46, 46 };

        hintText = "";
        showTutorial = true;
        firstTurn = true;
        tutorialStep = 0;
        stepCounter = 1;
        startMs = 0L;
        dialogDone = false;
        scrollActive = false;
        bannerActive = true;
        effects = new Vector();
        difficulty = 2;
        unitCounts = new byte[5];
        sideTypes = new byte[4];
        sideFlags = new byte[4];
        currentSide = 0;
        // Two entries, indexed by currentSide in handleCheatDigit; sideTypes, sideFlags and
        // sideStates hold four each.
        gold = new int[2];
        sidePositions = new byte[4][2];
        sideStates = new byte[4];
        firstQueue = new Vector();
        secondQueue = new Vector();
        flashDone = false;
        finished = false;
        inRestore = false;
        canAct = false;
        menuOpen = false;
        frameStep = 8;
        paused = false;
        active2 = true;
        effects2 = new Sprite2[0];
        messages = new Vector(2);
        pageIndex = 0;
        cheatBuffer = new StringBuffer();
        hoverUnit = null;
        scrollSpeed = 12;
        scrollStep = 1;
        bannerHeight = 20;
        cellSize = 8;
        // halfCell is derived from cellSize by shift, so cellSize 8 gives 4; it must be recomputed
        // if cellSize changes.
        halfCell = cellSize >> 1;
        exitAnim = 0;
        cursorMoved = false;
        cursorLocked = false;
        selectedX = -1;
        selectedY = -1;
        selectionCount = 0;
        autoEnd = false;
        // Starts at 4. initialize later sets 20 and loadSprites sets 1, the only value at which
        // handleCheatDigit accepts input.
        frameDelayByte = 4;
    }
}
