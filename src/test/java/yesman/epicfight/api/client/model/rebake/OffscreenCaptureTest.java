/*
 * Checks that a capture scope swaps one shared RenderBuffers into both the client and the level
 * renderer, and that nested scopes change only the redirect target. Closing the scopes must bring
 * back each original.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

import org.junit.jupiter.api.Test;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

class OffscreenCaptureTest {
	@Test
	void scopesDivertBothRenderBufferHoldersAndNest() {
		AccessorRenderBuffersHolder.OfMinecraft client = (AccessorRenderBuffersHolder.OfMinecraft) Minecraft.getInstance();
		AccessorRenderBuffersHolder.OfLevelRenderer level = (AccessorRenderBuffersHolder.OfLevelRenderer) Minecraft.getInstance().levelRenderer;
		RenderBuffers originalClient = client.epicfight$getRenderBuffers();
		RenderBuffers originalLevel = level.epicfight$getRenderBuffers();
		RenderType type = new RenderType("solid");
		BufferBuilder outerBuffer = new BufferBuilder(1);
		BufferBuilder innerBuffer = new BufferBuilder(1);
		// Answers only for the one render type, and gives null for any other.
		MultiBufferSource outer = requested -> requested == type ? outerBuffer : null;
		
		try (OffscreenCapture.Scope scope = OffscreenCapture.begin(outer)) {
			RenderBuffers capture = client.epicfight$getRenderBuffers();
			assertNotSame(originalClient, capture);
			assertSame(capture, level.epicfight$getRenderBuffers());
			assertSame(outerBuffer, OffscreenCapture.redirect().getBuffer(type));
			
			// The inner scope changes where redirect points but reuses the outer capture buffers.
			try (OffscreenCapture.Scope nested = OffscreenCapture.begin(requested -> innerBuffer)) {
				assertSame(innerBuffer, OffscreenCapture.redirect().getBuffer(type));
				assertSame(capture, client.epicfight$getRenderBuffers());
			}
			// Closing the inner scope puts the outer redirect back while capture stays active.
			assertSame(outerBuffer, OffscreenCapture.redirect().getBuffer(type));
			assertTrue(OffscreenCapture.isActive());
		}
		
		// Only after the outermost close is capture off and are both holders back to their
		// originals.
		assertFalse(OffscreenCapture.isActive());
		assertNull(OffscreenCapture.redirect());
		assertSame(originalClient, client.epicfight$getRenderBuffers());
		assertSame(originalLevel, level.epicfight$getRenderBuffers());
	}
}
