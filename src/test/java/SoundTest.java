/*
 * Drives the title menu's sound dialog with key codes. Each toggle must flip Game.soundEnabled[0],
 * write the settings0 record (0 for off, 7 for on) and stop or start the menu music. playTrack
 * must not start a player while sound is off, leaving the load menu must keep the music playing,
 * and initialize must restore the flag from the record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    /** Title item 2 switches the music and keeps it in settings0; initialize reads it. */
    @Test
    public void soundDialogSwitchesMusicAndKeepsTheChoice() throws Exception {
        GameDriver.toTitle();
        MenuPanel title = (MenuPanel) GameDriver.game.screen;
        assertEquals(Player.STARTED, state(0));
        // Two presses of -5 move the title cursor from item 0 down to item 2, the sound entry.
        GameDriver.key(-5);
        GameDriver.key(-5);

        toggleSound(title);
        assertFalse(Game.soundEnabled[0]);
        assertArrayEquals(new byte[] { 0 }, Game.loadRecord("settings", 0));
        assertNotEquals(Player.STARTED, state(0));
        // With sound off, asking for track 1 must still leave player 1 not started.
        Game.playTrack(1, 1);
        assertNotEquals(Player.STARTED, state(1));

        toggleSound(title);
        assertTrue(Game.soundEnabled[0]);
        assertArrayEquals(new byte[] { 7 }, Game.loadRecord("settings", 0));
        assertEquals(Player.STARTED, state(0));

        // leaving another title dialog (the load menu) keeps the music playing
        GameDriver.key(-2);
        GameDriver.key(-20);
        GameDriver.waitFor("the load menu", () -> GameDriver.game.screen != title, 5000);
        GameDriver.key(-22);
        GameDriver.waitFor("the title menu", () -> GameDriver.game.screen == title, 5000);
        assertEquals(Player.STARTED, state(0));

        // Clearing the flag in memory first means the check after initialize passes only if
        // initialize reads the stored 7 back.
        Game.soundEnabled[0] = false;
        GameDriver.call("initialize");
        assertTrue(Game.soundEnabled[0]);
    }

    /** Opens the sound dialog, moves its on/off list to the other choice and goes back. */
    private static void toggleSound(MenuPanel title) {
        GameDriver.key(-20);
        GameDriver.waitFor("the sound dialog", () -> GameDriver.game.screen != title, 5000);
        MenuPanel list = (MenuPanel) GameDriver.get("soundOnOffList");
        // The on/off list's cursor is 0 while sound is on and 1 while it is off; -5 moves it to
        // the other choice and -22 leaves the dialog.
        assertEquals(Game.soundEnabled[0] ? 0 : 1, list.cursor);
        GameDriver.key(-5);
        GameDriver.key(-22);
        GameDriver.waitFor("the title menu", () -> GameDriver.game.screen == title, 5000);
    }

    private static int state(int track) {
        // Reads the state of the Player that Game keeps for the given track in its players array.
        return ((Player[]) GameDriver.get(GameDriver.game, "players"))[track].getState();
    }
}
