/**
 * One sound of the /audio table: its channel (0 to 2), its priority against other sounds, whether
 * a displaced play resumes later, and where its data lies (its own, or another entry's that it
 * shares).
 */
final class Entity {
    private final int id;
    /**
     * Channel 0 to 2; Layer.getChannel reads it through the held entity.
     */
    private final int channel;
    /**
     * Weighed against other sounds' priorities; Layer.getPriority passes it on.
     */
    private final int priority;
    private final boolean resumable;
    private final int sourceId;
    private final int offset;

    // volume and looping are read from the table but not used by the slot.
    Entity(int id, int channel, int priority, int volume, boolean looping, boolean resumable, int sourceId, int offset) {
        this.id = id;
        this.channel = channel;
        this.priority = priority;
        this.resumable = resumable;
        this.sourceId = sourceId;
        this.offset = offset;
    }

    int getId() {
        return id;
    }

    int getChannel() {
        return channel;
    }

    int getPriority() {
        return priority;
    }

    boolean isResumable() {
        return resumable;
    }

    // The entry whose data this one plays.
    int getSourceId() {
        return sourceId;
    }

    // The offset of the data's int length in /audio.
    int getOffset() {
        return offset;
    }
}
