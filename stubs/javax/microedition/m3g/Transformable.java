// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

/** Holds translation T, orientation R, scale S and a general matrix M; the composite is T R S M. */
public abstract class Transformable extends Object3D {

    final float[] translation = {0.0f, 0.0f, 0.0f};
    final float[] scale = {1.0f, 1.0f, 1.0f};
    float orientationAngle;
    final float[] orientationAxis = {0.0f, 0.0f, 1.0f};
    final Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    /**
     * An array shorter than three raises ArrayIndexOutOfBoundsException in this stub, whereas M3G
     * raises IllegalArgumentException when xyz has fewer than three elements.
     */
    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    /**
     * This stub keeps getCompositeTransform package-private, whereas M3G declares it public.
     */
    void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.m[3] = translation[0];
        transform.m[7] = translation[1];
        transform.m[11] = translation[2];
        transform.postRotate(orientationAngle, orientationAxis[0], orientationAxis[1], orientationAxis[2]);
        Transform s = new Transform();
        s.m[0] = scale[0];
        s.m[5] = scale[1];
        s.m[10] = scale[2];
        transform.postMultiply(s);
        transform.postMultiply(matrix);
    }

    void copyInto(Object3D copy) {
        Transformable t = (Transformable) copy;
        System.arraycopy(translation, 0, t.translation, 0, 3);
        System.arraycopy(scale, 0, t.scale, 0, 3);
        t.orientationAngle = orientationAngle;
        System.arraycopy(orientationAxis, 0, t.orientationAxis, 0, 3);
        t.matrix.set(matrix);
    }
}
