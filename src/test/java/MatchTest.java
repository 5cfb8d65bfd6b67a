/*
 * Plays and probes a bout by driving AppTHQWWEX directly: the class setup goes once from the main
 * menu through match setup and the entrance into play, and each test then either steps matchTick
 * or paintFrame itself under the game's lock or presses keys through the emulator. Direction keys
 * go in through onKeyPress and onKeyRelease, with held remembering the one direction down so only
 * changes are sent. newBout resets to a fresh bout in play before most tests, and finishedLap,
 * cinematicMode and struggleMeter show how it ended. All tests share one running game, so each
 * leaves its keys released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    /**
     * Raw key codes passed straight to onKeyPress and onKeyRelease.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Graphics screen;
    /**
     * The direction key currently pressed through hold, or 0 for none.
     */
    private static int held;

    @BeforeClass
    public static void enterAMatchFromTheMainMenu() throws Exception {
        fightFromTheMainMenu();
        // An offscreen 240 by 320 image gives paintFrame a Graphics without going through the
        // display.
        screen = Image.createImage(240, 320).getGraphics();
        // Skip leaves the entrance for the fight at once
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        // Screen 41 with cinematicMode 1 is the same in-play state newBout sets.
        Emulator.waitUntil(() -> Emulator.screen() == 41 && (Integer) Emulator.get("cinematicMode") == 1, 10000);
    }

    // Match type, arena, level, wrestler (past those the trial blocks), then the summary's Fight
    // leads through the load to the entrance.
    private static void fightFromTheMainMenu() throws Exception {
        Emulator.openFromMainMenu(40, 21);
        // Each left soft key press must reach the next screen of this list in order; the loop
        // variable shadows the static Graphics field of the same name.
        for (int screen : new int[]{22, 20, 32, 34, 45}) {
            // On screen 34, DOWN is pressed while checkCondition(20) holds, so a wrestler is taken
            // only once it is false.
            while (screen == 34 && (Boolean) Emulator.call("checkCondition", 20)) {
                Emulator.press(DOWN);
            }
            Emulator.press(Emulator.LEFT_SOFT_KEY);
            Emulator.waitUntil(() -> Emulator.screen() == screen, 10000);
        }
    }

    private static FighterAi opponent() throws Exception {
        return (FighterAi) Emulator.get("opponent");
    }

    // The direction key a pin or a submission shows.
    private static int shownDirection() throws Exception {
        // aiProfile 0 to 3 picks LEFT, UP, RIGHT or DOWN, so 2 gives RIGHT; any other value
        // throws.
        return new int[]{LEFT, UP, RIGHT, DOWN}[(Integer) Emulator.get("aiProfile")];
    }

    private static void hold(int key) {
        // The old key is released before the new one is pressed, so at most one direction is ever
        // down.
        if (key != held) {
            if (held != 0) {
                AppTHQWWEX.onKeyRelease(held);
            }
            if (key != 0) {
                AppTHQWWEX.onKeyPress(key);
            }
            held = key;
        }
    }

    // Lets go of every key at once, as a pause does, without a frame to clear them.
    private static void releaseAll() throws Exception {
        hold(0);
        Emulator.set("frameStartTime", 0L);
        Emulator.call("releaseHeldKeys");
    }

    // A fresh bout on the match screen, play open.
    private static void newBout() throws Exception {
        releaseAll();
        // switchTo, beginBout and cinematicMode 1 together give the in-play state the class setup
        // waits for.
        Emulator.call("switchTo", 41, false);
        Emulator.call("beginBout");
        Emulator.set("cinematicMode", 1);
    }

    private static void ticks(int count, boolean holdShownDirection) throws Exception {
        // Stops early once the bout is over; aiProfile is read again each tick, so a changed
        // prompt is followed.
        for (int i = 0; i < count && !(Boolean) Emulator.get("finishedLap"); i++) {
            if (holdShownDirection) {
                hold(shownDirection());
            }
            Emulator.call("matchTick");
        }
    }

    @Test
    public void playsTheMatchToAWinAndShowsTheResult() throws Exception {
        boolean fireHeld = false;
        // Holding the lock for the whole loop keeps the game's own threads, which take the same
        // lock, from running frames between these.
        synchronized (Emulator.get("lock")) {
            // the bout this class entered from the menu, from its start
            releaseAll();
            Emulator.call("beginBout");
            // The 40000 frame bound makes a stalled bout fail the assertion rather than hang.
            for (int frame = 0; frame < 40000 && !(Boolean) Emulator.get("finishedLap"); frame++) {
                FighterAi player = AppTHQWWEX.player;
                int kind = player.actionKind;
                // walk up, strike and grapple with charged fire, get up at once, pin with a full
                // charge, and hold the shown direction in pins and submissions
                int dx = opponent().x - player.x;
                int dy = opponent().y - player.y;
                // Kinds 4 and 5 hold the shown direction; kinds 2 and 3 tap LEFT, down on frames
                // whose bit 2 is clear (0 to 3, 8 to 11, and so on); otherwise the player stands
                // within 13000 units or walks along the longer axis, so dx 20000 and dy -5000
                // gives RIGHT. The squares are taken in long because 80000 squared already
                // overflows an int.
                int direction = kind == 4 || kind == 5 ? shownDirection()
                        : kind == 2 || kind == 3 ? (frame & 4) == 0 ? LEFT : 0
                        : (long) dx * dx + (long) dy * dy < 13000L * 13000 ? 0
                        : Math.abs(dx) > Math.abs(dy) ? dx > 0 ? RIGHT : LEFT : dy > 0 ? DOWN : UP;
                // With flag 0x20 fire toggles every frame, giving taps; with 0x10 or 0x40 it stays
                // down until attackPending is seen while it is held, then lets go; otherwise it is
                // down 12 frames of every 14 while standing close.
                boolean fire = (player.actionFlags & 0x20) != 0 ? !fireHeld
                        : (player.actionFlags & 0x50) != 0 ? !(fireHeld && (Boolean) Emulator.get("attackPending"))
                        : direction == 0 && frame % 14 < 12;
                if (direction != held) {
                    hold(direction);
                }
                if (fire != fireHeld) {
                    if (fire) {
                        AppTHQWWEX.onKeyPress(FIRE);
                    } else {
                        AppTHQWWEX.onKeyRelease(FIRE);
                    }
                    fireHeld = fire;
                }
                // Each paintFrame runs one frame of the match with the keys just set.
                AppTHQWWEX.paintFrame(screen, 240, 320);
            }
            // Both keys are released so later tests start with nothing held.
            if (fireHeld) {
                AppTHQWWEX.onKeyRelease(FIRE);
            }
            hold(0);
        }
        assertTrue((Boolean) Emulator.get("finishedLap"));
        // As in the pin and submission tests, cinematicMode 2 follows the player's win.
        assertEquals(2, Emulator.get("cinematicMode"));
        Emulator.waitUntil(() -> Emulator.screen() == 47, 15000);
        assertEquals(Emulator.get("localParticipant"), Emulator.get("winningParticipant"));
    }

    @Test
    public void theEntranceAnnouncesTheWrestlersThenContinueWalksThemToTheFight() throws Exception {
        releaseAll();
        fightFromTheMainMenu();
        // The page text is read only once flagU is set.
        Emulator.waitUntil(() -> (Boolean) Emulator.get("flagU"), 8000);
        String shown = Emulator.pageText();
        boolean introLine = false;
        // Strings 187 to 189 are the possible intro lines, with {0} filled by the player's name
        // and {1} by the opponent's; the shown text must equal one of them and keep no
        // placeholder.
        for (int id = 187; id <= 189; id++) {
            String line = (String) Emulator.call("getString", id);
            introLine |= shown.equals(line.replace("{0}", AppTHQWWEX.player.name).replace("{1}", opponent().name));
        }
        assertTrue(shown, introLine && shown.indexOf('{') < 0);
        Emulator.press(Emulator.LEFT_SOFT_KEY);
        // the walk to the ring follows the dialog; the fight comes when its last step has run
        assertEquals(45, Emulator.screen());
        // Continue moves the entrance on to step 2 or later, and the fight comes only when its
        // last step has run.
        assertTrue((Integer) Emulator.get("sequenceStep") >= 2);
        Emulator.waitUntil(() -> Emulator.screen() == 41 && (Integer) Emulator.get("cinematicMode") == 1, 40000);
    }

    @Test
    public void anOpponentHoldingWithNoMoveOfferedTakesItsDefaultMove() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            FighterAi opponent = opponent();
            // stunUntil at the largest int keeps the opponent stunned, so no move is offered while
            // it holds in state 50.
            opponent.setState(50);
            // stunned, so no move is offered
            opponent.stunUntil = Integer.MAX_VALUE;
            // Up to 200 ticks, stopping as soon as the state changes; it must have moved to 69.
            for (int i = 0; i < 200 && opponent.state == 50; i++) {
                Emulator.call("matchTick");
            }
            assertEquals(69, opponent.state);
        }
    }

    @Test
    public void pathCellsOutsideTheInnerRingStayOnTheirSide() throws Exception {
        // The expected cells are written as 2 + 10 * 13 = 132 and 10 + 2 * 13 = 36, for points far
        // left at y 0 and far right at y -1.
        assertEquals(2 + 10 * 13, Emulator.call("pointToCell", -40000, 0, false));
        assertEquals(10 + 2 * 13, Emulator.call("pointToCell", 40000, -1, false));
    }

    @Test
    public void pauseMenusRestartBeginsTheBoutAgain() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            // Health 1 before the restart makes the 1000 afterwards proof that the bout began
            // again.
            AppTHQWWEX.player.health = 1;
        }
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 6, 5000);
        // Screen 6 is the pause menu, and slot 50 is its option taken here.
        Emulator.choose(50);
        Emulator.waitUntil(() -> Emulator.screen() == 45, 10000);
        // The right soft key skips the entrance straight to the match screen.
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 41, 5000);
        assertEquals(1000, AppTHQWWEX.player.health);
        // After the restart the bout is at cinematicMode 0, not the 1 newBout sets.
        assertEquals(0, Emulator.get("cinematicMode"));
        Emulator.press(Emulator.RIGHT_SOFT_KEY);
        Emulator.waitUntil(() -> Emulator.screen() == 6, 5000);
    }

    @Test
    public void pinWinsOnTheCountOfThreeUnlessTheShoulderComesUp() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            // The fighter put in state 23 is the one pinned, and triggerAction(16, 4096) from the
            // other starts the pin; three bouts follow: the player pins and wins (2), the player
            // is pinned but holds the shown direction so struggleMeter fills to 1000 and play goes
            // on (1), and the player is pinned without input and loses (3).
            opponent().setState(23);
            AppTHQWWEX.player.triggerAction(16, 4096);
            ticks(200, true);
            assertTrue((Boolean) Emulator.get("finishedLap"));
            assertEquals(2, Emulator.get("cinematicMode"));

            newBout();
            AppTHQWWEX.player.setState(23);
            opponent().triggerAction(16, 4096);
            ticks(200, true);
            assertEquals(1000, Emulator.get("struggleMeter"));
            assertEquals(1, Emulator.get("cinematicMode"));

            newBout();
            AppTHQWWEX.player.setState(23);
            opponent().triggerAction(16, 4096);
            ticks(200, false);
            assertEquals(3, Emulator.get("cinematicMode"));
        }
    }

    @Test
    public void submissionMeterDecidesTheHold() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            // State 24 and triggerAction(64, 4096) start a submission; holding the shown direction
            // fills struggleMeter to 1000 and wins (2), while no input leaves it at 0 and play
            // goes on (1).
            opponent().setState(24);
            AppTHQWWEX.player.triggerAction(64, 4096);
            ticks(200, true);
            assertEquals(1000, Emulator.get("struggleMeter"));
            assertEquals(2, Emulator.get("cinematicMode"));

            newBout();
            opponent().setState(24);
            AppTHQWWEX.player.triggerAction(64, 4096);
            ticks(200, false);
            assertEquals(0, Emulator.get("struggleMeter"));
            assertEquals(1, Emulator.get("cinematicMode"));
        }
    }

    @Test
    public void promptedDirectionsReverseAWindUp() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            FighterAi opponent = opponent();
            // close in, then wait for the opponent's wind-up
            for (int i = 0; i < 3000 && opponent.state != 8; i++) {
                hold(opponent.x > AppTHQWWEX.player.x + 13000 ? RIGHT : 0);
                Emulator.call("matchTick");
            }
            releaseAll();
            // One tick with no keys held, so the prompt is answered only by the presses below.
            Emulator.call("matchTick");
            assertEquals(8, opponent.state);
            assertEquals(6, AppTHQWWEX.player.actionKind);
            int[] keys = {LEFT, UP, RIGHT, DOWN};
            // promptKeys bits 0 to 3 map to LEFT, UP, RIGHT and DOWN as shownDirection does; each
            // set bit is pressed for one tick then released, so 0b0101 gives LEFT then RIGHT.
            for (int bit = 0; bit < 4; bit++) {
                if ((opponent.promptKeys & 1 << bit) != 0) {
                    hold(keys[bit]);
                    Emulator.call("matchTick");
                    releaseAll();
                }
            }
            // A reversed wind-up leaves the opponent in state 12 or 32.
            assertTrue(opponent.state == 12 || opponent.state == 32);
        }
    }

    @Test
    public void hitsDamageOnlyWhenTheirEventComesDue() throws Exception {
        synchronized (Emulator.get("lock")) {
            newBout();
            FighterAi opponent = opponent();
            AppTHQWWEX.player.triggerAction(512, 4096);
            // Triggering the hit does not yet change health.
            assertEquals(1000, opponent.health);
            // Up to 40 painted frames, with 30 ms sleeps so wall-clock time passes between them,
            // stopping at the first damage.
            for (int frame = 0; frame < 40 && opponent.health == 1000; frame++) {
                AppTHQWWEX.paintFrame(screen, 240, 320);
                Thread.sleep(30);
            }
            assertTrue(opponent.health < 1000);
        }
    }
}
