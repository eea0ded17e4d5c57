/*
 * Checks OpenMatrix4f against JOML: a matrix imported from a Matrix4f, its static and mulBack
 * products and its inverse must all match JOML's own results within 1e-5.
 */
package yesman.epicfight.api.utils.math;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class OpenMatrix4fTest {
	/**
	 * A mixes translation, rotation about all three axes and unequal scale, so transposed entries
	 * or a wrong product order would show up.
	 */
	private static final Matrix4f A = new Matrix4f().translation(1.0F, 2.0F, 3.0F).rotateXYZ(0.3F, -0.7F, 1.1F).scale(2.0F, 0.5F, 1.5F);
	private static final Matrix4f B = new Matrix4f().rotationY(0.4F).translate(-2.0F, 0.5F, 4.0F);
	
	private static void assertMatches(Matrix4f expected, OpenMatrix4f actual) {
		// get writes JOML's column-major order, m00 to m33, and the OpenMatrix4f fields are read
		// in that same order to compare.
		float[] values = expected.get(new float[16]);
		assertArrayEquals(values, new float[] { actual.m00, actual.m01, actual.m02, actual.m03, actual.m10, actual.m11, actual.m12, actual.m13,
			actual.m20, actual.m21, actual.m22, actual.m23, actual.m30, actual.m31, actual.m32, actual.m33 }, 1.0E-5F);
	}
	
	@Test
	void mulAndInvertAgreeWithJoml() {
		assertMatches(new Matrix4f(A).mul(B), OpenMatrix4f.mul(OpenMatrix4f.importFromMojangMatrix(A), OpenMatrix4f.importFromMojangMatrix(B), null));
		// a.mulBack(b) must give the same A · B as the static mul with a first.
		assertMatches(new Matrix4f(A).mul(B), OpenMatrix4f.importFromMojangMatrix(A).mulBack(OpenMatrix4f.importFromMojangMatrix(B)));
		assertMatches(new Matrix4f(A).invert(), OpenMatrix4f.importFromMojangMatrix(A).invert());
	}
}
