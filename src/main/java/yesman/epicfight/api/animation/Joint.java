/*
 * Holds one armature joint: its name, its numeric id and the matrix that takes model-space points
 * into its bind space, all fixed at construction and read through getters.
 */
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
	private final String name;
	private final int id;
	/** Moves a point from model space into this joint's bind space. */
	private final OpenMatrix4f toOrigin;
	
	public Joint(String name, int id, OpenMatrix4f toOrigin) {
		this.name = name;
		this.id = id;
		this.toOrigin = toOrigin;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getId() {
		return this.id;
	}
	
	public OpenMatrix4f getToOrigin() {
		return this.toOrigin;
	}
}
