/*
 * Checks the CPU skinning path end to end: one vertex split between an identity joint and a
 * turned, lifted joint must come out at the weighted average of the two results.
 */
package yesman.epicfight.api.client.model;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

class SkinnedMeshTest {
	@Test
	void blendsTwoJointsByWeight() {
		// One vertex at (1, 0, 0) with normal (1, 0, 0), a quarter on joint 0 and three quarters on joint 1.
		Map<String, Number[]> arrays = Map.of("positions", new Number[] { 1, 0, 0 }, "normals", new Number[] { 1, 0, 0 }, "uvs", new Number[] { 0, 0 },
			"vcounts", new Number[] { 2 }, "weights", new Number[] { 0, 0.25F, 1, 0.75F });
		SkinnedMesh mesh = new SkinnedMesh(arrays, Map.of(new MeshPartDefinition("part", null), List.of(new VertexBuilder(0, 0, 0))), null, new Mesh.RenderProperties());
		// translation(...).rotateZ(...) builds T · R, so the vertex is turned about z first and
		// lifted after.
		OpenMatrix4f[] poses = { new OpenMatrix4f(), OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translation(0.0F, 4.0F, 0.0F).rotateZ((float) Math.PI / 2.0F)) };
		List<float[]> drawn = new ArrayList<>();
		
		// With no armature and an identity pose stack, the drawn values are the raw blends:
		// 0.25·(1,0,0) + 0.75·(0,5,0) = (0.25, 3.75, 0), and the normal 0.25·(1,0,0) +
		// 0.75·(0,1,0) = (0.25, 0.75, 0), left unnormalised.
		mesh.drawPosed(new PoseStack(), new BufferBuilder(1), (buffer, x, y, z, nx, ny, nz, light, r, g, b, a, u, v, overlay) -> drawn.add(new float[] { x, y, z, nx, ny, nz }), 0, 1.0F, 1.0F, 1.0F, 1.0F, 0, null, poses);
		
		// Joint 1 turns the vertex to (0, 1, 0) and lifts it to (0, 5, 0); its normal turns to (0, 1, 0).
		assertArrayEquals(new float[] { 0.25F, 3.75F, 0.0F, 0.25F, 0.75F, 0.0F }, drawn.get(0), 1.0E-6F);
	}
}
