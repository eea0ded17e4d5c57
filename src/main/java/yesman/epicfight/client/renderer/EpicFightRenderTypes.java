/*
 * Caches one derived render type per source type in a static map, so repeated lookups return the
 * same object; entries are never removed.
 */
package yesman.epicfight.client.renderer;

import com.google.common.collect.Maps;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;

public final class EpicFightRenderTypes {
	private static final Map<RenderType, RenderType> TRIANGULATED = Maps.newHashMap();
	
	private EpicFightRenderTypes() {
	}
	
	/** The triangle-list twin of a render type, made once and the same instance on every call. */
	public static RenderType getTriangulated(RenderType renderType) {
		return TRIANGULATED.computeIfAbsent(renderType, type -> new RenderType(type + "_triangles"));
	}
}
