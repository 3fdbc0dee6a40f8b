// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private final Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    Object3D newInstance() {
        return new Appearance();
    }

    void copyInto(Object3D copy) {
        Appearance a = (Appearance) copy;
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
        a.compositingMode = compositingMode;
    }
}
