/*
 * Walks the nine help topics and the About page from the title menu. Each right press moves the
 * topic cursor, and the text box must then hold that topic's string. Since the boxes hold text
 * split into lines, both sides are compared with newlines removed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    /** Title item 3 lists 9 help topics, each with its own text; item 4 shows About. */
    @Test
    public void helpTopicsAndAboutPage() {
        GameDriver.toTitle();
        Game game = GameDriver.game;
        MenuPanel title = (MenuPanel) game.screen;
        // Three right presses from item 0 reach item 3, the help entry.
        for (int i = 0; i < 3; i++) {
            GameDriver.key(-5);
        }
        GameDriver.key(-20);
        GameDriver.waitFor("the help list", () -> game.screen != title, 5000);
        MenuPanel topics = (MenuPanel) GameDriver.get("helpTopicList");
        MenuPanel text = (MenuPanel) GameDriver.get("helpTextBox");
        assertEquals(9, ((String[]) GameDriver.get(topics, "items")).length);
        for (int i = 0; i < 9; i++) {
            assertEquals(i, topics.cursor);
            String shown = String.join("", (String[]) GameDriver.get(text, "items"));
            // Topic 0 shows text 42 and topic i shows 44 + i, so topics 1 to 8 are texts 45 to 52.
            assertEquals(plain(i == 0 ? 42 : 44 + i), shown);
            GameDriver.key(-5);
        }
        GameDriver.key(-22);
        GameDriver.waitFor("the title menu", () -> game.screen == title, 5000);

        // Back on the title menu the cursor is still on item 3, so one right press reaches About.
        GameDriver.key(-5);
        GameDriver.key(-20);
        GameDriver.waitFor("the About page", () -> game.screen == GameDriver.level
                && GameDriver.num("screenMode") == 3, 5000);
        assertEquals(plain(128), String.join("", (String[]) GameDriver.get("dialogLines")));
        GameDriver.key(-21);
        GameDriver.waitFor("the title menu", () -> game.screen instanceof MenuPanel
                && ((MenuPanel) game.screen).mode == 0, 5000);
    }

    private static String plain(int id) {
        // Joined dialog lines carry no newlines, so they are removed here to compare.
        return Strings.lookupString(id).replace("\n", "");
    }
}
