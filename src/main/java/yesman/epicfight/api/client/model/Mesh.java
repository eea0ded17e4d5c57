/*
 * Declares the mesh type with two nested pieces: render settings kept beside the geometry, and a
 * callback that writes each posed vertex, with its light, colour, uv and overlay, into a buffer.
 */
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface Mesh {
	/** How a mesh is to be rendered, beside its geometry. */
	class RenderProperties {
	}
	
	/** Writes one posed vertex into a buffer. */
	@FunctionalInterface
	interface DrawingFunction {
		void draw(VertexConsumer buffer, float x, float y, float z, float nx, float ny, float nz, int packedLight, float r, float g, float b, float a, float u, float v, int overlay);
	}
}
