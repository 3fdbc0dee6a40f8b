// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;

    public void setColor(int ARGB) {
        color = ARGB;
    }

    public int getColor() {
        return color;
    }

    Object3D newInstance() {
        return new Background();
    }

    void copyInto(Object3D copy) {
        ((Background) copy).color = color;
    }
}
