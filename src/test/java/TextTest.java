import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules every menu and dialog rests on: the string table, line wrapping, panel sizing and sprite sheets. */
public class TextTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    /** wrapText breaks at the last space that fits, at '\n', between CJK characters, and cuts an overlong word. */
    @Test
    public void wrapsByWidth() {
        Font f = Game.boldFont;
        assertArrayEquals(new String[] { "aaa bbb", "ccc" },
                Strings.wrapText("aaa bbb ccc", f.stringWidth("aaa bbb"), f, false));
        assertArrayEquals(new String[] { "ab", "cd" }, Strings.wrapText("ab\ncd", 1000, f, false));
        assertArrayEquals(new String[] { "\u4e00\u4e8c\u4e09", "\u56db" },
                Strings.wrapText("\u4e00\u4e8c\u4e09\u56db", f.stringWidth("\u4e00\u4e8c\u4e09"), f, false));
        assertArrayEquals(new String[] { "aaa", "aaa", "aa" },
                Strings.wrapText("aaaaaaaa", f.stringWidth("aaa") + 1, f, false));
        assertEquals(0, Strings.wrapText("", 100, f, false).length);
    }

    /** A negative height sizes a panel to its lines: a title adds exactly its own line. */
    @Test
    public void sizesPanelToItsLines() {
        MenuPanel plain = new MenuPanel((byte) 10, 0);
        plain.showWrappedText(null, "a", 200, -1);
        MenuPanel titled = new MenuPanel((byte) 10, 0);
        titled.showWrappedText("t", "a", 200, -1);
        assertEquals(titled.height - Game.lineHeight, plain.height);
    }

    /** A sheet cut into fewer frames than it holds keeps the first ones: the 4-cell button sheet as 2. */
    @Test
    public void cutsSheetIntoFewerFrames() {
        assertEquals(2, new Sprite2("buttons", (byte) 2, (byte) 2, (byte) 14, (byte) 12, true).frames.length);
    }

    /** lookupString: id n is entry n-1 of lang.pac, ids past the table give "?: id"; fillPlaceholder fills id 35's %U. */
    @Test
    public void looksUpStrings() throws Exception {
        int n = Strings.loadStrings("/lang.pac");
        assertEquals("\u65b0\u6e38\u620f", Strings.lookupString(1));
        assertEquals("\u5267\u60c5 " + n, Strings.lookupString(n));
        assertEquals("?: " + (n + 1), Strings.lookupString(n + 1));
        assertEquals("\u7b2c7\u56de\u5408", Strings.fillPlaceholder(35, "7"));
    }
}
