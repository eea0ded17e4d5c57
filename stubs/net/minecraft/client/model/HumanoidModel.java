// Stand-in for the host game's class of the same name: a humanoid model's toggles, arm poses and parts.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T> extends Model {
	public final ModelPart head;
	public final ModelPart hat;
	public final ModelPart body;
	public final ModelPart rightArm;
	public final ModelPart leftArm;
	public final ModelPart rightLeg;
	public final ModelPart leftLeg;
	public boolean young;
	public boolean crouching;
	public boolean riding;
	public float attackTime;
	public ArmPose leftArmPose = ArmPose.EMPTY;
	public ArmPose rightArmPose = ArmPose.EMPTY;
	
	/** The parts are the root's children of the same names; an absent child leaves its field null. */
	public HumanoidModel(ModelPart root) {
		// The game's constructor uses getChild, which throws on a missing name.
		this.head = root.children.get("head");
		this.hat = root.children.get("hat");
		this.body = root.children.get("body");
		this.rightArm = root.children.get("right_arm");
		this.leftArm = root.children.get("left_arm");
		this.rightLeg = root.children.get("right_leg");
		this.leftLeg = root.children.get("left_leg");
	}
	
	public enum ArmPose {
		EMPTY, ITEM, BLOCK
	}
}
