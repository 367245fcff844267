/*
 * Plays one computer turn from start to finish. The player's turn is ended from the system menu,
 * the single queued foe is watched as it walks, and the test checks where the foe stopped, that
 * the fight happened, and that the step and turn values were restored. Progress is seen only by
 * polling values that the game's own thread sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AiTurnTest {

    /** On the computer's turn a unit walks at the AI step onto a tile next to the hero, attacks, and play returns. */
    @Test
    public void computerWalksAttacksAndHandsBack() {
        GameDriver.toPlayerTurn();
        Unit hero = (Unit) GameDriver.get("scriptActorA");
        Unit foe = (Unit) GameDriver.get("scriptActorB");
        int turn = GameDriver.num("turnNumber");
        // an empty tile opens the system menu; its first item ends the turn
        GameDriver.cursorTo(7, 7);
        // Select on the empty tile opens the menu, and a second select below picks its first item,
        // the end-turn entry.
        GameDriver.key(-20);
        assertEquals(Strings.lookupString(7), GameDriver.menuItems().get(0));
        GameDriver.key(-20);
        GameDriver.waitFor("the computer's turn banner", () -> GameDriver.num("currentSide") == 1
                && GameDriver.game.screen instanceof MenuPanel, 5000);
        // Only the foe is queued, so every move that follows in this turn is its own.
        assertEquals(Arrays.asList(foe), GameDriver.get("aiQueue"));
        // One-element array, because the lambda can only write to a captured array and not to a
        // local; it stores the step seen while the foe's state is 1, the walking state.
        int[] walkStep = new int[1];
        GameDriver.waitFor("the foe walking", () -> {
            if (foe.state == 1) {
                walkStep[0] = Unit.moveStep;
            }
            return walkStep[0] != 0;
        }, 10000);
        assertEquals(Unit.aiMoveStep, walkStep[0]);
        GameDriver.waitFor("the player's turn banner", () -> GameDriver.num("currentSide") == 0
                && GameDriver.game.screen instanceof MenuPanel, 20000);
        assertEquals("next to the hero", 1, Math.abs(foe.tileX - hero.tileX) + Math.abs(foe.tileY - hero.tileY));
        // Offsets are in pixels at 24 per tile, for example tile (6, 7) gives 144,168, so the walk
        // animation ended exactly on the tile.
        assertEquals("on the tile", foe.tileX * 24 + "," + foe.tileY * 24, foe.offsetX + "," + foe.offsetY);
        assertTrue("the foe attacked and was countered", hero.hp < 100 && foe.hp < 100);
        assertEquals(turn + 1, GameDriver.num("turnNumber"));
        // Once play returns, moveStep is back at baseSpeed and no longer at the AI step.
        assertEquals(Unit.baseSpeed, Unit.moveStep);
        assertEquals(0, hero.state);
    }
}
