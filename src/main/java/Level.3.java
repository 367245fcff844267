/*
 * Holds the state of one playing screen (map size, cursor, per-side units, gold, save slots and
 * menu panels) and routes every menu callback through handleEvent. The handler first matches the
 * panel object against the dialog fields it created earlier, then the action code, and finally the
 * chosen label text against localized strings. Each dialog field therefore doubles as a marker for
 * which callback is in flight. Dialogs are built on demand, shown with game.setScreen and given a
 * screen to return to, and their fields are set to null when they close. Loading a save rebuilds
 * level, sides and units from a byte record read in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Level extends Strings {
  /**
   * Width used when wrapping dialog text; screenHeight2 is the matching height limit, and dialog
   * parts are laid out by subtracting used heights from it.
   */
  public int screenWidth2;

  public int screenHeight2;

  /**
   * Horizontal offset for dialog children, and the wrap width of the sound name in the sound
   * dialog.
   */
  private int contentX;

  private int contentY;

  /**
   * Read from a save and reset to 0 for a new game; a restored value of 0 sets active2 once
   * loading ends.
   */
  private byte mode;

  public static int BASE_WIDTH = 1024;

  public static int BASE_HEIGHT = 2048;

  public Sprite2 cursor;

  public static String[] introTexts;
  public static String[] hintLabels;
  private static String[] itemNames;

  /**
   * Indexed by the shop cursor and subtracted from gold[currentSide] on a purchase, so each entry
   * acts as an item price.
   */
  public static short[] fontWidths;
  private String[] commandLabels;
  private String[] dialogLabels;

  private static byte[][] animFrames;
  /**
   * Indexed by a save slot's itemSlots value to colour that slot's header text.
   */
  private static int[] colorPalette;
  public static final byte[] byteTable;
  public static final byte[] fontDataB;
  public Sprite[] slots;
  public int mapWidth;
  public int mapHeight;
  private int phase;

  private Sprite2 actionLayer;
  public Sprite2 cursorSprite;
  public Sprite2 arrowSprite;
  public Sprite2 buttonsSprite;
  public Sprite2 map;
  public int cursorX;
  public int cursorY;
  /**
   * Per-tile bytes; the cells named by spawnPoints are restored one byte each from a save, and the
   * whole table is drawn by the map panel.
   */
  private byte[][] layoutTable;
  /**
   * Small state code: 0 returns to normal play, confirmDialog acts only while it is 3, and
   * choosing a target sets it to 6 after copying the old value into previousAnimTimer.
   */
  private byte animTimer;
  private byte previousAnimTimer;
  public long timestamp;
  private int stage;
  private int activeIndex;
  private Unit[] activeTracks;
  private Unit activeTrack;
  private int heroX;
  private int heroY;
  /**
   * Scratch grid that is cleared and then marked with a unit's reach or attack range.
   */
  public byte[][] cells;
  private boolean attackDone;
  private boolean isMuted;
  private boolean inRestore;
  public Vector messages;
  /**
   * On load, the second stored value is used as the side count: it sizes grid and unitCounts and
   * bounds the per-side restore loop.
   */
  private byte difficulty;
  public byte[] bonusY;
  private byte currentSide;
  private short bonusScore;
  private Unit[] anchorPieces;
  public Unit[][] grid;
  public int[] unitCounts;
  /**
   * Gold per side, indexed by currentSide when buying.
   */
  public int[] gold;
  /**
   * Last cursor tile per side as {x, y}; after a load the cursor and view jump to the currentSide
   * entry.
   */
  private byte[][] cursorHistory;
  private byte[] frameFlags;
  private MenuPanel confirmDialog;
  private boolean cancelRequested;
  private boolean hasTarget;
  private boolean dragging;
  private boolean isLoading;
  private MenuPanel settingsDialog;
  private MenuPanel bodyFont;
  private MenuPanel labelBox;
  private MenuPanel display;
  private int difficulty2;
  private boolean isPaused;
  private byte[][] spawnPoints;
  public Sprite backgroundB;
  private boolean active2;
  private MenuPanel labelFontA;
  private MenuPanel labelFontB;
  private MenuPanel buttonA;
  private MenuPanel buttonB;
  private MenuPanel buttonC;
  private MenuPanel buttonD;
  private MenuPanel buttonE;
  private MenuPanel buttonF;
  private MenuPanel buttonG;
  private String headerText;
  private String[] itemLabels;
  /**
   * One entry per save slot; -1 marks an empty slot, which is saved into without a confirmation.
   */
  private byte[] itemSlots;
  private MenuPanel fontNormal;
  private MenuPanel fontBold;
  private MenuPanel countLabel;
  private MenuPanel fontHeader;
  private MenuPanel exitDialog;
  private MenuPanel confirmDialog2;
  private MenuPanel fontSmall;
  private int idleTicks;
  private int actionIndex;
  private boolean bannerDirty;
  private MenuPanel dragFontA;
  private MenuPanel dragFontB;
  public Sprite2 menuRoot;
  private MenuPanel listFont;
  private MenuPanel detailsText;
  private MenuPanel detailsDialog;
  /**
   * Reset to seven zero bytes for a new game, and read back from a save one byte per element, so
   * the save length follows the array's current length.
   */
  private byte[] enemyFlags;
  /**
   * Row chosen from the stage, column from enemyKind; the value indexes both enemyFlags and
   * enemyCosts.
   */
  private byte[][] enemyTargets;
  private byte[] enemyCosts;
  private byte enemyKind;
  private boolean enemyAlive;
  private Sprite2 mapLayer;
  private boolean hasMap;

  /**
   * Called with the panel that raised the event, the chosen row index, its label text and an
   * action code. Action 0 accepts, 1 is the alternative choice in most dialogs, and 2 or 3 make
   * list panels refresh their description of the entry at index.
   */
  public final void handleEvent(MenuPanel panel, int index, String label,
      byte action) throws IOException {
    // Confirms the pending move only in state 3: the unit is placed on the stored hero tile, its
    // reach is recomputed on cells, and its turn restarts.
    if ((panel == confirmDialog) && (action == 1)) {
      if (animTimer == 3) {
        activeTrack.setPosition(heroX, heroY);
        activeTrack.computeReach(cells);
        beginUnitTurn(activeTrack);
        dragging = true;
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

    // Action 0 resets the animation and returns to the map; otherwise play resumes with animTimer
    // at 0.
    if (panel == confirmDialog2) {
      if (action == 0) {
        resetAnimation();
        game.setScreen(this);
        confirmDialog2 = null;
      } else {
        animTimer = 0;
        confirmDialog2 = null;
      }

      return;
    }

    // An event with no panel always advances actionIndex. Action 0 also brings this screen back,
    // and any other action resets animTimer.
    if (panel == null) {
      if (action == 0) {
        actionIndex++;
        game.setScreen(this);
        listFont = null;
      } else {
        actionIndex++;
        animTimer = 0;
        listFont = null;
      }

      return;
    }

    // Overwrite confirmation: action 0 saves into the slot under countLabel's cursor, and any
    // answer closes the prompt.
    if (panel == fontSmall) {
      if (action == 0) {
        saveState(countLabel.cursor, fontBold);
      }

      fontSmall = null;
      return;
    }

    // Events from buttonB skip this whole block and reach the description refresh at the end of
    // the method.
    if (panel != buttonB) {
      // buttonF rows are {item slot, quantity}. Browsing rewraps the description into the space
      // left under the header and the list, and the header shows the browsed item and count.
      if (panel == buttonF) {
        if ((action == 2) || (action == 3)) {
          String description = null;
          description = itemNames[(buttonF.entries[index][0])];
          buttonG.showWrappedText(null, description, screenWidth2,
              screenHeight2 - buttonE.height - buttonF.height);
          buttonE.selectedSlot = buttonF.entries[index][0];
          buttonE.itemQuantity = buttonF.entries[index][1];

          buttonG.update();
          buttonE.update();
        }

        return;
      }

      // Action 0 takes the terrain type under detailsText's cursor and moves it to the front of
      // terrainTypes. For example, {4, 7} with cursor 1 gives terrainType 7 and the array {7, 4}.
      if (panel == detailsDialog) {
        if (action == 0) {
          activeTrack.terrainType = activeTrack.terrainTypes[(detailsText.cursor)];
          if ((activeTrack.terrainTypes.length > 0)
              && (activeTrack.terrainTypes[0] != activeTrack.terrainType)) {
            byte temp = activeTrack.terrainTypes[0];
            activeTrack.terrainTypes[0] = activeTrack.terrainType;
            activeTrack.terrainTypes[1] = temp;
          }

          clearGrid(cells, 0);
          previousAnimTimer = animTimer;
          animTimer = 6;
          dragging = true;

          // A type 1 unit using terrain type 1 searches for targets with mode 2; every other case
          // uses mode 0.
          if ((activeTrack.type == 1) && (activeTrack.terrainType == 1))
            activeTracks = activeTrack.findTargets(activeTrack.tileX,
                activeTrack.tileY, (byte) 2);
          else {
            activeTracks = activeTrack.findTargets(activeTrack.tileX,
                activeTrack.tileY, (byte) 0);
          }
          activeIndex = 0;
          attackDone = true;
          isMuted = true;
          activeTrack.markRange(cells, activeTrack.tileX, activeTrack.tileY);

          // The cursor starts on the first target found; activeIndex 0 pairs with it.
          actionLayer.setSequence(animFrames[1]);
          setTile(activeTracks[activeIndex].tileX,
              activeTracks[activeIndex].tileY);
          cancelRequested = true;
          hasTarget = true;
          game.setScreen(this);
        }
        // There is no return after this block, so once these fields are cleared the label checks
        // below still run for this event.
        detailsDialog = null;
        detailsText = null;
      }

      // Using an item: both known item kinds restore hp to 100. The unit's stock of the chosen
      // kind then drops by one, and the turn ends with a victory check.
      if (panel == buttonD) {
        if (action == 0) {
          Unit u = null;
          u = findUnit(cursorX, cursorY, (byte) 0, (byte) -1);

          switch (buttonF.entries[buttonF.cursor][0]) {
          case 0:
            u.hp = 100;
            break;
          case 1:
            u.hp = 100;
          }

          u.slots[buttonF.entries[buttonF.cursor][0]] = (byte) (u.slots[buttonF
              .entries[buttonF.cursor][0]] - 1);
          u.finishAction();
          checkVictory();
          animTimer = 0;
          game.setScreen(this);
          buttonD = null;
          buttonF = null;
          buttonE = null;
          buttonE = null;
        }

        return;
      }

      // Shop purchase. If the price is higher than the side's gold, the method returns and the
      // dialog stays open. Otherwise one unit of the item is added and its price deducted; for
      // example, gold 300 and price 120 leave 180.
      if (panel == buttonA) {
        Unit u = null;
        u = findUnit(cursorX, cursorY, (byte) 0, (byte) -1);
        if (action == 0) {
          if (fontWidths[(buttonB.cursor)] > gold[currentSide]) {
            return;
          }
          u.slots[(buttonB.cursor)] = (byte) (u.slots[buttonB.cursor] + 1);
          gold[currentSide] -= fontWidths[buttonB.cursor];
          u.finishAction();
          checkVictory();
          animTimer = 0;

          game.setScreen(this);
        }
        // This runs for any action, so leaving the shop still ends the unit's action and checks
        // for victory.
        u.finishAction();
        checkVictory();
        animTimer = 0;

        buttonA = null;
        buttonB = null;
        return;
      }

      // Browsing a limit entry shows help text: index 0 uses string 42, and any other index uses
      // 44 + index, so index 3 shows string 47.
      if (panel == bodyFont) {
        if ((action == 2) || (action == 3)) {
          String d = null;
          if (index == 0)
            d = lookupString(36 + 6);
          else {
            d = lookupString(44 + index);
          }
          labelBox.showWrappedText(null, d, screenWidth2, labelBox.height);
          labelBox.update();
        }

        return;
      }

      if (panel == settingsDialog) {
        settingsDialog = null;
        bodyFont = null;
        labelBox = null;
        return;
      }

      if (panel == null) {
        return;
      }
      if (panel == null) {
        dragFontA = null;
        dragFontB = null;
        return;
      }

      if (panel == display) {
        if (action == 0) {
          game.setScreen(this);
        }
        return;
      }

      // Action 1 applies the sound choice: list cursor 0 means on, and that value is compared with
      // all three sound flags.
      if (panel == labelFontA) {
        if (action == 1) {
          boolean m1 = Game.soundEnabled[0];
          boolean save = false;
          for (int i = 0; i < 3; i++) {
            boolean m2 = (labelFontB.cursor == 0);

            if (m2 != Game.soundEnabled[i]) {
              Game.soundEnabled[i] = m2;
              save = true;
            }

          }

          // When a flag changed, the flags are packed as bit i per enabled flag into one byte (all
          // three on gives 7) and stored. Storage errors are ignored.
          if (save) {
            try {
              byte[] rms = new byte[1];
              for (int i = 0; i < 3; i++) {
                if (Game.soundEnabled[i]) {
                  int index2 = 0;
                  rms[index2] = (byte) (rms[index2] | 1 << i);
                }
              }

              Game.saveRecord("settings", 0, rms);
            } catch (Exception ignored) {
            }

            // Music changes only when flag 0 flipped: it stops when that flag is off and restarts
            // track 0 when it is on.
            if (m1 != Game.soundEnabled[0]) {
              if (!Game.soundEnabled[0]) {
                Game.stopMusic();
              } else {
                Game.playTrack(0, 0);
              }
            }
          } else {
            labelFontA = null;
            labelFontB = null;
          }
        }
        return;
      }

      // Save menu: an empty slot (itemSlots -1) is written at once. A used slot first opens an
      // overwrite prompt that returns to this list.
      if (panel == fontBold) {
        if (action == 0) {
          int index2 = countLabel.cursor;
          if (itemSlots[index2] == -1) {
            saveState(index2, panel);
          } else {
            fontSmall = createMessage(null, lookupString(22 + 2),
                screenHeight2, -1);
            fontSmall.setKeyEnabled((byte) 0, true);
            fontSmall.setNextScreen(panel);
            game.setScreen(fontSmall);
          }

        } else {
          fontBold = null;
          countLabel = null;
          fontHeader = null;
        }
      } else if (panel == fontNormal) {
        if (action == 0) {
          byte[] working = null;
          try {
            working = Game.loadRecord("save", countLabel.cursor);
          } catch (Exception ignored) {
          }
          if (working != null) {
            fontNormal = null;
            countLabel = null;
            fontHeader = null;
            game.setScreen(this);
            // isLoading is set and the screen repainted before sprites and the level load, so
            // loading is visible while it runs.
            isLoading = true;
            game.repaintNow();
            loadSprites();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                working));
            // Record header: mode, stage and a byte into difficulty; the level is loaded at once
            // so the arrays filled below exist. Then come currentSide, one unused byte, bonusScore
            // and actionIndex.
            mode = in.readByte();
            stage = in.readByte();
            difficulty = in.readByte();
            loadLevel(stage);
            currentSide = in.readByte();
            in.readByte();
            bonusScore = in.readShort();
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
              // inRestore is set only while the event replays, so runEvent can tell a restore
              // apart from normal play.
              inRestore = true;
              runEvent((byte) event);
              inRestore = false;
            }

            // After two setting bytes, each side stores six bytes: bonusY, frameFlags, a short of
            // gold, and the cursor x and y.
            difficulty2 = in.readByte();
            difficulty = in.readByte();
            for (int i = 0; i < difficulty; i++) {
              bonusY[i] = in.readByte();
              frameFlags[i] = in.readByte();
              gold[i] = in.readShort();
              cursorHistory[i][0] = in.readByte();
              cursorHistory[i][1] = in.readByte();
            }
            phase = in.readByte();
            for (int i = 0; i < spawnPoints.length; i++) {
              layoutTable[spawnPoints[i][0]][spawnPoints[i][1]] = in.readByte();
            }
            // grid and unitCounts are rebuilt for the restored side count before prepareSides and
            // before any unit is created.
            grid = new Unit[difficulty][8];
            unitCounts = new int[difficulty];
            prepareSides();
            messages = new Vector();

            // Each unit takes 18 bytes: seven single bytes, the points and position shorts, the
            // target x and y, a byte passed to Unit.create, and two slot counts. Type 10 units add
            // a timer short and an anchor flag byte, for 21 bytes.
            byte unitTotal = in.readByte();
            for (int i = 0; i < unitTotal; i++) {
              byte type = in.readByte();
              byte side = in.readByte();
              byte state = in.readByte();
              byte facing = in.readByte();
              byte hp = in.readByte();
              byte level = in.readByte();
              byte moves = in.readByte();
              short points = in.readShort();
              short posX = in.readShort();
              short posY = in.readShort();
              byte targetX = in.readByte();
              byte targetY = in.readByte();
              Unit u = Unit.create(type, side, posX, posY, in.readByte());
              u.state = state;
              u.points = points;
              // Level and refresh come before hp and moves are assigned, so the saved values are
              // what remain afterwards.
              u.setLevel(level);
              u.facing = facing;
              u.refresh();
              u.hp = hp;
              u.moves = moves;
              u.targetX = targetX;
              u.targetY = targetY;
              for (int j = 0; j < 2; j++) {
                u.slots[j] = in.readByte();
              }
              if (type == 10) {
                u.timer = in.readShort();
                if (in.readByte() == 1) {
                  // A set flag makes this type 10 unit the anchor piece of its owner's side.
                  anchorPieces[u.owner] = u;
                }
              }
            }

            for (int i = 0; i < enemyFlags.length; i++) {
              enemyFlags[i] = in.readByte();
            }
            // A zero byte here means map data follows: two tile coordinates scaled by 24 pixels,
            // so tile (3, 5) moves the layer to (72, 120).
            bannerDirty = in.readByte() != 0;
            hasMap = in.readByte() == 0;
            if (hasMap) {
              mapLayer.moveTo(in.readByte() * 24, in.readByte() * 24);
            }
            in.close();

            // The cursor and view are restored from the current side's saved cursor tile.
            setTile(cursorHistory[currentSide][0], cursorHistory[currentSide][1]);
            centerView(cursorHistory[currentSide][0],
                cursorHistory[currentSide][1]);
            Game.stopMusic();
            if (mode == 0) {
              active2 = true;
            }
            isLoading = false;
            animTimer = 0;
          }
        } else {
          fontNormal = null;
          countLabel = null;
          fontHeader = null;
        }

      } else if (panel == countLabel) {
        if ((action == 2) || (action == 3)) {
          fontHeader.showWrappedText(null, itemLabels[index], screenWidth2, -1);
          if (itemSlots[index] == -1)
            fontHeader.color = 2370117;
          else {
            fontHeader.color = colorPalette[itemSlots[index]];
          }
          fontHeader.update();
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
        if ((labelFontB != null) && (panel != labelFontB)) {
          Game.stopMusic();
        }
        return;
      }

      // New game: clears progress flags, starts at stage 0 in mode 1 and loads sprites and the
      // level while isLoading is set.
      if ((label.equals(commandLabels[0])) || (panel == null)) {
        idleTicks = 0;
        game.setScreen(this);
        enemyFlags = null;
        enemyFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        stage = 0;
        mode = 0;
        frameFlags[1] = 0;
        isLoading = true;
        phase = 1;
        game.repaintNow();
        System.gc();
        loadSprites();
        loadLevel(stage);

        updateStage();
        Game.stopMusic();
        isLoading = false;
        animTimer = 0;
        return;
      }

      // Item use dialog for the unit under the cursor. Only kinds with a positive count are
      // listed; count starts at -1, so count + 1 is the number listed. For example, slots {0, 2}
      // give one entry {1, 2}.
      if (label.equals(lookupString(38))) {
        Unit u = null;
        if ((u = findUnit(cursorX, cursorY, (byte) 0, (byte) -1)) != null) {
          byte[][] temp = new byte[2][2];
          byte count = -1;

          boolean yes = false;
          // The description ends as the name of the last listed item, or a fixed string when the
          // unit holds none.
          String descr = lookupString(40 + 1);
          for (byte i = 0; i < 2; i = (byte) (i + 1)) {
            if (u.slots[i] > 0) {
              descr = itemNames[i];
              count = (byte) (count + 1);
              temp[count][0] = i;
              temp[count][1] = u.slots[i];
              yes = true;
            }
          }

          buttonD = new MenuPanel((byte) 15, 15);
          buttonD.maxWidth = screenHeight2;

          buttonE = new MenuPanel((byte) 20, 2);
          buttonF = new MenuPanel((byte) 17, count + 1);
          buttonG = new MenuPanel((byte) 10, 3);
          buttonG.focusable = true;
          buttonE.selectedSlot = -2;

          // With no items, a placeholder list is used, selectedSlot is -1 and the accept key stays
          // off because yes is false.
          if (count + 1 != 0) {
            buttonF.entries = new byte[count + 1][2];
            System.arraycopy(temp, 0, buttonF.entries, 0, count + 1);
            buttonE.selectedSlot = buttonF.entries[0][0];
            buttonE.itemQuantity = buttonF.entries[0][1];
          } else {
            buttonF.entries = new byte[3][2];
            buttonE.selectedSlot = -1;
            buttonE.itemQuantity = 0;
          }

          buttonG.showWrappedText(null, descr, screenWidth2, screenHeight2
              - buttonE.height - buttonF.height);

          buttonD.addChild(buttonE, 0, 0, 0);
          buttonD.addChild(buttonG, 0, buttonE.height, 0);
          buttonD.addChild(buttonF, 0, screenHeight2, 32);

          // The shiftX offsets move the header and list left by their widths and the description
          // right by its width.
          buttonE.shiftX -= buttonE.width;
          buttonG.shiftX += buttonG.width;
          buttonF.shiftX -= buttonF.width;

          buttonD.busy = true;
          buttonD.setNextScreen(this);
          if (yes) {
            buttonD.setKeyEnabled((byte) 0, true);
          }
          game.setScreen(buttonD);
        }
        return;
      }

      if (label.equals(lookupString(10))) {
        fontBold = buildRecordView(label);
        fontBold.setNextScreen(panel);
        game.setScreen(fontBold);
        return;
      }

      if (label.equals(commandLabels[1])) {
        fontNormal = buildRecordView(label);
        fontNormal.setNextScreen(panel);
        game.setScreen(fontNormal);
        return;
      }

      if (label.equals(commandLabels[2])) {
        labelFontA = new MenuPanel((byte) 15, 15);

        MenuPanel title = new MenuPanel((byte) 10, 0);
        title.showWrappedText(null, label, screenWidth2, -1);
        labelFontA.addChild(title, 0, 0, 16 | 4);
        int height = title.height;

        MenuPanel soundName = new MenuPanel((byte) 10, 8);
        soundName.showWrappedText(null, Game.soundNames[0], contentX, -1);
        labelFontA.addChild(soundName, 0, height, 16 | 4);
        labelFontB = new MenuPanel((byte) 14, 4);
        labelFontB.setItems(dialogLabels, contentX, soundName.height);
        labelFontB.cursor = (Game.soundEnabled[0] ? 0 : 1);

        labelFontA.addChild(labelFontB, centerX, height, 16 | 4);
        labelFontA.focusIndex = 2;
        labelFontA.setNextScreen(panel);
        game.setScreen(labelFontA);
        return;
      }

      // Builds nine entries of the form "text i/9": index 0 uses string 25 and the others use
      // string 20, so entry 3 reads string 20 followed by " 3/9".
      if (label.equals(commandLabels[3])) {
        settingsDialog = new MenuPanel((byte) 15, 15);

        MenuPanel title = new MenuPanel((byte) 10, 0);
        title.showWrappedText(null, label, screenWidth2, -1);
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
        bodyFont = new MenuPanel((byte) 14, 2);
        bodyFont.setItems(limits, screenWidth2, -1);
        labelBox = new MenuPanel((byte) 10, 1);
        // The help text gets the height left after the title, the list and two button rows.
        labelBox.showWrappedText(null, lookupString(36 + 6), screenWidth2,
            screenHeight2 - title.height - bodyFont.height
                - (buttonsSprite.cellHeight << 1));

        int height = title.height + buttonsSprite.cellHeight;

        settingsDialog.addChild(bodyFont, contentX, height, 16 | 1);

        height += bodyFont.height;
        settingsDialog.addChild(labelBox, contentX, height, 16 | 1);

        settingsDialog.addChild(title, 0, 0, 0);
        settingsDialog.setNextScreen(panel);

        settingsDialog.busy = true;
        game.setScreen(settingsDialog);
        return;
      }

      if (label.equals(commandLabels[4])) {
        game.setScreen(this);
        startTextPage(1, 0, 2);
        return;
      }

      if (label.equals(commandLabels[5])) {
        exitDialog = createMessage(null, lookupString(22 + 4), screenHeight2, -1);
        exitDialog.setKeyEnabled((byte) 0, true);
        exitDialog.setNextScreen(panel);
        game.setScreen(exitDialog);
        return;
      }

      if (label.equals(lookupString(11))) {
        Game.playTrack(0, 0);
        showDialog(panel);
        return;
      }

      // Resumes from pause and restarts the active unit's turn.
      if (label.equals(lookupString(16))) {
        isPaused = false;
        beginUnitTurn(activeTrack);
        game.setScreen(this);
        return;
      }

      // Terrain choice dialog. An alive enemy disables key 1. In stage 0, when actionIndex is 45,
      // 52 or 59, the method returns here; otherwise the later label checks still run.
      if ((label.equals(lookupString(14)))
          || (label.endsWith(lookupString(12 + 1)))) {
        detailsDialog = new MenuPanel((byte) 15, 15);

        detailsText = new MenuPanel((byte) 44, 12);
        detailsDialog.maxWidth = screenHeight2;
        detailsDialog.width = detailsText.width;
        detailsText.secondaryColor = 4587528;
        detailsText.color = 4587528;

        detailsDialog.addChild(detailsText, 5, 10, 0);
        detailsDialog.busy = true;
        detailsDialog.setNextScreen(panel);

        detailsDialog.setKeyEnabled((byte) 0, true);
        game.setScreen(detailsDialog);
        if (enemyAlive) {
          detailsDialog.setKeyEnabled((byte) 1, false);
        }

        if (stage == 0) {
          if ((actionIndex == 41 + 4) || (actionIndex == 41 + 11)
              || (actionIndex == 41 + 18)) {
            return;
          }
        }
      }

      // Shop dialog: the header, the item list and the description are stacked and centred
      // vertically. For example, with screenHeight2 300 and part heights 60, 90 and 30, the top
      // offset is 60.
      if (label.equals(lookupString(37))) {
        buttonA = new MenuPanel((byte) 15, 15);
        buttonA.maxWidth = screenHeight2;

        MenuPanel m = new MenuPanel((byte) 10, 3);

        m.showWrappedText(null, lookupString(63 + 56), screenWidth2,
            menuRoot.frames[0].height);
        m.centered = true;
        m.clipDisabled = true;
        buttonC.clipDisabled = true;
        buttonB = new MenuPanel((byte) 12, 3);

        buttonC = new MenuPanel((byte) 10, 1);
        buttonC.focusable = true;
        buttonC.showWrappedText(null, itemNames[0], screenWidth2, 30);
        m.busy = true;
        buttonC.busy = true;
        m.secondaryColor = 7143436;
        m.color = 7143436;

        buttonB.secondaryColor = 4587528;
        buttonB.color = 4587528;

        buttonC.secondaryColor = 2424836;
        buttonC.color = 2424836;

        int height = screenHeight2 - m.height - buttonB.height - buttonC.height;
        height >>= 1;

        buttonA.addChild(m, 0, height, 0);
        buttonA.addChild(buttonB, 0, height + m.height, 0);
        buttonA.addChild(buttonC, 0, height + m.height + buttonB.height, 0);
        buttonC.shiftX += buttonC.width;
        buttonB.shiftX -= buttonB.width;

        buttonA.busy = true;
        buttonA.setNextScreen(this);
        buttonA.setKeyEnabled((byte) 0, true);
        game.setScreen(buttonA);
        return;
      }

      // Ends the active unit's action. At stage 0 with actionIndex 41 the unit's state is reset
      // and progress moves to 42 without a victory check.
      if (label.equals(lookupString(17))) {
        if ((actionIndex == 41) && (stage == 0)) {
          activeTrack.finishAction();
          activeTrack.state = 0;
          actionIndex += 1;
          resetBoard();
          animTimer = 0;
          game.setScreen(this);

          return;
        }
        activeTrack.finishAction();
        resetBoard();
        animTimer = 0;
        game.setScreen(this);
        checkVictory();
        return;
      }

      // Maps stage to an enemyTargets row (1→0, 2→1, 4→2, 7 or 9→3, 10→4), and any other stage is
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

        byte c = enemyTargets[st][enemyKind];
        enemyFlags[c] = 1;
        actionIndex = enemyCosts[c];
        return;
      }

      if (label.equals(lookupString(7))) {
        resetAnimation();
        game.setScreen(this);
        return;
      }

      // Map overview: the title goes on top and the map panel, sized to the height left, is placed
      // at contentX with a vertical offset of half the difference between the title height and one
      // button row.
      if (label.equals(lookupString(7 + 1))) {
        MenuPanel mainPanel = new MenuPanel((byte) 15, 15);

        MenuPanel map = new MenuPanel((byte) 10, 0);
        map.showWrappedText(null, headerText, screenWidth2, -1);
        MenuPanel mapPanel = new MenuPanel((byte) 8, 0);
        mapPanel.setupMap(screenWidth2, screenHeight2 - map.height
            - buttonsSprite.cellHeight, layoutTable, messages);
        mainPanel.addChild(mapPanel, contentX, contentY
            + ((map.height - buttonsSprite.cellHeight) / 2), 3);
        mainPanel.addChild(map, 0, 0, 0);
        mainPanel.setNextScreen(panel);
        mainPanel.busy = true;
        game.setScreen(mainPanel);
        return;
      }

      if (label.equals(lookupString(7 + 2))) {
        display.setKeyEnabled((byte) 0, false);
        display.setNextScreen(panel);
        game.setScreen(display);
      }
      return;
    }

    // Browsing the shop list rewraps the description of the item at index.
    if ((action == 2) || (action == 3)) {
      String descr = null;
      descr = itemNames[index];
      buttonC.showWrappedText(null, descr, screenWidth2, 30);
      buttonC.phase = -1;
      buttonC.update();
    }

    return;
  }

}
