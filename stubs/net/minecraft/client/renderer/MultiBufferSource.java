// Stand-in for the host game's interface of the same name: hands out a vertex buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType renderType);
	
	/** Fixed buffers for some render types, a shared one for the rest. No renderer runs here, so flushing does nothing. */
	class BufferSource implements MultiBufferSource {
		private final BufferBuilder builder;
		private final Map<RenderType, BufferBuilder> fixedBuffers;
		
		public BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
			this.builder = builder;
			this.fixedBuffers = fixedBuffers;
		}
		
		@Override
		public VertexConsumer getBuffer(RenderType renderType) {
			// The game's version ends the shared builder's batch on a type change; here it is just
			// returned.
			return this.fixedBuffers.getOrDefault(renderType, this.builder);
		}
		
		public void endBatch() {
		}
		
		public void endBatch(RenderType renderType) {
		}
	}
}
