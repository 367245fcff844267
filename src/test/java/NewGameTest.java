/*
 * Starts stage 0 and lets its opening script run until the unit sent by step 18 stops at (7, 6).
 * Banners are answered with select and the slide is skipped with key 48 only at slide phase 1. The
 * test checks the stage as loaded, that the chief's scripted walk passed column 3, and that the
 * first round then put new unit objects in place, so references taken at the start go stale.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NewGameTest {

    /** The unit that step 18 sends from (7, 10) has arrived at (7, 6). */
    private static boolean arrived() {
        Unit u = (Unit) GameDriver.get("scriptActorA");
        // The step check keeps an earlier visit to (7, 6) from counting, and state 0 means the
        // unit has stopped.
        return GameDriver.num("actionIndex") > 18 && u.tileX == 7 && u.tileY == 6 && u.state == 0;
    }

    /** Title item 0 loads stage 0 and its script shows the header, plays banners, a scripted move and a round. */
    @Test
    public void stageZeroLoadsAndItsScriptRuns() {
        GameDriver.newGame();
        GameDriver.waitFor("the stage loaded", () -> !(Boolean) GameDriver.get("isLoading"), 5000);
        Vector units = (Vector) GameDriver.get("mapUnits");
        // This reference is kept on purpose: at the end it must differ from the chief of the first
        // round.
        Unit chief = (Unit) GameDriver.get("scriptActorC");
        assertEquals(15, GameDriver.num("mapWidth"));
        assertEquals(8, units.size());
        assertEquals(7, chief.type);
        assertEquals("5,6", chief.tileX + "," + chief.tileY);
        assertEquals(20, ((int[]) GameDriver.get("gold"))[0]);
        Object header = GameDriver.get("stageTitleMessage");
        // the stage header is shown and counts itself down
        GameDriver.waitFor("the stage header", () -> GameDriver.num(header, "countdown") <= 0, 5000);
        int banners = 0;
        boolean walked = false;
        // One deadline covers the whole loop, however many banners appear.
        long end = System.currentTimeMillis() + 40000;
        while (!arrived()) {
            assertTrue("script stuck at step " + GameDriver.num("actionIndex"), System.currentTimeMillis() < end);
            // Latched, because the chief stands idle at column 3 only between script steps, and
            // each loop pass only samples it.
            walked |= chief.tileX == 3 && chief.state == 0;
            Object s = GameDriver.game.screen;
            if (s instanceof MenuPanel && GameDriver.num(s, "mode") == 7) {
                GameDriver.key(-20);
                // Waiting for the banner to close keeps one banner from being counted twice.
                GameDriver.waitFor("the banner closed", () -> GameDriver.game.screen == GameDriver.level, 2000);
                banners++;
            } else if (GameDriver.num("state") == 21 && GameDriver.num("slidePhase") == 1) {
                GameDriver.key(48);
            } else {
                GameDriver.pause(30);
            }
        }
        assertTrue("the chief's scripted walk to (3, 6)", walked);
        assertTrue("banners closed with select: " + banners, banners >= 3);
        // the first round replaced the map and its units
        Unit roundChief = (Unit) GameDriver.get("scriptActorC");
        assertNotSame(chief, roundChief);
        assertEquals("0 7,4", roundChief.type + " " + roundChief.tileX + "," + roundChief.tileY);
        assertEquals(29, ((byte[][]) GameDriver.get("layoutTable"))[2][0]);
    }
}
