/*
 * Drives the catalogue screen from the main menu with the arrow keys, checking the page index
 * wraps around and that opening a page shows that page's URL from the catalogue settings file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import org.junit.Test;

// An opened URL ends the MIDlet: this test has a JVM of its own.
public class CatalogueTest {
    /**
     * Each turn waits for scrollRows to reach 0, so the next press or check sees a settled page
     * and not one still scrolling.
     */
    private static void turn(int key) throws Exception {
        Emulator.press(key);
        Emulator.waitUntil(() -> (Integer) Emulator.get("scrollRows") == 0, 2000);
    }

    @Test
    public void arrowsTurnThePagesAroundAndOpenOpensTheShownOne() throws Exception {
        Emulator.openFromMainMenu(43, 10);
        assertNotNull(((Image[]) Emulator.get("catalogueImages"))[0]);
        turn(Emulator.LEFT);
        String pages = Emulator.setting("get-more-games-catalogue.txt", "NumberOfPages");
        // LEFT from the first page wraps to the last, so with 3 pages itemIndex becomes 2.
        assertEquals(Integer.parseInt(pages) - 1, Emulator.get("itemIndex"));
        turn(Emulator.RIGHT);
        turn(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.get("messageText") != null, 5000);
        // The two RIGHT turns go from the last index round to 0 and on to 1, which the settings
        // file keys as Page-2.
        assertEquals(Emulator.setting("get-more-games-catalogue.txt", "Page-2-Url-en"), Emulator.get("messageText"));
    }
}
