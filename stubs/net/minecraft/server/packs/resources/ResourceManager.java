// Stand-in for the host game's resource manager: reads assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
	public InputStream open(ResourceLocation location) throws IOException {
		String name = "assets/" + location.getNamespace() + "/" + location.getPath();
		// Reads only the class path, not the game's loaded resource packs.
		InputStream stream = ResourceManager.class.getClassLoader().getResourceAsStream(name);
		if (stream == null) {
			throw new FileNotFoundException(name);
		}
		return stream;
	}
}
