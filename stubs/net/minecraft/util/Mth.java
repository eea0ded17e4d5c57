// Stand-in for the host game's class of the same name: float maths helpers.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}
	
	public static float sin(float angle) {
		// Exact, unlike the game's table lookup.
		return (float) Math.sin(angle);
	}
	
	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}
	
	public static float clamp(float value, float min, float max) {
		return Math.min(Math.max(value, min), max);
	}
}
