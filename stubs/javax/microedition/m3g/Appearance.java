/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
