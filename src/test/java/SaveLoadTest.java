import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SaveLoadTest {

    private static void await(String field) {
        GameDriver.waitFor(field, () -> GameDriver.game.screen == GameDriver.get(field), 10000);
    }

    private static void awaitMap() {
        GameDriver.waitFor("the map", () -> GameDriver.game.screen == GameDriver.level, 10000);
    }

    /** System menu, "save", slot 2 (the list's right key moves to it). */
    private static void openSlot2() {
        GameDriver.keys(-21, -6, -6, -6, -20);
        await("saveGameDialog");
        GameDriver.keys(-5, -20);
    }

    /** Stage, turn, script step, side, gold, units and map marker, as text. */
    private static String state() {
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"stage", "turnNumber", "actionIndex", "currentSide", "pointMarkerShown"}) {
            s.append(f).append('=').append(GameDriver.get(f)).append(' ');
        }
        Object marker = GameDriver.get("pointMarker");
        s.append("marker=").append(GameDriver.get(marker, "offsetX")).append(',').append(GameDriver.get(marker, "offsetY"));
        s.append(" gold=").append(Arrays.toString((int[]) GameDriver.get("gold")));
        for (Object u : (Vector<?>) GameDriver.get("mapUnits")) {
            for (String f : new String[] {"type", "team", "tileX", "tileY", "hp", "level", "state", "status", "typeOverride"}) {
                s.append(' ').append(f).append('=').append(GameDriver.get(u, f));
            }
        }
        return s.toString();
    }

    /** A game saved in slot 2 mid stage 0 (over an older save) loads back from the title menu. */
    @Test
    public void saveInSlot2AndLoadFromTitle() throws Exception {
        GameDriver.toPlayerTurn();
        Level level = GameDriver.level;
        openSlot2(); // an empty slot is written at once
        assertEquals(1, GameDriver.records("save1"));
        await("saveGameDialog");
        GameDriver.keys(-22, -22);
        awaitMap();

        GameDriver.keys(-1, -5, -6, -2, -1, -5, -6, -2); // code 1: 1000 gold more
        GameDriver.keys(-5, -5, -1, -20, -20); // cursor (6, 7) -> (8, 6): the unit, command "move"
        GameDriver.keys(-6, -20); // to (8, 7)
        await("unitActionMenu"); // the commands after the move
        GameDriver.keys(-20, -22); // wait; "end the turn?" no
        awaitMap();

        openSlot2(); // a used slot asks first (text 24)
        await("overwritePrompt"); // the overwrite prompt
        GameDriver.keys(-21);
        await("saveGameDialog");
        String saved = state();
        assertEquals(Strings.lookupString(90) + "\n" + Strings.fillPlaceholder(35, "1"),
                ((String[]) GameDriver.get("recordSlotLabels"))[1]);

        GameDriver.keys(-22, -22, -21, -20); // back to the map, system menu, end turn
        GameDriver.waitFor("the next player turn", () -> GameDriver.num(level, "turnNumber") == 1
                && GameDriver.num(level, "currentSide") == 0 && GameDriver.game.screen == level && GameDriver.num(level, "state") == 0, 40000);
        GameDriver.keys(-1, -21, -1, -20); // off the unit, system menu, back to title
        GameDriver.waitFor("the title menu", () -> GameDriver.game.screen instanceof MenuPanel
                && GameDriver.num(GameDriver.game.screen, "mode") == 0, 5000);
        GameDriver.keys(-5, -20); // load
        await("loadGameDialog");
        GameDriver.keys(-5, -20); // slot 2
        awaitMap();
        GameDriver.waitFor("the loaded game", () -> !(Boolean) GameDriver.get("isLoading"), 10000);
        assertEquals(saved, state());
    }
}
