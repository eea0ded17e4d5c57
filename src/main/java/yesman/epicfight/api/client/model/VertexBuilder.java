/*
 * Holds three fixed indices; SkinnedMesh reads positions and normals three floats per index and
 * uvs two floats per index.
 */
package yesman.epicfight.api.client.model;

/**
 * One drawn vertex: indices into a mesh's positions, uvs and normals.
 */
public class VertexBuilder {
	public final int position;
	public final int uv;
	public final int normal;
	
	public VertexBuilder(int position, int uv, int normal) {
		this.position = position;
		this.uv = uv;
		this.normal = normal;
	}
}
