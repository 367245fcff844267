import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ShopTest {

    private static MenuPanel waitPanel(String what) {
        GameDriver.waitFor(what, () -> GameDriver.game.screen instanceof MenuPanel, 5000);
        return (MenuPanel) GameDriver.game.screen;
    }

    /** On a shop tile the unit buys a herb for 20 gold; next turn the herb sets hp to 100. */
    @Test
    public void buyHerbThenUseIt() {
        GameDriver.toPlayerTurn();
        Level level = GameDriver.level;
        Object unit = ((Vector<?>) GameDriver.get("mapUnits")).elementAt(0); // at (8, 6)
        // No map of stages 0-3 has a shop tile (terrain 18), so the unit's tile is made one.
        byte[][] layout = (byte[][]) GameDriver.get("layoutTable");
        ((byte[][]) GameDriver.get("tileTerrainTypes"))[GameDriver.num(level, "tilesetIndex")][layout[8][6]] = 18;

        GameDriver.keys(-5, -5, -1, -20); // cursor (6, 7) -> (8, 6), select the unit
        MenuPanel options = waitPanel("the unit's commands");
        assertEquals(Strings.lookupString(37), ((String[]) GameDriver.get(options, "items"))[0]);
        GameDriver.keys(-20); // shop
        GameDriver.waitFor("the shop", () -> GameDriver.game.screen == GameDriver.get("shopDialog"), 5000);
        GameDriver.keys(-20); // buy the first item, the herb
        assertEquals(0, ((int[]) GameDriver.get("gold"))[0]);
        assertArrayEquals(new byte[] {1, 0}, (byte[]) GameDriver.get(unit, "slots"));

        GameDriver.waitFor("the end-turn prompt", () -> GameDriver.game.screen == GameDriver.get("endTurnPrompt"), 5000);
        GameDriver.keys(-21); // yes: the computer side plays its turn
        GameDriver.waitFor("the next player turn", () -> GameDriver.num(level, "turnNumber") == 1
                && GameDriver.num(level, "currentSide") == 0 && GameDriver.game.screen == level && GameDriver.num(level, "state") == 0, 40000);
        ((Unit) unit).hp = 40;
        GameDriver.keys(-20, -1, -20); // select the unit, the last command (items), open it
        GameDriver.waitFor("the item list", () -> GameDriver.game.screen == GameDriver.get("itemUseDialog"), 5000);
        GameDriver.keys(-20); // use the herb
        assertEquals(100, GameDriver.num(unit, "hp"));
        assertArrayEquals(new byte[] {0, 0}, (byte[]) GameDriver.get(unit, "slots"));
    }
}
