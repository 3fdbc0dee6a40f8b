// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

/** A 4x4 matrix kept in row-major order. */
public class Transform {

    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /**
     * A matrix shorter than 16 throws ArrayIndexOutOfBoundsException here, whereas M3G throws
     * IllegalArgumentException.
     */
    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * R, R rotating angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle returns without change in this stub, whereas M3G throws
        // IllegalArgumentException for it.
        if (angle == 0.0f || len == 0.0f) {
            return;
        }
        postMultiply(rotation(angle, ax / len, ay / len, az / len));
    }

    /** this = this * other. */
    void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * other.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** Inverts the matrix by Gauss-Jordan elimination; a singular matrix throws. */
    void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        setIdentity();
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException("singular matrix");
            }
            swapRows(a, col, pivot);
            swapRows(m, col, pivot);
            float d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                m[col * 4 + k] /= d;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row * 4 + col];
                if (row != col && f != 0.0f) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        m[row * 4 + k] -= f * m[col * 4 + k];
                    }
                }
            }
        }
    }

    static Transform rotation(float angle, float x, float y, float z) {
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        Transform r = new Transform();
        r.m[0] = t * x * x + c;     r.m[1] = t * x * y - s * z; r.m[2] = t * x * z + s * y;
        r.m[4] = t * x * y + s * z; r.m[5] = t * y * y + c;     r.m[6] = t * y * z - s * x;
        r.m[8] = t * x * z - s * y; r.m[9] = t * y * z + s * x; r.m[10] = t * z * z + c;
        return r;
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float tmp = a[r1 * 4 + k];
            a[r1 * 4 + k] = a[r2 * 4 + k];
            a[r2 * 4 + k] = tmp;
        }
    }
}
