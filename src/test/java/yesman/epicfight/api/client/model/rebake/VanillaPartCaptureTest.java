/*
 * Tests VanillaPartCapture, which writes a ModelPart tree into a RawMesh as one named group per
 * drawn part. Parts are placed at bind, without their live rotation or scale, through the base
 * transform that takes pixels (x, y, z) to units (-x/16, 1.5 - y/16, z/16). The second test opens
 * nested BodyDeformation scopes. It checks that a group captured with a LiveSource follows the
 * live part's turn, and that deformedCorners is null outside any scope.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;
import static yesman.epicfight.api.client.model.rebake.Parts.*;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import org.junit.jupiter.api.Test;

class VanillaPartCaptureTest {
	private static final float EPSILON = 1.0E-6F;
	
	@Test
	void capturesVisibleDrawnPartsAtBindUnderTheBaseTransform() {
		ModelPart cuff = part(at(0.0F, 4.0F, 0.0F), new ModelPart.Cube(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));
		ModelPart sleeve = part(at(0.0F, 2.0F, 0.0F), new ModelPart.Cube(0.0F, 0.0F, 0.0F, 2.0F, 2.0F, 2.0F), "cuff", cuff);
		// The hidden sleeve gets no group, yet its child cuff is still captured under the name
		// root/sleeve/cuff.
		sleeve.visible = false;
		ModelPart root = part(at(8.0F, 16.0F, 0.0F), new ModelPart.Cube(0.0F, 0.0F, 0.0F, 4.0F, 4.0F, 4.0F), "sleeve", sleeve);
		// Live rotation and scale that the capture must neither apply nor change.
		root.xRot = 1.0F;
		root.yScale = 2.0F;
		
		RawMesh mesh = new RawMesh();
		VanillaPartCapture.capture(mesh, root, "root", 0, null);
		
		assertEquals(List.of("root", "root/sleeve/cuff"), mesh.groups().stream().map(RawMesh.Group::name).toList());
		// Six faces of four vertices each.
		assertEquals(24, mesh.groups().get(1).vertexCount());
		// The cube corner at (8, 16, 0) px is (0.5, 1, 0) in units, and lands at (-x, 1.5 - y, z).
		assertCorner(mesh, 0, -0.5F, 0.5F, 0.0F);
		// The cuff's corner sits 2 + 4 px lower, through the invisible sleeve.
		assertCorner(mesh, mesh.groups().get(1).firstVertex(), -0.5F, 0.125F, 0.0F);
		// The capture leaves the live pose as it found it.
		assertEquals(1.0F, root.xRot);
		assertEquals(2.0F, root.yScale);
		
		RawMesh anchored = new RawMesh();
		// A passed pose of (24, 16, 0) moves the corner to x = -24/16 = -1.5 rather than -(8 +
		// 24)/16 = -2, so it replaces the root's own position instead of adding to it.
		VanillaPartCapture.capture(anchored, root, "root", 0, null, at(24.0F, 16.0F, 0.0F));
		assertCorner(anchored, 0, -1.5F, 0.5F, 0.0F);
	}
	
	@Test
	void deeperGroupsFollowTheirLiveSourceInADeformationScope() {
		HumanoidModel<?> model = Parts.humanoid();
		LiveSource source = new LiveSource(m -> m.head);
		RawMesh mesh = new RawMesh();
		VanillaPartCapture.capture(mesh, model.head, "head", 0, source);
		// First vertex of the head's child group; group 0 is the head itself.
		int nose = mesh.groups().get(1).firstVertex();
		// No scope is open yet.
		assertNull(BodyDeformation.deformedCorners());
		
		// Unbound, the live transform yields null and the bind surface stands.
		try (OffscreenCapture.Scope outer = BodyDeformation.begin(mesh)) {
			// The source is bound after the outer scope began, so only a scope begun later sees
			// the live head.
			source.bindFrom(model);
			model.head.yRot = (float) Math.PI / 2.0F;
			// The inner scope begins with the head turned a quarter turn about y.
			try (OffscreenCapture.Scope inner = BodyDeformation.begin(mesh)) {
				// The head's own group keeps its bind corners; only deeper groups move.
				assertDeformed(mesh, 0, mesh.px(0), mesh.py(0), mesh.pz(0));
				assertDeformed(mesh, nose, 0.375F, 1.8125F, 0.0625F);
			}
			// Closing the inner scope brings back the outer scope's corners, taken while the
			// source was still unbound.
			assertDeformed(mesh, nose, 0.0625F, 1.8125F, -0.375F);
		}
		// Once the outer scope closes, no corners remain.
		assertNull(BodyDeformation.deformedCorners());
	}
	
	private static void assertCorner(RawMesh mesh, int i, float x, float y, float z) {
		assertArrayEquals(new float[] { x, y, z }, new float[] { mesh.px(i), mesh.py(i), mesh.pz(i) }, EPSILON);
	}
	
	private static void assertDeformed(RawMesh mesh, int i, float x, float y, float z) {
		float[] corners = BodyDeformation.deformedCorners();
		// Corners are packed three floats per vertex.
		assertArrayEquals(new float[] { x, y, z }, new float[] { corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2] }, EPSILON);
	}
}
