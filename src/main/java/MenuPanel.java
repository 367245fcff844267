/*
 * Implements a general game menu panel whose kind is picked by the byte mode: a title menu,
 * message and list boxes, a scrolling minimap, shop and item views, a left-right spinner, icon
 * lists and a paged container of child panels. The static host Level must be set before
 * construction. A setup method then fills the items, sizes the panel and often overrides mode, and
 * setPosition places it. Each frame the owner calls tick(), which animates, moves the cursor and
 * reports select, cancel and moves through host.handleEvent; render() then repaints only when
 * redraw was set. In mode 15 the panel owns child panels, forwards input to them and paints the
 * ones on the active page.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Strings
{
    /**
     * Index 0 enables the confirm soft key and index 1 the cancel key. processInput accepts select
     * or cancel only while the matching entry is true, and paintContent draws the matching button.
     */
    private boolean[] softKeys = { false, false };
    private int foregroundColor;
    /**
     * padding is 2 on screens taller than 143 pixels and 1 otherwise. spacing is set from it in
     * the same initializer as padding * 2 + 1, which gives 5 or 3.
     */
    private static int padding;
    private static int spacing = ((padding = Game.screenHeight > 143 ? 2 : 1) << 1) + 1;
    /**
     * Phase 2 is the interactive state and phase 0 slides the panel toward its target. Phase 1
     * turns into 3 on the next tick, and at 3 both processInput and paintContent return at once.
     */
    public byte phase;
    /**
     * Number of ticks between toggles of blinkFrame while animated is set.
     */
    private short blinkInterval;
    /**
     * Shared by every panel: the level supplies sprites and layout sizes, and it receives events
     * through handleEvent.
     */
    public static Level host;
    private String[] items;
    private Sprite[] itemIcons;
    private int targetX;
    private int targetY;
    public int width;
    public int height;
    private int itemHeight;
    private Font font;
    /**
     * Selected index. In mode 0 the selection is kept in itemCount instead.
     */
    public int cursor;
    private int itemCount;
    private int blinkFrame;
    private int blinkCounter;
    private int drawX;
    private int drawY;
    public byte mode;
    private int styleFlags;
    /**
     * redraw gates paintContent. forceRedraw also makes it repaint the host first when this panel
     * is the current screen.
     */
    private boolean redraw;
    private boolean forceRedraw;
    private int rowHeight;
    private int textYOffset;
    private byte iconIndex;
    /**
     * Index of the first visible row or column. Circular lists keep it in the range 0 to itemCount
     * - 1.
     */
    private int scrollOffset;
    private int visibleCount;
    private int sideMargin;
    /**
     * Pixel offset of a scroll still in progress. Rows are drawn displaced by it, and it decays
     * back to 0 over later ticks.
     */
    private int scrollVelocity;
    private String[] titleLines;
    /**
     * -1 disables the timed switch to nextScreen. Otherwise it drops by 50 each tick, and the
     * screen changes once it reaches 0 or below.
     */
    public int countdown;
    /**
     * When set, processInput runs the blinkFrame timer.
     */
    private boolean animated;
    private int slideSteps;
    private Unit cursorUnit;
    private boolean clearKeysAfterSlide;
    public Strings nextScreen;
    private int topInset;
    private Sprite2 optionLabels;
    private Sprite background;
    /**
     * Passed with a total of 5 to Level.blendColor. update sets it to 4, and each tick lowers it
     * by one unless the mode 10 countdown is raising it.
     */
    private int fadeLevel;
    private boolean scrollable;
    private Vector children;
    /**
     * Index of the focused child in a container, or -1 when none has focus.
     */
    public int focusIndex;
    public boolean focusable;
    /**
     * busy stops container focus moves and message countdowns. In mode 15 it also hands input to
     * every child at once.
     */
    public boolean busy;
    private int scrollTileX;
    private int scrollTileY;
    private int visibleTilesX;
    private int visibleTilesY;
    private Vector sprites;
    private int mapTilesX;
    private int mapTilesY;
    public int gradientColor;
    public int panelColor;
    /**
     * activePage is the container page now shown. lastPage is one past the last page that was cut
     * short by addChild.
     */
    private int activePage;
    private int lastPage;
    /**
     * Heights of up to five container pages. addChild shrinks a page where a child crosses its
     * end.
     */
    private int[] pageHeights;
    public int firstPageHeight;
    private int fixedX;
    private int dragOffset;
    private int dragTarget;
    private int slideOffset;
    public boolean hasArrows;
    /**
     * Horizontal offset added while drawing. processInput eases it back toward 0 by 30 pixels per
     * tick, for example 70, 40, 10, 0.
     */
    public int shiftX = 0;
    public byte[][] gridCells;
    public byte selectedSlot;
    public byte itemQuantity;
    public boolean clipDisabled;
    private byte blinkPhase;
    public byte anchor;
    private int accentColor = 16444453;
    private Sprite cursorIcon;
    private Sprite[] iconPair = new Sprite[2];

    /**
     * Forces a full repaint: it clears the mode 24 slide, restarts the fade at 4, marks both
     * redraw flags and asks the host to refresh. Children of a container are updated the same way,
     * but their forceRedraw is cleared again afterwards.
     */
    public final void update()
    {
        slideOffset = 0;
        fadeLevel = 4;
        redraw = true;
        forceRedraw = true;
        if(host != null)
        {
            host.refresh();
        }
        if(mode == 15)
        {
            for(int i = 0; i < children.size(); i++)
            {
                MenuPanel child;
                (child = (MenuPanel) children.elementAt(i)).update();
                child.forceRedraw = false;
            }
        }
    }

    public final void setKeyEnabled(byte key, boolean enabled)
    {
        softKeys[key] = enabled;
    }

    /**
     * A non-null screen also enables the cancel key, which then switches to that screen. Null
     * disables cancel.
     */
    public final void setNextScreen(Strings screen)
    {
        nextScreen = screen;
        softKeys[1] = screen != null;
    }

    /**
     * Sets defaults, then the size and row layout for the given mode. Modes 5, 12, 13, 15, 17, 20,
     * 24 and 44 read host, so host must be set first. In mode 17, flags is both styleFlags and the
     * item count.
     */
    public MenuPanel(byte mode_, int flags)
    {
        foregroundColor = 13553358;
        phase = 2;
        blinkInterval = 3;
        font = Game.boldFont;
        redraw = false;
        forceRedraw = false;
        iconIndex = -1;
        countdown = -1;
        animated = true;
        clearKeysAfterSlide = true;
        scrollable = false;
        focusIndex = -1;
        gradientColor = 131;
        panelColor = 131;
        fixedX = -1;
        mode = mode_;
        styleFlags = flags;

        switch(mode_)
        {
            case 0:
            case 11:
                softKeys[0] = true;
                softKeys[1] = true;
                break;
            case 5:
                animated = false;
                // Height is 30 plus padding, two spacings and the bold baseline. On a tall screen
                // that is 30 + 2 + 5 + 5 plus the baseline.
                height = 30 + padding + spacing;
                height += spacing + Game.boldBaseline;
                // The unit under the host cursor provides the initial cursor value, its type.
                cursorUnit = host.unitAt(host.cursorX, host.cursorY, (byte)0, (byte)-1);
                cursor = cursorUnit.type;
                width = host.viewWidth;
                break;
            case 7:
                gradientColor = 131;
                panelColor = 0;
                break;
            case 8:
                blinkInterval = 8;
                softKeys[0] = true;
                break;
            case 12:
            {
                cursorIcon = host.xiaoshouFrame;
                animated = false;
                focusable = true;
                rowHeight = Game.lineHeight - Game.boldBaseline;
                width = host.viewWidth;
                // With spacing 5 this is 116. Another 5 is added when flags has bit 2 clear, which
                // leaves room for the bottom border.
                height = 96 + 2 * spacing + 10;
                if((flags & 2) == 0)
                {
                    height += 5;
                }
                itemCount = 2;
                // The list gets the height left after two arrow cells, one spacing and 10 pixels.
                // Rows are at least 35 pixels, and at most two fit. Example with height 121,
                // 10-pixel arrow cells and spacing 5: 121 - 20 - 5 - 10 = 86, and 86 / 35 = 2 rows
                // of 43 pixels with topInset 0.
                int availableHeight = height - (host.arrowSprite.cellHeight << 1) - spacing - 10;
                visibleCount = availableHeight / 35;
                if(visibleCount > itemCount)
                {
                    visibleCount = itemCount;
                }
                itemHeight = availableHeight / visibleCount;
                topInset = (availableHeight - itemHeight * visibleCount) / 2;
                phase = 2;
                break;
            }
            case 13:
            case 20:
                animated = false;
                // Height is one icon cell plus spacing.
                height = host.iconSprite.cellHeight;
                height += spacing;
                cursor = 0;
                width = host.viewWidth;
                break;
            case 15:
                // For a container, firstPageHeight is the height of the first page: the view height minus
                // the header strip.
                firstPageHeight = host.viewHeight - host.buttonsSprite.cellHeight;
                animated = true;
                break;
            case 17:
            {
                animated = false;
                focusable = true;
                rowHeight = Game.lineHeight - Game.boldBaseline;
                width = host.viewWidth;
                height = 32 + spacing;
                height += 5;
                itemCount = flags;
                // Columns share the width left after both arrow cells and 16 pixels, at least 35
                // pixels each and at least one column. Example with width 240, 12-pixel arrows and
                // 3 items: 200 pixels, capped to 3 columns of 66, with topInset (200 - 198) / 2 =
                // 1 used as the left offset.
                int available = width - (host.arrowSprite.cellWidth << 1);
                available -= 16;
                visibleCount = available / 35;
                if(visibleCount > itemCount)
                {
                    visibleCount = itemCount;
                }
                if(visibleCount == 0)
                {
                    visibleCount = 1;
                }
                itemHeight = available / visibleCount;
                topInset = (available - itemHeight * visibleCount) / 2;
                phase = 2;
                break;
            }
            case 24:
                softKeys[0] = true;
                softKeys[1] = true;
                iconPair[0] = host.backgroundA;
                iconPair[1] = host.backgroundB;
                break;
            case 44:
            {
                cursorIcon = host.xiaoshouFrame;
                animated = false;
                focusable = true;
                rowHeight = Game.lineHeight - Game.boldBaseline;
                // Sized for the cursor icon beside the sample text width and three bold lines.
                // Example with a 16-pixel font and spacing 5: height 53, and 53 / 19 = 2 rows of
                // 26 pixels.
                width = cursorIcon.width + Game.sampleWidth + spacing;
                height = Game.boldFont.getHeight() * 3 + spacing;
                cursorUnit = host.unitAt(host.cursorX, host.cursorY, (byte)0, (byte)-1);
                // One row per attack type of the unit under the host cursor.
                itemCount = cursorUnit.attackTypes.length;
                int available = height;
                visibleCount = available / (Game.boldFont.getHeight() + 3);
                if(visibleCount > itemCount)
                {
                    visibleCount = itemCount;
                }
                itemHeight = available / visibleCount;
                topInset = (available - itemHeight * visibleCount) / 2;
                phase = 2;
                break;
            }
            default:
                break;
        }
        redraw = true;
    }

    /**
     * Adds a child to this container, places it with setPosition in container coordinates and
     * updates the page table. The first call builds pageHeights from firstPageHeight, so
     * firstPageHeight must be set beforehand, as the mode 15 constructor does.
     */
    public final void addChild(MenuPanel child, int x, int y, int align)
    {
        if(children == null)
        {
            children = new Vector();
        }
        // Page 0 gets the full firstPageHeight. Every later page loses the header cell height because a
        // header strip covers its top. For example, with firstPageHeight 200 and a 20-pixel header, the
        // pages are 200, 180, 180, 180, 180.
        if(pageHeights == null)
        {
            pageHeights = new int[5];
            for(int i = 0; i < 5; i++)
            {
                pageHeights[i] = firstPageHeight;
                if(i > 0)
                {
                    pageHeights[i] -= host.buttonsSprite.cellHeight;
                }
            }
        }
        // setPosition resolves the alignment, so targetY is the child's top edge measured down
        // through all the pages.
        child.setPosition(x, y, align);
        int position = child.targetY;
        // pageHeights holds page heights, not widths. The loop subtracts each full page height
        // from the child's y to find which page the child starts on, checking at most 5 pages.
        int page = 0;
        while(page < 5)
        {
            if(position >= pageHeights[page])
            {
                position -= pageHeights[page];
                page++;
                continue;
            }
            // a child that does not fit ends its page
            if(position + child.height > pageHeights[page])
            {
                // Example with pages 200 and 180: a child at y 190 that is 30 high overflows page
                // 0. Page 0 shrinks to 190, so painting page 1 covers y 190 to 370 and starts with
                // this child, and lastPage becomes 1.
                pageHeights[page] = position;
                // lastPage counts the pages that were cut short. Rendering in mode 15 draws the
                // lower cover and the down arrow only while activePage is below it.
                if(page + 1 > lastPage)
                {
                    lastPage = page + 1;
                }
            }
            break;
        }
        // Children lose both soft keys, so they neither take confirm or cancel nor draw buttons.
        // The container reports select for the focused child.
        child.softKeys[0] = false;
        child.softKeys[1] = false;
        children.addElement(child);
    }

    /**
     * Turns the panel into a borderless minimap of data, whose outer index is the tile column. The
     * 4-pixel margin matches where mode 8 painting starts its tiles. Example with 8-pixel tiles,
     * 40 columns and 240 pixels available: 328 is too wide, so (240 - 8) / 8 = 29 columns show and
     * width becomes 240. The sprites vector is only tested for null to decide whether units are
     * drawn.
     */
    public final void setupMap(int availableWidth, int availableHeight, byte[][] data, Vector sprites)
    {
        styleFlags = 15;
        this.sprites = sprites;
        blinkInterval = 8;
        softKeys[0] = true;
        animated = true;
        mapTilesX = data.length;
        mapTilesY = data[0].length;
        // mapTilesX counts the horizontal tiles and mapTilesY the vertical ones, with a 4-pixel margin
        // on each side. When the map is larger than the space given, only whole tiles that fit are
        // shown, and the panel shrinks to them.
        width = mapTilesX * host.minimapTiles[0].width + 8;
        height = mapTilesY * host.minimapTiles[0].height + 8;
        if(width > availableWidth)
        {
            int tileWidth = host.minimapTiles[0].width;
            visibleTilesX = (availableWidth - 8) / tileWidth;
            width = tileWidth * visibleTilesX + 8;
        }
        else
        {
            visibleTilesX = mapTilesX;
        }
        if(height > availableHeight)
        {
            int tileHeight = host.minimapTiles[0].height;
            visibleTilesY = (availableHeight - 8) / tileHeight;
            height = tileHeight * visibleTilesY + 8;
        }
        else
        {
            visibleTilesY = mapTilesY;
        }
        mode = 8;
    }

    /**
     * Sets the top-left corner from an anchor point. Bit 1 centres horizontally, otherwise bit 8
     * right-aligns; bit 2 centres vertically, otherwise bit 32 bottom-aligns. Width and height
     * must already be set. drawX and drawY jump there too. Example: width 100, height 40, point
     * (120, 160) and align 33 give (70, 120).
     */
    public final void setPosition(int x, int y, int align)
    {
        targetX = x;
        targetY = y;
        if((align & 1) != 0)
        {
            targetX -= width >> 1;
        }
        else if((align & 8) != 0)
        {
            targetX -= width;
        }
        if((align & 2) != 0)
        {
            targetY -= height >> 1;
        }
        else if((align & 32) != 0)
        {
            targetY -= height;
        }
        drawX = targetX;
        drawY = targetY;
    }

    /**
     * Shows message as a text box. The text wraps to maxWidth less sideMargin and 16 pixels of
     * side insets and is laid out as a list without a title. Mode 7 is set after layoutList
     * because layoutList sets mode 10. scrollable is cleared, so no scroll bar is drawn, but the
     * keys still scroll the text. styleFlags 14 keeps only the top border.
     */
    public final void showMessage(String message, int maxWidth, int maxHeight, byte anchor)
    {
        iconIndex = -1;
        styleFlags = 14;
        items = Strings.wrapText(message, maxWidth - sideMargin - 16, Game.boldFont, false);
        layoutList(null, items, maxWidth, maxHeight);
        scrollable = false;
        mode = 7;
    }

    /**
     * This lays out a list with optional title lines. visibleCount is the number of whole rows
     * fitting the space left after borders and title, minus 2 pixels. For example, height 100 with
     * all borders and lineHeight 20 gives avail 90, (90 - 2) / 20 = 4 rows, and topInset (90 -
     * 80) / 2 = 5.
     */
    private void layoutList(String title, String[] items, int width, int height)
    {
        animated = false;
        this.width = width;
        this.height = height;
        itemCount = items.length;
        cursor = 0;
        scrollOffset = 0;
        scrollVelocity = 0;
        scrollable = false;
        int wrapWidth = width - sideMargin - 16;
        titleLines = null;
        if(title != null)
        {
            titleLines = Strings.wrapText(title, wrapWidth, Game.boldFont, false);
        }
        this.items = items;
        itemHeight = Game.lineHeight;
        rowHeight = Game.lineHeight - Game.boldBaseline;
        textYOffset = rowHeight / 2;
        int avail;
        // A height of 0 or less measures rows against the full screen height.
        if(height <= 0)
        {
            avail = screenHeight;
        }
        else
        {
            avail = height;
        }
        if((styleFlags & 1) == 0)
        {
            avail -= 5;
        }
        if((styleFlags & 2) == 0)
        {
            avail -= 5;
        }
        if(title != null)
        {
            avail -= titleLines.length * itemHeight;
        }
        visibleCount = (avail - 2) / itemHeight;
        if(visibleCount > this.items.length)
        {
            visibleCount = this.items.length;
        }
        else if(visibleCount < this.items.length)
        {
            // Only lists with more items than rows scroll. The flag adds the scroll bar when
            // painting and narrows the rows.
            scrollable = true;
        }
        // a negative height sizes the panel to its content
        if(height < 0)
        {
            this.height = 0;
            if(titleLines != null)
            {
                this.height = titleLines.length * itemHeight;
            }
            // Example with three items, no title, lineHeight 20 and both top and bottom borders:
            // 60 + 5 + 5 + 2 = 72 pixels, with the rows starting 1 pixel down.
            this.height += visibleCount * itemHeight;
            if((styleFlags & 1) == 0)
            {
                this.height += 5;
            }
            if((styleFlags & 2) == 0)
            {
                this.height += 5;
            }
            this.height += 2;
            topInset = 1;
        }
        else
        {
            topInset = (avail - visibleCount * itemHeight) / 2;
        }
        // Callers that need mode 7 or another mode set it after this call.
        mode = 10;
        phase = 2;
    }

    /**
     * Wraps text to wrapWidth less sideMargin and 8 pixels for each side inset that styleFlags
     * keeps, then lays it out under the title. Example with wrapWidth 200, sideMargin 0 and both
     * side borders: lines of up to 184 pixels.
     */
    public final void showWrappedText(String title, String text, int wrapWidth, int height)
    {
        int w = wrapWidth - sideMargin;
        if((styleFlags & 4) == 0)
        {
            w -= 8;
        }
        if((styleFlags & 8) == 0)
        {
            w -= 8;
        }
        items = Strings.wrapText(text, w, Game.boldFont, false);
        layoutList(title, items, wrapWidth, height);
        // rewrap leaving room for the scroll bar
        if(scrollable)
        {
            // The second layout starts again at row 0 with the narrower lines.
            items = Strings.wrapText(text, w - host.scrollArrowSprite.cellWidth, Game.boldFont, false);
            layoutList(title, items, wrapWidth, height);
        }
    }

    /**
     * Makes a one-line spinner in mode 14 that shows strings[cursor] between two arrows. The width
     * fits the widest string plus 16 pixels and two arrow cells, but is not less than maxWidth. A
     * negative height becomes the larger of lineHeight and the arrow cell height, plus 5 for each
     * top or bottom border kept; lineHeight 20 with both borders gives 30.
     */
    public final void setItems(String[] strings, int maxWidth, int height)
    {
        items = strings;
        itemCount = items.length;
        focusable = true;
        animated = false;
        this.height = height;
        int localWidth = 0;
        for(int i = 0; i < items.length; i++)
        {
            int w;
            if((w = Game.boldFont.stringWidth(items[i])) > localWidth)
            {
                localWidth = w;
            }
        }
        width = localWidth + 16 + (host.arrowSprite.cellWidth << 1);
        if(width < maxWidth)
        {
            width = maxWidth;
        }
        if(this.height < 0)
        {
            this.height = Game.lineHeight;
            if(host.arrowSprite.cellHeight > this.height)
            {
                this.height = host.arrowSprite.cellHeight;
            }
            if((styleFlags & 1) == 0)
            {
                this.height += 5;
            }
            if((styleFlags & 2) == 0)
            {
                this.height += 5;
            }
        }
        mode = 14;
        phase = 2;
    }

    /**
     * Lays out a 100-pixel-wide vertical icon list in mode 24, with 20-pixel rows and 16 extra
     * pixels, so 3 items give height 76. Align 20 has none of the bits setPosition tests, so x and
     * y become the top-left corner.
     */
    public final void setIconItems(String[] strings, Sprite[] sprites, int x, int y, int anchor)
    {
        items = strings;
        itemCount = items.length;
        itemIcons = sprites;
        itemHeight = 20;
        width = 100;
        height = itemHeight * items.length + 16;
        mode = 24;
        setPosition(x, y, 20);
    }

    /**
     * Prepares the borderless mode 0 title screen. background paints the logo frame, and
     * optionLabels draws the frame chosen by itemCount. Mode 0 input cycles itemCount from 0 to 5
     * and selects items[itemCount], so items needs six entries.
     */
    public final void setupTitleMenu(String[] items, int maxWidth, int height)
    {
        this.items = items;
        styleFlags = 15;
        optionLabels = new Sprite2(host.wenziSprite);
        background = host.logoFrame;
        optionLabels.visible = true;
        width = maxWidth;
        this.height = height;
    }

    /**
     * Steps from focusIndex in the given direction through the children, wrapping at both ends,
     * until it reaches a focusable child. Stepping forward from -1 past the last child returns -1
     * instead of wrapping. Example with three children where only 0 and 2 are focusable: from 0,
     * +1 passes over 1 to reach 2, and from 2, +1 wraps to 0.
     */
    private int nextFocusable(int direction)
    {
        int currentIndex;
        int orig = currentIndex = focusIndex;
        int childCount = children.size();
        do
        {
            if((currentIndex += direction) < 0)
            {
                currentIndex = childCount - 1;
            }
            else if(currentIndex >= children.size())
            {
                if(orig < 0)
                {
                    return -1;
                }
                currentIndex = 0;
            }
        } while(!((MenuPanel) children.elementAt(currentIndex)).focusable);
        return currentIndex;
    }

    /**
     * Per-frame entry point for a top-level panel, which is treated as focused.
     */
    public final void tick() throws IOException
    {
        processInput(true);
    }

    /**
     * Runs one frame for this panel. It updates the fade and blink timers, then handles the mode's
     * keys and cancel when focused and interactive, then runs the blink, shift and phase 0 slide
     * animations. The argument lets a container tick unfocused children for animation only. Paths
     * that report select or cancel return early and skip the animation steps for that frame.
     */
    private void processInput(boolean isFocused) throws IOException
    {
        if(phase == 3)
        {
            return;
        }
        // In mode 10 the last five countdown ticks, from 250 down to 50, raise fadeLevel by one
        // each. Otherwise fadeLevel falls back toward 0 by one step per tick.
        if(mode == 10 && countdown > 0 && countdown <= 250)
        {
            fadeLevel++;
            redraw = true;
        }
        else if(fadeLevel > 0)
        {
            fadeLevel--;
            redraw = true;
        }
        // These modes toggle blinkPhase between 0 and 1 each tick. Mode 14 painting uses it to
        // nudge its arrows inward by a pixel.
        if(mode == 14 || mode == 12 || mode == 44)
        {
            if(blinkPhase > 121)
            {
                blinkPhase = 0;
            }
            blinkPhase = (byte)(++blinkPhase % 2);
            redraw = true;
        }
        if(isFocused && phase == 2)
        {
            boolean selectPressed = false;
            // Confirm or key 16 counts as select only while softKeys[0] is set. Both keys are
            // released after being consumed.
            if(softKeys[0] && (game.consumePressed(Level.confirmKey) || game.consumePressed(16)))
            {
                selectPressed = true;
                game.releaseKey(Level.confirmKey);
                game.releaseKey(16);
            }
            switch(mode)
            {
                case 0:
                    redraw = true;
                    // Keys 4 and 8 step the title option through 0 to 5 with wrap-around, and the
                    // option is kept in itemCount.
                    if(game.consumePressed(4))
                    {
                        itemCount--;
                        if(itemCount < 0)
                        {
                            itemCount = 5;
                        }
                    }
                    else if(game.consumePressed(8))
                    {
                        itemCount++;
                        if(itemCount >= 6)
                        {
                            itemCount = 0;
                        }
                    }
                    if(selectPressed)
                    {
                        host.handleEvent(this, itemCount, items[itemCount], (byte)0);
                        return;
                    }
                    break;

                case 3:
                case 17:
                    if(itemCount == 0)
                    {
                        break;
                    }
                    // The scroll offset halves each tick and stops once it is below 2: 35, 18, 9,
                    // 5, 3, 2, 1, 0.
                    if(scrollVelocity != 0)
                    {
                        if(Math.abs(scrollVelocity) < 2)
                        {
                            scrollVelocity = 0;
                        }
                        else
                        {
                            scrollVelocity -= scrollVelocity / 2;
                        }
                        redraw = true;
                    }
                    if(selectPressed)
                    {
                        host.handleEvent(this, cursor, items[cursor], (byte)0);
                        return;
                    }
                    // These lists are circular. Rows are drawn modulo itemCount, so the window can
                    // run past the last item. A cursor below scrollOffset is first raised by
                    // itemCount into the window's range. Example with 5 items, 2 shown,
                    // scrollOffset 4 and cursor 0: the cursor counts as 5, so up gives 4 without
                    // scrolling, and down gives 6, which scrolls to offset 0 and leaves cursor 1.
                    if(game.consumePressed(4))
                    {
                        if(cursor < scrollOffset)
                        {
                            cursor += itemCount;
                        }
                        cursor--;
                        if(cursor < scrollOffset)
                        {
                            if(cursor < 0)
                            {
                                cursor += itemCount;
                            }
                            scrollOffset = cursor;
                            scrollVelocity = -itemHeight;
                        }
                        cursor %= itemCount;
                        // Byte 2 reports a move to a lower index and byte 3 a move to a higher
                        // one. Select sends 0 and cancel sends 1.
                        host.handleEvent(this, cursor, null, (byte)2);
                        redraw = true;
                        game.clearKeys();
                    }
                    else if(game.consumePressed(8))
                    {
                        if(cursor < scrollOffset)
                        {
                            cursor += itemCount;
                        }
                        cursor++;
                        if(cursor >= scrollOffset + visibleCount)
                        {
                            scrollVelocity = itemHeight;
                            scrollOffset = (scrollOffset + 1) % itemCount;
                        }
                        cursor %= itemCount;
                        host.handleEvent(this, cursor, null, (byte)3);
                        redraw = true;
                        game.clearKeys();
                    }
                    break;

                case 7:
                case 10:
                case 11:
                    if(busy)
                    {
                        break;
                    }
                    // With a countdown armed, each tick takes 50 off. Once it is 0 or less, every
                    // later tick asks game to show nextScreen. A countdown of 1000 lasts 20 ticks.
                    if(countdown != -1)
                    {
                        if(countdown > 0)
                        {
                            countdown -= 50;
                        }
                        else
                        {
                            game.setScreen(nextScreen);
                        }
                    }
                    // Modes 7, 10 and 11 ease scrolling linearly by itemHeight / 3 + 1 per tick;
                    // with 20-pixel rows that is 20, 13, 6, 0. Keys are ignored until the scroll
                    // settles.
                    if(scrollVelocity > 0)
                    {
                        scrollVelocity -= itemHeight / 3 + 1;
                        if(scrollVelocity < 0)
                        {
                            scrollVelocity = 0;
                        }
                        redraw = true;
                    }
                    else if(scrollVelocity < 0)
                    {
                        scrollVelocity += itemHeight / 3 + 1;
                        if(scrollVelocity > 0)
                        {
                            scrollVelocity = 0;
                        }
                        redraw = true;
                    }
                    if(scrollVelocity != 0)
                    {
                        break;
                    }
                    if((mode == 11 || mode == 10) && selectPressed)
                    {
                        host.handleEvent(this, cursor, items[cursor], (byte)0);
                        return;
                    }
                    if(mode != 7 && game.consumePressed(1))
                    {
                        // Mode 7 ignores key 1. Mode 11 moves a highlighted cursor and wraps from
                        // the first row to the last, showing the final page. Mode 10 only scrolls
                        // the text up.
                        if(mode == 11)
                        {
                            cursor--;
                            if(cursor < 0)
                            {
                                cursor = itemCount - 1;
                                scrollOffset = itemCount - visibleCount;
                                if(mode == 3)
                                {
                                    scrollOffset = cursor;
                                }
                            }
                            else if(cursor < scrollOffset)
                            {
                                scrollVelocity = -itemHeight;
                                scrollOffset--;
                            }
                            host.handleEvent(this, cursor, null, (byte)2);
                            redraw = true;
                        }
                        else if(scrollOffset > 0)
                        {
                            scrollVelocity = -itemHeight;
                            scrollOffset--;
                            redraw = true;
                        }
                        game.clearKeys();
                    }
                    // Mode 7 also pages down with cancel or key 16. Once its text is at the end,
                    // that press reports byte 0 through handleEvent and returns.
                    if(game.consumePressed(2) || mode == 7 && (game.consumePressed(Level.cancelKey) || game.consumePressed(16)))
                    {
                        if(mode == 11)
                        {
                            cursor++;
                            if(cursor >= itemCount)
                            {
                                cursor = 0;
                                scrollOffset = 0;
                            }
                            else if(cursor >= scrollOffset + visibleCount)
                            {
                                scrollVelocity = itemHeight;
                                scrollOffset++;
                            }
                            host.handleEvent(this, cursor, null, (byte)3);
                            redraw = true;
                        }
                        else if(scrollOffset + visibleCount < items.length)
                        {
                            scrollVelocity = itemHeight;
                            scrollOffset++;
                            redraw = true;
                        }
                        else if(mode == 7)
                        {
                            host.handleEvent(this, 0, null, (byte)0);
                            return;
                        }
                        game.clearKeys();
                    }
                    // Key 32 in mode 7 dismisses this message and, while the host's slidePhase is
                    // 1, also skips the remaining queued messages.
                    if(mode == 7 && game.consumePressed(32) && host.slidePhase == 1)
                    {
                        host.handleEvent(this, 0, null, (byte)0);
                        host.finishSlide();
                        game.clearKeys();
                    }
                    break;

                case 8:
                    // Map panning is clamped so the view never moves past the map edges. scrollTileY
                    // moves with keys 1 and 2, and scrollTileX with keys 4 and 8.
                    if(game.consumePressed(1))
                    {
                        if(scrollTileY > 0)
                        {
                            scrollTileY--;
                            redraw = true;
                        }
                    }
                    else if(game.consumePressed(2) && scrollTileY + visibleTilesY < mapTilesY)
                    {
                        scrollTileY++;
                        redraw = true;
                    }
                    if(game.consumePressed(4))
                    {
                        if(scrollTileX > 0)
                        {
                            scrollTileX--;
                            redraw = true;
                        }
                    }
                    else if(game.consumePressed(8) && scrollTileX + visibleTilesX < mapTilesX)
                    {
                        scrollTileX++;
                        redraw = true;
                    }
                    break;

                case 12:
                case 44:
                    if(itemCount == 0)
                    {
                        break;
                    }
                    if(scrollVelocity != 0)
                    {
                        if(Math.abs(scrollVelocity) < 2)
                        {
                            scrollVelocity = 0;
                        }
                        else
                        {
                            scrollVelocity -= scrollVelocity / 2;
                        }
                        redraw = true;
                    }
                    if(selectPressed)
                    {
                        host.handleEvent(this, cursor, items[cursor], (byte)0);
                        return;
                    }
                    // Same circular list logic as modes 3 and 17, but driven by keys 1 and 2
                    // instead of 4 and 8.
                    if(game.consumePressed(1))
                    {
                        if(cursor < scrollOffset)
                        {
                            cursor += itemCount;
                        }
                        cursor--;
                        if(cursor < scrollOffset)
                        {
                            if(cursor < 0)
                            {
                                cursor += itemCount;
                            }
                            scrollOffset = cursor;
                            scrollVelocity = -itemHeight;
                        }
                        cursor %= itemCount;
                        host.handleEvent(this, cursor, null, (byte)2);
                        redraw = true;
                        game.clearKeys();
                    }
                    else if(game.consumePressed(2))
                    {
                        if(cursor < scrollOffset)
                        {
                            cursor += itemCount;
                        }
                        cursor++;
                        if(cursor >= scrollOffset + visibleCount)
                        {
                            scrollVelocity = itemHeight;
                            scrollOffset = (scrollOffset + 1) % itemCount;
                        }
                        cursor %= itemCount;
                        host.handleEvent(this, cursor, null, (byte)3);
                        redraw = true;
                        game.clearKeys();
                    }
                    break;

                case 13:
                case 14:
                    // Modes 13 and 14 wrap the cursor at both ends, and only mode 14 reports the
                    // move to the host. Select is checked only when no move key was pressed this
                    // frame.
                    if(game.consumePressed(4))
                    {
                        cursor--;
                        if(cursor < 0)
                        {
                            cursor = itemCount - 1;
                        }
                        if(mode == 14)
                        {
                            host.handleEvent(this, cursor, null, (byte)2);
                        }
                        redraw = true;
                    }
                    else if(game.consumePressed(8))
                    {
                        cursor++;
                        if(cursor >= itemCount)
                        {
                            cursor = 0;
                        }
                        if(mode == 14)
                        {
                            host.handleEvent(this, cursor, null, (byte)3);
                        }
                        redraw = true;
                    }
                    else if(selectPressed)
                    {
                        host.handleEvent(this, cursor, items[cursor], (byte)0);
                        return;
                    }
                    break;

                case 15:
                    // Focus moves only when the container is not busy and a child already has
                    // focus.
                    if(!busy && focusIndex >= 0)
                    {
                        if(game.consumePressed(1))
                        {
                            ((MenuPanel) children.elementAt(focusIndex)).redraw = true;
                            // After focus moves, the code finds the page that holds the new child
                            // by subtracting page heights from its y. Switching pages calls
                            // update() to repaint everything, and activePage records the page
                            // shown.
                            focusIndex = nextFocusable(-1);
                            MenuPanel child;
                            (child = (MenuPanel) children.elementAt(focusIndex)).redraw = true;
                            int pos = child.targetY;
                            for(int i = 0; i < 5; i++)
                            {
                                if(pos < pageHeights[i])
                                {
                                    if(activePage != i)
                                    {
                                        update();
                                        activePage = i;
                                    }
                                    break;
                                }
                                pos -= pageHeights[i];
                            }
                        }
                        else if(game.consumePressed(2))
                        {
                            ((MenuPanel) children.elementAt(focusIndex)).redraw = true;
                            focusIndex = nextFocusable(1);
                            MenuPanel child;
                            (child = (MenuPanel) children.elementAt(focusIndex)).redraw = true;
                            int pos = child.targetY;
                            for(int i = 0; i < 5; i++)
                            {
                                if(pos < pageHeights[i])
                                {
                                    if(activePage != i)
                                    {
                                        update();
                                        activePage = i;
                                    }
                                    break;
                                }
                                pos -= pageHeights[i];
                            }
                        }
                    }
                    if(selectPressed)
                    {
                        // Select reports the focused child's index with an empty string.
                        host.handleEvent(this, focusIndex, "", (byte)0);
                        return;
                    }
                    // Every child runs its own processInput. Only the focused one, or all of them
                    // while busy, gets keys, and the rest only animate.
                    for(int i = 0; i < children.size(); i++)
                    {
                        MenuPanel child = (MenuPanel) children.elementAt(i);
                        boolean childFocused;
                        if(busy)
                        {
                            childFocused = true;
                        }
                        else
                        {
                            childFocused = i == focusIndex;
                        }
                        child.processInput(childFocused);
                    }
                    redraw = true;
                    break;

                case 24:
                    redraw = true;
                    if(game.consumePressed(1))
                    {
                        // A move sets slideOffset to 23, and it is halved in the same tick and in
                        // each later one: 11, 5, 2, 1, 0. Painting uses it to reveal the
                        // highlight.
                        slideOffset = 23;
                        cursor--;
                        if(cursor < 0)
                        {
                            cursor = itemCount - 1;
                        }
                    }
                    else if(game.consumePressed(2))
                    {
                        slideOffset = 23;
                        cursor++;
                        if(cursor >= itemCount)
                        {
                            cursor = 0;
                        }
                    }
                    if(slideOffset != 0)
                    {
                        slideOffset /= 2;
                    }
                    if(selectPressed)
                    {
                        host.handleEvent(this, cursor, items[cursor], (byte)0);
                        return;
                    }
                    break;

                default:
                    break;
            }
            // Cancel works in any mode while softKeys[1] is set. It switches to nextScreen when
            // one is set, then reports byte 1 with the current item, or with index -1 and null
            // when there are no items.
            if(phase == 2 && softKeys[1] && game.consumePressed(Level.cancelKey))
            {
                game.releaseKey(Level.cancelKey);
                game.clearKeys();
                if(nextScreen != null)
                {
                    game.setScreen(nextScreen);
                }
                if(items != null)
                {
                    host.handleEvent(this, cursor, items[cursor], (byte)1);
                    return;
                }
                host.handleEvent(this, -1, null, (byte)1);
                return;
            }
        }
        // Every blinkInterval ticks blinkFrame flips between 0 and 2; with interval 3 it changes
        // on ticks 3, 6 and 9.
        if(animated && ++blinkCounter >= blinkInterval)
        {
            if(blinkFrame == 0)
            {
                blinkFrame = 2;
            }
            else
            {
                blinkFrame = 0;
            }
            blinkCounter = 0;
            redraw = true;
        }
        if(shiftX > 0)
        {
            shiftX -= 30;
            if(shiftX < 0)
            {
                shiftX = 0;
            }
            redraw = true;
        }
        else if(shiftX < 0)
        {
            shiftX += 30;
            if(shiftX > 0)
            {
                shiftX = 0;
            }
            redraw = true;
        }
        switch(phase)
        {
            // Phase 0 slides the panel in. redraw is set, and the tick ends early.
            case 0:
                if(mode == 0)
                {
                    phase = 2;
                }
                else if(mode == 13)
                {
                    // Mode 13 halves the gap to targetX, then snaps to it on the second step.
                    drawX += (targetX - drawX) / 2;
                    slideSteps++;
                    if(slideSteps == 2)
                    {
                        phase = 2;
                        drawX = targetX;
                    }
                }
                else if(mode == 4)
                {
                    if(dragOffset < 0)
                    {
                        dragOffset++;
                        if(dragOffset > 0)
                        {
                            dragOffset = 0;
                        }
                    }
                    else
                    {
                        dragTarget = Math.abs(360 - ((short[]) null)[0]) / 2;
                        if(dragTarget < 1)
                        {
                            dragTarget = 1;
                        }
                        else if(dragTarget > 0)
                        {
                            dragTarget = 0;
                        }
                    }
                    if(game.anyKeyHeld() || dragOffset >= 0 && ((short[]) null)[0] == 0)
                    {
                        dragOffset = 0;
                        for(int i = 0; i < ((Object[]) null).length; i++)
                        {
                            ((short[]) null)[i] = (short)(i * 0);
                        }
                        phase = 2;
                        if(clearKeysAfterSlide)
                        {
                            game.clearKeys();
                        }
                    }
                }
                else
                {
                    // Other modes move right by a quarter of the gap, at least 1 pixel, until
                    // drawX equals targetX, so drawX must start left of the target. A 40-pixel gap
                    // steps 10, 7, 5, 4, 3, 2, 2, then 1s.
                    int step;
                    if((step = (targetX - drawX) / 4) <= 0)
                    {
                        step = 1;
                    }
                    drawX += step;
                    if(drawX == targetX)
                    {
                        phase = 2;
                    }
                }
                redraw = true;
                return;

            case 1:
                // Phase 1 lasts one tick before becoming 3, after which the panel neither ticks
                // nor paints.
                phase = 3;
                break;

            default:
                break;
        }
    }

    /**
     * Fills a rectangle with its four corner pixels left out. It overlaps a rectangle 1 pixel
     * shorter at top and bottom with one 1 pixel narrower at each side. Boxes 2 pixels high or
     * less are filled plainly.
     */
    public static void fillRoundedRect(Graphics g, int x, int y, int w, int h)
    {
        if(h <= 2)
        {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    /**
     * Paints at the panel's own position. Only a container passes a page offset and a highlight
     * flag to its children.
     */
    public final void render(Graphics g)
    {
        paintContent(g, 0, 0, false);
    }

    /**
     * Draws the panel at drawX and drawY + offsetY only while redraw is set, and clears the flag
     * so an unchanged panel paints nothing. The frame comes first, then the content with the
     * origin moved to its inner corner, then the soft-key buttons. highlight fills the content
     * area behind a focused container child.
     */
    private void paintContent(Graphics g, int offsetX, int offsetY, boolean highlight)
    {
        if(phase == 3)
        {
            return;
        }
        if(!redraw)
        {
            return;
        }
        redraw = false;
        // The host is repainted under the panel when this is the current screen and forceRedraw is
        // set, and on every paint in mode 24.
        if(game.screen == this && forceRedraw || mode == 24)
        {
            host.render(g);
        }
        forceRedraw = false;
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = drawX;
        int y = drawY + offsetY;
        int contentWidth = width + shiftX;
        int scrollHeight = height;
        // Containers, mode 13 and mode 24 draw no frame of their own. A positive shiftX moves the
        // frame right and widens it by the same amount.
        if(mode != 15 && mode != 13 && mode != 24)
        {
            if(shiftX > 0)
            {
                drawPanelFrame(g, x + shiftX, y, contentWidth, height, styleFlags, panelColor, gradientColor, fadeLevel, 5);
            }
            else
            {
                drawPanelFrame(g, x, y, contentWidth, height, styleFlags, panelColor, gradientColor, fadeLevel, 5);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        // Each side whose bit in styleFlags is clear keeps a border. It takes 5 pixels at the top
        // or bottom and 8 at the left or right from the content area. With styleFlags 0 and height
        // 100, 90 pixels remain, starting 5 down.
        if((styleFlags & 1) == 0)
        {
            scrollHeight -= 5;
            y += 5;
        }
        if((styleFlags & 2) == 0)
        {
            scrollHeight -= 5;
        }
        if((styleFlags & 4) == 0)
        {
            x += 8;
            contentWidth -= 8;
        }
        if((styleFlags & 8) == 0)
        {
            contentWidth -= 8;
        }
        // All content below is drawn relative to the content's top-left corner, and the
        // translation is undone after the switch.
        g.translate(x, y);
        g.setFont(font);
        if(highlight && mode != 24)
        {
            g.setColor(5594742);
            fillRoundedRect(g, 0, 0, contentWidth, scrollHeight);
        }
        if(mode == 0)
        {
            background.paint(g, 0, 0);
            optionLabels.drawFrame(g, itemCount, contentWidth >> 1, 184, 17);
        }
        else if(mode == 24)
        {
            // A single item shows both backgrounds and its icon. Otherwise each row gets the plain
            // background, and the cursor row also gets the highlight.
            if(itemCount == 1)
            {
                iconPair[1].paint(g, contentWidth >> 1, itemHeight + 8, 3);
                iconPair[0].paint(g, contentWidth >> 1, itemHeight + 8, 3);
                itemIcons[0].paint(g, contentWidth >> 1, itemHeight + 5, 3);
            }
            else
            {
                for(int i = 0; i < itemCount; i++)
                {
                    iconPair[1].paint(g, contentWidth >> 1, i * itemHeight + 8, 3);
                    if(phase == 2 && i == cursor)
                    {
                        // the selection grows out of the centre while sliding
                        if(slideOffset != 0)
                        {
                            g.clipRect((contentWidth >> 1) + slideOffset, cursor * itemHeight, slideOffset << 1, 16);
                        }
                        iconPair[0].paint(g, contentWidth >> 1, cursor * itemHeight + 8, 3);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if(slideOffset == 0 || i != cursor)
                    {
                        itemIcons[i].paint(g, contentWidth >> 1, i * itemHeight + 6, 3);
                    }
                }
            }
        }
        switch(mode)
        {
            case 7:
            case 10:
            case 11:
            {
                g.setFont(Game.boldFont);
                int textWidth = contentWidth - sideMargin;
                if(iconIndex != -1)
                {
                    ((Sprite2) null).drawTransformed(g, iconIndex, (anchor != -1 ? textWidth : 0) + shiftX, scrollHeight, anchor, 36);
                }
                // Text is clipped to the text width and the panel height less 10, unless
                // clipDisabled is set.
                if(!clipDisabled)
                {
                    g.setClip(0, 0, textWidth, height - 10);
                }
                int titleBottom = 0;
                int lineY = 0;
                // Title lines are centred above a divider line, and the list starts below them.
                if(titleLines != null)
                {
                    g.setColor(Level.blendColor(16777215, panelColor, fadeLevel, 5));
                    for(int i = 0; i < titleLines.length; i++)
                    {
                        Game.drawText(g, titleLines[i], sideMargin + textWidth / 2, lineY + textYOffset, 17);
                        lineY += itemHeight;
                    }
                    g.setColor(10463131);
                    g.drawLine(0 + shiftX, lineY, textWidth - 1, lineY);
                    titleBottom = lineY;
                }
                int listTop = lineY + topInset;
                g.setColor(foregroundColor);
                int first = scrollOffset;
                int last = scrollOffset + visibleCount;
                // After a scroll down, scrollOffset is already raised and scrollVelocity starts at
                // itemHeight. The old top row, drawn one row early, therefore lands where it was,
                // and the rows slide up as the velocity falls to 0. A scroll up instead draws one
                // extra row at the bottom.
                if(scrollVelocity > 0)
                {
                    first--;
                    lineY -= itemHeight;
                }
                else if(scrollVelocity < 0)
                {
                    last++;
                }
                int rowY = lineY + (scrollVelocity + topInset);
                if(iconIndex != -1)
                {
                    g.setClip(anchor != -1 ? 0 : sideMargin, titleBottom, textWidth, scrollHeight - titleBottom);
                }
                int listWidth = textWidth;
                if(scrollable)
                {
                    listWidth -= host.scrollArrowSprite.cellWidth;
                }
                int centerX = anchor != -1 ? listWidth >> 1 : sideMargin + (listWidth >> 1);
                for(int row = first; row < last; row++)
                {
                    // rows partly outside the list fade out
                    int hidden = 0;
                    if(rowY < listTop)
                    {
                        hidden = listTop - rowY;
                    }
                    else if(rowY + itemHeight > scrollHeight - topInset)
                    {
                        hidden = rowY + itemHeight - scrollHeight + topInset;
                    }
                    // Level.blendColor gets itemHeight - hidden out of itemHeight, for example 15
                    // of 20 for a row with 5 pixels outside the list.
                    int color;
                    // In mode 11 the cursor row gets a filled highlight and its own text colour
                    // blend.
                    if(mode == 11 && row == cursor)
                    {
                        g.setColor(5594742);
                        fillRoundedRect(g, 0, rowY, listWidth, itemHeight);
                        color = Level.blendColor(panelColor, 16777215, itemHeight - hidden, itemHeight);
                    }
                    else
                    {
                        color = Level.blendColor(panelColor, foregroundColor, itemHeight - hidden, itemHeight);
                    }
                    g.setColor(Level.blendColor(color, panelColor, fadeLevel, 5));
                    // A non-negative fixedX draws each row at that x instead of centring it.
                    if(fixedX >= 0)
                    {
                        Game.drawText(g, items[row], fixedX, rowY + textYOffset, 20);
                    }
                    else
                    {
                        Game.drawText(g, items[row], centerX + shiftX, rowY + textYOffset, 17);
                    }
                    rowY += itemHeight;
                }
                if(scrollable)
                {
                    int arrowHeight = host.scrollArrowSprite.cellHeight;
                    int arrowWidth = host.scrollArrowSprite.cellWidth;
                    int barWidth = host.scrollArrowSprite.cellWidth / 2;
                    // The track lies between the two arrows, and the thumb's size and position
                    // scale with visibleCount and scrollOffset over itemCount. Example with
                    // scrollHeight 100, 10-pixel arrows, 10 items and 4 shown: track 78, thumb 76
                    // * 4 / 10 = 30, and at offset 3 the thumb starts at 10 + 22 + 2 = 34.
                    int trackHeight = scrollHeight - (arrowHeight << 1) - 2;
                    int barX = textWidth - (arrowWidth + barWidth) / 2;
                    if(trackHeight > 2)
                    {
                        g.setColor(foregroundColor);
                        fillRoundedRect(g, barX, arrowHeight + 1, barWidth, trackHeight);
                        int thumbHeight;
                        if((thumbHeight = (trackHeight - 2) * visibleCount / itemCount) < 1)
                        {
                            thumbHeight = 1;
                        }
                        g.setColor(5779975);
                        fillRoundedRect(g, barX + 1, arrowHeight + (trackHeight - 2) * scrollOffset / itemCount + 2, barWidth - 2, thumbHeight);
                        host.scrollArrowSprite.drawFrame(g, 0, textWidth - arrowWidth, 0, 20);
                        host.scrollArrowSprite.drawFrame(g, 1, textWidth - arrowWidth, scrollHeight, 36);
                    }
                    else
                    {
                        // When there is no room for a track, each arrow appears only if there is
                        // more to scroll in its direction.
                        if(scrollOffset > 0)
                        {
                            host.scrollArrowSprite.drawFrame(g, 0, textWidth - arrowWidth, 0, 20);
                        }
                        if(scrollOffset + visibleCount < itemCount)
                        {
                            host.scrollArrowSprite.drawFrame(g, 1, textWidth - arrowWidth, scrollHeight, 36);
                        }
                    }
                }
                // A message box draws an arrow below its text area, 5 pixels lower when the bottom
                // border is kept.
                if(mode == 7)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int arrowY = scrollHeight;
                    if((styleFlags & 2) == 0)
                    {
                        arrowY += 5;
                    }
                    host.scrollArrowSprite.drawFrame(g, 1, textWidth, arrowY, 40);
                }
                break;
            }
            case 8:
            {
                // Tiles are painted from scrollTileX and scrollTileY, starting 4 pixels in to
                // match the margin setupMap reserves.
                Level.drawFrame(g, 0, 0, width, height);
                int tileWidth = host.minimapTiles[0].width;
                int tileHeight = host.minimapTiles[0].height;
                int lastCol = visibleTilesY + scrollTileY;
                int lastRow = visibleTilesX + scrollTileX;
                int tileY = 4;
                // The outer loop walks scrollTileY down the screen and the inner loop walks scrollTileX
                // across it. terrainAt receives them in that order, and unit x is compared against
                // the scrollTileX range.
                for(int col = scrollTileY; col < lastCol; col++)
                {
                    int tileX = 4;
                    for(int row = scrollTileX; row < lastRow; row++)
                    {
                        byte tile = host.terrainAt(row, col);
                        host.minimapTiles[tile].paint(g, tileX, tileY);
                        tileX += tileWidth;
                    }
                    tileY += tileHeight;
                }
                // Units are drawn only while blinkFrame is 0, so they blink. Each unit is placed
                // at its tile times the tile size, less the scrolled tiles, plus the margin. With
                // 8-pixel tiles and scrollTileX 5, a unit at tile 7 lands at x 56 - 40 + 4 = 20.
                // Units outside the visible tiles are skipped.
                if(sprites != null && blinkFrame == 0)
                {
                    int originX = -scrollTileX * tileWidth + 4;
                    int originY = -scrollTileY * tileHeight + 4;
                    int size = host.mapUnits.size();
                    for(int i = 0; i < size; i++)
                    {
                        Unit unit;
                        if((unit = (Unit) host.mapUnits.elementAt(i)).tileX >= scrollTileX && unit.tileX < lastRow && unit.tileY >= scrollTileY && unit.tileY < lastCol)
                        {
                            host.miniIcons.drawFrame(g, host.sideColorIndex[unit.team] - 1, unit.tileX * tileWidth + originX, unit.tileY * tileHeight + originY, 0);
                        }
                    }
                }
                // An arrow appears on each side that still has map to scroll to, blinking with the
                // units.
                if(blinkFrame == 0)
                {
                    if(scrollTileY > 0)
                    {
                        host.scrollArrowSprite.drawFrame(g, 0, contentWidth / 2, 0, 17);
                    }
                    if(scrollTileY + visibleTilesY < mapTilesY)
                    {
                        host.scrollArrowSprite.drawFrame(g, 1, contentWidth / 2, scrollHeight, 33);
                    }
                    if(scrollTileX > 0)
                    {
                        host.arrowSprite.drawFrame(g, 0, 0, scrollHeight / 2, 6);
                    }
                    if(scrollTileX + visibleTilesX < mapTilesX)
                    {
                        host.arrowSprite.drawFrame(g, 1, contentWidth, scrollHeight / 2, 10);
                    }
                }
                break;
            }
            case 12:
            {
                // Shop layout from the top: an accent line, then the amount in host.gold[0]
                // right-aligned after its icon, then a separator, the clipped item rows and a
                // bottom line.
                int lineY = padding;
                g.setColor(accentColor);
                g.drawLine(lineY, lineY, contentWidth - (lineY << 1), lineY);
                int textY = lineY + padding;
                String s = new StringBuffer().append("").append(host.gold[0]).toString();
                host.hudIconsSmall.drawFrame(g, 1, contentWidth - padding - Game.glyphTextWidth((byte)1, s) + shiftX, textY, 24);
                Game.drawAligned(g, s, contentWidth - padding, textY, 1, 24);
                int separatorY = textY + (padding + Game.glyphHeight((byte)1));
                g.drawLine(padding, separatorY, contentWidth - spacing, separatorY);
                int listTop = separatorY + padding;
                int rowY = host.arrowSprite.cellHeight + scrollVelocity;
                int first = scrollOffset;
                int last = scrollOffset + visibleCount;
                if(scrollVelocity > 0)
                {
                    first--;
                    rowY -= itemHeight;
                }
                else if(scrollVelocity < 0)
                {
                    last++;
                }
                // Rows are clipped to the list area, and each index wraps with the row number so
                // the list is circular.
                g.setClip(0, listTop + padding, contentWidth, scrollHeight - listTop - spacing);
                for(int row = first; row < last; row++)
                {
                    int index;
                    if((index = row % itemCount) < 0)
                    {
                        index += itemCount;
                    }
                    int centerY;
                    int iconY = (centerY = rowY + itemHeight / 2 + listTop) - host.iconSprite.cellHeight / 2;
                    int iconX = listTop + cursorIcon.width + host.iconSprite.cellWidth / 2;
                    host.iconSprite.drawFrame(g, index, iconX, iconY, 17);
                    // cursorIcon marks the row whose wrapped index equals cursor.
                    if(index == cursor)
                    {
                        cursorIcon.paint(g, -3, iconY + 7);
                    }
                    g.setFont(Game.boldFont);
                    int nameX = iconX + host.iconSprite.cellWidth / 2 + spacing;
                    int nameY = centerY - Game.boldFont.getHeight() / 2;
                    // Each row shows icon frame index with the item name and price from Level's
                    // tables at that index.
                    Game.drawText(g, Level.itemNames[index], nameX, nameY, 20);
                    String price = new StringBuffer().append("").append(Level.itemPrices[index]).toString();
                    host.hudIconsSmall.drawFrame(g, 1, contentWidth - padding - Game.glyphTextWidth((byte)1, price) + shiftX, centerY, 10);
                    Game.drawAligned(g, price, contentWidth - padding, centerY, 1, 10);
                    rowY += itemHeight;
                }
                g.setClip(0, 0, contentWidth, scrollHeight);
                g.drawLine(padding, scrollHeight - padding, contentWidth - (padding << 1), scrollHeight - padding);
                break;
            }
            case 14:
            {
                g.setFont(Game.boldFont);
                g.setColor(Level.blendColor(16777215, 1645370, fadeLevel, 5));
                int centerY = scrollHeight / 2;
                // The current item is centred, with arrows at both edges at mid height nudged
                // inward by blinkPhase.
                Game.drawText(g, items[cursor], contentWidth / 2, (scrollHeight - Game.boldBaseline) / 2, 17);
                host.arrowSprite.drawFrame(g, 0, 0 + blinkPhase, centerY, 6);
                host.arrowSprite.drawFrame(g, 1, contentWidth - blinkPhase, centerY, 10);
                break;
            }
            case 15:
            {
                // The pages before activePage are summed to find the visible page's top and
                // bottom in child coordinates. Later pages are shifted up so that their top sits
                // just under the header strip.
                int pageTop = 0;
                int pageShift = 0;
                int pageBottom = pageHeights[0];
                for(int i = 1; i <= activePage; i++)
                {
                    pageTop = pageBottom;
                    pageBottom += pageHeights[i];
                }
                if(activePage > 0)
                {
                    pageShift = -pageTop + host.buttonsSprite.cellHeight;
                }
                for(int i = 0; i < children.size(); i++)
                {
                    MenuPanel child;
                    if((child = (MenuPanel) children.elementAt(i)).targetY >= pageTop && child.targetY < pageBottom)
                    {
                        child.paintContent(g, 0, pageShift, i == focusIndex);
                    }
                }
                // The covers are drawn after the children, so they hide anything that spills past
                // the header or the page end.
                g.setClip(0, 0, host.viewWidth, host.viewHeight);
                if(activePage > 0)
                {
                    g.setColor(2370117);
                    g.fillRect(0, 0, screenWidth, host.buttonsSprite.cellHeight);
                    host.scrollArrowSprite.drawFrame(g, 0, host.screenWidth / 2, -blinkFrame, 17);
                }
                if(activePage < lastPage)
                {
                    g.setColor(2370117);
                    // The cover starts where the active page ends, which addChild moved up to the
                    // top of the first child that did not fit. On later pages the header height is
                    // added because content is shifted down by it.
                    int coverTop = pageHeights[activePage];
                    if(activePage > 0)
                    {
                        coverTop += host.buttonsSprite.cellHeight;
                    }
                    g.fillRect(0, coverTop, screenWidth + shiftX, host.viewHeight - coverTop);
                    host.scrollArrowSprite.drawFrame(g, 1, host.viewWidth / 2, host.viewHeight + blinkFrame, 33);
                }
                break;
            }
            case 17:
            {
                g.setClip(0, 0, contentWidth, scrollHeight);
                int lineY = padding;
                g.setColor(11515819);
                g.drawLine(padding, lineY, contentWidth - (padding << 1), lineY);
                int centerY = lineY + (1 + padding) + 16;
                // Mode 17 lays items out horizontally, and itemHeight is used as the column width.
                // Columns start after the left arrow and are centred by topInset.
                int itemX = host.arrowSprite.cellWidth + scrollVelocity + topInset;
                int first = scrollOffset;
                int last = scrollOffset + visibleCount;
                if(scrollVelocity > 0)
                {
                    first--;
                    itemX -= itemHeight;
                }
                else if(scrollVelocity < 0)
                {
                    last++;
                }
                if(itemCount != 0)
                {
                    for(int col = first; col < last; col++)
                    {
                        int index;
                        if((index = col % itemCount) < 0)
                        {
                            index += itemCount;
                        }
                        int iconX = itemX + itemHeight / 2 - host.iconSprite.cellWidth / 2;
                        int iconY = centerY - host.iconSprite.cellHeight / 2;
                        // Each column shows the icon frame stored in gridCells[index][0], so
                        // gridCells needs a row for every item. The arrows at both ends are drawn
                        // at every scroll position.
                        host.iconSprite.drawFrame(g, gridCells[index][0], iconX, iconY, 20);
                        itemX += itemHeight;
                    }
                }
                host.arrowSprite.drawFrame(g, 0, 0, centerY, 6);
                host.arrowSprite.drawFrame(g, 1, contentWidth, centerY, 10);
                break;
            }
            case 20:
            {
                g.setClip(0, 0, contentWidth, scrollHeight);
                int top = padding;
                // With selectedSlot set, this shows that item's icon, its name, the quantity after
                // a fixed label when it is above 0, and its price. Otherwise a fixed label and a
                // divider line are drawn.
                if(selectedSlot > -1)
                {
                    host.iconSprite.drawFrame(g, selectedSlot, -host.iconSprite.offsetX + padding + shiftX, -host.iconSprite.offsetY + top, 20);
                    int centerY = top + host.iconSprite.cellHeight / 2;
                    g.setFont(Game.boldFont);
                    g.setColor(foregroundColor);
                    Game.drawText(g, Level.itemNames[selectedSlot], padding + host.iconSprite.cellWidth + padding + shiftX, centerY - Game.boldBaseline / 2, 20);
                    if(itemQuantity > 0)
                    {
                        Game.drawText(g, new StringBuffer().append("\u4e2a\u6570").append(itemQuantity).toString(), (contentWidth >> 1) + shiftX, centerY - Game.boldBaseline / 2, 20);
                    }
                    String price = new StringBuffer().append("").append(Level.itemPrices[selectedSlot]).toString();
                    host.hudIconsSmall.drawFrame(g, 1, contentWidth - padding - Game.glyphTextWidth((byte)1, price) + shiftX, centerY, 10);
                    Game.drawAligned(g, price, contentWidth - padding, centerY, 1, 10);
                    rowHeight = Game.lineHeight - Game.boldBaseline;
                    int lineY = top + (host.iconSprite.cellHeight + padding);
                    g.setColor(accentColor);
                    g.drawLine(padding, lineY, contentWidth - padding - padding, lineY);
                    break;
                }
                Game.drawText(g, "\u65e0\u9053\u5177", padding + padding + shiftX, padding + Game.boldBaseline / 2, 20);
                int lineY = top + (1 + padding) + padding;
                g.setColor(accentColor);
                g.drawLine(padding, lineY, contentWidth - padding - padding + shiftX, lineY);
                break;
            }
            case 44:
            {
                g.setColor(accentColor);
                // Rows start at the top, offset by scrollVelocity like the other lists, and wrap
                // round the unit's attack types.
                int rowY = scrollVelocity;
                int first = scrollOffset;
                int last = scrollOffset + visibleCount;
                if(scrollVelocity > 0)
                {
                    first--;
                    rowY -= itemHeight;
                }
                else if(scrollVelocity < 0)
                {
                    last++;
                }
                g.setClip(0, 0, contentWidth, scrollHeight);
                for(int row = first; row < last; row++)
                {
                    int centerY = rowY + itemHeight / 2;
                    int index;
                    if((index = row % itemCount) < 0)
                    {
                        index += itemCount;
                    }
                    g.setFont(Game.boldFont);
                    // Text is centred in the space to the right of the cursor icon, moved right by
                    // padding.
                    int textX = cursorIcon.width + padding + (contentWidth - cursorIcon.width >> 1);
                    int textY = centerY - Game.boldFont.getHeight() + padding;
                    if(index == cursor)
                    {
                        cursorIcon.paint(g, padding, textY);
                    }
                    Game.drawText(g, Level.attackTypeNames[cursorUnit.attackTypes[index]], textX, textY, 17);
                    rowY += itemHeight;
                }
                break;
            }
            default:
                break;
        }
        // The translation is undone, and the clip is reset to the screen width and host view
        // height before the soft keys are drawn.
        g.translate(-x, -y);
        g.setClip(0, 0, screenWidth, host.viewHeight);
        // Soft-key buttons are drawn only for the current screen while it is interactive.
        // Container children have both keys off.
        if(game.screen == this && phase == 2)
        {
            if(softKeys[0])
            {
                host.drawSoftKeyButton(g, Level.confirmKey, 0, host.viewHeight);
            }
            if(softKeys[1])
            {
                host.drawSoftKeyButton(g, Level.cancelKey, 1, host.viewHeight);
            }
        }
    }

    /**
     * Fills a box with color1. When color2 differs, it adds a gradient of 1-pixel lines over two
     * fifths of the height, each blended from color2 toward color1 and weighted by intensity out
     * of totalIntensity. It then tiles the frame sprite along each side whose bit is clear in
     * borders. The clip is narrowed to the box and left that way, so callers reset it.
     */
    public static void drawBox(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int borders, int color1, int color2, int intensity, int totalIntensity)
    {
        Sprite2 sprite = host.frameSprite;
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color1);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        if(color2 != color1)
        {
            // Example: clipHeight 50 gives 20 lines, from y + 5 to y + 24.
            int steps = (clipHeight << 1) / 5;
            int startY = clipY + 5;
            for(int i = 0; i < steps; i++)
            {
                g.setColor(Level.blendColor(Level.blendColor(color2, color1, i, steps), color1, intensity, totalIntensity));
                g.fillRect(clipX, startY, clipWidth, 1);
                startY++;
            }
        }
        // a set bit in borders hides that side of the frame
        if(borders != 15)
        {
            boolean drawLeft = (borders & 4) == 0;
            boolean drawRight = (borders & 8) == 0;
            boolean drawTop = (borders & 1) == 0;
            boolean drawBottom = (borders & 2) == 0;
            // Edge tiles span the width minus both corners, rounded up, plus one for each hidden
            // side. Example: width 100 with 8-pixel cells and both sides drawn gives 12 - 2 + 1 =
            // 11 tiles from x + 8. The last tile runs under the right corner, which is drawn
            // afterwards.
            int xTiles = clipWidth / sprite.cellWidth - 2;
            if(clipWidth % sprite.cellWidth != 0)
            {
                xTiles++;
            }
            if(!drawLeft)
            {
                xTiles++;
            }
            if(!drawRight)
            {
                xTiles++;
            }
            int yTiles = clipHeight / sprite.cellHeight - 2;
            if(clipHeight % sprite.cellHeight != 0)
            {
                yTiles++;
            }
            if(!drawTop)
            {
                yTiles++;
            }
            if(!drawBottom)
            {
                yTiles++;
            }
            int xPos = clipX;
            if(drawLeft)
            {
                xPos += sprite.cellWidth;
            }
            // Judging by where they are placed, frames 0 to 7 serve as the top-left, top,
            // top-right, left, right, bottom-left, bottom and bottom-right pieces.
            int bottomY = clipY + clipHeight - sprite.cellHeight;
            for(int i = 0; i < xTiles; i++)
            {
                // draw edge top cells
                if(drawTop)
                {
                    sprite.drawFrame(g, 1, xPos, clipY, 0);
                }
                // draw edge bottom cells
                if(drawBottom)
                {
                    sprite.drawFrame(g, 6, xPos, bottomY, 0);
                }
                xPos += sprite.cellWidth;
            }
            int yPos = clipY;
            if(drawTop)
            {
                yPos += sprite.cellHeight;
            }
            int rightX = clipX + clipWidth - sprite.cellWidth;
            for(int i = 0; i < yTiles; i++)
            {
                // draw edge left cells
                if(drawLeft)
                {
                    sprite.drawFrame(g, 3, clipX, yPos, 0);
                }
                // draw edge right cells
                if(drawRight)
                {
                    sprite.drawFrame(g, 4, rightX, yPos, 0);
                }
                yPos += sprite.cellHeight;
            }
            // Corners go last, so they cover the ends of the edge runs.
            if(drawLeft && drawTop)
            {
                sprite.drawFrame(g, 0, clipX, clipY, 0);
            }
            if(drawRight && drawTop)
            {
                sprite.drawFrame(g, 2, rightX, clipY, 0);
            }
            if(drawLeft && drawBottom)
            {
                sprite.drawFrame(g, 5, clipX, bottomY, 0);
            }
            if(drawRight && drawBottom)
            {
                sprite.drawFrame(g, 7, rightX, bottomY, 0);
            }
        }
    }

    /**
     * Draws this panel's frame the same way as drawBox. The gradient runs the full height starting
     * 5 pixels down, and its weight is stepRemaining out of a fixed 5. With hasArrows, the host's
     * menuEdgeSprite is drawn at the left and right screen edges level with the top.
     */
    private void drawPanelFrame(Graphics g, int x, int y, int width, int height, int borders, int srcColor, int dstColor, int stepRemaining, int stepTotal)
    {
        Sprite2 sprite = host.frameSprite;
        g.clipRect(x, y, width, height);
        g.setColor(srcColor);
        g.fillRect(x, y, width, height);
        if(dstColor != srcColor)
        {
            int mixLength = height;
            // Example: height 60 paints lines y + 5 to y + 64, blended by j out of 60, and the
            // clip cuts the last five.
            int tempY = y + 5;
            for(int j = 0; j < mixLength; j++)
            {
                g.setColor(Level.blendColor(Level.blendColor(dstColor, srcColor, j, mixLength), srcColor, stepRemaining, 5));
                g.fillRect(x, tempY, width, 1);
                tempY++;
            }
        }
        if(borders != 15)
        {
            boolean drawLeft = (borders & 4) == 0;
            boolean drawRight = (borders & 8) == 0;
            boolean drawTop = (borders & 1) == 0;
            boolean drawBottom = (borders & 2) == 0;
            int columns = width / sprite.cellWidth - 2;
            if(width % sprite.cellWidth != 0)
            {
                columns++;
            }
            if(!drawLeft)
            {
                columns++;
            }
            if(!drawRight)
            {
                columns++;
            }
            int rows = height / sprite.cellHeight - 2;
            if(height % sprite.cellHeight != 0)
            {
                rows++;
            }
            if(!drawTop)
            {
                rows++;
            }
            if(!drawBottom)
            {
                rows++;
            }
            int ux = x;
            if(drawLeft)
            {
                ux += sprite.cellWidth;
            }
            int uy = y + height - sprite.cellHeight;
            for(int col = 0; col < columns; col++)
            {
                if(drawTop)
                {
                    sprite.drawFrame(g, 1, ux, y, 0);
                }
                if(drawBottom)
                {
                    sprite.drawFrame(g, 6, ux, uy, 0);
                }
                ux += sprite.cellWidth;
            }
            int vy = y;
            if(drawTop)
            {
                vy += sprite.cellHeight;
            }
            int vx = x + width - sprite.cellWidth;
            for(int row = 0; row < rows; row++)
            {
                if(drawLeft)
                {
                    sprite.drawFrame(g, 3, x, vy, 0);
                }
                if(drawRight)
                {
                    sprite.drawFrame(g, 4, vx, vy, 0);
                }
                vy += sprite.cellHeight;
            }
            if(drawLeft && drawTop)
            {
                sprite.drawFrame(g, 0, x, y, 0);
            }
            if(drawRight && drawTop)
            {
                sprite.drawFrame(g, 2, vx, y, 0);
            }
            if(drawLeft && drawBottom)
            {
                sprite.drawFrame(g, 5, x, uy, 0);
            }
            if(drawRight && drawBottom)
            {
                sprite.drawFrame(g, 7, vx, uy, 0);
            }
            // The edge pieces are drawn only when at least one border is kept, because this check
            // sits inside the borders test.
            if(hasArrows)
            {
                host.menuEdgeSprite.drawTransformed(g, 0, 0, y, (byte)1, 20);
                host.menuEdgeSprite.drawTransformed(g, 0, screenWidth, y, (byte)-1, 24);
            }
        }
    }
}
