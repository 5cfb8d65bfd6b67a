/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

/**
 * Unlike M3G, this accepts any culling mode.
 */
public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    private int culling = CULL_BACK;
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
