/*
 * Runs a turn-based tile battle. Units live in the messages vector and are located through the
 * layout and palette grids. nextTurn saves the leaving side's cursor, advances currentSide and
 * refreshes every unit's state. It then either queues the new side's units for computer play or
 * hands control to the player. planMove fills cells through the unit's markMoves and then scores
 * every reachable tile with scoreMove. Both methods share playerThreatened, targetUnits and the
 * best-move fields. updateStage builds the header message and sets per-stage values such as
 * starting gold, move step and drop speed.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Level extends Strings
{
    public static int BASE_WIDTH = 1024, BASE_HEIGHT = 2048;
    public Sprite2 map, cursor;
    public Sprite[] slots;
    private byte animTimer;
    public int cursorX, cursorY;
    public int mapHeight;
    private boolean active;

    public static String[] introTexts;
    public static String[] hintLabels;
    public static short[] fontWidths;

    /**
     * planMove zeroes this grid and lets the planned unit mark it; only tiles holding a positive
     * value are considered as destinations.
     */
    public byte[][] cells;
    private Unit activeTrack;
    public long timestamp;
    private int frameCounter;
    private long animStart;

    // number of sides taking turns
    private byte difficulty;
    private short bonusScore;
    private boolean bannerActive;
    private boolean bannerDirty;
    private int animIndex;
    private int stage;

    // score bonus per terrain type
    public static final byte[] byteTable;

    private Unit[] anchorPieces;
    /**
     * Indexed by side; entry 0 holds the saved cursor x and entry 1 the saved cursor y, written in
     * nextTurn before the side changes.
     */
    private byte[][] cursorHistory;
    private byte[][] layoutTable;
    public Vector messages;

    public static final byte[] fontDataB;
    private byte[][] paletteTable;
    private int tileSet;
    private int firstUnitTile;

    private byte currentSide;
    private MenuPanel animFont;
    private int actionIndex;
    private int delayFrames;
    public int[] gold;

    public int screenHeight2;
    private int bannerTimer;
    private int bannerOffset;
    private boolean flashDone;
    private String headerText;

    private int difficulty2;
    /**
     * Per side: a value of 1 makes the side player-driven (cursor restored, playerMoveStep,
     * bonusScore counted), while 0 sends it through buildAiQueue.
     */
    private byte[] frameFlags;
    private boolean turnStarted;

    private Unit activeUnit2;
    private int dropSpeed;
    private Vector aiQueue;
    private boolean attackDone;
    private Unit blockingUnit;
    /**
     * Outputs of planMove: the best tile and target found, both reset whenever a better score
     * appears.
     */
    private Unit bestTarget, bestAltTarget;
    private int bestX, bestY;
    private byte[][] spawnPoints;
    private Unit[] targetUnits;
    private boolean playerThreatened;

    private boolean active2;
    private int aiIndex;
    private int[] blinkSteps;
    /**
     * planMove leaves this at 0 when a blocking unit must move first, and at 3 when the chosen
     * move is ready.
     */
    private byte aiPhase;
    private byte mode;

    // AI move priority per unit type, lower moves first
    private static byte[] soundData;

    /**
     * Returns the first matching unit in list order. kind 0 accepts any unit not in state 3, and
     * kind 1 accepts only state 3 units; any other kind finds nothing. A state 1 unit going from
     * (2,2) to (4,2) is found at (4,2), not at (2,2).
     */
    public final Unit unitAt(final int x, final int y, final byte kind, final byte unused)
    {
        final int n = messages.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(messages.elementAt(i));
            int ux;
            int uy;
            // moving units are counted at their destination
            if (u.state == 1)
            {
                ux = u.destX;
                uy = u.destY;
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
            return paletteTable[tileSet][layoutTable[x][y] - 10];
        }
        return paletteTable[tileSet][layoutTable[x][y]];
    }

    /**
     * Restarts the animation at frame 0 with a timer of 8, measuring from the current timestamp.
     */
    private void resetAnimation()
    {
        frameCounter = 0;
        animTimer = 8;
        animStart = timestamp;
    }

    private void nextTurn()
    {
        cursorHistory[currentSide][0] = (byte)cursorX;
        cursorHistory[currentSide][1] = (byte)cursorY;
        // Wraps around the number of sides; with two sides, side 1 is followed by side 0.
        currentSide = (byte)((currentSide + 1) % difficulty);
        if (frameFlags[currentSide] == 1)
        {
            bonusScore++;
        }
        // State 3 units lose one lifetime per turn, except type 9, and expire at zero or below.
        // Every other unit drops back to state 0 and is notified: code 1 when flag bit 0 is set
        // and its effectSide is the new side, code 2 when it belongs to that side.
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            final Unit u = (Unit)(messages.elementAt(i));
            if (u.state == 3)
            {
                if ((u.type != 9) && (--u.lifetime <= 0))
                {
                    u.expire();
                }
            }
            else
            {
                u.state = 0;
                if (((u.flags & 1) != 0) && (u.effectSide == currentSide))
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
        if (frameFlags[currentSide] == 1)
        {
            // A player side gets its cursor back where it left it on its previous turn.
            setTile(cursorHistory[currentSide][0], cursorHistory[currentSide][1]);
        }
        turnStarted = true;
        if (frameFlags[currentSide] == 0)
        {
            buildAiQueue();
        }
        else
        {
            Unit.moveStep = Unit.playerMoveStep;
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
     * one before the first queued unit with a larger soundData value, or with an equal value and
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
                final byte queuedPriority = soundData[queued.type];
                final byte priority = soundData[units[i].type];
                if ((priority < queuedPriority) || ((priority == queuedPriority) && (units[i].health < queued.health)))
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
        // Switching to the AI move step and zeroing aiIndex and aiPhase makes the queue start from
        // its first unit.
        Unit.moveStep = Unit.aiMoveStep;
        aiIndex = 0;
        aiPhase = 0;
    }

    private void planMove(final Unit unit)
    {
        this.activeTrack = unit;
        active = true;
        // The grid must be cleared before markMoves, or reachable tiles from an earlier plan would
        // stay positive.
        fillGrid(cells, 0);
        this.activeTrack.markMoves(cells);
        attackDone = false;
        // Selects team 0 units in any state except 3.
        final Unit[] players = getUnitsMatching(-1, -1, (byte)0);
        if (players.length > 0)
        {
            for (int i = 0; i < players.length; i++)
            {
                // Once set, playerThreatened is never cleared here, so it stays true for every
                // later plan. It is set when findInRange around some team 0 unit returns more than
                // one unit.
                if (!playerThreatened && (players[i].tileY >= 0) && (players[i].findInRange(players[i].tileX, players[i].tileY, 1, 5, (byte)0).length > 1))
                {
                    playerThreatened = true;
                }
            }
        }
        int best = -10000;
        final int width = cells.length;
        for (int x = 0; x < width; x++)
        {
            final int height = cells[x].length;
            for (int y = 0; y < height; y++)
            {
                Unit occupant;
                // A reachable tile is usable when it is empty or holds this unit. While no
                // blocking unit is pending, it is also usable when it holds an idle state 0
                // teammate, who would then be moved out of the way.
                if ((cells[x][y] > 0) && (((occupant = unitAt(x, y, (byte)0, (byte)(-1))) == null) || (occupant == unit)
                        || ((blockingUnit == null) && (occupant.team == unit.team) && (occupant.state == 0))))
                {
                    final Unit[] targets = unit.targetsFrom(x, y, (byte)0);
                    for (int t = 0; t < targets.length; t++)
                    {
                        final int score = scoreMove(unit, x, y, targets[t]);
                        // Only a strictly higher score replaces the best, so on ties the first
                        // tile in x-then-y order wins.
                        if (score > best)
                        {
                            bestAltTarget = null;
                            bestTarget = targets[t];
                            best = score;
                            bestX = x;
                            bestY = y;
                        }
                    }
                    final int score = scoreMove(unit, x, y, null);
                    if (score > best)
                    {
                        bestTarget = null;
                        bestAltTarget = null;
                        best = score;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        blockingUnit = null;
        final Unit occupant = unitAt(bestX, bestY, (byte)0, (byte)(-1));
        // If the winning tile is held by another unit, that unit becomes blockingUnit and aiPhase
        // returns to 0 without moving the planned unit.
        if ((occupant != null) && (occupant != unit))
        {
            // another unit stands on the chosen tile and has to move first
            blockingUnit = occupant;
            aiPhase = 0;
            return;
        }
        setTile(unit.tileX, unit.tileY);
        activeUnit2 = unit;
        aiPhase = 3;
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
            if (!target.inRange(x, y))
            {
                score = unit.damageAgainst(x, y, target) << 1;
            }
            else
            {
                score = unit.damageAgainst(x, y, target) * 3 / 2 - target.damageAgainst(x, y, unit);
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
        else if (unit.health > 30)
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
        int total = score + byteTable[terrainAt(x, y)];
        // weak units prefer tiles far from where they stand
        if (unit.health < 30)
        {
            // With a move range of 5 and a tile 4 steps away, this adds 20*4/4 = 20. Integer
            // division rounds down, and health of exactly 30 gets no bonus.
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / (Unit.moveRanges[unit.type] - 1);
        }
        return total;
    }

    private void setBannerIndex(final int idx)
    {
        animIndex = idx;
        bannerDirty = true;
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
            y = (screenHeight2 >> 1) - h;
        }
        else
        {
            y = screenHeight2 - h;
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
     * Depends only on the unit list: it collects team 0 units with positive power not in state 3.
     * Unlike getUnitsMatching, it keeps units whose tileY is negative.
     */
    private Unit[] getPlayerUnits(final int someIdx, final int targetTeam, final byte targetState)
    {
        final Vector result = new Vector();
        final int n = messages.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(messages.elementAt(i));
            if (((u.state != 3) || (-1 == u.state)) && (u.team == 0) && (u.power > 0))
            {
                result.addElement(u);
            }
        }
        final Unit[] ret = new Unit[result.size()];
        result.copyInto(ret);
        return ret;
    }

    /**
     * targetTeam is compared with each unit's state and targetState with its team. A targetTeam of
     * -1 means any state but 3, and a targetState of -1 means any team. Units with tileY of -1 or
     * below are left out.
     */
    private Unit[] getUnitsMatching(final int someIdx, final int targetTeam, final byte targetState)
    {
        final Vector result = new Vector();
        final int n = messages.size();
        for (int i = 0; i < n; i++)
        {
            final Unit u = (Unit)(messages.elementAt(i));
            if ((((targetTeam == -1) && (u.state != 3)) || (targetTeam == u.state)) && ((targetState == -1) || (u.team == targetState)))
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
    private int countUnits(final int p, final int team, final byte type)
    {
        int count = 0;
        final int cnt = messages.size();
        for (int i = 0; i < cnt; i++)
        {
            final Unit u = (Unit)(messages.elementAt(i));
            if ((((team == -1) && (u.state != 3)) || (team == u.state)) && ((type == -1) || (u.team == type)))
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
    private void drawFogShadow(final Graphics g, final int stripe, final int width)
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

    private void updateStage()
    {
        // Mode 0 also builds the centred header message, shifted left by its own width, and arms
        // the banner at offset -7.
        if (mode == 0)
        {
            bannerTimer = 0;
            active2 = false;
            animFont = createMessage(null, headerText, screenHeight, 2000);
            animFont.setPosition(centerX, centerY, 3);
            animFont.shiftX -= animFont.width;
            animFont.hasArrows = true;
            flashDone = true;
            bannerActive = true;
            bannerOffset = -7;
        }
        switch (stage)
        {
            // The first stage starts side 0 with 20 gold and a move step of 4, and centres and
            // selects the first anchor piece.
            case 0:
                difficulty2 = 0;
                gold[0] = 20;
                Unit.moveStep = 4;
                dropSpeed = 12;
                centreCameraOn(anchorPieces[0].tileX, anchorPieces[0].tileY);
                setTile(anchorPieces[0].tileX, anchorPieces[0].tileY);
                // Each stage clears flashDone, active and actionIndex, overriding the flashDone
                // set for mode 0. Stage values outside 0 to 3 change nothing here.
                flashDone = false;
                active = false;
                actionIndex = 0;
                break;
            case 1:
                startTextPage(43, 3, (byte)3);
                difficulty2 = 1;
                dropSpeed = 12;
                flashDone = false;
                active = false;
                actionIndex = 0;
                break;
            case 2:
                startTextPage(67, 3, (byte)3);
                difficulty2 = 0;
                flashDone = false;
                active = false;
                actionIndex = 0;
                break;
            case 3:
                difficulty2 = 1;
                centreCameraOn(anchorPieces[0].tileX, anchorPieces[0].tileY);
                flashDone = false;
                active = false;
                actionIndex = 0;
                break;
        }
    }
}
