// Stand-in for the host game's class of the same name: a vertex buffer. No renderer runs here.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
	/**
	 * Allocates nothing, unlike the game's buffer.
	 */
	public BufferBuilder(int capacity) {
	}
}
