/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private int activeIntervalStart;
    private int activeIntervalEnd;
    private float weight = 1.0f;
    private int time;

    public AnimationController() {
    }

    /** A controller that plays over [0, intervalEnd) ms. */
    public AnimationController(int intervalEnd) {
        activeIntervalEnd = intervalEnd;
    }

    public void setActiveInterval(int start, int end) {
        activeIntervalStart = start;
        activeIntervalEnd = end;
    }

    public int getActiveIntervalStart() {
        return activeIntervalStart;
    }

    public int getActiveIntervalEnd() {
        return activeIntervalEnd;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    /** The last world time this controller was animated to. */
    public int getTime() {
        return time;
    }

    public int animate(int time) {
        this.time = time;
        return 0;
    }
}
