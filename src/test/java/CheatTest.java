import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    /** Lets stage 0's opening script run, answering its dialogs, until the condition holds. */
    private static void play(String what, GameDriver.Condition until) {
        GameDriver.waitFor(what, () -> {
            Object s = GameDriver.game.screen;
            if (s instanceof MenuPanel && GameDriver.num(s, "mode") == 7) {
                GameDriver.key(-20);
            }
            return until.holds();
        }, 90000);
    }

    /** Up, left, down, right twice ("14281428") or up, right, down, left twice ("18241824"). */
    private static void type(int... codes) {
        for (int i = 0; i < 2; i++) {
            for (int c : codes) {
                GameDriver.key(c);
            }
        }
    }

    /** On the map code 1 adds 1000 gold and code 0 ends stage 0's script; both only in state 0. */
    @Test
    public void goldAndStageCodes() {
        GameDriver.newGame();
        play("the opening slide (state 21)", () -> GameDriver.num("actionIndex") > 6 && GameDriver.num("state") == 21);
        type(-1, -5, -6, -2);
        assertEquals("ignored outside state 0", 20, ((int[]) GameDriver.get("gold"))[0]);

        play("the player's first turn", () -> GameDriver.num("actionIndex") == 58 && GameDriver.game.screen == GameDriver.get("objectivePanel"));
        GameDriver.key(-21);
        GameDriver.waitFor("the map", () -> GameDriver.game.screen == GameDriver.level, 5000);
        type(-1, -5, -6, -2);
        assertEquals(1020, ((int[]) GameDriver.get("gold"))[0]);

        type(-1, -2, -6, -5);
        assertEquals("the script has ended", -1, GameDriver.num("actionIndex"));
        assertEquals(10, GameDriver.num("state"));
        GameDriver.waitFor("stage 1", () -> GameDriver.num("stage") == 1, 15000);
    }
}
