/*
 * Inverts and applies affine transforms stored as a 3×3 linear part m00..m22 plus the translation
 * column m03, m13, m23. Each method reads all of its inputs before writing, so result may be the
 * same object as the input it transforms.
 */
package app.core;

public class TransformUtil {
    /**
     * Computes the inverse by the adjugate: cofactors divided by the determinant, which is
     * expanded along the first column. A singular linear part gives det 0, an infinite invDet and
     * infinite or NaN entries, with no error raised.
     */
    public static void invert(AffineMatrix result, AffineMatrix source) {
        double a = source.m00;
        double b = source.m11;
        double c = source.m22;
        double d = source.m21;
        double e = source.m12;
        double f = source.m10;
        double g = source.m01;
        double h = source.m02;
        double i = source.m20;
        double tx = source.m03;
        double ty = source.m13;
        double tz = source.m23;

        double cofactor00 = b * c - d * e;
        double cofactor10 = -(g * c - d * h);
        double cofactor20 = g * e - b * h;
        double det = a * cofactor00 + f * cofactor10 + i * cofactor20;
        double invDet = 1.0 / det;

        double ia = invDet * cofactor00;
        double ib = invDet * (i * e - f * c);
        double ic = invDet * (f * d - i * b);
        double id = invDet * (d * h - g * c);
        double ie = invDet * (a * c - i * h);
        double if_ = invDet * (i * g - a * d);
        double ig = invDet * (g * e - b * h);
        double ih = invDet * (f * h - a * e);
        double ii = invDet * (a * b - f * g);

        result.m00 = ia;
        result.m10 = ib;
        result.m20 = ic;
        result.m01 = id;
        result.m11 = ie;
        result.m21 = if_;
        result.m02 = ig;
        result.m12 = ih;
        result.m22 = ii;

        // Translation of the inverse: -(R^-1 * t)
        result.m03 = -(tx * ia + ty * id + tz * ig);
        result.m13 = -(tx * ib + ty * ie + tz * ih);
        result.m23 = -(tx * ic + ty * if_ + tz * ii);
    }

    /**
     * Treats point as having w = 1, so the translation column is added.
     */
    public static void transformPoint(Vec3 result, Vec3 point, AffineMatrix matrix) {
        double x = matrix.m00 * point.x + matrix.m01 * point.y + matrix.m02 * point.z + matrix.m03;
        double y = matrix.m10 * point.x + matrix.m11 * point.y + matrix.m12 * point.z + matrix.m13;
        double z = point.x * matrix.m20 + point.y * matrix.m21 + point.z * matrix.m22 + matrix.m23;
        result.x = x;
        result.y = y;
        result.z = z;
    }

    /**
     * Same arithmetic as transformPoint, done in double and narrowed to float only at the end.
     */
    public static void transformPointToFloat(Point3F result, Vec3 point, AffineMatrix matrix) {
        float x = (float) (matrix.m00 * point.x + matrix.m01 * point.y + matrix.m02 * point.z + matrix.m03);
        float y = (float) (matrix.m10 * point.x + matrix.m11 * point.y + matrix.m12 * point.z + matrix.m13);
        float z = (float) (point.x * matrix.m20 + point.y * matrix.m21 + point.z * matrix.m22 + matrix.m23);
        result.x = x;
        result.y = y;
        result.z = z;
    }
}
