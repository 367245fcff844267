/*
 * Checks that hiding the canvas pauses the game. Showing another Form pauses it, and going back to
 * the canvas keeps it paused until '*' (key 42). The state of the menu music player and the title
 * cursor show whether the game is live, and a painted frame shows the pause screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    /** Hiding pauses (music off, pause text, keys ignored); '*' resumes, music returns. */
    @Test
    public void hidingPausesAndStarResumes() {
        GameDriver.toTitle();
        Game game = GameDriver.game;
        MenuPanel title = (MenuPanel) game.screen;
        Display display = Display.getDisplay(GameMidlet.instance);
        assertEquals(Player.STARTED, menuMusic());

        display.setCurrent(new Form("call"));
        GameDriver.waitFor("the pause", () -> (Boolean) GameDriver.get(game, "hidden"), 5000);
        // Hiding the canvas is enough to stop the menu music.
        assertNotEquals(Player.STARTED, menuMusic());
        display.setCurrent(game);
        GameDriver.waitFor("the canvas", game::isShown, 5000);
        GameDriver.key(-5);
        // The right press while paused was ignored, so the cursor is still on item 0.
        assertEquals(0, GameDriver.get(title, "itemCount"));
        Image shot = Image.createImage(Game.screenWidth, Game.screenHeight);
        game.paint(shot.getGraphics());
        int[] pixels = new int[Game.screenWidth * Game.screenHeight];
        shot.getRGB(pixels, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight);
        // The top-left pixel is black and the brightest pixel is white, the pause text on a dark
        // screen.
        assertEquals(0, pixels[0] & 0xffffff);
        assertEquals(0xffffff, max(pixels));

        GameDriver.key(42);
        GameDriver.waitFor("the menu music", () -> menuMusic() == Player.STARTED, 5000);
        GameDriver.key(-5);
        // After resuming, the same right press moves the cursor to item 1.
        assertEquals(1, GameDriver.get(title, "itemCount"));
    }

    private static int max(int[] pixels) {
        int m = 0;
        for (int p : pixels) {
            // Masked to RGB, so the alpha byte cannot make a pixel count as brightest.
            m = Math.max(m, p & 0xffffff);
        }
        return m;
    }

    private static int menuMusic() {
        // players[0] is the menu track.
        return ((Player[]) GameDriver.get(GameDriver.game, "players"))[0].getState();
    }
}
