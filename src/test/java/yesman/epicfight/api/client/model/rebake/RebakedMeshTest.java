/*
 * Exercises RebakedMesh on a tiny mesh built from raw arrays. mesh() lays out parts of three
 * vertices on one joint, and drawPosed() draws them through recorder(), which keeps each vertex's
 * position, normal, light, colour and uv so assertions can index them in draw order. The tests
 * cover per-vertex tints, parts with their own transform, and surface binding inside a
 * BodyDeformation scope. They also cover hiding parts by pass, texture, unrecorded state or region
 * and restoring them, and binding live sources to a HumanoidModel.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;

class RebakedMeshTest {
	/** The one joint's pose: lifts every vertex by 2. */
	private static final OpenMatrix4f[] POSES = { OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translation(0.0F, 2.0F, 0.0F)) };
	
	/** Parts p0, p1, ... of three vertices each, vertex i at (i, 0, 0) on joint 0; parts after p0 take laterTransform. */
	private static RebakedMesh mesh(int parts, @Nullable OpenMatrix4f laterTransform) {
		// Three vertices per part; every array below is indexed by this global vertex number, so
		// part p owns vertices 3p to 3p + 2.
		int count = parts * 3;
		Number[] positions = new Number[count * 3];
		Number[] vcounts = new Number[count];
		Number[] weights = new Number[count * 2];
		for (int i = 0; i < count; i++) {
			positions[i * 3] = i;
			positions[i * 3 + 1] = 0;
			positions[i * 3 + 2] = 0;
			// Each vertex has one influence, so vcounts is all ones and weights holds one pair, 0
			// then 1, per vertex.
			vcounts[i] = 1;
			weights[i * 2] = 0;
			weights[i * 2 + 1] = 1;
		}
		// A linked map keeps the parts in p0, p1, ... order, the order in which the hidden() lists
		// below are compared.
		Map<MeshPartDefinition, List<VertexBuilder>> builders = Maps.newLinkedHashMap();
		for (int p = 0; p < parts; p++) {
			// Only p0 gets a null transform. The two zero indices can only name the single normal
			// (0, 0, 1) and the single uv (0.25, 0.75), since those arrays hold one entry each.
			builders.put(new MeshPartDefinition("p" + p, p == 0 ? null : laterTransform), List.of(new VertexBuilder(p * 3, 0, 0), new VertexBuilder(p * 3 + 1, 0, 0), new VertexBuilder(p * 3 + 2, 0, 0)));
		}
		Map<String, Number[]> arrays = Map.of("positions", positions, "normals", new Number[] { 0, 0, 1 }, "uvs", new Number[] { 0.25F, 0.75F }, "vcounts", vcounts, "weights", weights);
		return new RebakedMesh(arrays, builders, null, new Mesh.RenderProperties());
	}
	
	/** x, y, z, nx, ny, nz, light, r, g, b, a, u, v of each drawn vertex. */
	private static Mesh.DrawingFunction recorder(List<float[]> drawn) {
		// Buffer and overlay are dropped. Light is kept as a float; 7 and FULL_BRIGHT both sit
		// below 2^24, so they compare exactly as floats.
		return (buffer, x, y, z, nx, ny, nz, light, r, g, b, a, u, v, overlay) -> drawn.add(new float[] { x, y, z, nx, ny, nz, light, r, g, b, a, u, v });
	}
	
	private static List<float[]> drawPosed(RebakedMesh mesh) {
		List<float[]> drawn = Lists.newArrayList();
		// Packed light 7, opaque white and overlay 0; the single pose lifts every skinned vertex
		// by 2 in y, so vertex i draws at (i, 2, 0).
		mesh.drawPosed(new PoseStack(), new BufferBuilder(1), recorder(drawn), 7, 1.0F, 1.0F, 1.0F, 1.0F, 0, null, POSES);
		return drawn;
	}
	
	private static List<Boolean> hidden(RebakedMesh mesh) {
		return mesh.getPartEntry().stream().map(entry -> entry.getValue().isHidden()).toList();
	}
	
	@Test
	void tintsMultiplyColourAndFlagFullBrightUnlessTooShort() {
		RebakedMesh mesh = mesh(2, null);
		// Five floats per vertex, but room for only five of the six vertices.
		float[] tints = new float[5 * 5];
		// Vertex 0 gets r 0.5, g 0.25, b 1, a 0.5 and a fifth value of 1; vertices 1 to 4 keep all
		// zeros.
		System.arraycopy(new float[] { 0.5F, 0.25F, 1.0F, 0.5F, 1.0F }, 0, tints, 0, 5);
		mesh.setVertexTints(tints);
		List<float[]> drawn = drawPosed(mesh);
		
		// Vertex 0: (0, 0, 0) is lifted to (0, 2, 0), its colour is the tint times the white base,
		// and the fifth value of 1 swaps light 7 for FULL_BRIGHT.
		assertArrayEquals(new float[] { 0.0F, 2.0F, 0.0F, 0.0F, 0.0F, 1.0F, LightTexture.FULL_BRIGHT, 0.5F, 0.25F, 1.0F, 0.5F, 0.25F, 0.75F }, drawn.get(0));
		// Indices 6 to 10 are light and r, g, b, a: vertex 1's zero tint zeroes its colour and
		// leaves light 7.
		assertArrayEquals(new float[] { 7.0F, 0.0F, 0.0F, 0.0F, 0.0F }, Arrays.copyOfRange(drawn.get(1), 6, 11));
		// Vertex 5 would need tint slots 25 to 29, past the array's end, and draws untinted with
		// light 7.
		assertArrayEquals(new float[] { 7.0F, 1.0F, 1.0F, 1.0F, 1.0F }, Arrays.copyOfRange(drawn.get(5), 6, 11));
	}
	
	@Test
	void tintedDrawPutsEveryPartWhereTheBaseDrawDoes() {
		// The second part's vanilla transform moves it 3 along z; the first part has none.
		OpenMatrix4f shift = OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translation(0.0F, 0.0F, 3.0F));
		// The base draw comes from its own mesh, which is never given tints.
		List<float[]> base = drawPosed(mesh(2, shift));
		RebakedMesh tinted = mesh(2, shift);
		// Tints of all ones keep the colour but set the full-bright flag, so light differs; only
		// position and normal are compared below.
		float[] ones = new float[6 * 5];
		Arrays.fill(ones, 1.0F);
		tinted.setVertexTints(ones);
		List<float[]> drawn = drawPosed(tinted);
		
		// Vertex 3 is the first of p1, at (3, 0, 0); its z of 3 shows the base draw applies p1's
		// transform.
		assertEquals(3.0F, base.get(3)[2]);
		for (int i = 0; i < 6; i++) {
			assertArrayEquals(Arrays.copyOf(base.get(i), 6), Arrays.copyOf(drawn.get(i), 6));
		}
	}
	
	@Test
	void boundVerticesTakeTheDeformedSurfaceAndOthersSkinIntoTheTriangulatedType() {
		// A one-triangle surface in the z = 0 plane with corners (0, 0, 0), (1, 0, 0) and (0, 1,
		// 0).
		RawMesh surface = new RawMesh();
		surface.addVertex(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
		surface.addVertex(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
		surface.addVertex(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
		SurfaceBinding binding = new SurfaceBinding();
		// Vertex 0 sits on corners 0, 1, 2 with weights 0.2, 0.3, 0.5: 0.2·(0,0,0) + 0.3·(1,0,0) +
		// 0.5·(0,1,0) = (0.3, 0.5, 0).
		binding.bind(0, 0, 1, 2, 0.2F, 0.3F, 0.5F);
		// Corner 3 lies past the surface, so vertex 1 falls back to skinning like the unbound vertex 2.
		binding.bind(1, 0, 1, 3, 1.0F, 0.0F, 0.0F);
		RebakedMesh mesh = mesh(1, null);
		mesh.setBinding(binding);
		RenderType solid = new RenderType("solid");
		List<RenderType> requested = Lists.newArrayList();
		// Records every render type the mesh asks a buffer for, in order.
		MultiBufferSource buffers = type -> {
			requested.add(type);
			return new BufferBuilder(1);
		};
		List<float[]> drawn = Lists.newArrayList();
		
		// Outside any deformation scope this draw skins all three vertices to (i, 2, 0) into
		// solid, filling drawn entries 0 to 2.
		mesh.draw(new PoseStack(), buffers, solid, recorder(drawn), 7, 1.0F, 1.0F, 1.0F, 1.0F, 0, null, POSES);
		// Inside the scope the same draw fills entries 3 to 5 and asks for the triangulated
		// variant of solid; try-with-resources closes the scope right after.
		try (OffscreenCapture.Scope scope = BodyDeformation.begin(surface)) {
			mesh.draw(new PoseStack(), buffers, solid, recorder(drawn), 7, 1.0F, 1.0F, 1.0F, 1.0F, 0, null, POSES);
		}
		
		assertEquals(List.of(solid, EpicFightRenderTypes.getTriangulated(solid)), requested);
		// The bound vertex takes the surface point and its normal, without the pose's lift of 2.
		assertArrayEquals(new float[] { 0.3F, 0.5F, 0.0F, 0.0F, 0.0F, 1.0F }, Arrays.copyOf(drawn.get(3), 6), 1.0E-6F);
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(new float[] { i, 2.0F, 0.0F }, Arrays.copyOf(drawn.get(i), 3));
		}
		// The fallback and unbound vertices match their draw outside the scope exactly, colour and
		// light included.
		assertArrayEquals(drawn.get(1), drawn.get(4));
		assertArrayEquals(drawn.get(2), drawn.get(5));
	}
	
	@Test
	void restrictsVisibilityToAPassATextureOrTheUnrecordedPartsAndRestoresIt() {
		RebakedMesh mesh = mesh(4, null);
		RenderType cutout = new RenderType("cutout");
		RenderType solid = new RenderType("solid");
		ResourceLocation skin = new ResourceLocation("epicfight", "skin.png");
		ResourceLocation armor = new ResourceLocation("epicfight", "armor.png");
		// p3 gets no pass or texture and stays unrecorded.
		mesh.putRenderType("p0", cutout);
		mesh.putRenderType("p1", solid);
		mesh.putRenderType("p2", cutout);
		mesh.putTexture("p0", skin);
		mesh.putTexture("p1", armor);
		mesh.putTexture("p2", skin);
		
		// Repeats collapse: cutout and skin each appear once, in the order first recorded.
		assertEquals(List.of(cutout, solid), mesh.capturedPasses());
		assertEquals(List.of(skin, armor), mesh.capturedTextures());
		assertTrue(mesh.hasCapturedPasses() && mesh.hasCapturedTextures() && mesh.hasUnrecordedParts());
		
		// Only the unrecorded p3 stays shown; the returned array holds the earlier hidden flags
		// for restoreVisibility.
		boolean[] saved = mesh.restrictToUnrecorded();
		assertEquals(List.of(true, true, true, false), hidden(mesh));
		mesh.restoreVisibility(saved);
		// Hides p3 by hand, so the checks below show that restoring brings back this saved state
		// rather than showing everything.
		mesh.getPartEntry().stream().skip(3).forEach(entry -> entry.getValue().setHidden(true));
		
		saved = mesh.restrictToPass(solid);
		// Only p1 renders with solid; p3 has no pass and stays hidden.
		assertEquals(List.of(true, false, true, true), hidden(mesh));
		mesh.restoreVisibility(saved);
		assertEquals(List.of(false, false, false, true), hidden(mesh));
		
		saved = mesh.restrictToTexture(skin);
		// p0 and p2 use skin and are shown; p1 uses armor and is hidden, and p3 stays hidden.
		assertEquals(List.of(false, true, false, true), hidden(mesh));
		mesh.restoreVisibility(saved);
		assertEquals(List.of(false, false, false, true), hidden(mesh));
	}
	
	@Test
	void showsOnlyThePartsOfTheChosenRegions() {
		RebakedMesh mesh = mesh(3, null);
		mesh.putRegion("p0", JointNames.Region.HEAD);
		mesh.putRegion("p1", JointNames.Region.ARMS);
		// A part given no region reports UNKNOWN.
		assertEquals(JointNames.Region.UNKNOWN, mesh.regionOf("p2"));
		
		mesh.showOnlyRegions(JointNames.Region.HEAD, JointNames.Region.UNKNOWN);
		// HEAD shows p0 and UNKNOWN shows p2; only the ARMS part, p1, is hidden.
		assertEquals(List.of(false, true, false), hidden(mesh));
	}
	
	@Test
	void bindsEveryLiveSourceToTheDrawnModel() {
		RebakedMesh mesh = mesh(1, null);
		LiveSource head = new LiveSource(model -> model.head);
		LiveSource body = new LiveSource(model -> model.body);
		mesh.addLiveSources(List.of(head, body));
		HumanoidModel<?> model = Parts.humanoid();
		
		// Afterwards each source's current() is the model's very part object, as assertSame
		// checks.
		mesh.bindAnimationSource(model);
		assertSame(model.head, head.current());
		assertSame(model.body, body.current());
	}
}
