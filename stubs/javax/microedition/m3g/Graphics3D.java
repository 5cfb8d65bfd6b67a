/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Binds to an lcdui Graphics and, of all 3D drawing, only clears the target to the background
 * colour; meshes are not rasterised.
 */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private Camera camera;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException();
        }
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException();
        }
        if (background == null || background.isColorClearEnabled()) {
            target.setColor(background == null ? 0 : background.getColor() & 0xffffff);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }

    public void render(World world) {
        clear(world.getBackground());
        camera = world.getActiveCamera();
    }

    /**
     * Draws nothing; M3G would rasterise the node, which also needs a camera set.
     */
    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException();
        }
    }
}
