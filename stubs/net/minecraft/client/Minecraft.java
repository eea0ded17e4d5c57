// Stand-in for the host game's class of the same name, as the accessor mixin leaves it: the client, its level
// renderer, its render buffers and its resource manager.
package net.minecraft.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

public class Minecraft implements AccessorRenderBuffersHolder.OfMinecraft {
	/**
	 * Built at class load, so getInstance never gives null; the game's instance exists only once
	 * the client is constructed.
	 */
	private static final Minecraft INSTANCE = new Minecraft();
	private RenderBuffers renderBuffers = new RenderBuffers();
	public final LevelRenderer levelRenderer = new LevelRenderer(this.renderBuffers);
	private final ResourceManager resourceManager = new ResourceManager();
	
	private Minecraft() {
	}
	
	public static Minecraft getInstance() {
		return INSTANCE;
	}
	
	public ResourceManager getResourceManager() {
		return this.resourceManager;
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
