package yesman.epicfight.api.client.model.rebake;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Drives a vanilla {@code HumanoidModel}'s part poses from a posed {@link Armature}.
 * <p>
 * Each joint's pose is carried into the part's frame through a bridge that flips x and y and shifts by {@link VanillaPartCapture#MODEL_Y_OFFSET}, combined with the joint's {@link Joint#getToOrigin() toOrigin} and the part's bind pose, and decomposed back into the part's position, rotation and scale.
 */
public final class VanillaPoseSync {
	private VanillaPoseSync() {
	}
	
	/// Flips x and y and lifts y by {@link VanillaPartCapture#MODEL_Y_OFFSET}.
	private static final OpenMatrix4f MODEL_TO_PART = buildBridge();
	
	private static OpenMatrix4f buildBridge() {
		OpenMatrix4f matrix = new OpenMatrix4f();
		matrix.m00 = -1.0F;
		matrix.m11 = -1.0F;
		matrix.m22 = 1.0F;
		matrix.m31 = VanillaPartCapture.MODEL_Y_OFFSET;
		return matrix;
	}
	
	/// The armature joint each synced vanilla part follows, in the order of the parts in {@link #apply}.
	private static final String[] JOINT_FOR_PART = {"Head", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L"};
	
	/// Parts in order: head, body, right arm, left arm, right leg, left leg. Parts with no matching or posed joint keep their pose; the hat copies the head.
	public static void apply(HumanoidModel<?> model, Armature armature, OpenMatrix4f[] poses) {
		ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
		
		for (int i = 0; i < parts.length; i++) {
			applyOne(parts[i], armature, poses, JOINT_FOR_PART[i]);
		}
		
		// The hat copies the head after the head is updated, including its scale, and it does so
		// even when the head was left unchanged.
		copyPose(model.head, model.hat);
	}
	
	private static void applyOne(ModelPart part, Armature armature, OpenMatrix4f[] poses, String jointName) {
		// A missing part or joint leaves the part untouched rather than failing.
		if (part == null || !armature.hasJoint(jointName)) {
			return;
		}
		
		Joint joint = armature.searchJointByName(jointName);
		int id = joint.getId();
		
		// A joint id outside poses, or a null pose, also leaves the part as it is.
		if (id < 0 || id >= poses.length || poses[id] == null) {
			return;
		}
		
		/* bridge · pose · toOrigin · bridge · bind */
		OpenMatrix4f live = OpenMatrix4f.mul(MODEL_TO_PART, poses[id], null);
		live = OpenMatrix4f.mul(live, joint.getToOrigin(), null);
		live = OpenMatrix4f.mul(live, MODEL_TO_PART, null);
		// The bind pose is multiplied in last, and decomposeInto writes the result directly into
		// the part's fields.
		live = OpenMatrix4f.mul(live, bindOf(part), null);
		decomposeInto(live, part);
	}
	
	/// The part's initial pose as a matrix: the Z, Y, X rotation with the translation in pixels scaled by 1/16.
	private static OpenMatrix4f bindOf(ModelPart part) {
		PartPose bind = part.getInitialPose();
		
		// The translation sits in m30 to m32, where decomposeInto reads it back. Pixels become
		// units, so 12 px becomes 0.75.
		OpenMatrix4f rotation = rotationZYX(bind.zRot, bind.yRot, bind.xRot);
		rotation.m30 = bind.x / 16.0F;
		rotation.m31 = bind.y / 16.0F;
		rotation.m32 = bind.z / 16.0F;
		
		return rotation;
	}
	
	/// Rotation matrix built from Z, Y and X angles.
	private static OpenMatrix4f rotationZYX(float angleZ, float angleY, float angleX) {
		float sa = Mth.sin(angleX);
		float ca = Mth.cos(angleX);
		float sb = Mth.sin(angleY);
		float cb = Mth.cos(angleY);
		float sc = Mth.sin(angleZ);
		float cc = Mth.cos(angleZ);
		
		OpenMatrix4f matrix = new OpenMatrix4f();
		
		// Row 0 holds the terms decomposeInto reads back: m01 over m00 gives zRot, and m02 gives
		// yRot.
		matrix.m00 = cb * cc;
		matrix.m01 = cb * sc;
		matrix.m02 = -sb;
		matrix.m10 = cc * sb * sa - sc * ca;
		matrix.m11 = sc * sb * sa + cc * ca;
		matrix.m12 = cb * sa;
		matrix.m20 = cc * sb * ca + sc * sa;
		matrix.m21 = sc * sb * ca - cc * sa;
		matrix.m22 = cb * ca;
		matrix.m33 = 1.0F;
		
		return matrix;
	}
	
	/// The inverse of {@link #rotationZYX} over the normalized rows: {@code zRot = atan2(m01, m00)}, {@code xRot = atan2(m12, m22)}, {@code yRot = asin(-m02)}, with {@code zRot = 0} near gimbal lock.
	private static void decomposeInto(OpenMatrix4f matrix, ModelPart part) {
		float scaleX = length(matrix.m00, matrix.m01, matrix.m02);
		float scaleY = length(matrix.m10, matrix.m11, matrix.m12);
		float scaleZ = length(matrix.m20, matrix.m21, matrix.m22);
		
		// A near-zero scale has no defined rotation; leave the part's pose as it is.
		if (scaleX < 1.0E-5F || scaleY < 1.0E-5F || scaleZ < 1.0E-5F) {
			return;
		}
		
		// Each row is divided by its own length, so per-axis scale comes from the rows. Only the
		// entries the angles need are normalized.
		float m00 = matrix.m00 / scaleX;
		float m01 = matrix.m01 / scaleX;
		float m02 = matrix.m02 / scaleX;
		float m11 = matrix.m11 / scaleY;
		float m12 = matrix.m12 / scaleY;
		float m21 = matrix.m21 / scaleZ;
		float m22 = matrix.m22 / scaleZ;
		
		// Rounding can leave |m02| just above 1 after normalizing, and the clamp keeps asin from
		// returning NaN.
		float yRot = (float) Math.asin(-Mth.clamp(m02, -1.0F, 1.0F));
		
		float xRot;
		float zRot;
		
		// 0.9999 corresponds to |yRot| of about 89.2 degrees. Beyond that, X and Z turn about one
		// axis, so zRot is fixed at 0 and the whole turn goes into xRot.
		if (Math.abs(m02) < 0.9999F) {
			xRot = (float) Math.atan2(m12, m22);
			zRot = (float) Math.atan2(m01, m00);
		} else {
			xRot = (float) Math.atan2(-m21, m11);
			zRot = 0.0F;
		}
		
		// Translation goes back to pixels, so 0.5 becomes 8.
		part.x = matrix.m30 * 16.0F;
		part.y = matrix.m31 * 16.0F;
		part.z = matrix.m32 * 16.0F;
		part.xRot = xRot;
		part.yRot = yRot;
		part.zRot = zRot;
		
		// The extracted scale is written too.
		part.xScale = scaleX;
		part.yScale = scaleY;
		part.zScale = scaleZ;
	}
	
	private static float length(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
	
	/**
	 * This copies position, rotation and scale, and does nothing if either side is null.
	 */
	private static void copyPose(ModelPart from, ModelPart to) {
		if (from == null || to == null) {
			return;
		}
		
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.xRot = from.xRot;
		to.yRot = from.yRot;
		to.zRot = from.zRot;
		to.xScale = from.xScale;
		to.yScale = from.yScale;
		to.zScale = from.zScale;
	}
	
	/// Moves into part space: y shifted up by {@link VanillaPartCapture#MODEL_Y_OFFSET}, then x and y flipped.
	public static void pushPartSpace(PoseStack poseStack) {
		// This gives the same net map as applyBaseTransform, (x, y, z) to (-x, 1.5 - y, z), but
		// written as a shift followed by a flip.
		poseStack.translate(0.0F, VanillaPartCapture.MODEL_Y_OFFSET, 0.0F);
		poseStack.scale(-1.0F, -1.0F, 1.0F);
	}
}
