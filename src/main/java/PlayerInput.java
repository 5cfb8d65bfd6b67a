/**
 * Turns the player's direction keys into the inputs FighterAi reads, once a tick: the held
 * directions and their heading (moveKeys, moveDirection); a run, started by tapping a direction
 * twice and held (runKeys, one bit per eighth of a turn); and the stop when that key is let go
 * (itemFlags). It also keeps which directions of the reversal prompt were hit.
 */
final class PlayerInput {
    // Ticks within which a second tap of the same direction starts a run.
    private static final int DOUBLE_TAP = 8;
    private int lastTap;
    private int lastTapTick = -DOUBLE_TAP;
    private int heldKeys;
    private int runKey;
    // Directions newly pressed this tick.
    int pressed;
    // Prompt directions hit so far; -1 once a wrong one was pressed.
    int promptHits;

    // Forgets the taps seen so far.
    void reset() {
        lastTap = 0;
        lastTapTick = -DOUBLE_TAP;
    }

    void update(int keys, int heading, int tick) {
        // Bits set now but not last tick.
        pressed = keys & ~heldKeys;
        heldKeys = keys;
        // Cleared each tick, so the stop flag lasts one tick.
        AppTHQWWEX.itemFlags = 0;
        if (runKey != 0 && (keys & runKey) == 0) {
            runKey = 0;
            AppTHQWWEX.itemFlags = 1;
        }
        if (pressed != 0) {
            // The same direction set again within 8 ticks: taps at ticks 10 and 18 start a run, 10
            // and 19 do not.
            if (pressed == lastTap && tick - lastTapTick <= DOUBLE_TAP) {
                // heading >> 6 picks the eighth of a turn: 192 gives bit 3. Bits are only added
                // here, never cleared.
                AppTHQWWEX.runKeys |= 1 << (heading >> 6);
                runKey = pressed;
            }
            lastTap = pressed;
            lastTapTick = tick;
        }
        // A held run key runs; it does not walk.
        AppTHQWWEX.moveKeys = runKey != 0 ? 0 : keys;
        AppTHQWWEX.moveDirection = heading;
    }
}
