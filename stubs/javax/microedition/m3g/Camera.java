/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // M3G rejects zero or negative arguments and fovy of 180 or more; this stub never throws.
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
