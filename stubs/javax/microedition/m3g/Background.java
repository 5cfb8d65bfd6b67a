/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean colorClearEnable = true;

    public void setColor(int argb) {
        color = argb;
    }

    int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }

    boolean isColorClearEnabled() {
        return colorClearEnable;
    }
}
