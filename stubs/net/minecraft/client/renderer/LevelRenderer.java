// Stand-in for the host game's class of the same name, as the accessor mixin leaves it: it holds its render buffers.
package net.minecraft.client.renderer;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

public class LevelRenderer implements AccessorRenderBuffersHolder.OfLevelRenderer {
	private RenderBuffers renderBuffers;
	
	public LevelRenderer(RenderBuffers renderBuffers) {
		this.renderBuffers = renderBuffers;
	}
	
	@Override
	public RenderBuffers epicfight$getRenderBuffers() {
		return this.renderBuffers;
	}
	
	@Override
	public void epicfight$setRenderBuffers(RenderBuffers renderBuffers) {
		this.renderBuffers = renderBuffers;
	}
}
