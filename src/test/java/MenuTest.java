import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Properties;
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
}
