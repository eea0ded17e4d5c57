/*
 * Holds one part's vertex list and optional vanilla transform, plus a hidden flag that starts
 * false. SkinnedMesh.drawPosed skips hidden parts and back-multiplies the transform into every
 * joint matrix when one is present.
 */
package yesman.epicfight.api.client.model;

import java.util.List;

import javax.annotation.Nullable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class MeshPart {
	private final List<VertexBuilder> vertices;
	private final @Nullable OpenMatrix4f vanillaPartTransform;
	private boolean hidden;
	
	public MeshPart(List<VertexBuilder> vertices, @Nullable OpenMatrix4f vanillaPartTransform) {
		this.vertices = vertices;
		this.vanillaPartTransform = vanillaPartTransform;
	}
	
	public boolean isHidden() {
		return this.hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public List<VertexBuilder> getVertices() {
		return this.vertices;
	}
	
	public @Nullable OpenMatrix4f getVanillaPartTransform() {
		return this.vanillaPartTransform;
	}
}
