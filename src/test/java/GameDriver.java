import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet on MicroEmulator's headless device (record stores in memory), once per test
 * JVM, and drives the running game the way a player does: keys go through Game.keyPressed and
 * keyReleased, and the game's own thread ticks screen.tick(). Level's private state is read and
 * set by name.
 */
final class GameDriver {
    static Game game;
    static Level level;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the music prompt that follows the loading bar. */
    static synchronized Level start() {
        if (level == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--device",
                    "org/microemu/device/default/phone.xml", "GameMidlet" });
            waitFor("the game", () -> Strings.game != null && Strings.game.screen instanceof Level, 10000);
            game = Strings.game;
            level = (Level) game.screen;
            waitFor("the music prompt", () -> ((Number) get("screenMode")).intValue() == 20, 20000);
        }
        return level;
    }

    /** Starts the game and answers the music prompt and the intro page: the title menu is up. */
    static Level toTitle() {
        start();
        key(-21);
        waitFor("the intro page", () -> ((Number) get("screenMode")).intValue() == 3, 5000);
        key(-21);
        waitFor("the title menu", () -> game.screen instanceof MenuPanel, 5000);
        return level;
    }

    /** Starts a new game from the title menu and waits for the player's first idle turn. */
    static Level newGame() {
        toTitle();
        key(-20);
        waitFor("stage 0", () -> game.screen == level && ((Number) get("stage")).intValue() == 0
                && ((Number) get("screenMode")).intValue() == 1, 10000);
        return level;
    }

    /**
     * Plays the stage-0 opening script with keys ('0' skips the intro slide, select closes the
     * banners and the objective) until the player has control on the map at script step 58.
     */
    static Level toPlayerTurn() {
        newGame();
        long end = System.currentTimeMillis() + 90000;
        while (num("actionIndex") != 58 || game.screen != level) {
            assertTrue("script stuck at step " + num("actionIndex"), System.currentTimeMillis() < end);
            Object s = game.screen;
            if (s instanceof MenuPanel && (num(s, "mode") == 7 || num("actionIndex") == 58)) {
                key(-20);
            } else if (num("state") == 21 && !(Boolean) get("slideClosing")) {
                key(48);
            } else {
                pause(50);
            }
        }
        return level;
    }

    /** Moves the map cursor to a tile with the direction keys. */
    static void cursorTo(int x, int y) {
        for (int i = 0; i < 40 && (num("cursorX") != x || num("cursorY") != y); i++) {
            int dx = x - num("cursorX");
            key(dx < 0 ? -2 : dx > 0 ? -5 : y < num("cursorY") ? -1 : -6);
        }
        assertEquals(x + "," + y, num("cursorX") + "," + num("cursorY"));
    }

    /** Waits for a unit's command menu (MenuPanel mode 24) and returns its labels. */
    static List<String> menuItems() {
        waitFor("a command menu", () -> game.screen instanceof MenuPanel && num(game.screen, "mode") == 24, 5000);
        return Arrays.asList((String[]) get(game.screen, "items"));
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** One press and release of a phone key code, with time for the game thread to see it. */
    static void key(int code) {
        game.keyPressed(code);
        pause(150);
        game.keyReleased(code);
        pause(100);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static int num(String name) {
        return num(level, name);
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static Object get(String name) {
        return get(level, name);
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(Level.class, name).set(level, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a Level method by name; the argument types are taken from the declared method. */
    static Object call(String name, Object... args) {
        for (Method m : Level.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(level, args);
                } catch (Exception e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The number of records in a record store, 0 if it does not exist. */
    static int records(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                int n = rs.getNumRecords();
                rs.closeRecordStore();
                return n;
            }
        }
        return 0;
    }
}
