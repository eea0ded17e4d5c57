// Stand-in for the host game's class of the same name: a decoded image, read here with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
	private BufferedImage image;
	
	private NativeImage(BufferedImage image) {
		this.image = image;
	}
	
	public static NativeImage read(InputStream stream) throws IOException {
		BufferedImage image = ImageIO.read(stream);
		if (image == null) {
			throw new IOException("Not a readable image");
		}
		return new NativeImage(image);
	}
	
	public int getWidth() {
		return this.image.getWidth();
	}
	
	public int getHeight() {
		return this.image.getHeight();
	}
	
	/** The pixel with its alpha in the top byte. */
	public int getPixelRGBA(int x, int y) {
		// getRGB gives ARGB; the game's method gives ABGR, so only alpha lines up.
		return this.image.getRGB(x, y);
	}
	
	@Override
	public void close() {
		this.image = null;
	}
}
