/*
 * Tests TextureCoverage, which samples triangles of a captured RawMesh against the alpha of
 * texture images. paintedSplit gives the painted area below and above a height,
 * forEachPaintedSample visits each painted sample point, and of gives null when no image can be
 * read.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class TextureCoverageTest {
	/** 4 x 4 pixels, opaque where u is below 0.5 and clear elsewhere. */
	private static final ResourceLocation LEFT_HALF = new ResourceLocation("epicfight", "textures/test/left_half.png");
	private static final ResourceLocation MISSING = new ResourceLocation("epicfight", "textures/test/missing.png");
	
	@Test
	void splitsPaintedSideAreaByHeightAndLeavesCapsOut() {
		// A one-unit box spanning heights 0.5 to 1.5; triangles 0 and 1 are its north side, 8 and 9 its top.
		RawMesh mesh = new RawMesh();
		VanillaPartCapture.capture(mesh, Parts.part(PartPose.ZERO, new ModelPart.Cube(0.0F, 0.0F, 0.0F, 16.0F, 16.0F, 16.0F)), "box", 0, null);
		// MISSING cannot be read, so LEFT_HALF is the image that supplies the alpha.
		TextureCoverage coverage = TextureCoverage.of(List.of(MISSING, LEFT_HALF));
		
		// Of 21 samples a triangle, the first has 3 painted above 1.0625 and the second 12 below and 3 above.
		assertArrayEquals(new float[] { 0.5F * 12 / 21, 0.5F * 6 / 21 }, coverage.paintedSplit(mesh, 0, 2, 1.0625F), 1.0E-6F);
		// The top face maps the same half-painted texture yet gives zero, so cap triangles are not
		// counted at all.
		assertArrayEquals(new float[] { 0.0F, 0.0F }, coverage.paintedSplit(mesh, 8, 2, 1.0625F));
		
		List<float[]> samples = new ArrayList<>();
		coverage.forEachPaintedSample(mesh, 0, 2, (x, y, z) -> samples.add(new float[] { x, y, z }));
		// 18 = 12 + 6, every painted sample of the two side triangles.
		assertEquals(18, samples.size());
		// u grows with -x on this side, so painted samples lie at x above -0.5.
		assertTrue(samples.stream().allMatch(point -> point[0] > -0.5F && point[2] == 0.0F));
		coverage.close();
	}
	
	@Test
	void givesNullWhenNothingCanBeRead() {
		assertNull(TextureCoverage.of(List.of()));
		assertNull(TextureCoverage.of(MISSING));
	}
}
