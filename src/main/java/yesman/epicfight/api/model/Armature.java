/*
 * Indexes the given joints twice, by name and by id, so lookups either way return the same Joint
 * object. A repeated name or id keeps the later joint, and a missing one returns null.
 */
package yesman.epicfight.api.model;

import com.google.common.collect.Maps;

import java.util.Map;

import yesman.epicfight.api.animation.Joint;

public class Armature {
	private final Map<String, Joint> jointsByName = Maps.newHashMap();
	private final Map<Integer, Joint> jointsById = Maps.newHashMap();
	
	public Armature(Joint... joints) {
		for (Joint joint : joints) {
			this.jointsByName.put(joint.getName(), joint);
			this.jointsById.put(joint.getId(), joint);
		}
	}
	
	public boolean hasJoint(String name) {
		return this.jointsByName.containsKey(name);
	}
	
	public Joint searchJointByName(String name) {
		return this.jointsByName.get(name);
	}
	
	public Joint searchJointById(int id) {
		return this.jointsById.get(id);
	}
}
