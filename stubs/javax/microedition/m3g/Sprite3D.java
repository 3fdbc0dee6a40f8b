// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private final boolean scaled;
    private Image2D image;
    private Appearance appearance;
    private final int[] crop = new int[4];

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        setCrop(0, 0, image.getWidth(), image.getHeight());
    }

    public Appearance getAppearance() {
        return appearance;
    }

    /**
     * Any width or height is stored here without a check, whereas M3G's setCrop throws
     * IllegalArgumentException when either exceeds the implementation's maximum.
     */
    public void setCrop(int cropX, int cropY, int width, int height) {
        crop[0] = cropX;
        crop[1] = cropY;
        crop[2] = width;
        crop[3] = height;
    }

    Object3D newInstance() {
        return new Sprite3D(scaled, image, appearance);
    }

    void copyInto(Object3D copy) {
        super.copyInto(copy);
        System.arraycopy(crop, 0, ((Sprite3D) copy).crop, 0, 4);
    }
}
