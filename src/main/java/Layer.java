/**
 * The sound-player slot. It keeps which entity it holds and how that sound stands: started or
 * stopped, its position and level, paused with the game, suspended with its channel. Playing the
 * sound on a device is left to the subclass.
 */
abstract class Layer {
    // The entity this slot holds.
    Entity entity;
    // A slot whose cue events this one plays; none is set here.
    Layer source;
    private boolean playing;
    private boolean paused;
    private boolean suspended;
    private int position;
    private int level;

    // Device side: whether a load or fade is still running, and the stream being played.
    abstract boolean tryLoad(boolean wait);

    abstract Object getStream();

    abstract boolean isDone(boolean looping);

    abstract long getRemaining();

    abstract boolean hasEvent();

    abstract int getCommand();

    Entity getEntity() {
        return entity;
    }

    void setEntity(Entity entity) {
        // Stops first, so a newly held entity never counts as playing.
        stop(0);
        this.entity = entity;
    }

    int getChannel() {
        return entity.getChannel();
    }

    int getPriority() {
        return entity.getPriority();
    }

    int getPosition() {
        return position;
    }

    int getLevel() {
        return level;
    }

    // A paused or suspended sound counts as playing only when asked to.
    boolean isPlaying(boolean evenHeld) {
        return playing && (evenHeld || !paused && !suspended);
    }

    boolean isEnabled() {
        return !paused && !suspended;
    }

    // Starts the held entity at the given position and level; false when the slot holds none.
    boolean start(int value, int index) {
        if (entity == null) {
            return false;
        }
        // Clears paused but not suspended: a sound started on a suspended channel stays held until
        // resume().
        playing = true;
        paused = false;
        apply(value, index);
        return true;
    }

    void apply(int value, int index) {
        position = value;
        level = index;
    }

    void stop(int fade) {
        // Only the playing flag drops here; position and level stay as they were.
        playing = false;
    }

    void pause(boolean hold) {
        // pause(false) lifts only the pause; a suspension stays.
        paused = hold;
    }

    void resume() {
        paused = false;
        suspended = false;
    }

    void suspend(boolean hold) {
        suspended = true;
    }

    void rewind() {
        // The level is kept.
        position = 0;
    }

    // Frees what the slot loaded for its entity.
    void release() {
        stop(0);
    }
}
