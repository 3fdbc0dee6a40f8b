// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
// Vertex and index data are left out: the stand-in draws no meshes.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final Appearance[] appearances;

    public Mesh(Appearance[] appearances) {
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    Object3D newInstance() {
        return new Mesh((Appearance[]) appearances.clone());
    }
}
