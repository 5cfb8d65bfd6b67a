/**
 * A slot that keeps the sound state but makes no sound: nothing loads, nothing streams, and a
 * started sound plays on until it is stopped.
 */
final class NullSlot extends Layer {
    boolean tryLoad(boolean wait) {
        // Nothing is ever loading, so a wait never blocks.
        return false;
    }

    Object getStream() {
        return null;
    }

    /**
     * Never done, so a started sound plays until stop().
     */
    boolean isDone(boolean looping) {
        return false;
    }

    long getRemaining() {
        return -1L;
    }

    boolean hasEvent() {
        return false;
    }

    int getCommand() {
        return 0;
    }
}
