// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public abstract class Object3D {

    int userID;

    /** Returns this object if its user ID matches, else searches the objects it refers to. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** A copy of this object; scene graph nodes copy their whole subtree. */
    public Object3D duplicate() {
        Object3D copy = newInstance();
        copy.userID = userID;
        copyInto(copy);
        return copy;
    }

    /** Keyframe animation is not part of the stand-in: nothing changes. */
    public int animate(int time) {
        return 0;
    }

    abstract Object3D newInstance();

    void copyInto(Object3D copy) {
    }
}
