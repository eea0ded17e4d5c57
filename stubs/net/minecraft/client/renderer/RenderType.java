// Stand-in for the host game's class of the same name: a named render state. No renderer runs here.
package net.minecraft.client.renderer;

public class RenderType {
	private final String name;
	
	public RenderType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
