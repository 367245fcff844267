import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level.planMove scores every free reachable tile: attacking a target from (x,y) earns the
 * estimated damage times 3/2 minus the target's counter estimate (or twice the damage when the
 * target cannot counter), plus 120 (180 for a type 13 target), plus the tile's terrain defence;
 * a strictly higher score wins, so ties keep the first tile in column-then-row order.
 */
public class AiTest {
    @BeforeClass
    public static void board() {
        GameDriver.newGame();
        GameDriver.waitFor("the first banner", () -> GameDriver.game.screen instanceof MenuPanel, 10000);
    }

    private static Unit unit(int type, int team, int x, int y) {
        return Unit.create((byte) type, (byte) team, x, y, (byte) -1);
    }

    /** Plans a move for the unit as the AI tick does and returns the chosen "column,row". */
    private static String plan(Unit ai) {
        GameDriver.set("playerThreatened", false);
        GameDriver.set("targetUnits", GameDriver.call("getUnitsMatching", -1, -1, (byte) 0));
        GameDriver.call("planMove", ai);
        return GameDriver.get("aiColumn") + "," + GameDriver.get("aiRow");
    }

    /** The AI attacks from the tile with the best terrain defence, and waits for a teammate standing there. */
    @Test
    public void attacksFromTheBestTile() {
        ((Vector) GameDriver.get("mapUnits")).removeAllElements();
        Unit player = unit(0, 0, 7, 14);
        Unit ai = unit(0, 1, 8, 11);
        unit(1, 0, 0, -1); // off the map: not a target
        // reachable tiles next to the player: (7,13) on terrain 1 and (8,14) on terrain 4 (defence 2);
        // estimateDamage = minDamage + maxDamage + own defence + tile defence = 105 on terrain 1
        assertEquals(4, GameDriver.level.terrainAt(8, 14));
        assertEquals(105 * 3 / 2 - 105 + 120, GameDriver.call("scoreMove", ai, 7, 13, player));
        assertEquals(107 * 3 / 2 - 107 + 120 + 2, GameDriver.call("scoreMove", ai, 8, 14, player));
        assertEquals("8,14", plan(ai));
        assertSame(player, GameDriver.get("aiTarget"));
        assertArrayEquals(new Object[] { player }, (Object[]) GameDriver.get("targetUnits"));
        assertEquals(3, GameDriver.num("aiStep"));
        Unit mate = unit(0, 1, 8, 14);
        assertEquals("8,14", plan(ai));
        assertSame(mate, GameDriver.get("blockingUnit"));
        assertEquals(0, GameDriver.num("aiStep"));
        GameDriver.set("blockingUnit", null);
    }

    /** A type 13 target earns 60 more than another target that cannot counter; equal tiles keep the first. */
    @Test
    public void prefersTypeThirteen() {
        ((Vector) GameDriver.get("mapUnits")).removeAllElements();
        unit(1, 0, 4, 6); // no counter: 2 * 105 + 120 = 330 from (3,6), (4,5), (4,7) or (5,6)
        Unit flag = unit(13, 0, 9, 6); // 2 * 105 + 180 = 390 from (8,6), (9,5) or (9,7)
        Unit ai = unit(0, 1, 6, 6);
        assertEquals("8,6", plan(ai));
        assertSame(flag, GameDriver.get("aiTarget"));
    }
}
