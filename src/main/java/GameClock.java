import java.util.Random;

/**
 * A game clock in milliseconds. The root clock (no parent) follows the wall time and moves only on
 * tick(), so its time stays the same through a frame; a child clock follows its parent's time
 * while it runs. Stopped or paused time does not count.
 */
final class GameClock {
    private static final Random RANDOM = new Random();
    private final GameClock parent;
    private boolean running;
    private int time;
    private long mark;

    GameClock(GameClock parent) {
        this.parent = parent;
    }

    // The wall time in ms.
    static long millis() {
        return System.currentTimeMillis();
    }

    static int random() {
        return RANDOM.nextInt();
    }

    private long source() {
        return parent == null ? millis() : parent.now();
    }

    // Adds the source time that passed since the last call, when running.
    void tick() {
        long sourceTime = source();
        if (running) {
            // The int sum wraps after about 24.8 days of counted time (2^31 ms).
            time += (int) (sourceTime - mark);
        }
        mark = sourceTime;
    }

    int now() {
        if (parent != null) {
            // A child catches up with its parent on every read; the root changes only on tick().
            tick();
        }
        return time;
    }

    void start() {
        if (!running) {
            // Starting sets the mark, so time before the start is never counted.
            mark = source();
            running = true;
        }
    }

    void pause() {
        // Ticks first, so the time up to the pause still counts.
        tick();
        running = false;
    }

    // Halts the clock and rewinds it to 0.
    void stop() {
        pause();
        time = 0;
    }

    // Drops the time that passed since the last tick, so a long step (a load, a screen change)
    // does not show as one jump.
    void reset() {
        mark = source();
    }
}
