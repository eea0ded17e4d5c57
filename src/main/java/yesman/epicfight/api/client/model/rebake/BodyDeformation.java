/*
 * Builds a deformed copy of a RawMesh's positions and publishes it in one static field until the
 * returned scope is closed. Readers call deformedCorners while the scope is open.
 */
package yesman.epicfight.api.client.model.rebake;

import javax.annotation.Nullable;

import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * The current deformed surface: a {@link RawMesh}'s vertices moved by their groups' live
 * transforms, made current for the length of a scope.
 */
public final class BodyDeformation {
	private static @Nullable float[] current;
	
	private BodyDeformation() {
	}
	
	/** Three floats per vertex of the mesh the open scope was begun over, or null while none is open. */
	public static @Nullable float[] deformedCorners() {
		return current;
	}
	
	/**
	 * Makes the deformed surface of {@code mesh} current. A vertex whose group has no live transform,
	 * or one that yields null, keeps its bind position. Closing the scope puts back what was current
	 * before.
	 */
	public static OffscreenCapture.Scope begin(RawMesh mesh) {
		// Every vertex starts at bind, so vertices outside any group also keep their place.
		float[] corners = new float[mesh.vertexCount() * 3];
		for (int i = 0; i < mesh.vertexCount(); i++) {
			corners[i * 3] = mesh.px(i);
			corners[i * 3 + 1] = mesh.py(i);
			corners[i * 3 + 2] = mesh.pz(i);
		}
		
		for (RawMesh.Group group : mesh.groups()) {
			OpenMatrix4f transform = group.liveTransform == null ? null : group.liveTransform.get();
			if (transform == null) {
				continue;
			}
			
			// A group still open in its mesh has vertexCount 0 and moves no vertex.
			for (int i = group.firstVertex(); i < group.firstVertex() + group.vertexCount(); i++) {
				Vector4f moved = transform.transform(new Vector4f(mesh.px(i), mesh.py(i), mesh.pz(i), 1.0F));
				corners[i * 3] = moved.x;
				corners[i * 3 + 1] = moved.y;
				corners[i * 3 + 2] = moved.z;
			}
		}
		
		float[] previous = current;
		current = corners;
		// Scopes must close in reverse order of begin, since each close restores the array it saw
		// when it began.
		return () -> current = previous;
	}
}
