package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Records a vanilla part's bind surface, grouped per part.
 * <p>
 * Positions are taken through {@link ModelPart#translateAndRotate}, under {@link #applyBaseTransform}, with every part of the tree reset to its initial pose and unit scale for the duration of the capture.
 */
public final class VanillaPartCapture {
	/// Vertical offset of the base transform.
	public static final float MODEL_Y_OFFSET = 1.5F;
	
	private VanillaPartCapture() {
	}
	
	/// The transform every model part is captured inside: 180° about Y, 180° about X, then shifted down by {@link #MODEL_Y_OFFSET}.
	public static void applyBaseTransform(PoseStack poseStack) {
		// Together the two half-turns map (x, y, z) to (-x, -y, z). After the shift, a point ends
		// at (-x, 1.5 - y, z).
		poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
		poseStack.mulPose(new Quaternionf().rotationX((float) Math.PI));
		poseStack.translate(0.0F, -MODEL_Y_OFFSET, 0.0F);
	}
	
	/// Whether any part in the subtree has a cube.
	public static boolean hasGeometry(ModelPart root) {
		if (!root.cubes.isEmpty()) {
			return true;
		}
		for (ModelPart child : root.children.values()) {
			if (hasGeometry(child)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This records the root in its own bind pose, with no anchor.
	 */
	public static void capture(RawMesh out, ModelPart root, String rootName, int anchorDepth, @Nullable LiveSource source) {
		capture(out, root, rootName, anchorDepth, source, null);
	}
	
	/// {@code anchor}, if given, is loaded onto the root after every part is reset to bind and before the vertices are recorded; {@code null} records in the root's own bind pose. The tree's previous state is restored afterwards.
	public static void capture(RawMesh out, ModelPart root, String rootName, int anchorDepth, @Nullable LiveSource source, @Nullable PartPose anchor) {
		List<PartState> saved = Lists.newArrayList();
		// State is collected before any reset, so restore brings back the live pose and not the
		// bind pose.
		collectState(root, saved);
		
		// The finally restores every part even if descending throws, and finish then runs only
		// when the walk succeeded.
		try {
			for (PartState state : saved) {
				state.resetToBind();
			}
			
			if (anchor != null) {
				// Only the root takes the anchor; its children keep their bind pose.
				root.loadPose(anchor);
			}
			
			PoseStack poseStack = new PoseStack();
			applyBaseTransform(poseStack);
			
			List<String> path = Lists.newArrayList();
			descend(out, poseStack, root, rootName, path, 0, anchorDepth, source);
		} finally {
			for (PartState state : saved) {
				state.restore();
			}
		}
		
		out.finish();
	}
	
	/// {@code path} is the hierarchical group name, {@code childPath} the child names leading from the root to this part.
	private static void descend(RawMesh out, PoseStack poseStack, ModelPart part, String path, List<String> childPath,
								int depth, int anchorDepth, @Nullable LiveSource source) {
		// A part with no cubes and no children adds nothing, and its transform is never pushed.
		if (part.cubes.isEmpty() && part.children.isEmpty()) {
			return;
		}
		
		// Push and pop bracket the subtree, so a sibling never inherits this part's transform.
		poseStack.pushPose();
		part.translateAndRotate(poseStack);
		
		// Only visible, drawn parts with cubes get a group; parts below the anchor depth follow the live source.
		if (part.visible && !part.skipDraw && !part.cubes.isEmpty()) {
			RawMesh.Group group = out.beginGroup(path);
			for (ModelPart.Cube cube : part.cubes) {
				emitCube(out, poseStack.last(), cube);
			}
			
			// Depth is 0 at the root. With anchorDepth 0, every captured child gets a live
			// transform but the root does not.
			if (depth > anchorDepth && source != null) {
				// The path is copied because childPath keeps changing as the walk continues.
				group.liveTransform = liveTransformOf(poseStack.last().pose(), source, Lists.newArrayList(childPath));
			}
		}
		
		// Children are visited even when this part is invisible or skipped, and they still inherit
		// its transform.
		for (Map.Entry<String, ModelPart> child : part.children.entrySet()) {
			// Adding before the call and removing after it keeps childPath equal to the names from
			// the root to the current part. Group names join those names with slashes, for example
			// root/body/arm.
			childPath.add(child.getKey());
			descend(out, poseStack, child.getValue(), path + "/" + child.getKey(), childPath, depth + 1, anchorDepth, source);
			childPath.remove(childPath.size() - 1);
		}
		
		poseStack.popPose();
	}
	
	/// {@code polygons} may hold null slots; positions are model pixels scaled by 1/16 through the accumulated matrix, and each polygon is emitted as one quad.
	private static void emitCube(RawMesh out, PoseStack.Pose pose, ModelPart.Cube cube) {
		Matrix4f matrix = pose.pose();
		Matrix3f normalMatrix = pose.normal();
		
		for (ModelPart.Polygon polygon : cube.polygons) {
			if (polygon == null) {
				continue;
			}
			
			Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
			int[] corners = new int[4];
			
			for (int i = 0; i < 4; i++) {
				ModelPart.Vertex vertex = polygon.vertices[i];
				// Positions are in pixels, so a vertex at 8 px becomes 0.5 before the matrix. w =
				// 1 lets the translation apply.
				Vector4f position = matrix.transform(new Vector4f(vertex.pos.x() / 16.0F, vertex.pos.y() / 16.0F, vertex.pos.z() / 16.0F, 1.0F));
				corners[i] = out.addVertex(position.x(), position.y(), position.z(), normal.x(), normal.y(), normal.z(), vertex.u, vertex.v);
			}
			
			// The corners go to the quad in the polygon's own vertex order.
			out.addQuad(corners[0], corners[1], corners[2], corners[3]);
		}
	}
	
	/// Live transform of a group: re-poses the source's current part and the children along {@code childPath} under the base transform, and maps the group's bind vertices onto that pose. Yields null when the source has no part or a child along the path is missing.
	private static Supplier<OpenMatrix4f> liveTransformOf(Matrix4f bindMatrix, LiveSource source, List<String> childPath) {
		OpenMatrix4f inverseBind = OpenMatrix4f.importFromMojangMatrix(bindMatrix);
		// The bind matrix is inverted once at capture time, and each call only rebuilds the live
		// matrix.
		inverseBind.invert();
		
		return () -> {
			// The source is read on every call, so the transform follows whichever part it
			// currently returns.
			ModelPart part = source.current();
			
			if (part == null) {
				return null;
			}
			
			PoseStack poseStack = new PoseStack();
			applyBaseTransform(poseStack);
			// Only the source part and the path below it are applied, not any parents of the
			// source part.
			part.translateAndRotate(poseStack);
			
			for (String name : childPath) {
				if (!part.hasChild(name)) {
					return null;
				}
				
				part = part.getChild(name);
				part.translateAndRotate(poseStack);
			}
			
			OpenMatrix4f live = OpenMatrix4f.importFromMojangMatrix(poseStack.last().pose());
			return OpenMatrix4f.mul(live, inverseBind, null);
		};
	}
	
	private static void collectState(ModelPart part, List<PartState> out) {
		// This is pre-order: the root's state comes first, then each subtree.
		out.add(new PartState(part));
		for (ModelPart child : part.children.values()) {
			collectState(child, out);
		}
	}
	
	/// Saved pose and scale of a part, so the capture leaves the model as it found it.
	private static final class PartState {
		private final ModelPart part;
		private final float x;
		private final float y;
		private final float z;
		private final float xRot;
		private final float yRot;
		private final float zRot;
		private final float xScale;
		private final float yScale;
		private final float zScale;
		
		PartState(ModelPart part) {
			this.part = part;
			this.x = part.x;
			this.y = part.y;
			this.z = part.z;
			this.xRot = part.xRot;
			this.yRot = part.yRot;
			this.zRot = part.zRot;
			this.xScale = part.xScale;
			this.yScale = part.yScale;
			this.zScale = part.zScale;
		}
		
		void resetToBind() {
			PartPose bind = part.getInitialPose();
			part.loadPose(bind);
			// Scale is forced to 1 so the captured geometry carries no leftover scaling.
			part.xScale = 1.0F;
			part.yScale = 1.0F;
			part.zScale = 1.0F;
		}
		
		void restore() {
			// Visibility is not saved because the capture never changes it.
			part.x = this.x;
			part.y = this.y;
			part.z = this.z;
			part.xRot = this.xRot;
			part.yRot = this.yRot;
			part.zRot = this.zRot;
			part.xScale = this.xScale;
			part.yScale = this.yScale;
			part.zScale = this.zScale;
		}
	}
}
