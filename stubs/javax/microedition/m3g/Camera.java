// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private final float[] params = {0.0f, 0.0f, 0.0f, 0.0f};
    private final Transform projection = new Transform();

    /**
     * This stub accepts any values, while M3G's setPerspective throws IllegalArgumentException
     * when an argument is 0 or less or the field of view is 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projectionType = PERSPECTIVE;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
        float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
        projection.setIdentity();
        projection.m[0] = 1.0f / (aspectRatio * h);
        projection.m[5] = 1.0f / h;
        projection.m[10] = -(near + far) / (far - near);
        projection.m[11] = -2.0f * near * far / (far - near);
        projection.m[14] = -1.0f;
        projection.m[15] = 0.0f;
    }

    void setGeneric(Transform transform) {
        projectionType = GENERIC;
        projection.set(transform);
    }

    /** Copies fovy, aspect ratio, near and far into params; returns the projection type. */
    public int getProjection(float[] params) {
        if (params != null && projectionType != GENERIC) {
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return projectionType;
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(projection);
        }
        return projectionType;
    }

    Object3D newInstance() {
        return new Camera();
    }

    void copyInto(Object3D copy) {
        super.copyInto(copy);
        Camera c = (Camera) copy;
        c.projectionType = projectionType;
        System.arraycopy(params, 0, c.params, 0, 4);
        c.projection.set(projection);
    }
}
