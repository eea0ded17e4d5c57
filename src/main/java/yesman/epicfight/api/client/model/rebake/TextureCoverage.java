package yesman.epicfight.api.client.model.rebake;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.main.EpicFightMod;

/**
 * Measures how much of a triangle range is painted, i.e. lands on texels with non-zero alpha in any of the given textures.
 * <p>
 * The textures are read from the resource manager as {@code NativeImage}s; everything here is a CPU-side lookup.
 * <p>
 * Coverage is evaluated by barycentric sampling on a grid of {@link #SAMPLES} steps per triangle edge.
 */
public final class TextureCoverage {
	/// Sample steps per triangle edge; the interior grid gives 21 sample points per triangle.
	private static final int SAMPLES = 8;
	
	private final List<NativeImage> images;
	
	private TextureCoverage(List<NativeImage> images) {
		this.images = images;
	}
	
	/**
	 * A null texture becomes an empty list, so the result is null, the same as for an empty
	 * collection.
	 */
	public static @Nullable TextureCoverage of(@Nullable ResourceLocation texture) {
		return of(texture == null ? List.of() : List.of(texture));
	}
	
	/// A sample counts as painted if any of the textures paints it. Unreadable textures are skipped rather than failed on; null if none could be read.
	public static @Nullable TextureCoverage of(Collection<ResourceLocation> textures) {
		// With no resource manager nothing can be read, so the result is null rather than an
		// instance with no images.
		if (textures.isEmpty() || Minecraft.getInstance().getResourceManager() == null) {
			return null;
		}
		
		List<NativeImage> images = new ArrayList<>();
		
		for (ResourceLocation texture : textures) {
			if (texture == null) {
				continue;
			}
			
			// The stream is closed here. The decoded image stays open and belongs to this instance
			// until close.
			try (InputStream stream = Minecraft.getInstance().getResourceManager().open(texture)) {
				images.add(NativeImage.read(stream));
			} catch (Exception e) {
				EpicFightMod.LOGGER.debug("Could not read {}: {}", texture, e.toString());
			}
		}
		
		return images.isEmpty() ? null : new TextureCoverage(images);
	}
	
	/// Area-weighted painted coverage split by height: {@code [0]} the part below {@code boundary}, {@code [1]} the part at or above it. Split per sample so a triangle straddling the boundary contributes to both bands. Cap triangles are left out.
	public float[] paintedSplit(RawMesh mesh, int firstTriangle, int triangleCount, float boundary) {
		float below = 0.0F;
		float above = 0.0F;
		
		for (int t = firstTriangle; t < firstTriangle + triangleCount; t++) {
			int a = mesh.triangleVertex(t, 0);
			int b = mesh.triangleVertex(t, 1);
			int c = mesh.triangleVertex(t, 2);
			
			if (isCap(mesh, a, b, c)) continue;
			
			float area = areaOf(mesh, a, b, c);
			int samples = 0;
			int hitsBelow = 0;
			int hitsAbove = 0;
			
			for (int i = 1; i < SAMPLES; i++) {
				// Because i + j is at most SAMPLES - 1, wc is at least 1/SAMPLES, so every sample
				// lies strictly inside the triangle and never on an edge or corner.
				for (int j = 1; i + j < SAMPLES; j++) {
					float wa = i / (float) SAMPLES;
					float wb = j / (float) SAMPLES;
					float wc = 1.0F - wa - wb;
					samples++;
					
					if (painted(mesh.u(a) * wa + mesh.u(b) * wb + mesh.u(c) * wc, mesh.v(a) * wa + mesh.v(b) * wb + mesh.v(c) * wc)) {
						// Model-space height of the sample.
						float y = mesh.py(a) * wa + mesh.py(b) * wb + mesh.py(c) * wc;
						
						// A sample exactly at the boundary height counts as above.
						if (y < boundary) {
							hitsBelow++;
						} else {
							hitsAbove++;
						}
					}
				}
			}
			
			// With SAMPLES at 2 or less the grid is empty, and this guard keeps the division from
			// running on zero.
			if (samples > 0) {
				// Each band gets the triangle's area times its painted fraction. For example, area
				// 0.5 with 7 of 21 samples painted below adds 0.5 * 7 / 21 ≈ 0.167.
				below += area * hitsBelow / samples;
				above += area * hitsAbove / samples;
			}
		}
		
		return new float[] {below, above};
	}
	
	public interface PaintedSample {
		/// Model-space position of a painted surface point.
		void at(float x, float y, float z);
	}
	
	/// Visits every painted sample point of a triangle range, in model space.
	public void forEachPaintedSample(RawMesh mesh, int firstTriangle, int triangleCount, PaintedSample consumer) {
		// Unlike paintedSplit, cap triangles are not skipped here.
		for (int t = firstTriangle; t < firstTriangle + triangleCount; t++) {
			int a = mesh.triangleVertex(t, 0);
			int b = mesh.triangleVertex(t, 1);
			int c = mesh.triangleVertex(t, 2);
			
			for (int i = 1; i < SAMPLES; i++) {
				for (int j = 1; i + j < SAMPLES; j++) {
					float wa = i / (float) SAMPLES;
					float wb = j / (float) SAMPLES;
					float wc = 1.0F - wa - wb;
					
					if (painted(mesh.u(a) * wa + mesh.u(b) * wb + mesh.u(c) * wc, mesh.v(a) * wa + mesh.v(b) * wb + mesh.v(c) * wc)) {
						consumer.at(mesh.px(a) * wa + mesh.px(b) * wb + mesh.px(c) * wc, mesh.py(a) * wa + mesh.py(b) * wb + mesh.py(c) * wc, mesh.pz(a) * wa + mesh.pz(b) * wb + mesh.pz(c) * wc);
					}
				}
			}
		}
	}
	
	private float areaOf(RawMesh mesh, int a, int b, int c) {
		float ux = mesh.px(b) - mesh.px(a);
		float uy = mesh.py(b) - mesh.py(a);
		float uz = mesh.pz(b) - mesh.pz(a);
		float vx = mesh.px(c) - mesh.px(a);
		float vy = mesh.py(c) - mesh.py(a);
		float vz = mesh.pz(c) - mesh.pz(a);
		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;
		// This is half the cross product's length. For corners (0,0,0), (1,0,0), (0,1,0) the
		// normal is (0,0,1) and the area is 0.5.
		return 0.5F * (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
	}
	
	/// A triangle whose normal points mostly up or down is a cap, not a side.
	private boolean isCap(RawMesh mesh, int a, int b, int c) {
		float ux = mesh.px(b) - mesh.px(a);
		float uy = mesh.py(b) - mesh.py(a);
		float uz = mesh.pz(b) - mesh.pz(a);
		float vx = mesh.px(c) - mesh.px(a);
		float vy = mesh.py(c) - mesh.py(a);
		float vz = mesh.pz(c) - mesh.pz(a);
		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;
		// A degenerate triangle has a zero normal and is not a cap. Ties between components also
		// count as sides.
		return Math.abs(ny) > Math.abs(nx) && Math.abs(ny) > Math.abs(nz);
	}
	
	private boolean painted(float u, float v) {
		for (NativeImage image : images) {
			// Coordinates do not wrap: u = 1.0 maps to x = width and is skipped below, as is any
			// negative coordinate. For a 64-wide image, u = 0.5 reads column 32.
			int x = (int) Math.floor(u * image.getWidth());
			int y = (int) Math.floor(v * image.getHeight());

			if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
				continue;
			}

			// The top byte of the pixel is alpha, and any alpha above zero counts as painted.
			if ((image.getPixelRGBA(x, y) >>> 24) != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * NativeImage holds native memory, so the owner must call this once the coverage is no longer
	 * needed.
	 */
	public void close() {
		images.forEach(NativeImage::close);
	}
}
