import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {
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

    /** Job 4: attack-type chooser, target, damage, counter-attack that kills, level-up, and the stats HUD. */
    @Test
    public void attackCounterDeathAndLevelUp() {
        toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("enemyTrackA");
        Unit foe = (Unit) GameDriver.get("archerUnit");
        cursorTo(hero.tileX, hero.tileY);
        GameDriver.key(-20);
        menuItems();
        GameDriver.key(-20);
        GameDriver.waitFor("the move range", () -> num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        cursorTo(foe.tileX + 1, foe.tileY);
        GameDriver.key(-20);
        assertEquals(Strings.lookupString(14), menuItems().get(0));
        // a wounded hero against a seasoned foe: the counter-attack kills and levels the foe up
        hero.hp = 20;
        foe.experience = 95;
        int exp = hero.experience;
        GameDriver.key(-20);
        GameDriver.waitFor("the attack-type chooser", () -> GameDriver.game.screen == GameDriver.get("detailsDialog"), 5000);
        assertEquals(44, num(GameDriver.get("detailsText"), "mode"));
        GameDriver.key(-20);
        GameDriver.waitFor("the target choice", () -> num("state") == 6 && GameDriver.game.screen == GameDriver.level, 5000);
        assertEquals(foe.tileX + "," + foe.tileY, num("cursorX") + "," + num("cursorY"));
        // the HUD compares both fighters: the hero's bar (team 0 colour) on top, the foe's at the bottom
        Image shot = Image.createImage(GameDriver.level.screenWidth, GameDriver.level.screenHeight);
        GameDriver.level.render(shot.getGraphics());
        int[] column = new int[shot.getHeight()];
        shot.getRGB(column, 0, 1, 1, 0, 1, column.length);
        assertEquals("780311", Integer.toHexString(column[1] & 0xffffff));
        assertTrue("the foe's bar", Arrays.stream(column).anyMatch(c -> (c & 0xffffff) == 0x02155c));
        GameDriver.key(-20);
        boolean[] hit = new boolean[1];
        GameDriver.waitFor("the fight", () -> {
            hit[0] |= !((Vector) GameDriver.get("effects")).isEmpty();
            return foe.hp < 100 && GameDriver.get("attacker") == null;
        }, 8000);
        assertTrue("hit effects", hit[0]);
        assertEquals("experience = damage dealt", 100 - foe.hp, hero.experience - exp);
        assertEquals("the counter-attack kills", 0, hero.hp);
        assertEquals("the foe levels up", "1 14", foe.level + " " + foe.experience);
        GameDriver.waitFor("the fallen hero removed", () -> !((Vector) GameDriver.get("messages")).contains(hero), 5000);
        assertEquals(3, hero.state);
    }
}
