/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        // Every non-RGB format gets 4 bytes a texel here, unlike M3G's ALPHA or LUMINANCE formats.
        pixels = new byte[width * height * (format == RGB ? 3 : 4)];
    }

    public Image2D(int format, int width, int height, byte[] image) {
        this(format, width, height);
        System.arraycopy(image, 0, pixels, 0, pixels.length);
    }

    /** Copies rows of texels into the rectangle (x, y, w, h). */
    public void set(int x, int y, int w, int h, byte[] image) {
        int bytes = format == RGB ? 3 : 4;
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * bytes, pixels, ((y + row) * width + x) * bytes, w * bytes);
        }
    }
}
