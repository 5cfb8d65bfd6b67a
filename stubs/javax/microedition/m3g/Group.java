/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

public class Group extends Node {
    public void addChild(Node child) {
        // No null or parent check; M3G throws on null or on a child that already has a parent.
        references.addElement(child);
    }
}
