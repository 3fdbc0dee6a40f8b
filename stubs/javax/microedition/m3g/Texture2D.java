// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    private Image2D image;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    Object3D newInstance() {
        return new Texture2D(image);
    }
}
