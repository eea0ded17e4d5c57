// Stand-in for the host game's class of the same name: the client's set of buffer sources. No renderer runs here.
package net.minecraft.client.renderer;

public class RenderBuffers {
}
