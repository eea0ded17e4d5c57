package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

import yesman.epicfight.mixin.client.AccessorRenderBuffersHolder;

/**
 * Redirects vanilla model rendering into a private target instead of the live
 * frame. While {@link #isActive() active}, {@link #redirect()} exposes a buffer
 * source that forwards every buffer request to the capture target.
 */
public final class OffscreenCapture {
	/**
	 * Non-null exactly while at least one scope is open. It is also the object handed out by
	 * redirect().
	 */
	private static @Nullable Redirect active;
	
	/**
	 * The render-buffers instance installed during a capture, created at first
	 * use and reused thereafter.
	 */
	private static @Nullable RenderBuffers captureBuffers;
	
	private OffscreenCapture() {
	}
	
	public static boolean isActive() {
		return active != null;
	}
	
	/**
	 * The diverted buffer source, or null while no capture is running.
	 */
	public static @Nullable MultiBufferSource.BufferSource redirect() {
		return active;
	}
	
	/**
	 * Begins diverting renders into {@code buffers}. Scopes nest: closing the
	 * returned scope restores the previous redirect.
	 * <p>
	 * For the duration of the capture, both the client's and the level renderer's
	 * render buffers are replaced by the capture instance; closing the scope puts
	 * the saved instances back.
	 */
	public static Scope begin(MultiBufferSource buffers) {
		// Kept so that closing this scope reinstates the enclosing capture rather than clearing
		// it.
		Redirect previous = active;
		active = new Redirect(buffers);
		Minecraft minecraft = Minecraft.getInstance();
		LevelRenderer levelRenderer = minecraft.levelRenderer;
		
		// The capture instance is built once and reused across captures.
		if (captureBuffers == null) {
			captureBuffers = new RenderBuffers();
		}
		AccessorRenderBuffersHolder.OfMinecraft client = (AccessorRenderBuffersHolder.OfMinecraft)minecraft;
		AccessorRenderBuffersHolder.OfLevelRenderer level = (AccessorRenderBuffersHolder.OfLevelRenderer)levelRenderer;
		
		// In a nested begin these already hold the capture instance, so only the outermost close
		// puts the client's real buffers back.
		RenderBuffers savedClient = client.epicfight$getRenderBuffers();
		RenderBuffers savedLevel = level.epicfight$getRenderBuffers();
		client.epicfight$setRenderBuffers(captureBuffers);
		level.epicfight$setRenderBuffers(captureBuffers);
		
		// Scopes must close in reverse order of begin. Closing an outer scope first would let the
		// inner close reinstall the capture buffers and a stale redirect.
		return () -> {
			client.epicfight$setRenderBuffers(savedClient);
			level.epicfight$setRenderBuffers(savedLevel);
			active = previous;
		};
	}
	
	public interface Scope extends AutoCloseable {
		@Override
		void close();
	}
	
	private static final class Redirect extends MultiBufferSource.BufferSource {
		private final MultiBufferSource buffers;
		
		Redirect(MultiBufferSource buffers) {
			// The super constructor wants real state; the buffer lookup and the
			// flushes are overridden below.
			super(new BufferBuilder(256), ImmutableMap.of());
			this.buffers = buffers;
		}
		
		@Override
		public VertexConsumer getBuffer(RenderType renderType) {
			// Every render type is forwarded unchanged, so the caller's buffer source decides
			// where the vertices land.
			return this.buffers.getBuffer(renderType);
		}
		
		/**
		 * The redirected buffers are never flushed through this path.
		 */
		@Override
		public void endBatch() {
		}
		
		@Override
		public void endBatch(RenderType renderType) {
		}
	}
}
