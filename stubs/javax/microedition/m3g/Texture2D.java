/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;
    private final Image2D image;
    private int blending = FUNC_REPLACE;

    public Texture2D(Image2D image) {
        // A null image is stored; M3G throws.
        this.image = image;
        references.addElement(image);
    }

    public void setBlending(int func) {
        blending = func;
    }
}
