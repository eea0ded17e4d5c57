/*
 * Stores, per bound vertex, a triangle of surface vertex indices and three weights, then evaluates
 * the weighted point and face normal against a deformed corner array such as
 * BodyDeformation.deformedCorners.
 */
package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Maps;

import java.util.Map;

import org.joml.Vector3f;

/**
 * Binds mesh vertices, by position index, to triangles of a surface with barycentric weights, so
 * that they follow the surface as it deforms.
 */
public final class SurfaceBinding {
	private final Map<Integer, int[]> triangles = Maps.newHashMap();
	private final Map<Integer, float[]> weights = Maps.newHashMap();
	
	/** Binds {@code vertex} to the surface triangle (a, b, c) with the weights wa, wb and wc. */
	void bind(int vertex, int a, int b, int c, float wa, float wb, float wc) {
		// Binding a vertex again replaces its triangle and its weights.
		this.triangles.put(vertex, new int[] { a, b, c });
		this.weights.put(vertex, new float[] { wa, wb, wc });
	}
	
	/**
	 * Writes the vertex's point on the deformed surface, its triangle's corners weighted, and the unit
	 * normal of that deformed triangle. False, writing nothing, for an unbound vertex or one whose
	 * corners lie past {@code corners}, three floats per surface vertex.
	 */
	public boolean evaluate(int vertex, float[] corners, float[] point, float[] normal) {
		int[] triangle = this.triangles.get(vertex);
		if (triangle == null) {
			return false;
		}
		for (int corner : triangle) {
			// Checks the highest float each corner needs: with nine floats (three vertices),
			// corner 2 needs index 8 and passes, while corner 3 needs 11 and fails.
			if (corner * 3 + 2 >= corners.length) {
				return false;
			}
		}
		
		float[] weight = this.weights.get(vertex);
		Vector3f[] deformed = new Vector3f[3];
		Vector3f at = new Vector3f();
		for (int k = 0; k < 3; k++) {
			int i = triangle[k] * 3;
			deformed[k] = new Vector3f(corners[i], corners[i + 1], corners[i + 2]);
			at.fma(weight[k], deformed[k]);
		}
		point[0] = at.x;
		point[1] = at.y;
		point[2] = at.z;
		
		// The normal is (b − a) × (c − a), so corner order decides which side it faces; coinciding
		// corners give a zero vector whose normalisation is not finite.
		Vector3f face = new Vector3f(deformed[1]).sub(deformed[0]).cross(new Vector3f(deformed[2]).sub(deformed[0])).normalize();
		normal[0] = face.x;
		normal[1] = face.y;
		normal[2] = face.z;
		return true;
	}
}
