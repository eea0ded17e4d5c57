/*
 * Allocates the scratch matrices once, at class load, each starting as the identity. Callers
 * overwrite the leading entries, and entries past those keep whatever an earlier draw left.
 */
package yesman.epicfight.client.renderer.shader.compute;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Shared scratch matrices that a skinned draw loads with the current joint poses.
 */
public final class ComputeShaderSetup {
	/** More joints than any armature has. */
	public static final int MAX_JOINTS = 256;
	public static final OpenMatrix4f[] TOTAL_POSES = new OpenMatrix4f[MAX_JOINTS];
	public static final OpenMatrix4f[] TOTAL_NORMALS = new OpenMatrix4f[MAX_JOINTS];
	
	static {
		for (int i = 0; i < MAX_JOINTS; i++) {
			TOTAL_POSES[i] = new OpenMatrix4f();
			TOTAL_NORMALS[i] = new OpenMatrix4f();
		}
	}
	
	private ComputeShaderSetup() {
	}
}
