/*
 * Defines Mixin accessor interfaces for the client and for the level renderer. Casting either
 * object to its interface lets code read or replace its renderBuffers field.
 */
package yesman.epicfight.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors onto the {@code renderBuffers} field of the client and of the level renderer.
 */
public interface AccessorRenderBuffersHolder {
	@Mixin(Minecraft.class)
	interface OfMinecraft {
		@Accessor("renderBuffers")
		RenderBuffers epicfight$getRenderBuffers();
		
		@Mutable
		@Accessor("renderBuffers")
		void epicfight$setRenderBuffers(RenderBuffers renderBuffers);
	}
	
	@Mixin(LevelRenderer.class)
	interface OfLevelRenderer {
		@Accessor("renderBuffers")
		RenderBuffers epicfight$getRenderBuffers();
		
		@Mutable
		@Accessor("renderBuffers")
		void epicfight$setRenderBuffers(RenderBuffers renderBuffers);
	}
}
