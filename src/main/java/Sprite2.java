/*
 * Groups Sprite frames with a frame sequence, a screen offset and per-tick state, and runs several
 * effect modes on top of them: frame animation, falling or spreading particles, a moving line,
 * bouncing text and a flash. The constructors either load numbered image files or cut cells from
 * one sheet. Factory methods configure text or animated effects. Each update call advances time by
 * 50 and clears active when an effect finishes. drawFrame, drawCurrent and drawAt then render
 * according to mode.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {
    public Sprite[] frames;
    private byte[] sequence;
    private int frameIndex = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean visible = true;
    public int cellWidth;
    public int cellHeight;
    private byte[][] cellData;
    public int yOffset;
    private byte mode = 0; // 0=animation, 2/4=particles, 3=line, 5=text, 6=flash
    /**
     * In animation mode, -1 loops forever, 0 freezes the frame, and a positive value counts the
     * passes left. In text mode, -1 marks the bouncing phase.
     */
    public int repeatCount = -1;
    /**
     * Grows by 50 per update. Animation resets it after each frame step, so there duration is a
     * per-frame time; particle and flash modes compare it with duration as a total lifetime.
     */
    private int elapsed;
    private int duration;
    private int moveX;
    private int moveY;
    /**
     * Added to yOffset every tick. In text mode it rises by one per tick until the bounce.
     */
    private int velocity;
    public boolean active = true;
    private boolean stopAtEnd;
    /**
     * -1 means no shake. drawAt jitters the sprite while the value is above zero, and update
     * counts it down.
     */
    private int shakeTicks = -1;
    private String text;
    private int textStyle;
    private int[][] particlePositions; // Fixed point: <<10
    private short[][] particleVelocities; // Fixed point: <<8
    private int particleColor = 0xFFE000;
    private byte[] particleSizes;
    private boolean[] particleAlive;

    public Sprite2(String prefix, byte count, byte type, byte cellW, byte cellH, boolean fromData) {
        loadFrames(prefix, count, type, cellW, cellH, fromData);
    }

    /**
     * Types 0 and 2 store the cell size and build an identity sequence; type 1 sets neither, so
     * sequence stays null. Any exception during file loading is swallowed and ends the loading
     * loop.
     */
    private void loadFrames(String prefix, byte count, byte type, byte cellW, byte cellH, boolean fromData) {
        frames = new Sprite[count];
        
        if (type == 0) {
            // Load individual frames: prefix0, prefix1, ...
            cellWidth = cellW;
            cellHeight = cellH;
            Sprite[] temp = new Sprite[count];
            try {
                for (int i = 0; i < count; i++) {
                    StringBuffer sb = new StringBuffer(prefix);
                    sb.append(i);
                    temp[i] = new Sprite(sb.toString(), fromData);
                }
            } catch (Exception e) {}
            for (int i = 0; i < count; i++) {
                frames[i] = new Sprite(temp[i], 0);
            }
            sequence = new byte[count];
            // Identity order: sequence position i shows frame i.
            for (byte i = 0; i < count; i++) sequence[i] = i;
        } else if (type == 1) {
            // Load multiple sprite files: prefix0, prefix1, ...
            Sprite[] temp = new Sprite[count];
            try {
                for (int i = 0; i < count; i++) {
                    StringBuffer sb = new StringBuffer(prefix);
                    sb.append(i);
                    temp[i] = new Sprite(sb.toString(), fromData);
                }
            } catch (Exception e) {}
            for (int i = 0; i < count; i++) {
                frames[i] = new Sprite(temp[i], 0);
            }
        } else if (type == 2) {
            // Load from sprite sheet
            cellWidth = cellW;
            cellHeight = cellH;
            
            Sprite[] temp = new Sprite[count];
            Sprite sheet = new Sprite(prefix, fromData);
            
            // Integer division drops partial cells. For example, a 64x32 sheet with 16x16 cells
            // gives 4 columns and 2 rows, cut row by row into up to 8 frames, stopping early once
            // count frames are cut.
            int cols = sheet.width / cellWidth;
            int rows = sheet.height / cellHeight;
            int idx = 0;
            
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols && idx < count; col++) {
                    temp[idx] = new Sprite(sheet, col, row, cellWidth, cellHeight);
                    idx++;
                }
            }
            
            for (int i = 0; i < count; i++) {
                frames[i] = new Sprite(temp[i], 0);
            }
            
            sequence = new byte[count];
            for (byte i = 0; i < count; i++) sequence[i] = i;
        }
    }

    /**
     * Copies only references to frames, sequence and cellData, so the copy shares those arrays
     * with the source. Mode, movement, repeat and text fields are not copied and keep their
     * defaults.
     */
    public Sprite2(Sprite2 other) {
        frames = other.frames;
        sequence = other.sequence;
        frameIndex = other.frameIndex;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        yOffset = other.yOffset;
        visible = other.visible;
        cellWidth = other.cellWidth;
        cellHeight = other.cellHeight;
        duration = other.duration;
        cellData = other.cellData;
    }
    
    /**
     * Frameless instance used by createText, and by createEffect when no base is given.
     */
    private Sprite2(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    private Sprite2() {}

    public final void setFrame(int frame) {
        // Frames at or past the sequence length are ignored. The stored value is a position in the
        // sequence, not a frame number.
        if (frame < sequence.length) {
            frameIndex = (byte) frame;
        }
    }

    public final void setOffset(int x, int y) {
        // The short casts keep only the low 16 bits of each coordinate.
        offsetX = (short) x;
        offsetY = (short) y;
    }

    public final void nextFrame() {
        frameIndex++;
        if (frameIndex >= sequence.length) frameIndex = 0;
    }

    public final void setSequence(byte[] seq) {
        sequence = seq;
        frameIndex = 0;
        elapsed = 0;
    }

    public final void drawCurrent(Graphics g, int x, int y, int anchor) {
        // The anchor argument is replaced by 3, which in MIDP Graphics is HCENTER combined with
        // VCENTER.
        drawFrame(g, sequence[frameIndex], x, y, 3);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        // The particle and line modes draw through drawAt, so frame and anchor go unused for
        // them.
        if (mode == 2 || mode == 4 || mode == 3) {
            drawAt(g, x, y);
        } else if (visible) {
            int drawX = offsetX + x;
            int drawY = offsetY + y;
            frames[frame].paint(g, drawX, drawY, anchor);
        }
    }

    public final void drawTransformed(Graphics g, int frame, int x, int y, byte flip, int anchor) {
        int drawX = offsetX + x;
        int drawY = offsetY + y;
        
        // -1 mirrors the whole frame, -2 rotates it 180 degrees, and any other value draws it
        // unchanged.
        if (flip == -1) {
            g.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, 
                         javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, drawX, drawY, anchor);
        } else if (flip == -2) {
            g.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, 
                         javax.microedition.lcdui.game.Sprite.TRANS_ROT180, drawX, drawY, anchor);
        } else {
            g.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, 
                         javax.microedition.lcdui.game.Sprite.TRANS_NONE, drawX, drawY, anchor);
        }
    }

    /**
     * Flash and line modes draw from offsetX and offsetY alone and ignore x and y. Any exception
     * here is caught and only printed.
     */
    public void drawAt(Graphics g, int x, int y) {
        try {
            if (mode == 2 || mode == 4) {
                // Particle effects
                g.setColor(particleColor);
                for (int i = 0; i < 5; i++) {
                    if (particleAlive[i]) {
                        // The positions are fixed point with 10 fraction bits, so shifting right
                        // by 10 gives whole pixels.
                        g.fillRect((particlePositions[i][0] >> 10) + x + offsetX, 
                                   (particlePositions[i][1] >> 10) + y + offsetY, 
                                   particleSizes[i], particleSizes[i]);
                    }
                }
            } else if (mode == 6) {
                // Flash effect
                if (frameIndex == 0) {
                    g.setColor(0xEFD700);
                } else {
                    g.setColor(0xffffff);
                }
                // With moveX positive, a 30-pixel circle starts at offsetX and a 30-pixel-high bar
                // runs from its centre to the right screen edge. Otherwise, the circle ends at
                // offsetX and the bar runs from x 0 to the circle's centre.
                if (moveX > 0) {
                    int halfW = offsetX + 15;
                    g.fillArc(offsetX, offsetY - 15, 30, 30, 0, 360);
                    g.fillRect(halfW, offsetY - 15, Game.screenWidth - halfW, 30);
                } else {
                    g.fillArc(offsetX - 30, offsetY - 15, 30, 30, 0, 360);
                    g.fillRect(0, offsetY - 15, offsetX - 15, 30);
                }
            } else if (mode == 3) {
                // Short slanted line
                g.setColor(0);
                if (moveX > 0) {
                    g.drawLine(offsetX, offsetY, offsetX + 4, offsetY - 2);
                } else {
                    g.drawLine(offsetX - 4, offsetY - 2, offsetX, offsetY);
                }
            } else if (visible) {
                // Regular sprite rendering
                int drawX = offsetX + x;
                int drawY = offsetY + y;
                
                if (text != null) {
                    // In MIDP, anchor 33 is HCENTER combined with BOTTOM.
                    Game.drawAligned(g, text, drawX, drawY, textStyle, 33);
                } else {
                    if (shakeTicks > 0) {
                        drawX += Game.randomRange(-4, 5);
                        drawY += Game.randomRange(-1, 2);
                    }
                    byte frame = sequence[frameIndex];
                    frames[frame].paint(g, drawX, drawY);
                }
            }
        } catch (Exception e) {
            System.out.println("wore");
        }
    }

    /**
     * The style, x and y arguments are not used, and textStyle is always 1. repeatCount keeps its
     * default of -1, so update starts the bounce with velocity -4.
     */
    public static Sprite2 createText(String text, int x, int y, byte style) {
        int width = Game.glyphTextWidth((byte)1, text);
        int height = Game.glyphHeight((byte)1);
        Sprite2 sprite = new Sprite2(width, height);
        sprite.textStyle = 1;
        sprite.text = text;
        sprite.moveX = 0;
        sprite.velocity = -4;
        sprite.mode = 5;
        return sprite;
    }

    /**
     * repeatCount and frameTime set the passes and the per-frame time (duration), and
     * speedX and speedY become the per-tick movement. Repeats and type go unused. With stopAtEnd
     * set, the effect turns inactive after its last pass.
     */
    public static Sprite2 createEffect(Sprite2 base, int speedX, int speedY, int repeats, int repeatCount, int frameTime, byte type) {
        Sprite2 sprite;
        if (base != null) {
            sprite = new Sprite2(base);
        } else {
            sprite = new Sprite2(0, 0);
        }
        // Forces animation mode even when the base used another mode.
        sprite.mode = 0;
        sprite.repeatCount = repeatCount;
        sprite.duration = frameTime;
        sprite.moveX = speedX;
        sprite.moveY = speedY;
        sprite.velocity = 0;
        sprite.stopAtEnd = true;
        return sprite;
    }

    public void update() {
        if (!active) return;
        
        elapsed += 50;
        // Counts down to -1 and then stops, which matches the "off" value.
        if (shakeTicks >= 0) shakeTicks--;

        switch (mode) {
            case 2: // Particle burst
            case 4: // Particle explode
                // Subtracts 4 from both red and green each tick, leaving blue alone: 0xFFE000
                // becomes 0xFBDC00 after one tick.
                if (mode != 4) particleColor -= 0x40400; // Fade
                for (int i = 0; i < 5; i++) {
                    if (particleAlive[i]) {
                        if (mode == 4) {
                            // Explode outward
                            particlePositions[i][0] += particleVelocities[i][0];
                            particlePositions[i][1] += particleVelocities[i][1];
                            // Dampen velocity
                            if (particleVelocities[i][0] < 0) particleVelocities[i][0] += 256;
                            else if (particleVelocities[i][0] > 0) particleVelocities[i][0] -= 256;
                            if (particleVelocities[i][1] < 0) particleVelocities[i][1] += 256;
                            else if (particleVelocities[i][1] > 0) particleVelocities[i][1] -= 256;
                        } else {
                            // Fall under gravity
                            particlePositions[i][0] += particleVelocities[i][0];
                            particlePositions[i][1] += particleVelocities[i][1];
                            // Gravity adds 256 to the vertical velocity every tick, so falling
                            // particles speed up.
                            particleVelocities[i][1] += 256; // Gravity
                        }
                    }
                }
                if (elapsed >= duration) active = false;
                break;

            case 3: // Line: move only
                // Line mode only moves. It never sets active to false here.
                setOffset(offsetX + moveX, offsetY + moveY);
                return;
                
            case 5: // Text
                // Trace with yOffset 0 and velocity -4. The text rises to -10 and returns to 0 on
                // the ninth tick, then bounces with velocity -2 and then -1. At the last landing,
                // -1/2 truncates to 0, which ends the bounce. After that, 400 more time (8
                // updates) turns the effect inactive.
                if (repeatCount == -1) {
                    setOffset(offsetX + moveX, offsetY);
                    yOffset += velocity;
                    if (yOffset >= 0) {
                        yOffset = 0;
                        velocity = -velocity / 2;
                        if (velocity == 0) {
                            repeatCount = 1;
                            elapsed = 0;
                        }
                    } else {
                        velocity++;
                    }
                } else if (elapsed >= 400) {
                    active = false;
                }
                break;
                
            case 6: // Flash
                // The flash alternates frameIndex between 0 and 1 each tick, which switches the
                // fill color in drawAt.
                frameIndex = (frameIndex + 1) % 2;
                if (elapsed >= duration) active = false;
                break;
                
            default: // Normal animation
                setOffset(offsetX + moveX, offsetY + moveY);
                yOffset += velocity;
                
                // Example: repeatCount 2, three sequence entries and duration 100. The frame steps
                // every second update. Each wrap back to position 0 uses up one pass. After the
                // second wrap, the last position is shown and, with stopAtEnd set, active turns
                // false.
                if (repeatCount != 0 && elapsed >= duration) {
                    nextFrame();
                    // Other modes that reach this default branch animate in a loop without using
                    // up passes.
                    if (mode == 0 && frameIndex == 0) {
                        if (repeatCount > 0) {
                            repeatCount--;
                            if (repeatCount <= 0) {
                                setFrame(sequence.length - 1);
                                if (stopAtEnd) active = false;
                            }
                        }
                    }
                    elapsed = 0;
                }
                break;
        }
    }
}
