/*
 * Builds ModelPart trees for the tests and the example, setting each part's initial pose and also
 * loading it. The pose a part starts in is therefore also the one a reset returns it to.
 */
package yesman.epicfight.api.client.model.rebake;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** Builds host model parts, as the host bakes them, for the tests and the example. */
final class Parts {
	private Parts() {
	}
	
	static PartPose at(float x, float y, float z) {
		return PartPose.offsetAndRotation(x, y, z, 0.0F, 0.0F, 0.0F);
	}
	
	/** A part in its initial pose, with at most one cube and children given as name, part pairs. */
	static ModelPart part(PartPose pose, ModelPart.Cube cube, Object... children) {
		Map<String, ModelPart> map = Maps.newLinkedHashMap();
		// Children alternate a name and then a part, so the array length must be even; an argument
		// of the wrong type fails the casts.
		for (int i = 0; i < children.length; i += 2) {
			map.put((String) children[i], (ModelPart) children[i + 1]);
		}
		ModelPart part = new ModelPart(cube == null ? List.of() : List.of(cube), map);
		part.setInitialPose(pose);
		part.loadPose(pose);
		return part;
	}
	
	/** A head with a nose child, an empty hat, a body and a right arm. */
	static HumanoidModel<?> humanoid() {
		ModelPart nose = part(at(0.0F, -4.0F, -4.0F), new ModelPart.Cube(-1.0F, -1.0F, -2.0F, 2.0F, 2.0F, 2.0F));
		// right_arm starts at x = -5, nose sits at (0, -4, -4) inside head, and hat has no cube.
		return new HumanoidModel<>(part(PartPose.ZERO, null,
			"head", part(PartPose.ZERO, new ModelPart.Cube(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), "nose", nose),
			"hat", part(PartPose.ZERO, null),
			"body", part(PartPose.ZERO, new ModelPart.Cube(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)),
			"right_arm", part(at(-5.0F, 2.0F, 0.0F), new ModelPart.Cube(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F))));
	}
}
