/*
 * Tests VanillaPoseSync, which turns an armature's joint poses into the ModelPart fields of a
 * HumanoidModel: positions in pixels, Z·Y·X rotation angles and scales, read back through poseOf.
 * Joint poses live in model space and parts in part space. BRIDGE maps between the two and is its
 * own inverse, so a test can build a model pose as BRIDGE · partPose · BRIDGE. Parts whose joint
 * the armature lacks are left as they were.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

class VanillaPoseSyncTest {
	private static final float EPSILON = 1.0E-5F;
	/** Model space to part space and back: x and y flipped, y lifted by 1.5. */
	private static final Matrix4f BRIDGE = new Matrix4f().translation(0.0F, 1.5F, 0.0F).scale(-1.0F, -1.0F, 1.0F);
	
	private static OpenMatrix4f open(Matrix4f matrix) {
		return OpenMatrix4f.importFromMojangMatrix(matrix);
	}
	
	@Test
	void bindPosesLeavePartsAtTheirInitialPose() {
		HumanoidModel<?> model = Parts.humanoid();
		// Live values that the sync must overwrite.
		model.head.xRot = 1.0F;
		model.rightArm.x = 0.0F;
		// Its inverse puts the neck at (0, 1.5, 0) in model space, which BRIDGE maps to the
		// part-space origin, the head's zero position asserted below.
		OpenMatrix4f neck = open(new Matrix4f().translation(0.0F, -1.5F, 0.0F));
		// Its inverse puts the shoulder at (0.3125, 1.375, 0). BRIDGE maps that to (-0.3125,
		// 0.125, 0) units, which is the (-5, 2, 0) px asserted below.
		OpenMatrix4f shoulder = open(new Matrix4f().translation(-0.3125F, -1.375F, 0.0F));
		Armature armature = new Armature(new Joint("Head", 0, neck), new Joint("Arm_R", 1, shoulder));
		
		// Each pose is the inverse of the matrix its Joint was built with, which leaves every
		// joint at bind.
		VanillaPoseSync.apply(model, armature, new OpenMatrix4f[] { new OpenMatrix4f().load(neck).invert(), new OpenMatrix4f().load(shoulder).invert() });
		
		assertArrayEquals(new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F }, poseOf(model.head), EPSILON);
		assertArrayEquals(new float[] { -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F }, poseOf(model.rightArm), EPSILON);
	}
	
	@Test
	void turnedHeadTurnsHeadAndHatAndMissingJointsLeaveParts() {
		HumanoidModel<?> model = Parts.humanoid();
		model.body.xRot = 0.7F;
		// A turn about the model's y axis, which passes through the neck; part space flips it.
		OpenMatrix4f turned = open(new Matrix4f().rotationY(0.5F));
		
		VanillaPoseSync.apply(model, new Armature(new Joint("Head", 0, new OpenMatrix4f())), new OpenMatrix4f[] { turned });
		
		// Conjugating a y turn by the x and y flip reverses its sign, so 0.5 becomes -0.5.
		assertEquals(-0.5F, model.head.yRot, EPSILON);
		// The hat copies the head's whole pose.
		assertArrayEquals(poseOf(model.head), poseOf(model.hat));
		// The armature has no body joint, so body keeps its 0.7.
		assertEquals(0.7F, model.body.xRot);
	}
	
	@Test
	void decomposesTurnedScaledPartsAndTheNearGimbalCase() {
		// With an identity to-origin and a zero bind, the part takes bridge · pose · bridge.
		Matrix4f partPose = new Matrix4f().translation(1.0F, 0.125F, 0.0F).rotateZYX(0.3F, -0.4F, 0.5F).scale(2.0F, 1.0F, 0.5F);
		HumanoidModel<?> model = sync(partPose);
		// Expected: translation (1, 0.125, 0) × 16 = (16, 2, 0) px, angles x 0.5, y -0.4, z 0.3,
		// and scale (2, 1, 0.5).
		assertArrayEquals(new float[] { 16.0F, 2.0F, 0.0F, 0.5F, -0.4F, 0.3F, 2.0F, 1.0F, 0.5F }, poseOf(model.head), EPSILON);
		
		// sin 1.565 is above 0.9999: z and x turn about one axis, so the whole turn goes into xRot.
		Matrix4f gimbal = new Matrix4f().rotateZYX(0.4F, 1.565F, 0.0F);
		model = sync(gimbal);
		// With zRot forced to 0, the angles no longer match the input, so only the rebuilt matrix
		// is compared, and only to 1e-2 this close to the singular case.
		assertEquals(0.0F, model.head.zRot);
		PoseStack rebuilt = new PoseStack();
		model.head.translateAndRotate(rebuilt);
		assertTrue(rebuilt.last().pose().equals(gimbal, 1.0E-2F));
	}
	
	private static HumanoidModel<?> sync(Matrix4f partPose) {
		HumanoidModel<?> model = Parts.humanoid();
		// BRIDGE · partPose · BRIDGE: bridging back inside the sync recovers partPose exactly.
		OpenMatrix4f pose = open(new Matrix4f(BRIDGE).mul(partPose).mul(BRIDGE));
		VanillaPoseSync.apply(model, new Armature(new Joint("Head", 0, new OpenMatrix4f())), new OpenMatrix4f[] { pose });
		return model;
	}
	
	@Test
	void partSpaceMapsAPointAsTheBaseTransformDoes() {
		PoseStack poseStack = new PoseStack();
		VanillaPoseSync.pushPartSpace(poseStack);
		Vector4f point = poseStack.last().pose().transform(new Vector4f(1.0F, 2.0F, 3.0F, 1.0F));
		// (1, 2, 3) maps to (-1, 1.5 - 2, 3) = (-1, -0.5, 3), the same flip and lift as BRIDGE.
		assertArrayEquals(new float[] { -1.0F, -0.5F, 3.0F }, new float[] { point.x, point.y, point.z });
	}
	
	private static float[] poseOf(ModelPart part) {
		// Position first, then xRot, yRot, zRot, then the scales, matching the expected arrays.
		return new float[] { part.x, part.y, part.z, part.xRot, part.yRot, part.zRot, part.xScale, part.yScale, part.zScale };
	}
}
