import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

    private static GameCanvas canvas;
    private static byte[] data;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] angleTable = new int[72];
    private static final int[] eventQueue2 = new int[16];
    private static Layer[] layers2 = new Layer[1];
    private static boolean paused;
    private static int[] lastIds = { -1, -1, -1 };
    private static byte[] buffer;
    private static boolean paused2;
    private static long frameStartTime;
    private static int lastKeyCode;
    private static int lastKeyTime;
    private static short[] chunkOffsets;
    private static String[] labelLines;
    private static volatile int gameState;
    private static boolean busy;
    private static int[] cursorPositions;
    private static final Clock clock;
    private static int currentScreen;
    private static int errorCode;
    private static int[] angleTable2;
    private static int[] menuIndexes;
    private static int defaultOptionCount;
    private static int startTime;
    private static int endTime;
    private static boolean soundOn;
    private static boolean flagT2;
    private static boolean flagU2;
    private static Animation activeScreen;
    private static int oLimit;
    private static int oMarker;
    private static boolean flagV2;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean flagY;
    private static int[] actions;
    private static String caption;
    private static String labelText;
    private static int[] activeTable;
    private static boolean flagB;
    private static int[] auxTable;
    private static String buildLabel;
    private static boolean demoModeEnabled;
    static int[] codeTable;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagT;
    private static boolean flagU;
    private static byte[] byteTable;
    private static String labelTwo;
    private static String bannerText;
    private static String helpText;
    private static String labelFour;
    private static String aboutText;
    private static String errorText;

    private static final void paint(final Graphics graphics) {
        // The caller's Graphics is swapped in so the helpers draw to it, then the previous one is
        // restored.
        final Graphics graphics2 = AppTHQWWEX.graphics;
        AppTHQWWEX.graphics = graphics;
        drawRegion(0, 0, DrawBounds.width, DrawBounds.height);
        fillClipRect(16777215);
        final int forColor = getLayoutIndex(true, true);
        drawText(AppTHQWWEX.graphics, 0, 0, AppTHQWWEX.screenWidth, AppTHQWWEX.screenHeight, getLocalizedString(0), forColor, forColor, 3);
        drawDialog(true, getLocalizedString(5), null, true, true);
        restoreClip();
        AppTHQWWEX.graphics = graphics2;
    }

    private static boolean isPaused() {
        return AppTHQWWEX.gameState == 2;
    }

    private static void resume(final boolean b) {
        AppTHQWWEX.frameStartTime = 0L;
        releaseHeldKeys();
        // Time and held keys are reset even when the game was not paused.
        if (AppTHQWWEX.gameState == 2) {
            AppTHQWWEX.gameState = 1;
            AppTHQWWEX.clock.start();
            startThread(4);
            AppTHQWWEX.paused = false;
            for (int i = 0; i < 1; ++i) {
                if (AppTHQWWEX.layers2[0] != null) {
                    AppTHQWWEX.layers2[0].resume();
                }
            }
            requestUpdate(true);
            ((Canvas) AppTHQWWEX.canvas).repaint();
        }
    }

    private static void setLocked(final boolean busy) {
        AppTHQWWEX.busy = busy;
    }

    private static void pause() {
        // Ignored while setLocked(true) holds, and only a running game (state 1) can pause.
        if (!AppTHQWWEX.busy && AppTHQWWEX.gameState == 1) {
            AppTHQWWEX.gameState = 2;
            AppTHQWWEX.frameStartTime = 0L;
            releaseHeldKeys();
            AppTHQWWEX.paused = true;
            for (int i = 0; i < 1; ++i) {
                if (AppTHQWWEX.layers2[0] != null) {
                    AppTHQWWEX.layers2[0].pause(true);
                }
            }
            requestUpdate(true);
            AppTHQWWEX.clock.pause();
            clearThread(4);
            ((Canvas) AppTHQWWEX.canvas).repaint();
        }
    }

    static final int getClockTime() {
        return AppTHQWWEX.clock.getTime();
    }

    private static int getRemainingTime() {
        // Elapsed time since the screen started, capped at its span, e.g. start 1000, end 4000 and
        // clock 5000 give 3000.
        return min(AppTHQWWEX.clock.getTime() - AppTHQWWEX.startTime, AppTHQWWEX.endTime - AppTHQWWEX.startTime);
    }

    /**
     * -128 marks an empty slot; slot 0 falls back to slot 5, and null means both are empty.
     */
    private static String getTitleText() {
        int value = AppTHQWWEX.angleTable2[0];
        if (value == -128) {
            value = AppTHQWWEX.angleTable2[5];
        }
        if (value == -128) {
            return null;
        }
        return getLabelText(value);
    }

    /**
     * Slot 1 falls back to slot 3, with the same -128 empty marker.
     */
    private static String getSecondaryText() {
        int value = AppTHQWWEX.angleTable2[1];
        if (value == -128) {
            value = AppTHQWWEX.angleTable2[3];
        }
        if (value == -128) {
            return null;
        }
        return getLabelText(value);
    }

    private static boolean useSlot(final int n) {
        final int value = AppTHQWWEX.angleTable2[n];
        if (value == -128) {
            return false;
        }
        activate(value);
        return true;
    }

    private static int currentFrame() {
        return AppTHQWWEX.cursorPositions[AppTHQWWEX.currentScreen];
    }

    private static int slotAt(final int n) {
        // Indexes past the option count report the same empty marker as an unused slot.
        if (AppTHQWWEX.defaultOptionCount <= n) {
            return -128;
        }
        return AppTHQWWEX.menuIndexes[n];
    }

    static final void requestUpdate(final boolean b) {
        AppTHQWWEX.soundOn = true;
        // A true argument raises flagT2, but a false one never clears it.
        AppTHQWWEX.flagT2 = (b || AppTHQWWEX.flagT2);
    }

    static final boolean isActive() {
        return AppTHQWWEX.flagU2 || isPaused();
    }

    private static final void switchTo(final int currentScreen, final boolean b) {
        final int currentScreen2 = AppTHQWWEX.currentScreen;
        // Keep the chain of back links between screens up to date
        if (!b) {
            // If the target screen already has a back link, this is a return: the links are
            // cleared from the current screen back toward the target, stopping early at screen 0.
            if (AppTHQWWEX.actions[currentScreen] != 0) {
                int i = currentScreen2;
                while (i != currentScreen) {
                    if (i == 0) {
                        break;
                    }
                    final int n = AppTHQWWEX.actions[i];
                    AppTHQWWEX.actions[i] = 0;
                    i = n;
                }
            }
            else {
                // A first visit records the screen it was entered from, so 0 in actions means no
                // back link.
                AppTHQWWEX.actions[currentScreen] = currentScreen2;
            }
        }
        else {
            AppTHQWWEX.actions[currentScreen2] = 0;
        }
        // flagY stays true while the switch is in progress.
        AppTHQWWEX.flagY = true;
        // Read before currentScreen changes, so the leaving commands come from the old screen; its
        // top byte runs only once until flagV2 is cleared below.
        final int n2 = readChunkValue(0, AppTHQWWEX.currentScreen, 0);
        if (!AppTHQWWEX.flagV2) {
            handleCommand(n2 >>> 24);
            AppTHQWWEX.flagV2 = true;
        }
        handleCommand(n2 >> 8 & 0xFF);
        if (AppTHQWWEX.activeScreen != null) {
            Animation.stopAll();
        }
        AppTHQWWEX.activeScreen = null;
        AppTHQWWEX.oLimit = 0;
        AppTHQWWEX.oMarker = 0;
        clearSelection();
        AppTHQWWEX.lastKeyCode = 0;
        AppTHQWWEX.lastKeyTime = 0;
        clearKeyQueue();
        AppTHQWWEX.currentScreen = currentScreen;
        AppTHQWWEX.flagV2 = false;
        AppTHQWWEX.flagX = false;
        AppTHQWWEX.flagW = false;
        // Bits 16 to 23 of the new screen's word are its entry command, run after currentScreen is
        // updated.
        handleCommand(readChunkValue(0, AppTHQWWEX.currentScreen, 0) >> 16 & 0xFF);
        final int n3 = readChunkValue(0, AppTHQWWEX.currentScreen, 2) & 0xFF;
        if (n3 == 1) {
            refreshMenuLabel();
        }
        else if (n3 == 2) {
            AppTHQWWEX.oLimit = getOptionCount();
            // Clamp the selected option to the last available one
            if ((AppTHQWWEX.oMarker = getStateValue()) >= AppTHQWWEX.oLimit) {
                // With no options oLimit is 0, so a non-negative marker becomes -1.
                setOption(AppTHQWWEX.oMarker = AppTHQWWEX.oLimit - 1);
            }
        }
        propagateAll();
        AppTHQWWEX.clock.reset();
        AppTHQWWEX.startTime = AppTHQWWEX.clock.getTime();
        // When the condition fails, endTime keeps its value from the previous screen.
        if (checkCondition(lookupFlags(64) & 0xFF)) {
            // The unsigned top 16 bits give the time limit, e.g. 3000 with startTime 500 gives
            // endTime 3500; 0 means no limit.
            final int n4 = readChunkValue(0, AppTHQWWEX.currentScreen, 1) >>> 16;
            if (n4 > 0) {
                AppTHQWWEX.endTime = AppTHQWWEX.startTime + n4;
            }
            else {
                AppTHQWWEX.endTime = Integer.MAX_VALUE;
            }
        }
        AppTHQWWEX.flagY = false;
        // The stronger update is requested only when the screen actually changed.
        requestUpdate(currentScreen2 != currentScreen);
    }

    private static final boolean tryUse(final int n) {
        if (AppTHQWWEX.angleTable2[n] != -128) {
            useSlot(n);
            releaseHeldKeys();
            return true;
        }
        return false;
    }

    private static void setPending(final int errorCode) {
        AppTHQWWEX.errorCode = errorCode;
    }

    private static boolean applyPending() {
        return AppTHQWWEX.errorCode != -1 && activate(AppTHQWWEX.errorCode);
    }

    private static boolean activate(final int slot) {
        // Clearing the pending slot first means applyPending can fire a slot at most once.
        AppTHQWWEX.errorCode = -1;
        // Re-activating the slot already showing restarts it instead of running its commands
        // again.
        if (AppTHQWWEX.activeScreen != null && AppTHQWWEX.activeScreen.getId() == slot) {
            AppTHQWWEX.activeScreen.restart();
            resetState();
            return true;
        }
        final int currentScreen = AppTHQWWEX.currentScreen;
        final int lookupFlags = lookupFlags(slot);
        // The low byte is a condition, bits 8 to 15 a command, and the signed bits from 16 up go
        // to runCommand.
        if (!checkCondition(lookupFlags & 0xFF)) {
            return false;
        }
        handleCommand(lookupFlags >> 8 & 0xFF);
        // The command must not have switched to another screen
        return currentScreen == AppTHQWWEX.currentScreen && runCommand(lookupFlags >> 16);
    }
}
