// Stand-in for the host game's class of the same name: a namespaced path, equal by value.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation {
	private final String namespace;
	private final String path;
	
	public ResourceLocation(String namespace, String path) {
		// No check here; the game's constructor throws on characters it does not allow.
		this.namespace = namespace;
		this.path = path;
	}
	
	public String getNamespace() {
		return this.namespace;
	}
	
	public String getPath() {
		return this.path;
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation location && this.namespace.equals(location.namespace) && this.path.equals(location.path);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.namespace, this.path);
	}
	
	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
