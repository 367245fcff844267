/*
 * Follows one player move from selection to undo. The hero at (8, 6) is picked, its range grid and
 * path to (6, 6) are checked, the move is made, and back from the command menu must return it.
 * After the undo, both its tile and its pixel offsets are checked, so the sprite as well as the
 * tile is back at the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PlayerTurnTest {

    /** Select an own unit, its move range and path, move, the command menu, and back undoing the move. */
    @Test
    public void selectMoveCommandAndBack() {
        GameDriver.toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("scriptActorA");
        assertEquals("8,6 0", hero.tileX + "," + hero.tileY + " " + hero.team);
        GameDriver.cursorTo(8, 6);
        GameDriver.key(-20);
        assertEquals(Arrays.asList(Strings.lookupString(16), Strings.lookupString(38)), GameDriver.menuItems());
        GameDriver.key(-20);
        GameDriver.waitFor("the move range", () -> GameDriver.num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        byte[][] cells = (byte[][]) GameDriver.get("rangeGrid");
        // The grid is indexed [x][y]; a reachable tile holds a positive value, and the start tile
        // holds more than a tile two steps away.
        assertTrue("reach at (6, 6)", cells[6][6] > 0 && cells[8][6] > cells[6][6]);
        assertEquals("the foe's tile is out of reach", 0, cells[5][6]);
        GameDriver.cursorTo(6, 6);
        StringBuilder path = new StringBuilder();
        for (Object step : (Vector) GameDriver.get("movePath")) {
            // Each path step is a short[] holding x and y, starting with the unit's own tile.
            path.append(Arrays.toString((short[]) step));
        }
        assertEquals("[8, 6][7, 6][6, 6]", path.toString());
        GameDriver.key(-20);
        assertEquals(Arrays.asList(Strings.lookupString(14), Strings.lookupString(17)), GameDriver.menuItems());
        assertEquals("6,6", hero.tileX + "," + hero.tileY);
        GameDriver.key(-22);
        GameDriver.waitFor("the move undone", () -> GameDriver.num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        assertEquals("8,6", hero.tileX + "," + hero.tileY);
        // 24 pixels per tile, so (8, 6) must sit at 192,144.
        assertEquals(hero.offsetX + "," + hero.offsetY, 8 * 24 + "," + 6 * 24);
    }
}
