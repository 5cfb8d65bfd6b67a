import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: starts the MIDlet once in MicroEmulator, headless, with the MIDlet on the system
 * class loader and record stores in memory, and reads or calls AppTHQWWEX's members.
 */
final class Emulator {
    /**
     * Set under the class lock, so one MicroEmulator host runs per JVM and is never restarted.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[]{"--usesystemclassloader", "--rms", "memory", "AppTHQWWEX",
                    "--propertiesjad", "src/main/resources/AppTHQWWEX.jad"}));
            // Daemon, so the emulator thread does not keep the JVM alive after the tests end.
            host.setDaemon(true);
            host.start();
        }
        // Runs on every call, so each caller waits until the MIDlet is running, not only the
        // first.
        waitUntil(() -> AppTHQWWEX.instance != null && (Boolean) get("running"), 30000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds passes even with
        // millis 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        Field field = AppTHQWWEX.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads a static field only; an instance field throws here.
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = AppTHQWWEX.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int screen() throws Exception {
        return (Integer) get("currentScreen");
    }

    // Calls a static method of AppTHQWWEX under the frame lock, as the game's own threads do.
    static Object call(String name, Object... args) throws Exception {
        for (Method method : AppTHQWWEX.class.getDeclaredMethods()) {
            // The first declared method with that name and argument count is taken; overloads of
            // equal arity are not told apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                synchronized (get("lock")) {
                    try {
                        // invoke ignores the instance for static methods, so instance methods can
                        // be called too.
                        return method.invoke(AppTHQWWEX.instance, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwrapped, so a test sees the game's own exception.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7, DOWN = -2, LEFT = -3, RIGHT = -4;

    // A list's cursor moves down to the option of the given slot.
    static void moveTo(int slot) throws Exception {
        // The slot under the cursor is menuIndexes[cursorPositions[screen]]; at most 12 presses,
        // so an absent slot ends the loop wherever the cursor stops.
        for (int i = 0; i < 12 && ((int[]) get("menuIndexes"))[((int[]) get("cursorPositions"))[screen()]] != slot; i++) {
            press(DOWN);
        }
    }

    // The left soft key takes the option of the given slot.
    static void choose(int slot) throws Exception {
        moveTo(slot);
        press(LEFT_SOFT_KEY);
    }

    // The game started, the main menu's option of the given slot leads to the given screen.
    static void openFromMainMenu(int slot, int target) throws Exception {
        start();
        toMainMenu();
        choose(slot);
        waitUntil(() -> screen() == target, 10000);
    }

    // A value of a settings file the game reads (or of the descriptor).
    static String setting(String file, String key) throws Exception {
        java.util.Properties settings = new java.util.Properties();
        // A path relative to the working directory, so tests must run from the project root.
        settings.load(new java.io.FileReader("src/main/resources/" + file));
        return settings.getProperty(key);
    }

    // The text the current text screen shows.
    static String pageText() throws Exception {
        Field text = Animation.class.getDeclaredField("text");
        text.setAccessible(true);
        // The text field is read off Animation, so activeScreen must be an Animation.
        return (String) text.get(get("activeScreen"));
    }

    // From the loader through the language (first start), the sound prompt and the splashes; a
    // game already past them goes back to the menu as the pause menu's quit does.
    static void toMainMenu() throws Exception {
        waitUntil(() -> screen() != 51, 5000);
        if (screen() != 17 && screen() != 52 && screen() != 37 && screen() != 2) {
            call("switchTo", 2, false);
        }
        if (screen() == 17) {
            press(LEFT_SOFT_KEY);
        }
        if (screen() != 2) {
            waitUntil(() -> screen() == 52, 20000);
            press(LEFT_SOFT_KEY);
            // The wait on active between the two presses keeps the second from landing before the
            // next screen takes keys.
            waitUntil(() -> (Boolean) get("active"), 20000);
            press(LEFT_SOFT_KEY);
        }
        waitUntil(() -> screen() == 2, 5000);
    }

    // A key press and release on the game's canvas, then time for the frame loop to see it.
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = (GameCanvas) get("canvas");
        canvas.keyPressed(keyCode);
        // The pause between press and release lets a frame see the key held.
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
