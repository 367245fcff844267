import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Unit's rules on the stage 0 map (terrain 1 open ground, 16 impassable, 17 defence 3 cost 3). */
public class UnitRulesTest {
    @BeforeClass
    public static void board() {
        GameDriver.newGame();
        GameDriver.waitFor("the first banner", () -> GameDriver.game.screen instanceof MenuPanel, 10000);
    }

    @Before
    public void clear() {
        ((Vector) GameDriver.get("mapUnits")).removeAllElements();
    }

    private static Unit unit(int type, int team, int x, int y) {
        return Unit.create((byte) type, (byte) team, x, y, (byte) -1);
    }

    /** attack: damage + modifier - (defence + terrain), scaled by hp, clamped; status bits; the healer. */
    @Test
    public void attackDamagesOrHeals() {
        Unit a = unit(0, 0, 8, 5);
        Unit t = unit(0, 1, 1, 1);
        assertEquals(17, GameDriver.level.terrainAt(1, 1));
        a.minDamage = 60; // Game.randomRange excludes its max: damage is always 60
        a.maxDamage = 61;
        assertEquals(47, a.attack(t)); // 60 - (10 + 3)
        assertEquals(53, t.hp);
        a.hp = 50;
        assertEquals(23, a.attack(t)); // 47 * 50 / 100
        assertEquals(30, t.hp);
        assertEquals(70, a.experience);
        a.hp = 100;
        assertEquals(30, a.attack(t)); // clamped to the target's hp
        assertEquals(0, t.hp);
        t.hp = 100;
        a.attackType = 1; // terrain type 1 against 0: +5
        assertEquals(52, a.attack(t));
        a.attackType = 0;
        t.hp = 100;
        a.status = 2; // bit 1: attack +10
        t.status = 1; // bit 0: defence -10
        a.updateBonuses();
        t.updateBonuses();
        assertEquals(67, a.attack(t));
        a.status = t.status = 3;
        a.notifyTurn(2);
        t.notifyTurn(1);
        assertEquals(1, a.status);
        assertEquals(2, t.status);
        t.hp = 100;
        assertEquals(47 - 10, a.attack(t)); // a keeps bit 0 (-10), t lost it
        a.minDamage = 5;
        a.maxDamage = 6;
        assertEquals(0, a.attack(t));
        assertEquals(63, t.hp);
        Unit healer = unit(1, 0, 9, 5);
        t.hp = 80;
        assertEquals(20, healer.attack(t));
        assertEquals(100, t.hp);
        t.hp = 30;
        assertEquals(50, healer.attack(t));
        assertEquals(80, t.hp);
        assertEquals(70, healer.experience);
        healer.attackType = 0; // only on terrain type 1 does type 1 heal
        healer.minDamage = 60;
        healer.maxDamage = 61;
        assertEquals(47, healer.attack(t));
    }

    /** canCounterAttack needs an adjacent attacker, a live unit not in state 4, range from 1, not type 1; markRange's ring. */
    @Test
    public void attackReach() {
        Unit t = unit(0, 1, 8, 6);
        assertTrue(t.canCounterAttack(8, 5) && t.canCounterAttack(9, 6));
        assertFalse(t.canCounterAttack(8, 4) || t.canCounterAttack(9, 7));
        t.state = 4;
        assertFalse(t.canCounterAttack(8, 5));
        t.state = 0;
        t.hp = 0;
        assertFalse(t.canCounterAttack(8, 5));
        assertFalse(unit(1, 1, 3, 6).canCounterAttack(3, 5));
        Unit bow = unit(4, 1, 5, 6);
        assertFalse(bow.canCounterAttack(5, 5));
        byte[][] grid = new byte[15][15];
        grid[5][4] = 3;
        bow.markRange(grid, 5, 6); // distance 2 to 3, tiles holding moves kept
        assertEquals(0, grid[5][5]);
        assertEquals(3, grid[5][4]);
        assertEquals(127, grid[6][5]);
        assertEquals(127, grid[5][9]);
        assertEquals(0, grid[5][10]);
    }

    /** levelUp: costs (level + 1) * 101 experience, stops at 9, each level adds 2 to damage and defence. */
    @Test
    public void levelUpSpendsExperience() {
        Unit u = unit(0, 0, 8, 7);
        u.experience = 100;
        assertFalse(u.levelUp());
        u.experience = 150;
        assertTrue(u.levelUp());
        assertEquals(1, u.level);
        assertEquals(49, u.experience);
        assertEquals(47, u.minDamage);
        assertEquals(52, u.maxDamage);
        assertEquals(12, u.defense);
        u.setLevel((byte) 8);
        u.experience = 908;
        assertFalse(u.levelUp());
        u.experience = 909;
        assertTrue(u.levelUp());
        assertEquals(9, u.level);
        assertEquals(28, u.defense);
        u.experience = 5000;
        assertFalse(u.levelUp());
    }

    /** computeReach pays terrainMoveCost costs (100 impassable, enemies block, type 7 pays 1); findPath walks it. */
    @Test
    public void reachAndPath() {
        byte[][] grid = new byte[15][15];
        Unit u = unit(0, 0, 0, 0);
        u.markMoveArea(grid); // (1,0) and (0,1) cost 3, then a ring of attack tiles
        assertEquals(5, grid[0][0]);
        assertEquals(2, grid[1][0]);
        assertEquals(2, grid[0][1]);
        assertEquals(127, grid[2][0]);
        assertEquals(127, grid[1][1]);
        assertEquals(0, grid[3][0]);
        Unit flier = unit(7, 0, 3, 10);
        grid = new byte[15][15];
        flier.computeReach(grid);
        assertEquals(4, grid[3][9]); // terrain 16 costs a flier 1
        flier.remove();
        Unit walker = unit(0, 0, 3, 10);
        byte[][] cells = GameDriver.level.rangeGrid;
        for (byte[] column : cells) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        walker.computeReach(cells);
        assertEquals(0, cells[3][9]); // terrain 16 costs 100
        assertEquals(4, cells[3][11]);
        unit(0, 1, 3, 12);
        grid = new byte[15][15];
        walker.computeReach(grid);
        assertEquals(0, grid[3][12]); // an enemy's tile
        Vector path = walker.findPath(3, 10, 5, 11); // around the impassable tiles of row 10
        int[][] steps = { { 3, 10 }, { 3, 11 }, { 4, 11 }, { 5, 11 } };
        assertEquals(steps.length, path.size());
        for (int i = 0; i < steps.length; i++) {
            short[] s = (short[]) path.elementAt(i);
            assertEquals(steps[i][0] + "," + steps[i][1], s[0] + "," + s[1]);
        }
    }
}
