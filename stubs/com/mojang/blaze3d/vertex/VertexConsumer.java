// Stand-in for the host game's interface of the same name: where drawn vertices go. No renderer runs here.
package com.mojang.blaze3d.vertex;

/**
 * None of the game's vertex methods.
 */
public interface VertexConsumer {
}
