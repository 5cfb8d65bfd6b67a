/**
 * Turns the player's keys into the inputs FighterAi reads: the held directions and their heading
 * (moveKeys, moveDirection), a run started by tapping a direction twice (runKeys, one bit per
 * eighth of a turn) and a stop request (itemFlags).
 */
final class PlayerInput {
    // Ticks within which a second tap of the same direction starts a run.
    private static final int DOUBLE_TAP = 8;
    private int lastTapKeys;
    private int lastTapTick = -DOUBLE_TAP;
    private int heldKeys;

    // Forgets the taps seen so far.
    void reset() {
        lastTapKeys = 0;
        lastTapTick = -DOUBLE_TAP;
    }
}
