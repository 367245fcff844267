/*
 * Sets up and runs a tile-map stage. loadLevel resets per-stage state, snapshots the stats of side
 * 0's units into enemyGrid, and builds the map table and units for the chosen level. It then
 * copies the saved stats back onto new units whose typeOverride matches, and sizes the cell grid
 * and camera. During play, buildActionList turns a unit's surroundings into a trimmed list of menu
 * action codes. checkVictory either moves the selection to a side-0 unit that still has state 0 or
 * opens a dialog. All methods share the fields below and those inherited from Strings.
 */
import java.util.Vector;

public final class Level extends Strings {
    /**
     * idx is a signed byte, so only 0 through 127 can reach manTiles, and only if below
     * manTiles.length; a value past the end or a negative value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Sprite getSprite(byte idx) {
        return this.manTiles[idx];
    }

    /**
     * Called by loadLevel after savePieceStates, so clearing these references cannot affect the
     * snapshot taken just before.
     */
    private void resetCollections() {
        this.messages = new Vector();
        this.activeTrack = null;
        this.activeTracks = null;
        this.activeUnit2 = null;
    }

    /**
     * Each unit from getIdleUnits(-1, -1, 0) is compared against every snapshot row, and matching
     * is by typeOverride, not by position. The loop never breaks, so if two rows share a
     * typeOverride, the later row's values win. For example, row {5, 120, 3, 0, 2, 4, 9, 6} on a
     * unit with typeOverride 5 gives experience 120, slots {3, 0}, level 2, damage 4 to 9 and
     * defense 6.
     */
    private void restorePieceStates() {
        // enemyGrid stays null until savePieceStates first finds at least one unit, so the first
        // load has nothing to restore.
        if (this.enemyGrid == null) {
            return;
        }
        Unit[] ourPieces = getIdleUnits(-1, -1, (byte) 0);
        for (int i = 0; i < ourPieces.length; i++) {
            for (int j = 0; j < this.enemyGrid.length; j++) {
                if (this.enemyGrid[j][0] == ourPieces[i].typeOverride) {
                    ourPieces[i].experience = this.enemyGrid[j][1];
                    // Slots and level are narrowed back to byte, which matches how savePieceStates
                    // widened them, so values round-trip unchanged.
                    ourPieces[i].slots[0] = (byte) this.enemyGrid[j][2];
                    ourPieces[i].slots[1] = (byte) this.enemyGrid[j][3];
                    ourPieces[i].level = (byte) this.enemyGrid[j][4];
                    ourPieces[i].minDamage = this.enemyGrid[j][5];
                    ourPieces[i].maxDamage = this.enemyGrid[j][6];
                    ourPieces[i].defense = this.enemyGrid[j][7];
                }
            }
        }
    }

    private void savePieceStates() {
        Unit[] ourPieces = getIdleUnits(-1, -1, (byte) 0);
        // With no units, the method returns before allocating, so any earlier snapshot survives
        // and loadLevel still restores it.
        if (ourPieces.length == 0) {
            return;
        }
        // Each row has eight ints: typeOverride, experience, two slots, level, minimum damage,
        // maximum damage and defense. restorePieceStates reads the same column order.
        this.enemyGrid = new int[ourPieces.length][8];
        for (int i = 0; i < this.enemyGrid.length; i++) {
            this.enemyGrid[i][0] = ourPieces[i].typeOverride;
            this.enemyGrid[i][1] = ourPieces[i].experience;
            this.enemyGrid[i][2] = ourPieces[i].slots[0];
            this.enemyGrid[i][3] = ourPieces[i].slots[1];
            this.enemyGrid[i][4] = ourPieces[i].level;
            this.enemyGrid[i][5] = ourPieces[i].minDamage;
            this.enemyGrid[i][6] = ourPieces[i].maxDamage;
            this.enemyGrid[i][7] = ourPieces[i].defense;
        }
    }

    /**
     * Only units whose first slot is zero or below are changed: -1 becomes 2 and 0 becomes 3,
     * while positive values are left as they are.
     */
    private void adjustPieceStats(byte allyDelta, byte enemyDelta) {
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
        this.busy = false;
        this.active = true;
        this.finished = false;
        this.pendingActions = null;
        this.attackTarget = null;
        this.selectedTrackCopy = null;
        this.attacker = null;
        this.hoverTrack = null;
        // deadUnits must already exist; it is emptied in place rather than replaced.
        this.deadUnits.removeAllElements();
        this.bonusScore = (short) 1;
        this.currentSide = (byte) 0;
        this.turnCount = 0;
        // When stage is 8, no new snapshot is taken, so restorePieceStates below applies whatever
        // enemyGrid already held.
        if (this.stage != 8) {
            savePieceStates();
        }
        resetCollections();
        this.anchorPieces = null;
        // For lvl 2 the old table is kept only until case 2 assigns its own; every other value
        // drops it first.
        if (lvl != 2) {
            this.layoutTable = (byte[][]) null;
        }
        this.cells = (byte[][]) null;
        int i = 0;
        this.difficulty = (byte) 0;
        for (int i2 = 0; i2 < 5; i2++) {
            this.scratchBuffer[i2] = -1;
        }
        this.dragging = true;
        // The final value, 2, is what sizes grid, unitCounts and anchorPieces below, giving one
        // entry per side.
        this.difficulty = (byte) 2;
        this.gold[1] = 0;
        this.scratchBuffer[1] = (byte) 0;
        this.scratchBuffer[2] = (byte) 1;
        // These two-entry arrays are indexed by side. Because currentSide is 0 and frameFlags[0]
        // is 1, sortUnitsByPriority at the end of loading is skipped.
        this.bonusX[0] = (byte) 1;
        this.bonusX[1] = (byte) 2;
        this.bonusY[0] = (byte) 0;
        this.bonusY[1] = (byte) 1;
        this.frameFlags[0] = (byte) 1;
        this.frameFlags[1] = (byte) 0;
        // Two rows of eight unit slots. anchorPieces also gets length 2, and only index 0 is
        // filled by the cases below.
        this.grid = new Unit[this.difficulty][8];
        this.unitCounts = new int[this.difficulty];
        this.anchorPieces = new Unit[this.difficulty];
        // Reset so that a level which does not set one of these four references leaves it null
        // rather than pointing at a unit from the previous level.
        this.enemyTrackA = null;
        this.archerUnit = null;
        this.commanderUnit = null;
        this.enemyTrackD = null;
        // lvl must be a valid index into levelNames, or this throws before any map is built.
        this.headerText = levelNames[lvl];
        // Each case sets the map size, a layoutTable whose row count and row length equal that
        // size, and the units. It also calls adjustPieceStats and builds the level's intro message
        // from headerText.
        switch (lvl) {
            case 0:
                // A 15 by 15 map is 360 by 360 pixels at 24 pixels per tile.
                this.mapWidth = 15;
                this.mapHeight = 15;
                this.layoutTable = new byte[][]{new byte[]{4, 50, 54, 43, 30, 8, 8, 8, 46, 43, 39, 39, 39, 39, 16}, new byte[]{48, 51, 55, 43, 33, 8, 8, 8, 46, 43, 33, 8, 8, 27, 22}, new byte[]{49, 52, 56, 43, 31, 8, 8, 8, 46, 43, 31, 8, 8, 27, 22}, new byte[]{0, 53, 57, 43, 23, 8, 8, 8, 46, 43, 26, 8, 8, 27, 22}, new byte[]{38, 38, 38, 43, 31, 8, 8, 8, 46, 43, 33, 8, 8, 27, 22}, new byte[]{39, 39, 39, 43, 33, 8, 8, 8, 46, 43, 32, 27, 8, 27, 22}, new byte[]{27, 27, 27, 43, 31, 8, 8, 8, 47, 44, 8, 8, 8, 8, 9}, new byte[]{8, 8, 46, 43, 32, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}, new byte[]{8, 8, 47, 44, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}, new byte[]{8, 8, 8, 8, 8, 8, 8, 45, 42, 8, 8, 8, 8, 8, 9}, new byte[]{42, 8, 8, 8, 8, 8, 8, 46, 43, 30, 27, 8, 8, 27, 22}, new byte[]{43, 30, 8, 8, 8, 8, 8, 46, 43, 23, 8, 8, 8, 27, 22}, new byte[]{43, 23, 8, 8, 8, 8, 8, 29, 43, 31, 8, 8, 8, 27, 22}, new byte[]{43, 31, 8, 8, 8, 8, 8, 28, 43, 33, 27, 27, 8, 27, 22}, new byte[]{43, 33, 8, 40, 38, 38, 38, 38, 38, 38, 36, 34, 8, 27, 17}};
                this.anchorPieces[0] = Unit.create((byte) 7, (byte) 1, 5, 6, (byte) -1);
                // commanderUnit and anchorPieces[0] are the same object, so changes through either
                // are seen by both.
                this.commanderUnit = this.anchorPieces[0];
                this.archerUnit = Unit.create((byte) 7, (byte) 1, 1, 5, (byte) -1);
                this.enemyTrackA = Unit.create((byte) 7, (byte) 1, 1, 7, (byte) -1);
                this.enemyTrackD = Unit.create((byte) 7, (byte) 1, 3, 8, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 10, 3, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 11, 6, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 7, 11, (byte) -1);
                Unit.create((byte) 14, (byte) 1, 10, 12, (byte) -1);
                adjustPieceStats((byte) 0, (byte) 3);
                this.display = createMessage(this.headerText, "\u6218\u80dc\u5bf9\u624b", this.screenHeight2, -1);
                break;
            case 1:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{38, 38, 43, 25, 8, 22, 22, 2, 0, 50, 54, 0, 0, 0, 0, 0, 4, 4, 0, 4}, new byte[]{39, 39, 43, 31, 8, 22, 22, 2, 48, 51, 55, 0, 50, 54, 0, 4, 4, 0, 0, 4}, new byte[]{8, 46, 43, 26, 8, 22, 22, 2, 49, 52, 56, 48, 52, 55, 4, 4, 0, 0, 0, 4}, new byte[]{8, 46, 43, 33, 8, 22, 22, 2, 0, 53, 57, 49, 52, 56, 0, 0, 0, 0, 4, 4}, new byte[]{8, 46, 43, 32, 8, 22, 22, 2, 0, 50, 54, 0, 53, 57, 0, 4, 4, 4, 4, 0}, new byte[]{8, 47, 44, 8, 8, 22, 22, 2, 48, 52, 55, 0, 0, 0, 4, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 22, 22, 2, 49, 52, 56, 0, 0, 4, 0, 50, 54, 0, 50, 54}, new byte[]{8, 8, 8, 8, 8, 22, 22, 3, 0, 53, 57, 0, 0, 0, 48, 52, 55, 48, 52, 55}, new byte[]{8, 8, 8, 8, 8, 15, 15, 0, 0, 0, 0, 0, 0, 0, 49, 52, 56, 49, 52, 56}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 53, 57, 0, 53, 57}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{8, 8, 8, 8, 8, 22, 22, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0}, new byte[]{42, 8, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 54}, new byte[]{43, 30, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, 48, 52, 55}, new byte[]{43, 33, 8, 8, 8, 22, 22, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49, 52, 56}, new byte[]{43, 26, 8, 8, 8, 22, 22, 2, 0, 50, 54, 6, 0, 0, 0, 0, 50, 54, 53, 57}, new byte[]{43, 31, 8, 8, 8, 22, 22, 2, 48, 52, 55, 0, 0, 0, 0, 48, 52, 55, 50, 54}, new byte[]{43, 33, 8, 8, 8, 22, 22, 2, 49, 52, 56, 6, 0, 0, 0, 49, 52, 56, 52, 55}};
                // archerUnit and enemyTrackD are left null for this level because of the reset
                // above.
                this.anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 10, 19, (byte) 16);
                this.commanderUnit = this.anchorPieces[0];
                Unit.create((byte) 7, (byte) 1, 9, 1, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 11, 2, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 9, 3, (byte) -1);
                Unit.create((byte) 7, (byte) 1, 11, 4, (byte) -1);
                this.enemyTrackA = Unit.create((byte) 1, (byte) 0, 10, 9, (byte) 17);
                this.display = createMessage(this.headerText, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", this.screenHeight2, -1);
                adjustPieceStats((byte) 0, (byte) 3);
                break;
            case 2:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{0, 0, 0, 0, 50, 54, 0, 4, 48, 55, 0, 0, 0, 0, 0, 0, 20, 8, 8, 8}, new byte[]{0, 0, 0, 48, 51, 55, 0, 0, 49, 56, 0, 0, 5, 48, 55, 0, 20, 8, 8, 8}, new byte[]{0, 0, 0, 49, 52, 56, 48, 55, 0, 0, 0, 48, 55, 49, 56, 0, 20, 8, 8, 8}, new byte[]{21, 21, 6, 0, 53, 57, 49, 56, 0, 0, 0, 49, 56, 0, 0, 0, 20, 8, 8, 8}, new byte[]{19, 15, 15, 15, 15, 15, 15, 15, 15, 16, 21, 6, 0, 0, 0, 4, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 15, 15, 16, 21, 0, 48, 55, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 45, 42, 8, 8, 8, 22, 21, 0, 49, 56, 20, 8, 8, 8}, new byte[]{20, 8, 8, 8, 8, 8, 46, 43, 30, 8, 8, 15, 15, 15, 15, 15, 14, 8, 8, 8}, new byte[]{20, 8, 40, 38, 38, 38, 38, 43, 33, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 41, 39, 39, 39, 39, 43, 31, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 31, 27, 27, 43, 26, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 33, 8, 46, 43, 31, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 25, 8, 46, 43, 33, 8, 8, 8, 45, 42, 8, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 33, 8, 46, 43, 32, 8, 8, 8, 46, 43, 30, 8, 8, 8, 8, 8}, new byte[]{20, 8, 46, 43, 32, 8, 47, 44, 8, 8, 8, 8, 46, 43, 26, 8, 45, 42, 8, 8}, new byte[]{20, 8, 47, 44, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 31, 8, 46, 43, 30, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 33, 8, 46, 43, 33, 8}, new byte[]{20, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 46, 43, 31, 27, 27, 43, 31, 8}, new byte[]{20, 8, 8, 8, 8, 29, 8, 8, 8, 8, 8, 8, 40, 38, 38, 38, 38, 43, 25, 8}, new byte[]{14, 18, 8, 8, 8, 28, 8, 8, 8, 8, 8, 8, 41, 39, 39, 39, 39, 43, 31, 8}};
                // The local variable stores one created unit into both anchorPieces[0] and
                // commanderUnit.
                Unit[] unitArr = this.anchorPieces;
                Unit create = Unit.create((byte) 0, (byte) 0, 10, 18, (byte) 16);
                unitArr[0] = create;
                this.commanderUnit = create;
                this.enemyTrackA = Unit.create((byte) 1, (byte) 0, 9, 19, (byte) 17);
                this.archerUnit = Unit.create((byte) 2, (byte) 0, 11, 19, (byte) 18);
                adjustPieceStats((byte) 0, (byte) 3);
                this.display = createMessage(this.headerText, "\u6218\u80dc\u6240\u6709\u654c\u4eba", this.screenHeight2, -1);
                break;
            case 3:
                this.mapWidth = 20;
                this.mapHeight = 20;
                this.layoutTable = new byte[][]{new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 36, 25, 25, 25, 25, 25, 25, 25, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 35, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 15, 5, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 2, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 14, 4, 4, 4}, new byte[]{4, 4, 4, 4, 4, 12, 6, 5, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25}, new byte[]{25, 25, 25, 25, 25, 25, 25, 25, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24}, new byte[]{34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 13, 7, 7, 7}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{34, 24, 34, 24, 34, 24, 24, 24, 24, 24, 24, 24, 24, 35, 24, 24, 9, 43, 43, 43}, new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 9, 43, 43, 43}, new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 10, 43, 43, 43}, new byte[]{43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43, 43}};
                // enemyTrackD stays null for this level.
                this.anchorPieces[0] = Unit.create((byte) 0, (byte) 0, 10, 15, (byte) 16);
                this.commanderUnit = this.anchorPieces[0];
                this.archerUnit = Unit.create((byte) 1, (byte) 0, 11, 16, (byte) 17);
                this.enemyTrackA = Unit.create((byte) 2, (byte) 0, 12, 15, (byte) 18);
                adjustPieceStats((byte) 0, (byte) 3);
                this.display = createMessage(this.headerText, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", this.screenHeight2, -1);
                break;
        }
        // Runs after every case has created its units, so saved stats land on the new objects.
        restorePieceStates();
        // cells is indexed [x][y], with mapWidth first. A new Java byte array is already zero, so
        // the loop below rewrites zeros.
        this.cells = new byte[this.mapWidth][this.mapHeight];
        this.blinkIndex = 0;
        byte[][] arrayList = new byte[30][2];
        for (short s = 0; s < this.mapWidth; s = (short) (s + 1)) {
            for (short s2 = 0; s2 < this.mapHeight; s2 = (short) (s2 + 1)) {
                this.cells[s][s2] = 0;
            }
        }
        // With spawnPoints empty, effects2 gets length 0 and the spawn loop below runs zero times.
        this.blinkSteps = new int[0];
        this.spawnPoints = new byte[0][];
        this.spawnBuffer = new byte[0][2];
        System.arraycopy(arrayList, 0, this.spawnBuffer, 0, 0);
        // At 24 pixels per tile, a 20-tile map becomes 480 pixels.
        this.pixelWidth = this.mapWidth * 24;
        this.pixelHeight = this.mapHeight * 24;
        this.active3 = false;
        // cursorHistory needs a row for each anchor slot. A side without an anchor gets {0, 0}.
        // Coordinates are narrowed to byte, which holds every tile index used here, since the
        // largest map is 20 wide.
        for (short s3 = 0; s3 < this.anchorPieces.length; s3 = (short) (s3 + 1)) {
            if (this.anchorPieces[s3] == null) {
                this.cursorHistory[s3][0] = 0;
                this.cursorHistory[s3][1] = 0;
            } else {
                this.cursorHistory[s3][0] = (byte) this.anchorPieces[s3].tileX;
                this.cursorHistory[s3][1] = (byte) this.anchorPieces[s3].tileY;
            }
        }
        // The camera is centred and the tile set only when the current side has an anchor;
        // otherwise both calls are skipped.
        if (this.anchorPieces[this.currentSide] != null) {
            centreCameraOn(this.anchorPieces[this.currentSide].tileX, this.anchorPieces[this.currentSide].tileY);
            setTile(this.anchorPieces[this.currentSide].tileX, this.anchorPieces[this.currentSide].tileY);
        }
        this.effects2 = new Sprite[this.spawnPoints.length];
        // Only spawn points whose palette value is 8 get an effect sprite, which starts inactive;
        // all other entries of effects2 stay null.
        while (true) {
            short s4 = (short) i;
            if (s4 >= this.spawnPoints.length) {
                break;
            }
            if (paletteValue(this.spawnPoints[s4][0], this.spawnPoints[s4][1]) == 8) {
                this.effects2[s4] = Sprite.createEffect(this.background, 0, -1, 0, 1, 250, (byte) 0);
                this.effects2[s4].active = false;
            }
            i = s4 + 1;
        }
        if (this.frameFlags[this.currentSide] == 0) {
            sortUnitsByPriority();
        }
    }

    /**
     * Scans from the last unit down. The first one found with state 0 gets the tile selection and
     * the method returns. The dialog is shown only when index 0 is reached and it too is not in
     * state 0. With an empty array, i starts at -1, the loop never runs and nothing happens.
     */
    private void checkVictory() {
        Unit[] ourRemainingUnits = getUnitsMatching(-1, -1, (byte) 0);
        int i = ourRemainingUnits.length - 1;
        while (i > -1) {
            if (ourRemainingUnits[i].state == 0) {
                setTile(ourRemainingUnits[i].tileX, ourRemainingUnits[i].tileY);
                return;
            } else if (i != 0) {
                i--;
            } else {
                byte action = 40;
                // The dialog text comes from lookupString(40). It enables key 0 and names this
                // screen as the one to return to, so closing it comes back here.
                this.confirmDialog2 = createMessage(null, Strings.lookupString(40), this.screenHeight2, -1);
                this.confirmDialog2.setKeyEnabled((byte) 0, true);
                this.confirmDialog2.setNextScreen(this);
                game.setScreen(this.confirmDialog2);
                return;
            }
        }
    }

    private void resetBoard() {
        this.selectionIndex = 0;
        this.activeTrack = null;
        // Set to an empty array rather than null, unlike resetCollections, so code that reads its
        // length after this call sees 0.
        this.activeTracks = new Unit[0];
        clearGrid(this.cells, 0);
        this.attackDone = false;
        this.isMuted = false;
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
        // A type 1 unit gets code 2 only when its terrainType is not 1; all other types need only
        // one target from findTargets with mode 0.
        if ((actor.type != 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 0).length > 0) || (actor.type == 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 0).length > 0 && actor.terrainType != 1)) {
            // While enemyAlive is true, code 2 is held back until turnCount passes 42. For
            // example, turn 42 gets no code 2, while turn 43 does.
            if (!this.enemyAlive || (this.enemyAlive && this.turnCount > 42)) {
                count = 0 + 1;
                temp[0] = (byte) 2;
            } else {
                count = 0;
            }
        } else {
            count = 0;
        }
        // This is the counterpart for type 1 units on terrainType 1: code 1, using findTargets
        // with mode 2.
        if (actor.type == 1 && actor.findTargets(actor.tileX, actor.tileY, (byte) 2).length > 0 && actor.terrainType == 1) {
            temp[count] = (byte) 1;
            count++;
        }
        if (paletteValue(this.cursorX, this.cursorY) == 18) {
            temp[count] = (byte) 5;
            count++;
        }
        // enemyKind is reset to -1 first, so a failed match cannot leave the column from an
        // earlier call in place.
        if (actor.type == 13 && paletteValue(this.cursorX, this.cursorY) == 19) {
            boolean allow;
            int row;
            this.enemyKind = (byte) -1;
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
                // enemyKind.
                for (byte column = 0; column < this.enemyMoves[row].length; column++) {
                    if (this.enemyMoves[row][column] == this.cursorY) {
                        this.enemyKind = column;
                    }
                }
                // The action is also refused once the flag indexed through enemyTargets for this
                // row and column is nonzero.
                if (this.enemyKind == (byte) -1 || this.enemyFlags[this.enemyTargets[row][this.enemyKind]] != (byte) 0) {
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

    /**
     * Passed as the height argument to every createMessage call in this class.
     */
    public int screenHeight2;
    public static int BASE_WIDTH = 1024;
    public static int BASE_HEIGHT = 2048;
    private String[] menuTexts;
    public Sprite sprite;
    public static String[] introTexts;
    public static String[] hintLabels;
    private Sprite[] manTiles;
    public static final byte[] dataTable;
    private int pixelWidth;
    private int pixelHeight;
    public int mapWidth;
    public int mapHeight;
    public Sprite cursorSprite;
    public Sprite arrowSprite;
    public int cursorX;
    public int cursorY;
    /**
     * One row per map line of tile codes for the current level; it is replaced on every load.
     */
    private byte[][] layoutTable;
    /**
     * This is separate from the lvl passed to loadLevel. It picks the enemy-table row in
     * buildActionList and decides whether loadLevel takes a new snapshot.
     */
    private int stage;
    private int selectionIndex;
    private Unit[] activeTracks;
    private Unit activeTrack;
    public byte[][] cells;
    private boolean attackDone;
    private boolean isMuted;
    private boolean active;
    public Vector messages;
    private Vector pendingActions;
    private byte difficulty;
    private byte[] scratchBuffer;
    public byte[] bonusX;
    public byte[] bonusY;
    private byte currentSide;
    private short bonusScore;
    /**
     * One anchor unit per side, or null. It drives the camera position and cursorHistory.
     */
    private Unit[] anchorPieces;
    public Unit[][] grid;
    public int[] unitCounts;
    public int[] gold;
    /**
     * Last cursor tile per side, as {x, y}, seeded from the anchors on load.
     */
    private byte[][] cursorHistory;
    /**
     * Per side: when the entry for the current side is 0, loadLevel sorts units by priority.
     */
    private byte[] frameFlags;
    private Vector effects;
    private Unit attackTarget;
    private Unit attacker;
    private Unit hoverTrack;
    private boolean finished;
    private boolean dragging;
    private MenuPanel display;
    private byte[][] spawnPoints;
    private byte[][] spawnBuffer;
    private Sprite[] effects2;
    public Sprite background;
    private boolean busy;
    private Vector deadUnits;
    private Unit selectedTrackCopy;
    private String headerText;
    private MenuPanel confirmDialog2;
    private static String[] levelNames;
    private Unit activeUnit2;
    private int[] blinkSteps;
    private int blinkIndex;
    private int turnCount;
    private boolean active3;
    /**
     * enemyFlags is indexed through enemyTargets[row][column]. enemyMoves[row] holds the cursorY
     * values that select a column. The rows are chosen by stage.
     */
    private byte[] enemyFlags;
    private byte[][] enemyMoves;
    private byte[][] enemyTargets;
    /**
     * This is -1 when no column in enemyMoves matched the cursor row.
     */
    private byte enemyKind;
    private boolean enemyAlive;
    /**
     * Stats snapshot with eight ints per unit. It survives across loads, and a new snapshot
     * replaces it only when units exist and stage is not 8.
     */
    private int[][] enemyGrid;
    /**
     * These four unit references are set per level by loadLevel and are null for any level that
     * does not create them.
     */
    private Unit enemyTrackA;
    private Unit archerUnit;
    private Unit commanderUnit;
    private Unit enemyTrackD;
}
