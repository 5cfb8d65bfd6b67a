import static org.junit.Assert.assertEquals;

import org.junit.Test;

// An opened URL ends the MIDlet: this test has a JVM of its own.
public class MoreGamesTest {
    @Test
    public void moreGamesRowShowsItsPageAndOpensItsUrl() throws Exception {
        Emulator.openFromMainMenu(42, 14);
        // The left soft key opens the page's URL, which messageText then holds.
        Emulator.press(Emulator.LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.get("messageText") != null, 5000);
        assertEquals(Emulator.setting("get-more-games-simple.txt", "Url-en"), Emulator.get("messageText"));
    }
}
