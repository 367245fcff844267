/*
 * Drives one attack by the hero on the foe through the real menus: command menu, move, attack
 * command, attack-type chooser, target choice, then the fight. Just before confirming, the hero's
 * hp and the foe's experience are set so that the counter-attack kills the hero and levels the foe
 * up. A render of the level in the target state checks the colours of the comparison HUD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {

    /** Attack-type chooser, target, damage, counter-attack that kills, level-up, and the stats HUD. */
    @Test
    public void attackCounterDeathAndLevelUp() {
        GameDriver.toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("scriptActorA");
        Unit foe = (Unit) GameDriver.get("scriptActorB");
        GameDriver.cursorTo(hero.tileX, hero.tileY);
        // Select the hero and then the first command, which enters move mode.
        GameDriver.key(-20);
        GameDriver.menuItems();
        GameDriver.key(-20);
        GameDriver.waitFor("the move range", () -> GameDriver.num("state") == 1 && GameDriver.game.screen == GameDriver.level, 5000);
        // Move to the tile just right of the foe, so the attack command is offered.
        GameDriver.cursorTo(foe.tileX + 1, foe.tileY);
        GameDriver.key(-20);
        assertEquals(Strings.lookupString(14), GameDriver.menuItems().get(0));
        // a wounded hero against a seasoned foe: the counter-attack kills and levels the foe up
        hero.hp = 20;
        foe.experience = 95;
        // Saved so the experience gained can be compared with the damage dealt.
        int exp = hero.experience;
        GameDriver.key(-20);
        GameDriver.waitFor("the attack-type chooser", () -> GameDriver.game.screen == GameDriver.get("attackTypeDialog"), 5000);
        assertEquals(44, GameDriver.num(GameDriver.get("attackTypeList"), "mode"));
        GameDriver.key(-20);
        GameDriver.waitFor("the target choice", () -> GameDriver.num("state") == 6 && GameDriver.game.screen == GameDriver.level, 5000);
        // Target choice starts with the cursor already on the foe.
        assertEquals(foe.tileX + "," + foe.tileY, GameDriver.num("cursorX") + "," + GameDriver.num("cursorY"));
        // the HUD compares both fighters: the hero's bar (team 0 colour) on top, the foe's at the bottom
        Image shot = Image.createImage(GameDriver.level.screenWidth, GameDriver.level.screenHeight);
        GameDriver.level.render(shot.getGraphics());
        int[] column = new int[shot.getHeight()];
        // Reads the one pixel column at x = 1 from top to bottom; row 1 must show the hero's bar
        // colour.
        shot.getRGB(column, 0, 1, 1, 0, 1, column.length);
        assertEquals("780311", Integer.toHexString(column[1] & 0xffffff));
        assertTrue("the foe's bar", Arrays.stream(column).anyMatch(c -> (c & 0xffffff) == 0x02155c));
        GameDriver.key(-20);
        boolean[] hit = new boolean[1];
        GameDriver.waitFor("the fight", () -> {
            // Effects can appear and vanish during the fight, so the flag is latched with |= on
            // each poll.
            hit[0] |= !((Vector) GameDriver.get("effects")).isEmpty();
            return foe.hp < 100 && GameDriver.get("attacker") == null;
        }, 8000);
        assertTrue("hit effects", hit[0]);
        // For example, a foe left at 70 hp means the hero gained 30 experience.
        assertEquals("experience = damage dealt", 100 - foe.hp, hero.experience - exp);
        assertEquals("the counter-attack kills", 0, hero.hp);
        // The foe started at 95 experience, and after its kill it must read level 1 with 14
        // experience.
        assertEquals("the foe levels up", "1 14", foe.level + " " + foe.experience);
        GameDriver.waitFor("the fallen hero removed", () -> !((Vector) GameDriver.get("mapUnits")).contains(hero), 5000);
        // The hero's state is 3 once it has been taken off the map.
        assertEquals(3, hero.state);
    }
}
