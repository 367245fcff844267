import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class PlayerTurnTest {
    private static int num(Object o, String f) {
        return ((Number) GameDriver.get(o, f)).intValue();
    }

    private static int num(String f) {
        return num(GameDriver.level, f);
    }

    /** Plays the stage-0 script with keys ('0' skips the intro, select closes banners) until the player has control. */
    private static void toPlayerTurn() {
        GameDriver.newGame();
        long end = System.currentTimeMillis() + 90000;
        while (num("actionIndex") != 58 || GameDriver.game.screen != GameDriver.level) {
            assertTrue("script stuck at step " + num("actionIndex"), System.currentTimeMillis() < end);
            Object s = GameDriver.game.screen;
            if (s instanceof MenuPanel && (num(s, "mode") == 7 || num("actionIndex") == 58)) {
                GameDriver.key(-20);
            } else if (num("state") == 21 && !(Boolean) GameDriver.get("slideClosing")) {
                GameDriver.key(48);
            } else {
                GameDriver.pause(50);
            }
        }
    }

    private static void cursorTo(int x, int y) {
        for (int i = 0; i < 40 && (num("cursorX") != x || num("cursorY") != y); i++) {
            int dx = x - num("cursorX");
            GameDriver.key(dx < 0 ? -2 : dx > 0 ? -5 : y < num("cursorY") ? -1 : -6);
        }
        assertEquals(x + "," + y, num("cursorX") + "," + num("cursorY"));
    }

    private static List<String> menuItems() {
        GameDriver.waitFor("a command menu", () -> GameDriver.game.screen instanceof MenuPanel
                && num(GameDriver.game.screen, "mode") == 24, 5000);
        return Arrays.asList((String[]) GameDriver.get(GameDriver.game.screen, "items"));
    }

    /** Job 3: select an own unit, its move range and path, move, the command menu, and back undoing the move. */
    @Test
    public void selectMoveCommandAndBack() {
        toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("enemyTrackA");
        assertEquals("8,6 0", hero.tileX + "," + hero.tileY + " " + hero.team);
        cursorTo(8, 6);
        GameDriver.key(-20);
        assertEquals(Arrays.asList(Strings.lookupString(16), Strings.lookupString(38)), menuItems());
        GameDriver.key(-20);
        GameDriver.waitFor("the move range", () -> num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        byte[][] cells = (byte[][]) GameDriver.get("cells");
        assertTrue("reach at (6, 6)", cells[6][6] > 0 && cells[8][6] > cells[6][6]);
        assertEquals("the foe's tile is out of reach", 0, cells[5][6]);
        cursorTo(6, 6);
        StringBuilder path = new StringBuilder();
        for (Object step : (Vector) GameDriver.get("pendingActions")) {
            path.append(Arrays.toString((short[]) step));
        }
        assertEquals("[8, 6][7, 6][6, 6]", path.toString());
        GameDriver.key(-20);
        assertEquals(Arrays.asList(Strings.lookupString(14), Strings.lookupString(17)), menuItems());
        assertEquals("6,6", hero.tileX + "," + hero.tileY);
        GameDriver.key(-22);
        GameDriver.waitFor("the move undone", () -> num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        assertEquals("8,6", hero.tileX + "," + hero.tileY);
        assertEquals(hero.offsetX + "," + hero.offsetY, 8 * 24 + "," + 6 * 24);
    }
}
