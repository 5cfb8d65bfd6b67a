/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

/**
 * M3G's constructors instead take vertex and index buffers.
 */
public class Mesh extends Node {
    private final Appearance[] appearances;
    private final VertexBuffer vertexBuffer = new VertexBuffer();

    /** A mesh of the given number of submeshes, each with an appearance of its own. */
    Mesh(int submeshes) {
        appearances = new Appearance[submeshes];
        for (int i = 0; i < submeshes; i++) {
            appearances[i] = new Appearance();
        }
        references.addElement(vertexBuffer);
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }
}
