import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    private static final int LEFT_SOFT_KEY = -6;

    @Test
    public void loadsAndReachesTheMainMenu() throws Exception {
        Emulator.start();
        assertEquals(20, Emulator.get("loadProgress"));
        // language (first start), sound prompt, then the splashes and their start key
        Emulator.waitUntil(() -> Emulator.screen() != 51, 5000);
        if (Emulator.screen() == 17) {
            Emulator.press(LEFT_SOFT_KEY);
        }
        Emulator.waitUntil(() -> Emulator.screen() == 52, 5000);
        Emulator.press(LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> (Boolean) Emulator.get("active"), 20000);
        Emulator.press(LEFT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 2, 5000);
        assertTrue((Boolean) Emulator.get("running"));
    }
}
