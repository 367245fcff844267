/*
 * Starts the game from nothing and follows it to the title menu. A daemon watcher thread samples
 * the splash while a wipe runs, when wipeWidth is under 16: it keeps the splash stage and the
 * colour of pixel (60, 30). Two stages and two colours show two different splash pictures. The
 * test then answers the music prompt with -22 and checks that sound stays off. It reads the intro
 * page and presses -21 to reach the title menu with its six entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    /** Two splash wipes, loading bar to 100 %, music prompt ("no"), intro page, title. */
    @Test
    public void startRunsFromSplashesToTitleMenu() throws InterruptedException {
        Set<Integer> stages = new HashSet<>();
        Set<Integer> colours = new HashSet<>();
        int[] pixel = new int[1];
        Thread watcher = new Thread(() -> {
            // The loop keeps polling while the game object does not yet exist, and stops once
            // splashShown turns false.
            while (Strings.game == null || (Boolean) GameDriver.get(Strings.game, "splashShown")) {
                // sample the splash picture while a wipe is running
                Game g = Strings.game;
                if (g != null && (Integer) GameDriver.get(g, "wipeWidth") < 16) {
                    stages.add((Integer) GameDriver.get(g, "splashStage"));
                    Image image = (Image) GameDriver.get(g, "splashImage");
                    image.getRGB(pixel, 0, 1, 60, 30, 1, 1);
                    colours.add(pixel[0]);
                }
                GameDriver.pause(10);
            }
        });
        // As a daemon the watcher cannot keep the JVM alive if the splash never ends, and
        // join(5000) bounds how long the test waits for it.
        watcher.setDaemon(true);
        watcher.start();
        GameDriver.start();
        watcher.join(5000);
        Game game = GameDriver.game;
        assertEquals(2, stages.size());
        assertEquals(2, colours.size());
        assertEquals(100, GameDriver.get("loadPercent"));

        GameDriver.key(-22);
        GameDriver.waitFor("the intro page", () -> GameDriver.num("screenMode") == 3, 5000);
        // Answering no leaves sound disabled and the menu music player not started.
        assertFalse(Game.soundEnabled[0]);
        Player menuMusic = ((Player[]) GameDriver.get(game, "players"))[0];
        assertNotEquals(Player.STARTED, menuMusic.getState());
        String[] lines = (String[]) GameDriver.get("dialogLines");
        // The intro page's lines joined with no separator must equal string 127, so wrapping only
        // splits the text and neither drops nor adds characters.
        assertEquals(Strings.lookupString(127), String.join("", lines));

        GameDriver.key(-21);
        GameDriver.waitFor("the title menu", () -> game.screen instanceof MenuPanel, 5000);
        MenuPanel menu = (MenuPanel) game.screen;
        assertEquals(0, menu.mode);
        assertNull(menu.nextScreen);
        // The title menu's items must be strings 1 to 6 in order, for example item 0 is string 1.
        String[] labels = new String[6];
        for (int i = 0; i < 6; i++) {
            labels[i] = Strings.lookupString(i + 1);
        }
        assertArrayEquals(labels, (String[]) GameDriver.get(menu, "items"));
    }
}
