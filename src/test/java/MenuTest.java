/*
 * Walks menus with emulator key presses: About shows the descriptor's MIDlet-Version and returns
 * to the main menu, a sound level changed in Options is written to the wwexgd record store when
 * they are left, and taking a blocked wrestler leads to screen 15 headed with the demo URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest {
    @Test
    public void aboutShowsTheDescriptorsVersionAndGoesBackToTheMainMenu() throws Exception {
        Emulator.openFromMainMenu(41, 19);
        assertTrue(Emulator.pageText().contains(Emulator.setting("AppTHQWWEX.jad", "MIDlet-Version")));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.get("frameTimer"));
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 2, 5000);
    }

    @Test
    public void soundLevelSetInTheOptionsIsSavedWhenTheyAreLeft() throws Exception {
        Emulator.openFromMainMenu(35, 1);
        Emulator.moveTo(31);
        int[] volumes = (int[]) Emulator.get("channelVolumes");
        int level = volumes[1];
        // The level moves away from its current value in whichever direction has room: down when
        // above 1, otherwise up.
        Emulator.press(level > 1 ? Emulator.LEFT : Emulator.RIGHT);
        int changed = volumes[1];
        assertTrue(changed != level);
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 2, 5000);
        // Opening with false fails if leaving the options did not create the store.
        RecordStore store = RecordStore.openRecordStore("wwexgd", false);
        // Byte 2 of record 1 must hold the new level.
        assertEquals(changed, store.getRecord(1)[2]);
        store.closeRecordStore();
    }

    @Test
    public void blockedWrestlersBuyLeadsToTheOfferToBuy() throws Exception {
        Emulator.openFromMainMenu(40, 21);
        for (int screen : new int[]{22, 20, 32}) {
            Emulator.press(Emulator.LEFT_SOFT_KEY);
            Emulator.waitUntil(() -> Emulator.screen() == screen, 10000);
        }
        // DOWN is pressed until isBlockedItem holds for the highlighted wrestler.
        while (!(Boolean) Emulator.call("isBlockedItem", Emulator.get("currentItem"))) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 15, 5000);
        // The offer screen's header is the demoUrl value.
        assertEquals(Emulator.get("demoUrl"), Emulator.get("menuHeader"));
    }
}
