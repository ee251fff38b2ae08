package app.core;

/**
 * A 3x4 affine transform: rows m0x, m1x, m2x; the last column is the translation.
 */
public class AffineMatrix {
	public double m00, m01, m02, m03;
	public double m10, m11, m12, m13;
	public double m20, m21, m22, m23;

	/**
	 * All twelve entries start at 0, so a new matrix is not the identity.
	 */
	public AffineMatrix() {
	}

	public void setTranslation(Vector3 t) {
		m03 = t.x;
		m13 = t.y;
		m23 = t.z;
	}
}
