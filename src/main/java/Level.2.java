/*
 * Holds the state of one tile-based battle: the units on the map, each team's gold and cursor, the
 * AI timing, and the menus shown over the map. beginUnitTurn marks a unit's reachable cells and
 * beginFight stores the attacker and defender pair. finishTurn then resolves that pair, queues
 * death effects and hands control back to the player or the AI. saveState writes all of this state
 * into one byte array in a fixed field order and refreshes the record view built by
 * buildRecordView. Menus are MenuPanel objects handed to game.setScreen, with this level or a
 * given screen as their next screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * 关卡：管理地图上的单位、战斗流程、菜单与存档。
 */
public final class Level extends Strings {

    public int screenWidth2;         // 屏幕宽度
    public int screenHeight2;        // 屏幕高度
    /**
     * Always the first byte of a save record.
     */
    private byte mode;
    public static int BASE_WIDTH = 1024;
    public static int BASE_HEIGHT = 2048;

    private String[] menuLabels;      // 主菜单项文字（5 项）
    private String[] menuTexts;       // 选项菜单文字
    public Sprite2 cursor;
    public static String[] introTexts;
    public static String[] hintLabels;
    public static short[] fontWidths;
    private String[] commandLabels;

    /**
     * Index 0 is set on actionLayer when a fight starts or ends, and index 2 when a unit starts
     * moving.
     */
    private static byte[][] animFrames;       // 帧序列集合
    /**
     * Indexed by a team color number to tint a save description in the record view.
     */
    private static int[] colorPalette;        // 颜色表

    public Sprite[] slots;
    public int mapWidth;
    public int mapHeight;
    private int phase;
    private Sprite2 actionLayer;
    public Sprite2 cursorSprite;
    public Sprite2 map;
    private Sprite2 attackLayer;
    private Sprite2 effectNormal;
    public int cursorX;           // 光标所在的瓦片 X 坐标
    public int cursorY;           // 光标所在的瓦片 Y 坐标
    private byte[][] layoutTable;
    private byte animTimer;
    public long timestamp;        // 当前游戏时间戳
    private int stage;             // 当前关卡编号
    public byte[][] cells;        // 地图格子的属性标记
    private boolean attackDone;
    private boolean isMuted;
    /**
     * Holds Unit objects; saveState stores its size as a single byte.
     */
    public Vector messages;           // 地图上的单位列表
    private byte difficulty;
    public byte[] bonusX;
    public byte[] bonusY;
    private byte currentSide;             // 当前行动方的 team
    private short bonusScore;
    private Unit[] anchorPieces;   // 每个 team 的大将
    public Unit[][] grid;
    public int[] unitCounts;
    public int[] gold;       // 每个 team 累计金钱
    private byte[][] cursorHistory;        // 每个 team 光标上次所在位置
    /**
     * A value of 0 makes beginFight and finishTurn start the AI timer with aiPhase 6; 1 lets
     * finishTurn run the victory check.
     */
    private byte[] frameFlags;           // 每个 team 是否为 AI 控制（0=AI, 1=玩家）
    private MenuPanel confirmDialog;
    private Vector alertQueue;           // 动画精灵列表
    private Unit attackTarget;
    private Unit attacker;
    private long attackStart;                     // 战斗结束时的时间戳
    private boolean cancelRequested;
    private boolean hasTarget;
    private int counter;
    private Unit activeUnit;
    private Unit defender;
    private boolean dragging;
    private int difficulty2;
    private byte[][] spawnPoints;
    private Sprite[] icons;
    /**
     * finishTurn adds each surviving fighter whose tryLevelUp returned true; the victory check
     * only runs while this is empty.
     */
    private Vector deadUnits;
    private String[] itemLabels;       // 各存档记录的描述文字
    /**
     * -1 means the record has no color, and buildRecordView then skips the palette lookup.
     */
    private byte[] itemSlots;          // 各存档记录的颜色编号
    private MenuPanel countLabel;
    private MenuPanel fontHeader;
    private int phaseTimer;
    private byte aiPhase;               // AI 状态机
    private long deadlineTime;          // AI 开始时间戳
    private int actionIndex;
    private boolean bannerDirty;
    private byte[] enemyFlags;
    private Sprite2 mapLayer;
    private boolean hasMap;

    /** SAVE 动作：收集所有游戏状态，序列化到 byte[]，保存到记录存储 */
    private void saveState(int slot, Strings nextScreen) {
        // Any exception ends the save silently, so no record is written and no confirmation
        // message appears.
        try {
            Level level = this;
            // Copies the live cursor into the current side's history first, so the per-team block
            // below stores where the cursor is now.
            level.cursorHistory[level.currentSide][0] = (byte) level.cursorX;
            level.cursorHistory[level.currentSide][1] = (byte) level.cursorY;
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            DataOutputStream streamWriter;
            (streamWriter = new DataOutputStream(bufferStream)).writeByte(level.mode);
            streamWriter.writeByte(level.stage);
            streamWriter.writeByte(level.difficulty);
            streamWriter.writeByte(level.currentSide);
            streamWriter.writeByte(level.bonusX[level.currentSide]);
            streamWriter.writeShort(level.bonusScore);
            streamWriter.writeShort((short) level.actionIndex);
            streamWriter.writeByte(level.difficulty2);
            // This second difficulty byte is the count of the per-team blocks that follow, since
            // the loop below runs level.difficulty times.
            streamWriter.writeByte(level.difficulty);

            // Each team block is 7 bytes (byte, byte, short, byte, byte), so two teams write 14
            // bytes.
            int teamCount = level.difficulty;
            int payloadSize = 0;
            for (payloadSize = 0; payloadSize < teamCount; payloadSize++) {
                streamWriter.writeByte(level.bonusY[payloadSize]);
                streamWriter.writeByte(level.frameFlags[payloadSize]);
                streamWriter.writeShort(level.gold[payloadSize]);
                streamWriter.writeByte(level.cursorHistory[payloadSize][0]);
                streamWriter.writeByte(level.cursorHistory[payloadSize][1]);
            }

            streamWriter.writeByte(level.phase);

            // Writes one layoutTable byte per spawn point, read at that point's stored [0] and [1]
            // coordinates.
            teamCount = level.spawnPoints.length;
            int i = 0;
            for (i = 0; i < teamCount; i++) {
                streamWriter.writeByte(level.layoutTable[level.spawnPoints[i][0]][level.spawnPoints[i][1]]);
            }

            streamWriter.writeByte(level.messages.size());
            teamCount = level.messages.size();

            i = 0;
            for (i = 0; i < teamCount; i++) {
                Unit o = (Unit) level.messages.elementAt(i);
                // A unit record is 18 bytes: seven bytes, three shorts, three bytes and two buff
                // bytes; kind 10 adds a short and a byte for 21 in total.
                streamWriter.writeByte(o.kind);
                streamWriter.writeByte(o.team);
                streamWriter.writeByte(o.state);
                streamWriter.writeByte(o.level);
                streamWriter.writeByte(o.hp);
                streamWriter.writeByte(o.maxHp);
                streamWriter.writeByte(o.moveRange);
                streamWriter.writeShort(o.experience);
                streamWriter.writeShort(o.tileX);
                streamWriter.writeShort(o.tileY);
                streamWriter.writeByte(o.originX);
                streamWriter.writeByte(o.originY);
                streamWriter.writeByte(o.status);
                for (int j = 0; j < 2; j++) {
                    streamWriter.writeByte(o.buffs[j]);
                }
                // 类型 10 的单位额外记录数值以及是否为本 team 的大将
                if (o.kind == 10) {
                    streamWriter.writeShort(o.bonus);
                    // Compares by reference, so 1 is written only for the very object held as that
                    // team's anchor piece.
                    streamWriter.writeByte(level.anchorPieces[o.team] != o ? 0 : 1);
                }
            }

            teamCount = level.enemyFlags.length;
            payloadSize = 0;
            for (payloadSize = 0; payloadSize < teamCount; payloadSize++) {
                streamWriter.writeByte(level.enemyFlags[payloadSize]);
            }

            // Both flags are stored inverted: true is written as 0 and false as 1.
            streamWriter.writeByte(level.bannerDirty ? 0 : 1);
            streamWriter.writeByte(level.hasMap ? 0 : 1);
            if (level.hasMap) {
                // Stores map layer offsets in 24-pixel tiles, e.g. offsetX 96 becomes 4;
                // write(int) keeps only the low byte.
                streamWriter.write(level.mapLayer.offsetX / 24);
                streamWriter.write(level.mapLayer.offsetY / 24);
            }

            byte[] data = bufferStream.toByteArray();
            streamWriter.close();
            Game.saveRecord("save", slot, data);

            // Updates the cached label and color for this slot, so the record view shows the new
            // save at once.
            itemLabels[slot] = buildSaveLabel(stage, bonusScore);
            itemSlots[slot] = bonusX[currentSide];
            fontHeader.showWrappedText(null, itemLabels[slot], screenWidth2, -1);
            fontHeader.alphaTarget = colorPalette[itemSlots[slot]];
            fontHeader.update();

            int messageId = 10;
            MenuPanel menu;
            (menu = createMessage(null, lookupString(10), screenHeight2, 1000)).nextScreen = nextScreen;
            game.setScreen(menu);
        } catch (Exception e) {
            return;
        }
    }

    /** 玩家选单的"战斗"——创建战斗序列 */
    private void beginFight(Unit attackerUnit, Unit defenderUnit) {
        // A defender in state 4 gets only an effect at its position and no fight; activeUnit and
        // defender are left unchanged.
        if (defenderUnit.state == 4) {
            attacker = defenderUnit;
            addLayer(effectNormal, attacker.pixelX, attacker.pixelY, 0, 0, 1, 50);
            actionLayer.setSequence(animFrames[0]);
            if (frameFlags[currentSide] == 0) {
                deadlineTime = timestamp;
                aiPhase = 6;
                return;
            }
            return;
        }
        animTimer = 13;
        counter = 0;
        actionLayer.setSequence(animFrames[0]);
        // finishTurn reads this pair, so it must be set here before that runs.
        activeUnit = attackerUnit;
        defender = defenderUnit;
    }

    private void finishTurn() {
        // Requires activeUnit and defender to be non-null, as set by beginFight.
        resetBoard();
        // The defender is checked second, so if both fighters fall, attackTarget ends up as the
        // defender.
        if (activeUnit.hp <= 0) {
            attackTarget = activeUnit;
        } else if (activeUnit.tryLevelUp()) {
            deadUnits.addElement(activeUnit);
        }
        if (defender.hp <= 0) {
            attackTarget = defender;
        } else if (defender.tryLevelUp()) {
            deadUnits.addElement(defender);
        }
        // Plays track 1, updates the fallen unit's tile and queues the attackLayer effect there.
        if (attackTarget != null) {
            Game.playTrack(1, 1);
            setTile(attackTarget.tileX, attackTarget.tileY);
            addLayer(attackLayer, attackTarget.pixelX, attackTarget.pixelY, 0, 0, 1, 50);
        }
        attackStart = timestamp;
        if (frameFlags[currentSide] == 0) {
            deadlineTime = timestamp;
            aiPhase = 6;
        }
        actionLayer.setSequence(animFrames[0]);
        animTimer = 0;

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
                activeUnit.finishAction();
                // Victory is checked only when no level-ups are pending, nobody died and the
                // player is the acting side.
                if (deadUnits.isEmpty() && attackTarget == null && frameFlags[currentSide] == 1) {
                    checkVictory();
                }
        }
        // Cleared so a later call cannot act on the finished pair.
        defender = null;
        activeUnit = null;
    }

    /** 将精灵 parent 加入动画精灵列表，并设置其屏幕偏移量 */
    public final Sprite2 addLayer(Sprite2 parent, int offsetX, int offsetY, int x, int y, int frames, int speed) {
        Sprite2 layer;
        (layer = Sprite2.createEffect(parent, x, y, 0, frames, speed, (byte) 0)).setOffset(offsetX, offsetY);
        alertQueue.addElement(layer);
        return layer;
    }

    /** 开始一个单位的移动——计算可达范围 */
    private void beginUnitTurn(Unit theUnit) {
        hasTarget = true;
        cancelRequested = true;
        phaseTimer = 12;
        animTimer = 1;
        dragging = true;

        // 清空格子属性，重新计算该单位的可移动范围
        clearGrid(cells, 0);
        theUnit.computeReach(cells);

        attackDone = true;
        isMuted = false;
        actionLayer.setSequence(animFrames[2]);
    }

    /** 显示命令列表面板 */
    private void showDialog(Strings nextScreen) {
        MenuPanel panel = new MenuPanel((byte) 0, 0);
        // Scroll items are placed at menuX and menuY.
        panel.setScrollItems(commandLabels, menuX, menuY);
        panel.setNextScreen(nextScreen);
        game.setScreen(panel);
    }

    private void showMenu(Strings nextScreen) {
        MenuPanel panel = new MenuPanel((byte) 24, 0);
        Sprite[] menuIcons = new Sprite[5];
        int i = 0;
        // The main menu uses icons 0 to 4; option icons start at index 5.
        for (i = 0; i < 5; i++) {
            menuIcons[i] = icons[i];
        }
        panel.setIconItems(menuLabels, menuIcons, screenWidth2 - 100, 3, 20);
        panel.setNextScreen(nextScreen);
        game.setScreen(panel);
    }

    /** 显示由 indexes 指定的选项菜单 */
    private void showOptions(byte[] indexes) {
        confirmDialog = new MenuPanel((byte) 24, 0);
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
        confirmDialog.setIconItems(texts, icons, (screenWidth2 >> 1) - 50, screenHeight2 - length * 20 >> 1, 20);
        confirmDialog.setNextScreen(this);
        game.setScreen(confirmDialog);
    }

    /** 构建存档记录选择界面 */
    private MenuPanel buildRecordView(String title) {
        int i;
        String[] labels = new String[3];
        // There are always three slots, labeled e.g. "记录 1/3".
        for (i = 0; i < 3; i++) {
            labels[i] = new StringBuffer().append("记录 ").append(i + 1).append("/").append(3).toString();
        }

        countLabel = new MenuPanel((byte) 14, 0);
        countLabel.setItems(labels, screenWidth2, -1);

        fontHeader = new MenuPanel((byte) 10, 0);
        // The description starts at slot 0, which is the same slot saveState writes when called
        // with slot 0.
        fontHeader.showWrappedText(null, itemLabels[0], screenWidth2, -1);
        if (itemSlots[0] != -1) {
            fontHeader.alphaTarget = colorPalette[itemSlots[0]];
        }

        MenuPanel container = new MenuPanel((byte) 15, 15);
        // Centers the count label and description together vertically; half the title height is
        // then added before placing them.
        int top = (screenHeight2 - countLabel.height - fontHeader.height) / 2;
        MenuPanel titlePanel;
        (titlePanel = new MenuPanel((byte) 10, 0)).showWrappedText(null, title, screenWidth2, -1);
        container.addChild(titlePanel, 0, 0, 0);
        i = top + titlePanel.height / 2;
        container.addChild(countLabel, 0, i, 0);
        i += countLabel.height;
        container.addChild(fontHeader, 0, i, 20);
        container.busy = true;
        container.setKeyEnabled((byte) 0, true);
        return container;
    }

}
