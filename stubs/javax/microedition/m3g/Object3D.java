/*
 * Stand-in for the JSR-184 (M3G) renderer, which no registry serves. Only the members that the
 * game calls are here; scene bookkeeping is real, drawing is not.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    private int userID;
    private Object userObject;
    /** Objects this one refers to; find and animate walk them. */
    final Vector references = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        for (int i = 0; i < references.size(); i++) {
            Object3D found = ((Object3D) references.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Unlike M3G, this applies no animation tracks and always returns 0.
     */
    public int animate(int time) {
        for (int i = 0; i < references.size(); i++) {
            ((Object3D) references.elementAt(i)).animate(time);
        }
        return 0;
    }
}
