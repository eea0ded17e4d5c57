/*
 * Pins down ModelSnapshot's behaviour on the humanoid from Parts. restore undoes changes to flags,
 * arm poses and nested parts; of gives null when there is nothing humanoid to record;
 * restToBindPose resets flags and root poses.
 */
package yesman.epicfight.api.client.model.rebake;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.junit.jupiter.api.Test;

class ModelSnapshotTest {
	@Test
	void restoreBringsBackTogglesArmPosesAndNestedParts() {
		HumanoidModel<?> model = Parts.humanoid();
		ModelPart nose = model.head.getChild("nose");
		ModelSnapshot snapshot = ModelSnapshot.of(model);
		
		model.young = true;
		model.crouching = true;
		model.riding = true;
		model.attackTime = 0.5F;
		model.leftArmPose = HumanoidModel.ArmPose.ITEM;
		model.rightArmPose = HumanoidModel.ArmPose.BLOCK;
		nose.x = 3.0F;
		nose.yRot = 1.0F;
		nose.zScale = 2.0F;
		nose.visible = false;
		nose.skipDraw = true;
		// Every field changed above, including those on a child part, must return to the value it
		// had when the snapshot was taken.
		snapshot.restore();
		
		assertFalse(model.young || model.crouching || model.riding);
		assertEquals(0.0F, model.attackTime);
		assertEquals(HumanoidModel.ArmPose.EMPTY, model.leftArmPose);
		assertEquals(HumanoidModel.ArmPose.EMPTY, model.rightArmPose);
		assertEquals(0.0F, nose.x);
		assertEquals(0.0F, nose.yRot);
		assertEquals(1.0F, nose.zScale);
		assertTrue(nose.visible);
		assertFalse(nose.skipDraw);
	}
	
	@Test
	void nonHumanoidsAndHumanoidsWithoutPartsGiveNull() {
		assertNull(ModelSnapshot.of(new Model() {}));
		// A root without children stands for a humanoid missing its parts.
		assertNull(ModelSnapshot.of(new HumanoidModel<>(Parts.part(PartPose.ZERO, null))));
	}
	
	@Test
	void restToBindPoseClearsTogglesAndLoadsOnlyTheRoots() {
		HumanoidModel<?> model = Parts.humanoid();
		ModelPart nose = model.head.getChild("nose");
		model.crouching = true;
		model.attackTime = 0.5F;
		model.rightArmPose = HumanoidModel.ArmPose.BLOCK;
		model.head.xRot = 1.0F;
		model.rightArm.x = 0.0F;
		nose.xRot = 0.5F;
		
		// -5 is the initial x that Parts gives right_arm, while nose, a child of head, keeps its
		// xRot of 0.5, so only root parts are reset.
		ModelSnapshot.restToBindPose(model);
		
		assertFalse(model.crouching);
		assertEquals(0.0F, model.attackTime);
		assertEquals(HumanoidModel.ArmPose.EMPTY, model.rightArmPose);
		assertEquals(0.0F, model.head.xRot);
		assertEquals(-5.0F, model.rightArm.x);
		assertEquals(0.5F, nose.xRot);
	}
}
