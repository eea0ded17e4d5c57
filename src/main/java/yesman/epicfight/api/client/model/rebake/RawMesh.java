/*
 * Collects a triangle mesh one vertex and one quad at a time and splits it into groups by
 * recording counts. beginGroup notes where a group starts, and finish, or the next beginGroup,
 * records how many vertices and triangles were added since. Groups are therefore consecutive
 * ranges, and vertices added before the first beginGroup belong to none. finish must be called
 * after the last group, or its counts stay zero.
 */
package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A triangle surface with a position, normal and uv per vertex, cut into named groups of
 * consecutive vertices and triangles.
 */
public final class RawMesh {
	/** Eight floats per vertex: position, normal, then uv. */
	private final List<float[]> vertices = Lists.newArrayList();
	private final List<int[]> triangles = Lists.newArrayList();
	private final List<Group> groups = Lists.newArrayList();
	private @Nullable Group open;
	
	public int addVertex(float px, float py, float pz, float nx, float ny, float nz, float u, float v) {
		this.vertices.add(new float[] { px, py, pz, nx, ny, nz, u, v });
		// The index is the vertex's place in insertion order, starting at 0, and is what quads and
		// triangles refer to.
		return this.vertices.size() - 1;
	}
	
	/** Adds the quad as the triangles (a, b, c) and (a, c, d). */
	public void addQuad(int a, int b, int c, int d) {
		// a to d should be indices from addVertex; both triangles keep the quad's winding, so they
		// face the same way.
		this.triangles.add(new int[] { a, b, c });
		this.triangles.add(new int[] { a, c, d });
	}
	
	/** Corner k (0 to 2) of triangle t. */
	public int triangleVertex(int t, int k) {
		return this.triangles.get(t)[k];
	}
	
	public int vertexCount() {
		return this.vertices.size();
	}
	
	public float px(int i) {
		return this.vertices.get(i)[0];
	}
	
	public float py(int i) {
		return this.vertices.get(i)[1];
	}
	
	public float pz(int i) {
		return this.vertices.get(i)[2];
	}
	
	public float u(int i) {
		return this.vertices.get(i)[6];
	}
	
	public float v(int i) {
		return this.vertices.get(i)[7];
	}
	
	/** Closes the open group, if any, and opens a new one at the current vertex and triangle counts. */
	public Group beginGroup(String name) {
		this.finish();
		this.open = new Group(name, this.vertices.size(), this.triangles.size());
		this.groups.add(this.open);
		return this.open;
	}
	
	/** Closes the open group, if any. */
	public void finish() {
		if (this.open != null) {
			// For example, a group begun at 8 vertices and 2 triangles, followed by four addVertex
			// calls and one addQuad, ends with vertexCount 4 and triangleCount 2.
			this.open.vertexCount = this.vertices.size() - this.open.firstVertex;
			this.open.triangleCount = this.triangles.size() - this.open.firstTriangle;
			this.open = null;
		}
	}
	
	public List<Group> groups() {
		// A read-only view: the list cannot be changed through it, but each Group's liveTransform
		// can still be set.
		return Collections.unmodifiableList(this.groups);
	}
	
	public static final class Group {
		private final String name;
		private final int firstVertex;
		private final int firstTriangle;
		private int vertexCount;
		private int triangleCount;
		/** Moves the group's bind vertices to their current pose; null, or yielding null, leaves them at bind. */
		public @Nullable Supplier<OpenMatrix4f> liveTransform;
		
		private Group(String name, int firstVertex, int firstTriangle) {
			this.name = name;
			this.firstVertex = firstVertex;
			this.firstTriangle = firstTriangle;
		}
		
		public String name() {
			return this.name;
		}
		
		public int firstVertex() {
			return this.firstVertex;
		}
		
		public int vertexCount() {
			return this.vertexCount;
		}
		
		public int firstTriangle() {
			return this.firstTriangle;
		}
		
		public int triangleCount() {
			return this.triangleCount;
		}
	}
}
