// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    public void setBlending(int mode) {
        blending = mode;
    }

    Object3D newInstance() {
        return new CompositingMode();
    }

    void copyInto(Object3D copy) {
        ((CompositingMode) copy).blending = blending;
    }
}
