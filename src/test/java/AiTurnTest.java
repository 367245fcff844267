import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AiTurnTest {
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

    /** Job 5: on the computer's turn a unit walks at the AI step onto a tile next to the hero, attacks, and play returns. */
    @Test
    public void computerWalksAttacksAndHandsBack() {
        toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("enemyTrackA");
        Unit foe = (Unit) GameDriver.get("archerUnit");
        int turn = num("bonusScore");
        // an empty tile opens the system menu; its first item ends the turn
        cursorTo(7, 7);
        GameDriver.key(-20);
        assertEquals(Strings.lookupString(7), menuItems().get(0));
        GameDriver.key(-20);
        GameDriver.waitFor("the computer's turn banner", () -> num("currentSide") == 1
                && GameDriver.game.screen instanceof MenuPanel, 5000);
        assertEquals(Arrays.asList(foe), GameDriver.get("aiQueue"));
        int[] walkStep = new int[1];
        GameDriver.waitFor("the foe walking", () -> {
            if (foe.state == 1) {
                walkStep[0] = Unit.moveStep;
            }
            return walkStep[0] != 0;
        }, 10000);
        assertEquals(Unit.aiMoveStep, walkStep[0]);
        GameDriver.waitFor("the player's turn banner", () -> num("currentSide") == 0
                && GameDriver.game.screen instanceof MenuPanel, 20000);
        assertEquals("next to the hero", 1, Math.abs(foe.tileX - hero.tileX) + Math.abs(foe.tileY - hero.tileY));
        assertEquals("on the tile", foe.tileX * 24 + "," + foe.tileY * 24, foe.offsetX + "," + foe.offsetY);
        assertTrue("the foe attacked and was countered", hero.hp < 100 && foe.hp < 100);
        assertEquals(turn + 1, num("bonusScore"));
        assertEquals(Unit.baseSpeed, Unit.moveStep);
        assertEquals(0, hero.state);
    }
}
