import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class SystemMenuTest {

    private static MenuPanel panel(String what, int mode) {
        GameDriver.waitFor(what, () -> GameDriver.game.screen instanceof MenuPanel
                && GameDriver.num(GameDriver.game.screen, "mode") == mode, 5000);
        return (MenuPanel) GameDriver.game.screen;
    }

    /** The left soft key on an empty tile opens the system menu; each entry does its part. */
    @Test
    public void systemMenuEntries() {
        GameDriver.toPlayerTurn();
        Level level = GameDriver.level;
        GameDriver.keys(-21);
        MenuPanel menu = panel("the system menu", 24);
        String[] labels = new String[5];
        for (int i = 0; i < 5; i++) {
            labels[i] = Strings.lookupString(7 + i);
        }
        assertArrayEquals(labels, (String[]) GameDriver.get(menu, "items"));

        GameDriver.keys(-6, -20); // map overview: a mode 8 panel over the level's layout and units
        MenuPanel overview = panel("the map overview", 15);
        MenuPanel map = null;
        for (Object child : (Vector<?>) GameDriver.get(overview, "children")) {
            if (GameDriver.num(child, "mode") == 8) {
                map = (MenuPanel) child;
            }
        }
        assertSame(GameDriver.get("mapUnits"), GameDriver.get(map, "sprites"));
        assertEquals(15, GameDriver.num(map, "mapTilesX"));
        GameDriver.keys(-22);
        assertSame(menu, panel("back to the menu", 24));

        GameDriver.keys(-6, -20); // objective: the stage's message panel
        GameDriver.waitFor("the objective", () -> GameDriver.game.screen == GameDriver.get("objectivePanel"), 5000);
        GameDriver.keys(-22);
        assertSame(menu, panel("back to the menu", 24));

        GameDriver.keys(-6, -6, -20); // back to title: the title menu, whose back key returns to this menu
        MenuPanel title = panel("the title menu", 0);
        assertEquals(Strings.lookupString(1), ((String[]) GameDriver.get(title, "items"))[0]);
        GameDriver.keys(-22);
        assertSame(menu, panel("back to the menu", 24));

        GameDriver.keys(-6, -20); // end turn: the computer side's turn starts
        GameDriver.waitFor("the computer's turn", () -> GameDriver.num(level, "currentSide") == 1, 5000);
    }
}
