/*
 * Uses the title menu's exit item twice. The first time it backs out of the prompt, and the
 * exitDialog field must be cleared so the prompt can open again. The second time it accepts, and
 * the MIDlet must end with its instance cleared and no thread still running the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    /** Title item 5 asks (text 26); back keeps the game, accepting ends the MIDlet. */
    @Test
    public void exitAsksThenEndsTheMidlet() {
        GameDriver.toTitle();
        Game game = GameDriver.game;
        GameMidlet midlet = GameMidlet.instance;
        MenuPanel title = (MenuPanel) game.screen;
        // Here itemCount follows the highlighted item: one left press from item 0 lands on 5, the
        // exit entry.
        GameDriver.key(-2);
        assertEquals(5, GameDriver.get(title, "itemCount"));
        GameDriver.key(-20);
        GameDriver.waitFor("the exit prompt", () -> game.screen != title, 5000);
        assertSame(game.screen, GameDriver.get("exitDialog"));
        String[] lines = (String[]) GameDriver.get(game.screen, "items");
        // The prompt stores text 26 as separate lines, and joined without separators they must
        // equal the string exactly.
        assertEquals(Strings.lookupString(26), String.join("", lines));
        // Key -22 is back; it returns to the same title MenuPanel object.
        GameDriver.key(-22);
        GameDriver.waitFor("the title menu", () -> game.screen == title, 5000);
        assertNull(GameDriver.get("exitDialog"));

        GameDriver.key(-20);
        GameDriver.waitFor("the exit prompt", () -> game.screen != title, 5000);
        GameDriver.key(-20);
        // Both checks are needed: the instance is cleared before the loop thread has necessarily
        // finished.
        GameDriver.waitFor("the MIDlet to end",
                () -> GameMidlet.instance == null && !gameLoopAlive(), 5000);
        assertFalse((Boolean) GameDriver.get(game, "running"));
        assertTrue((Boolean) GameDriver.get(midlet, "destroyed"));
    }

    /**
     * Scans every live thread's stack for a frame of Game.run, so it is true until that method has
     * returned.
     */
    private static boolean gameLoopAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
