package yesman.epicfight.api.client.model;

import javax.annotation.Nullable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Names a mesh part and carries the vanilla part transform its vertices are drawn under, if any.
 */
public record MeshPartDefinition(String partName, @Nullable OpenMatrix4f vanillaPartTransform) {
}
