/*
 * Checks that a full game state written by saveState comes back unchanged through the load branch
 * of handleEvent, and that initialize rebuilds the slot label from the saved record. Each step
 * that touches the game runs inside onGameThread, which puts up a one-shot screen whose tick runs
 * the task, keeps any throwable and then swaps in a plain idle screen, while the test thread polls
 * the done flag. state() turns the level fields, gold, flags, leader index and every unit's fields
 * into one string, so the before and after check is a single string equality.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SaveRecordTest {

    /** Runs the task on the game thread (as the menus do), then leaves an idle screen up. */
    private static void onGameThread(Runnable task) {
        // One-element arrays serve as holders that the anonymous screen can write, since the
        // locals it captures must be effectively final.
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        GameDriver.game.setScreen(new Strings() {
            public void tick() {
                // The done check keeps the task from running a second time if tick is called again
                // before the new screen takes over.
                if (!done[0]) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                    done[0] = true;
                    game.setScreen(new Strings());
                }
            }
        });
        // Waits up to 20 seconds for the task to finish on the game thread.
        GameDriver.waitFor("the game thread", () -> done[0], 20000);
        if (failure[0] != null) {
            // Rethrowing on the test thread makes a failure inside the game thread fail the test
            // instead of being lost there.
            throw new AssertionError(failure[0]);
        }
    }

    /** Everything the record must bring back, as text. */
    private static String state() {
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"mode", "stage", "currentSide", "turnNumber", "actionIndex", "difficulty2",
            "tilesetIndex", "scriptDelaySet", "pointMarkerShown"}) {
            s.append(f).append('=').append(GameDriver.get(f)).append(' ');
        }
        Object marker = GameDriver.get("pointMarker");
        s.append("marker=").append(GameDriver.get(marker, "offsetX")).append(',').append(GameDriver.get(marker, "offsetY"));
        s.append(" gold=").append(Arrays.toString((int[]) GameDriver.get("gold")));
        s.append(" flags=").append(Arrays.toString((byte[]) GameDriver.get("visitedFlags")));
        Vector<?> units = (Vector<?>) GameDriver.get("mapUnits");
        // The leader is written as its index in mapUnits, so the string can compare equal across a
        // load even when the loaded units are other objects; indexOf gives -1 if the leader is not
        // in the list.
        s.append(" anchor1=").append(units.indexOf(((Object[]) GameDriver.get("sideLeaders"))[1]));
        for (Object u : units) {
            s.append("\nunit");
            for (String f : new String[] {"type", "team", "tileX", "tileY", "hp", "level", "state", "status",
                "typeOverride", "experience", "moveRange", "targetX", "targetY", "mapIndex"}) {
                s.append(' ').append(f).append('=').append(GameDriver.get(u, f));
            }
            s.append(" slots=").append(Arrays.toString(((Unit) u).slots));
        }
        return s.toString();
    }

    /** saveState and the load branch of handleEvent agree on every field, unit by unit. */
    @Test
    public void everyFieldSurvivesSaveAndLoad() {
        GameDriver.toTitle();
        String[] saved = new String[1];
        onGameThread(() -> {
            GameDriver.call("loadSprites");
            GameDriver.set("stage", 1);
            GameDriver.call("loadLevel", 1);
            // A type 10 unit of team 1 at (3, 4) becomes side 1's leader, and its mapIndex of 1234
            // can be told apart from a default value after loading.
            Unit ten = Unit.create((byte) 10, (byte) 1, 3, 4, (byte) -1);
            ten.mapIndex = 1234;
            ((Unit[]) GameDriver.get("sideLeaders"))[1] = ten;
            Vector<?> units = (Vector<?>) GameDriver.get("mapUnits");
            // Every unit gets values that differ by its index (unit 0: hp 90, level 1, state 0,
            // status 3; unit 1: hp 89, level 2, state 1, status 2), so a unit restored at the
            // wrong position or with fields swapped changes the string.
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                u.hp = 90 - i;
                u.level = (short) (1 + i);
                u.state = (byte) (i % 3);
                u.status = (byte) (3 - i % 3);
                u.experience = 300 + i;
                u.moveRange = 2 + i;
                u.targetX = 5 + i;
                u.targetY = 6 + i;
                u.slots = new byte[] {(byte) (i + 1), (byte) (i + 2)};
            }
            GameDriver.set("currentSide", (byte) 1);
            GameDriver.set("turnNumber", (short) 7);
            GameDriver.set("actionIndex", 23);
            GameDriver.set("difficulty2", 1);
            GameDriver.set("tilesetIndex", 0);
            GameDriver.set("gold", new int[] {1234, 567});
            GameDriver.set("visitedFlags", new byte[] {1, 0, 1, 0, 0, 1, 0});
            GameDriver.set("scriptDelaySet", false);
            GameDriver.set("pointMarkerShown", true);
            ((Sprite2) GameDriver.get("pointMarker")).setOffset(48, 72);
            saved[0] = state();
            // Slot index 2 is the third entry: the same slot the load list's cursor 2 picks and
            // whose label recordSlotLabels[2] holds below.
            GameDriver.call("saveState", 2, new Strings());

            // Forget it all, then load slot 3 the way the title menu's load list does.
            GameDriver.set("gold", new int[2]);
            GameDriver.set("visitedFlags", new byte[7]);
            GameDriver.set("difficulty2", 0);
            GameDriver.set("scriptDelaySet", true);
            GameDriver.set("pointMarkerShown", false);
            ((Sprite2) GameDriver.get("pointMarker")).setOffset(0, 0);
            MenuPanel list = (MenuPanel) GameDriver.call("buildRecordView", "load");
            GameDriver.set("loadGameDialog", list);
            ((MenuPanel) GameDriver.get("recordSlotList")).cursor = 2;
            GameDriver.call("handleEvent", list, 0, "load", (byte) 0);
        });
        assertEquals(saved[0], state());

        // At start-up the slot label is read back from the record's head: stage 1, turn 7 + 1.
        onGameThread(() -> GameDriver.call("initialize"));
        // buildSaveLabel(1, 7) gives the expected label for the stage and turn that were saved.
        assertEquals(GameDriver.call("buildSaveLabel", 1, 7), ((String[]) GameDriver.get("recordSlotLabels"))[2]);
        assertEquals(2, ((byte[]) GameDriver.get("recordSlotColors"))[2]);
    }
}
