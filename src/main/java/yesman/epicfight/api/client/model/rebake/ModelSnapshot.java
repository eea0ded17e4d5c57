/*
 * Saves and restores a humanoid model's render state around code that changes it. of() copies the
 * model's animation toggles and arm poses, then walks the seven root parts and all their children
 * depth-first. Each part goes into three parallel lists at the same index, along with its
 * transform and its visibility flags. restore() writes those values back by index. restToBindPose
 * is a separate static reset and does not use a snapshot, so a snapshot taken before calling it is
 * what undoes it.
 */
package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Captures and restores the render-time state of a {@link HumanoidModel}: its
 * animation toggles and arm poses, and the transform and visibility of every
 * part in its hierarchy.
 */
public final class ModelSnapshot {
	/**
	 * Index i in parts, transforms and flags describes the same part, so record must append to all
	 * three together and restore must read them together.
	 */
	private final List<ModelPart> parts = Lists.newArrayList();
	private final List<float[]> transforms = Lists.newArrayList();
	private final List<boolean[]> flags = Lists.newArrayList();
	
	private @Nullable HumanoidModel<?> humanoid;
	private boolean young;
	private boolean crouching;
	private boolean riding;
	private float attackTime;
	private HumanoidModel.ArmPose leftArmPose;
	private HumanoidModel.ArmPose rightArmPose;
	
	private ModelSnapshot() {
	}
	
	public static @Nullable ModelSnapshot of(@Nullable Model model) {
		if (model instanceof HumanoidModel<?> humanoid) {
			ModelSnapshot snapshot = new ModelSnapshot();
			snapshot.humanoid = humanoid;
			snapshot.young = humanoid.young;
			snapshot.crouching = humanoid.crouching;
			snapshot.riding = humanoid.riding;
			snapshot.attackTime = humanoid.attackTime;
			snapshot.leftArmPose = humanoid.leftArmPose;
			snapshot.rightArmPose = humanoid.rightArmPose;
			
			// A null root is skipped inside record, so a model with some roots unset still yields
			// a snapshot of the rest.
			for (ModelPart root : new ModelPart[] { humanoid.head, humanoid.hat, humanoid.body, humanoid.rightArm, humanoid.leftArm, humanoid.rightLeg, humanoid.leftLeg }) {
				snapshot.record(root);
			}
			
			// Returns null only when all seven roots were null and nothing was recorded.
			return snapshot.parts.isEmpty() ? null : snapshot;
		} else {
			return null;
		}
	}
	
	private void record(@Nullable ModelPart part) {
		if (part == null) {
			return;
		}
		
		this.parts.add(part);
		// Nine values in a fixed order: position, then rotation, then scale on each axis; restore
		// reads indices 0 to 8 in this same order.
		this.transforms.add(new float[] { part.x, part.y, part.z, part.xRot, part.yRot, part.zRot, part.xScale, part.yScale, part.zScale });
		this.flags.add(new boolean[] { part.visible, part.skipDraw });
		
		// Recursion covers the whole subtree, so restore also undoes changes made to child parts.
		for (Map.Entry<String, ModelPart> child : part.children.entrySet()) {
			this.record(child.getValue());
		}
	}
	
	/**
	 * Returns the model to its authored bind pose: the root parts are loaded back
	 * to their initial pose and vanilla's per-frame animation toggles are cleared.
	 */
	public static void restToBindPose(HumanoidModel<?> model) {
		model.young = false;
		model.crouching = false;
		model.riding = false;
		model.attackTime = 0.0F;
		model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
		model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
		for (ModelPart part : new ModelPart[] { model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg }) {
			if (part != null) {
				// Only the roots are passed to loadPose here; children are not walked by this
				// loop.
				part.loadPose(part.getInitialPose());
			}
		}
	}
	
	public void restore() {
		if (this.humanoid != null) {
			this.humanoid.young = this.young;
			this.humanoid.crouching = this.crouching;
			this.humanoid.riding = this.riding;
			this.humanoid.attackTime = this.attackTime;
			this.humanoid.leftArmPose = this.leftArmPose;
			this.humanoid.rightArmPose = this.rightArmPose;
		}
		
		// Parts are reapplied in recording order, one index at a time across the three lists.
		for (int i = 0; i < this.parts.size(); i++) {
			ModelPart part = this.parts.get(i);
			float[] transform = this.transforms.get(i);
			boolean[] flag = this.flags.get(i);
			part.x = transform[0];
			part.y = transform[1];
			part.z = transform[2];
			part.xRot = transform[3];
			part.yRot = transform[4];
			part.zRot = transform[5];
			part.xScale = transform[6];
			part.yScale = transform[7];
			part.zScale = transform[8];
			part.visible = flag[0];
			part.skipDraw = flag[1];
		}
	}
}
