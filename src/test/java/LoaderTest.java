/*
 * Checks three loading paths by reaching into AppTHQWWEX through reflection: a chunk's flag
 * decides whether loadChunks reads it, a string cleared from the table is read back from the
 * language file, and the record saved under "gd" restores effect type, camera and volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LoaderTest {
    @Test
    public void gameChunkIsLoadedByItsOwnFlag() throws Exception {
        Emulator.start();
        int entries = (Integer) Emulator.get("entryCount");
        byte[][] data = (byte[][]) Emulator.get("chunkData");
        byte[] flags = (byte[]) Emulator.get("chunkFlags");
        // The emulator starts once per JVM, so the finally block puts the original tables back for
        // the tests that follow.
        try {
            // one /dbgame chunk after the /db chunks; its flag (mask row 6) misses the startup mask,
            // while /db chunk 0 has flag 0 (always)
            Emulator.set("altEntryCount", 1);
            // Both arrays grow by one, so index entries is the added chunk.
            Emulator.set("chunkData", java.util.Arrays.copyOf(data, entries + 1));
            byte[] withGame = java.util.Arrays.copyOf(flags, entries + 1);
            withGame[entries] = 6;
            Emulator.set("chunkFlags", withGame);
            Emulator.call("loadChunks", (Object) Emulator.call("readRecord6", 1));
            // With flag 6 the chunk misses the startup mask and its slot stays null.
            assertNull(((byte[][]) Emulator.get("chunkData"))[entries]);
            withGame[entries] = 2;
            Emulator.call("loadChunks", (Object) Emulator.call("readRecord6", 1));
            // Flag 2 is inside the mask, so the same call now reads the chunk, here the single
            // byte 7.
            assertArrayEquals(new byte[]{7}, ((byte[][]) Emulator.get("chunkData"))[entries]);
        } finally {
            Emulator.set("altEntryCount", 0);
            Emulator.set("chunkData", data);
            Emulator.set("chunkFlags", flags);
        }
    }

    @Test
    public void droppedStringIsReadAgainFromTheLanguageFile() throws Exception {
        Emulator.start();
        String[] strings = (String[]) Emulator.get("stringTable");
        String help = strings[5];
        strings[5] = null;
        // With one entry cleared, loadTexts reports 1.
        assertEquals(1, Emulator.call("loadTexts"));
        Emulator.call("openStringStream");
        // loadNextString is called until it returns true, reading the language file through.
        while (!(Boolean) Emulator.call("loadNextString")) {
        }
        assertEquals("More games online.", help);
        assertEquals(help, Emulator.call("getString", 5));
    }

    @Test
    public void settingsRecordRestoresEffectCameraAndVolume() throws Exception {
        Emulator.start();
        int[] volumes = (int[]) Emulator.get("channelVolumes");
        Emulator.set("effectType", (byte) 1);
        Emulator.set("cameraMoved", true);
        volumes[1] = 2;
        // The values are saved, overwritten in memory, then loaded, so the assertions can only
        // pass if they came back from the record.
        Emulator.call("saveRecords", "gd");
        Emulator.set("effectType", (byte) 0);
        Emulator.set("cameraMoved", false);
        volumes[1] = 4;
        Emulator.call("loadRecords", "gd");
        assertEquals((byte) 1, Emulator.get("effectType"));
        assertEquals(true, Emulator.get("cameraMoved"));
        assertEquals(2, volumes[1]);
    }
}
