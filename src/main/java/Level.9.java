/**
 * Builds the playing field for a numbered level. loadLevel picks the map size, the byte layout
 * table and the starting units for that level, then derives the pixel size and a fresh per-cell
 * grid from the map size. Units are kept in up to four named fields and in the first slot of
 * anchorPieces, and several levels make that slot and one of the fields refer to the same unit.
 * After the units exist, loadLevel calls adjustPieceStats and then restorePieceStates, and
 * inRestore decides whether the banner state is started. Levels 9 and 10 reuse the size and layout
 * of whatever was loaded before them, so they depend on call order.
 */
public final class Level extends Strings {
    /**
     * Both of these are public, static and not final, so any code can change them, and every Level
     * sees the change.
     */
    public static int BASE_WIDTH = 1024;
    public static int BASE_HEIGHT = 2048;
    /**
     * Set by loadLevel to mapWidth * 24. A 15-wide map gives 360 and a 20-wide map gives 480.
     */
    private int pixelWidth;
    private int pixelHeight;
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
    public Sprite2 arrowSprite;
    /**
     * Holds mapHeight rows of mapWidth bytes each; level 4, for example, has 20 rows of 20. It is
     * replaced on every load except levels 9 and 10.
     */
    private byte[][] layoutTable;
    /**
     * Allocated again on every load. The first index runs over mapWidth and the second over
     * mapHeight, which is the opposite nesting from the layout literals. Every map shown is
     * square, so both orders have the same extent.
     */
    public byte[][] cells;
    /**
     * When true, loadLevel skips starting the banner state at its end. All other steps of the load
     * still run.
     */
    private boolean inRestore;
    /**
     * Only slot 0 is written here, and loadLevel never allocates this array, so it must already
     * have at least one slot before level 2 or any level from 5 up is loaded. Levels 0, 1, 3 and 4
     * leave slot 0 as it was.
     */
    private Unit[] anchorPieces;
    /**
     * Set to -7 each time a level is loaded outside a restore.
     */
    private int bannerOffset;
    /**
     * Set to true together with bannerOffset and animDone at the end of a non-restore load.
     * Nothing shown here clears it.
     */
    private boolean bannerActive;
    /**
     * Rewound to 0 by reset. loadLevel does not touch it.
     */
    private int actionIndex;
    /**
     * Set to true by reset. loadLevel leaves it unchanged.
     */
    private boolean active3;
    /**
     * Set to true at the end of a non-restore load. Nothing shown here clears it.
     */
    private boolean animDone;
    /**
     * enemyTrackA, archerUnit, commanderUnit and enemyTrackD are set to null at the start of every
     * load. Only the levels that need them fill them in; level 4 fills none.
     */
    private Unit enemyTrackA;
    private Unit archerUnit;
    private Unit commanderUnit;
    private Unit enemyTrackD;

    /**
     * Rebuilds the level state for the given number. The switch only sets size, layout and units;
     * the common tail after it runs for every level. A number with no case therefore ends with
     * null unit fields, a null layout and the previous map size.
     */
    private void loadLevel(final byte level) {
        // levels 9 and 10 keep the layout of the level loaded before them
        if (level != 9 && level != 10) {
            // Because the layout is cleared first, a level number with no case ends with a null
            // table rather than the previous one.
            this.layoutTable = null;
        }
        // Cleared before the switch so that a unit from the previous level never carries over into
        // a level that does not assign that field.
        this.commanderUnit = null;
        this.enemyTrackA = null;
        this.enemyTrackD = null;
        this.archerUnit = null;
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
                // Levels 0, 1 and 3 create only the commander and leave anchorPieces[0] untouched.
                this.commanderUnit = Unit.create((byte) 0, (byte) 0, 7, 4, (byte) (-1));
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
                this.commanderUnit = Unit.create((byte) 13, (byte) 0, 7, 6, (byte) (-1));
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
                this.commanderUnit = Unit.create((byte) 0, (byte) 0, 6, 0, (byte) 16);
                // anchorPieces[0] and commanderUnit now refer to the same object, so a change made
                // through either one is visible through the other.
                this.anchorPieces[0] = this.commanderUnit;
                // archerUnit and enemyTrackD stay null for this level.
                this.enemyTrackA = Unit.create((byte) 4, (byte) 0, 12, 6, (byte) 20);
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
                this.commanderUnit = Unit.create((byte) 15, (byte) 0, 7, 8, (byte) (-1));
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
                // anchorPieces[0] keeps its previous value.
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
                // This level keeps three units: commanderUnit (which is also anchorPieces[0]),
                // enemyTrackA and enemyTrackD. archerUnit stays null.
                this.commanderUnit = Unit.create((byte) 0, (byte) 0, 19, 14, (byte) 16);
                this.anchorPieces[0] = this.commanderUnit;
                this.enemyTrackA = Unit.create((byte) 1, (byte) 0, 19, 15, (byte) 17);
                this.enemyTrackD = Unit.create((byte) 2, (byte) 0, 19, 16, (byte) 18);
                // The remaining units of this level are created without storing the result in any
                // Level field. Only the four named fields and anchorPieces[0] give later code a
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
                // commanderUnit, which is created further down.
                this.anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 3, 12, (byte) 16);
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
                // argument of 1, while anchorPieces[0] comes from one created with 0. Every other
                // level fills its named fields from the 0 group.
                this.commanderUnit = Unit.create((byte) 11, (byte) 1, 3, 16, (byte) (-1));
                this.enemyTrackA = Unit.create((byte) 9, (byte) 1, 2, 17, (byte) (-1));
                this.archerUnit = Unit.create((byte) 9, (byte) 1, 3, 18, (byte) (-1));
                this.enemyTrackD = Unit.create((byte) 7, (byte) 1, 5, 18, (byte) (-1));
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
                this.anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 13, 4, (byte) 16);
                // enemyTrackA is the same object as the anchor unit. Levels 8, 9 and 10 repeat
                // this pattern.
                this.enemyTrackA = this.anchorPieces[0];
                this.archerUnit = Unit.create((byte) 1, (byte) 0, 15, 3, (byte) 17);
                this.enemyTrackD = Unit.create((byte) 2, (byte) 0, 13, 2, (byte) 18);
                // commanderUnit here is a separate unit created with a last argument of 20, the
                // same value level 2 used for its enemyTrackA.
                this.commanderUnit = Unit.create((byte) 4, (byte) 0, 10, 13, (byte) 20);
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
                this.anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 10, 14, (byte) 16);
                this.enemyTrackA = this.anchorPieces[0];
                this.archerUnit = Unit.create((byte) 1, (byte) 0, 8, 13, (byte) 17);
                this.enemyTrackD = Unit.create((byte) 2, (byte) 0, 10, 16, (byte) 18);
                this.commanderUnit = Unit.create((byte) 4, (byte) 0, 8, 15, (byte) 20);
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
                this.enemyTrackA = Unit.create((byte) 0, (byte) 0, 11, 11, (byte) 16);
                this.anchorPieces[0] = this.enemyTrackA;
                this.archerUnit = Unit.create((byte) 1, (byte) 0, 9, 12, (byte) 17);
                this.enemyTrackD = Unit.create((byte) 2, (byte) 0, 8, 14, (byte) 18);
                this.commanderUnit = Unit.create((byte) 4, (byte) 0, 9, 16, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 11, 16, (byte) 21);
                Unit.create((byte) 3, (byte) 0, 13, 15, (byte) 19);
                // A single unit with second argument 1 is added here. Level 10 adds none.
                Unit.create((byte) 11, (byte) 1, 10, 14, (byte) (-1));
                break;
            }
            case 10: {
                // The positions differ from level 9, but the same anchored and named roles are
                // filled in the same order.
                this.enemyTrackA = Unit.create((byte) 0, (byte) 0, 12, 11, (byte) 16);
                this.anchorPieces[0] = this.enemyTrackA;
                this.archerUnit = Unit.create((byte) 1, (byte) 0, 10, 13, (byte) 17);
                this.enemyTrackD = Unit.create((byte) 2, (byte) 0, 10, 11, (byte) 18);
                this.commanderUnit = Unit.create((byte) 4, (byte) 0, 11, 12, (byte) 20);
                Unit.create((byte) 5, (byte) 0, 12, 13, (byte) 21);
                break;
            }
        }
        // Runs only after the switch, once every unit of the level has been created.
        // restorePieceStates follows it in this fixed order.
        this.adjustPieceStats((byte) 0, (byte) 3);
        this.restorePieceStates();
        // Pixel size is 24 per cell: 15 cells give 360 and 20 give 480. For levels 9 and 10 this
        // recomputes the same values from the carried-over map size.
        this.pixelWidth = this.mapWidth * 24;
        this.pixelHeight = this.mapHeight * 24;
        // A new grid replaces the old one on every load, including levels 9 and 10, so anything
        // written into cells during the previous level is dropped.
        this.cells = new byte[this.mapWidth][this.mapHeight];
        // Java already fills a new byte array with zeros. The fresh grid is then passed to
        // clearGrid along with 0.
        this.clearGrid(this.cells, 0);
        // During a restore, the three banner fields keep whatever values they already had.
        if (!this.inRestore) {
            this.bannerActive = true;
            // bannerOffset is set together with bannerActive and animDone, so the three always
            // start from the same combination after a normal load.
            this.bannerOffset = -7;
            this.animDone = true;
        }
    }

    /**
     * Rewinds the action sequence by setting actionIndex to 0 and active3 to true, then calls
     * setBannerIndex with 20. It touches none of the map, layout or unit fields that loadLevel
     * sets.
     */
    private void reset() {
        this.active3 = true;
        this.actionIndex = 0;
        this.setBannerIndex(20);
    }
}
