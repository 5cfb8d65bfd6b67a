/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private int activeIntervalEnd;
    private float weight = 1.0f;
    private int time;

    /** A controller that plays over [0, intervalEnd) ms. */
    AnimationController(int intervalEnd) {
        activeIntervalEnd = intervalEnd;
    }

    public int getActiveIntervalEnd() {
        return activeIntervalEnd;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Only stores the time and returns 0; M3G would apply the animation and return a validity
     * interval.
     */
    public int animate(int time) {
        this.time = time;
        return 0;
    }
}
