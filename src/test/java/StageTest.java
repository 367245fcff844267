import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In one game: stage clears into stages 1 to 3, then the defeat screen on stage 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    /** A stage ends with the clear message (text 30); stages 1, 2, 3 load and run their scripts. */
    @Test
    public void a_stageClearLoadsTheNextStageAndItsScript() {
        GameDriver.newGame();
        for (int next = 1; next <= 3; next++) {
            cheat();
            if (next == 3) {
                // on stage 2 code 0 jumps the script to its last wave; the player wins it
                play("stage 2's last wave", () -> GameDriver.num("actionIndex") == 35 && GameDriver.num("screenMode") == 1);
                fall(1);
            }
            Game game = GameDriver.game;
            play("the clear message", () -> game.screen instanceof MenuPanel
                    && "本关胜利！".equals(((String[]) GameDriver.get(game.screen, "items"))[0]));
            final int stage = next;
            play("stage " + next, () -> GameDriver.num("stage") == stage && GameDriver.num("state") == 0);
            // stage 1 jumps from step 2 to 64; stages 2 and 3 move their units at steps 4 and 7
            int step = new int[] {0, 64, 5, 9}[next];
            play("stage " + next + " step " + step, () -> GameDriver.num("actionIndex") >= step);
        }
    }

    /** When the key unit (side 0's hero) falls, render draws text 29; a key brings the title. */
    @Test
    public void b_defeatScreenWhenTheKeyUnitFalls() {
        assertEquals(3, GameDriver.num("stage"));
        Unit hero = ((Unit[][]) GameDriver.get("sideUnits"))[0][0];
        hero.state = 3;
        hero.remove();
        play("the defeat screen", () -> GameDriver.num("state") == 11 && !(Boolean) GameDriver.get("screenWipeActive")
                && !(Boolean) GameDriver.get("revealWipeVisible"));
        Level level = GameDriver.level;
        Image shot = Image.createImage(level.screenWidth, level.screenHeight);
        level.render(shot.getGraphics());
        Image text = Image.createImage(level.screenWidth, level.screenHeight);
        Graphics g = text.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, level.screenWidth, level.screenHeight);
        g.setColor(0xffffff);
        g.setFont(Game.boldFont);
        int y = GameDriver.num("centerY") - Game.boldFont.getHeight() / 2;
        Game.drawText(g, "战斗失败……\n游戏结束。", GameDriver.num("centerX"), y, 17);
        assertArrayEquals(pixels(text), pixels(shot));
        GameDriver.key(-20);
        GameDriver.waitFor("the title menu", () -> GameDriver.game.screen instanceof MenuPanel
                && GameDriver.num(GameDriver.game.screen, "mode") == 0, 8000);
    }

    /** Types cheat code 0 on the map once the script has started and waits on no camera move. */
    private static void cheat() {
        play("the map", () -> GameDriver.num("actionIndex") > 0 && GameDriver.num("waitTileX") == -1 && GameDriver.num("state") == 0
                && GameDriver.num("screenMode") == 1 && GameDriver.game.screen == GameDriver.level);
        for (int code : new int[] {-1, -2, -6, -5, -1, -2, -6, -5}) {
            tap(code);
        }
    }

    /** Waits for c, closing text pages and script banners with select as a player does. */
    private static void play(String what, GameDriver.Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            Object s = GameDriver.game.screen;
            if (GameDriver.num("screenMode") == 3
                    || s instanceof MenuPanel && GameDriver.num(s, "mode") == 7) {
                tap(-20);
                GameDriver.pause(100);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            GameDriver.pause(50);
        }
    }

    /** Every unit of a side falls the way a lost fight ends (state 3, off the map). */
    private static void fall(int team) {
        Vector units = (Vector) GameDriver.get("mapUnits");
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) units.elementAt(i);
            if (u.team == team) {
                u.state = 3;
                u.remove();
            }
        }
    }

    /** A quick press and release; the game keeps the press until a screen takes it. */
    private static void tap(int code) {
        GameDriver.game.keyPressed(code);
        GameDriver.game.keyReleased(code);
    }

    private static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }
}
