/*
 * Starts the MIDlet, checks loading ended at loadProgress 20 with running set, then walks the
 * start-up screens to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void loadsAndReachesTheMainMenu() throws Exception {
        Emulator.start();
        assertEquals(20, Emulator.get("loadProgress"));
        assertTrue((Boolean) Emulator.get("running"));
        Emulator.toMainMenu();
    }
}
