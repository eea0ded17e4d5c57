/*
 * Stores a 4x4 matrix in sixteen public fields and performs every operation by copying them into a
 * JOML Matrix4f, letting JOML compute, and loading the result back. Because each step works on
 * copies, an operation may read and write the same matrix.
 */
package yesman.epicfight.api.utils.math;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A 4x4 matrix acting on column vectors. Fields are named column then row, as in JOML, so the
 * translation sits in m30, m31 and m32.
 */
public class OpenMatrix4f {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;
	
	/** The identity. */
	public OpenMatrix4f() {
		this.setIdentity();
	}
	
	public OpenMatrix4f setIdentity() {
		return this.load(new Matrix4f());
	}
	
	public OpenMatrix4f load(OpenMatrix4f from) {
		return this.load(toMojang(from));
	}
	
	private OpenMatrix4f load(Matrix4f from) {
		this.m00 = from.m00(); this.m01 = from.m01(); this.m02 = from.m02(); this.m03 = from.m03();
		this.m10 = from.m10(); this.m11 = from.m11(); this.m12 = from.m12(); this.m13 = from.m13();
		this.m20 = from.m20(); this.m21 = from.m21(); this.m22 = from.m22(); this.m23 = from.m23();
		this.m30 = from.m30(); this.m31 = from.m31(); this.m32 = from.m32(); this.m33 = from.m33();
		return this;
	}
	
	/**
	 * JOML's sixteen-float constructor takes its values column by column, matching the field order
	 * here.
	 */
	private static Matrix4f toMojang(OpenMatrix4f m) {
		return new Matrix4f(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
	}
	
	/** this = this · right */
	public OpenMatrix4f mulBack(OpenMatrix4f right) {
		// Applied to a vector, right acts first: in drawPosed, pose.mulBack(toOrigin) moves a
		// point into bind space before posing it.
		return this.load(toMojang(this).mul(toMojang(right)));
	}
	
	/** A copy of this matrix without its translation. */
	public OpenMatrix4f removeTranslation() {
		OpenMatrix4f copy = new OpenMatrix4f().load(this);
		// Only the translation is cleared; m33 and the other entries are kept.
		copy.m30 = 0.0F;
		copy.m31 = 0.0F;
		copy.m32 = 0.0F;
		return copy;
	}
	
	/** Inverts this matrix in place. */
	public OpenMatrix4f invert() {
		return this.load(toMojang(this).invert());
	}
	
	/** this · vector, written into vector. */
	public Vector4f transform(Vector4f vector) {
		return toMojang(this).transform(vector);
	}
	
	/** left · right, written into dest, or into a new matrix when dest is null. */
	public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, @Nullable OpenMatrix4f dest) {
		// dest may be left or right itself, since both are copied before the product is loaded.
		return (dest == null ? new OpenMatrix4f() : dest).load(toMojang(left).mul(toMojang(right)));
	}
	
	public static OpenMatrix4f importFromMojangMatrix(Matrix4f matrix) {
		return new OpenMatrix4f().load(matrix);
	}
}
