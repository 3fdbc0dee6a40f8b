// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /**
     * Only the size is kept here, whereas M3G copies the image's pixels.
     */
    public Image2D(int format, Object image) {
        Image source = (Image) image;
        this.format = format;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }

    private Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    Object3D newInstance() {
        return new Image2D(format, width, height);
    }
}
