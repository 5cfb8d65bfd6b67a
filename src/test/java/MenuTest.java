import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Properties;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest {
    @Test
    public void aboutShowsTheDescriptorsVersionAndGoesBackToTheMainMenu() throws Exception {
        Properties descriptor = new Properties();
        descriptor.load(new FileReader("src/main/resources/AppTHQWWEX.jad"));
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.choose(41);
        Emulator.waitUntil(() -> Emulator.screen() == 19, 5000);
        assertTrue(Emulator.pageText().contains(descriptor.getProperty("MIDlet-Version")));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.get("frameTimer"));
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 2, 5000);
    }

    @Test
    public void soundLevelSetInTheOptionsIsSavedWhenTheyAreLeft() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.choose(35);
        Emulator.waitUntil(() -> Emulator.screen() == 1, 5000);
        Emulator.moveTo(31);
        int[] volumes = (int[]) Emulator.get("pageFlags");
        int level = volumes[1];
        Emulator.press(level > 1 ? Emulator.LEFT : Emulator.RIGHT);
        int changed = volumes[1];
        assertTrue(changed != level);
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 2, 5000);
        RecordStore store = RecordStore.openRecordStore("wwexgd", false);
        assertEquals(changed, store.getRecord(1)[2]);
        store.closeRecordStore();
    }

    @Test
    public void blockedWrestlersBuyLeadsToTheOfferToBuy() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.choose(40);
        for (int screen : new int[]{21, 22, 20, 32}) {
            Emulator.waitUntil(() -> Emulator.screen() == screen, 10000);
            if (screen != 32) {
                Emulator.press(Emulator.LEFT_SOFT_KEY);
            }
        }
        while (!(Boolean) Emulator.call("isBlockedItem", Emulator.get("currentItem"))) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 15, 5000);
        assertEquals(Emulator.get("demoUrl"), Emulator.get("menuHeader"));
    }
}
