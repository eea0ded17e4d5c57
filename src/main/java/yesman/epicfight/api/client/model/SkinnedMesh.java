/*
 * Turns number arrays into a skinned mesh and draws it posed on the CPU. The constructor converts
 * each array to floats, falling back to the parent's array when one is missing, and derives
 * per-position offsets into the flat weights array. For each visible part, drawPosed fills the
 * static ComputeShaderSetup scratch matrices with the poses, skins every vertex through blend,
 * applies the pose stack and hands the result to the drawing function. Because those matrices are
 * shared, only one draw may fill them at a time.
 */
package yesman.epicfight.api.client.model;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;

/**
 * A mesh whose vertices follow an armature's joints by linear blend skinning.
 * <p>
 * The array map holds {@code positions} (three per position index), {@code normals} (three per
 * normal index), {@code uvs} (two per uv index), {@code vcounts} (how many joints each position
 * follows) and {@code weights} (a joint id and its weight for each joint followed, position after
 * position). An array the map lacks is taken from the parent.
 */
public class SkinnedMesh implements Mesh {
	private final float[] positions;
	private final float[] normals;
	protected final float[] uvs;
	private final float[] weights;
	/** Where each position's pairs start in weights; one entry more than there are positions. */
	private final int[] weightStart;
	private final Map<String, MeshPart> parts = Maps.newLinkedHashMap();
	
	public SkinnedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> partBuilders, @Nullable SkinnedMesh parent, Mesh.RenderProperties properties) {
		this.positions = array(arrayMap, "positions", parent == null ? null : parent.positions);
		this.normals = array(arrayMap, "normals", parent == null ? null : parent.normals);
		this.uvs = array(arrayMap, "uvs", parent == null ? null : parent.uvs);
		
		// Weights are read from the map only together with vcounts: with a parent and no vcounts,
		// a weights entry is ignored and the parent's pairs and offsets are shared. A mesh without
		// a parent must supply vcounts, or vcounts.length throws.
		if (arrayMap.containsKey("vcounts") || parent == null) {
			float[] vcounts = array(arrayMap, "vcounts", null);
			this.weights = array(arrayMap, "weights", null);
			this.weightStart = new int[vcounts.length + 1];
			for (int i = 0; i < vcounts.length; i++) {
				// Each followed joint takes two floats, an id and a weight; vcounts {2, 1} give
				// weightStart {0, 4, 6}, so position 1 reads weights[4] and weights[5].
				this.weightStart[i + 1] = this.weightStart[i] + (int) vcounts[i] * 2;
			}
		} else {
			this.weights = parent.weights;
			this.weightStart = parent.weightStart;
		}
		
		for (Map.Entry<MeshPartDefinition, List<VertexBuilder>> entry : partBuilders.entrySet()) {
			// Keyed by part name in the given order; a repeated name keeps the first slot but
			// holds the later part.
			this.parts.put(entry.getKey().partName(), new MeshPart(entry.getValue(), entry.getKey().vanillaPartTransform()));
		}
	}
	
	private static float[] array(Map<String, Number[]> arrayMap, String key, @Nullable float[] inherited) {
		Number[] values = arrayMap.get(key);
		if (values == null) {
			return inherited;
		}
		float[] array = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			array[i] = values[i].floatValue();
		}
		return array;
	}
	
	/** The parts in the order they were given. */
	public Set<Map.Entry<String, MeshPart>> getPartEntry() {
		return this.parts.entrySet();
	}
	
	/** The position blended over its joints' matrices by weight. */
	public void getVertexPosition(int position, Vector4f dest, OpenMatrix4f[] poses) {
		this.blend(position, this.positions[position * 3], this.positions[position * 3 + 1], this.positions[position * 3 + 2], 1.0F, poses, dest);
	}
	
	/** The normal blended over the position's joints' normal matrices by weight. */
	public void getVertexNormal(int position, int normal, Vector3f dest, OpenMatrix4f[] normalMatrices) {
		Vector4f blended = new Vector4f();
		// With w = 0 translation drops out; the blended normal is not renormalised, so weights
		// spread over differently turned joints shorten it.
		this.blend(position, this.normals[normal * 3], this.normals[normal * 3 + 1], this.normals[normal * 3 + 2], 0.0F, normalMatrices, blended);
		dest.set(blended.x, blended.y, blended.z);
	}
	
	private void blend(int position, float x, float y, float z, float w, OpenMatrix4f[] matrices, Vector4f dest) {
		dest.set(0.0F, 0.0F, 0.0F, 0.0F);
		
		for (int k = this.weightStart[position]; k < this.weightStart[position + 1]; k += 2) {
			// A new vector per pair is needed because transform writes into the vector it is
			// given. Joint ids index matrices directly, so every id in weights must be below
			// matrices.length.
			dest.add(matrices[(int) this.weights[k]].transform(new Vector4f(x, y, z, w)).mul(this.weights[k + 1]));
		}
	}
	
	/**
	 * Draws every visible part's vertices, skinned on the CPU. Per part, the shared joint matrices
	 * are loaded with the poses, back-multiplied by each joint's to-origin transform when an
	 * armature is given and by the part's vanilla transform when it has one.
	 */
	public void drawPosed(PoseStack poseStack, VertexConsumer buffer, Mesh.DrawingFunction drawingFunction, int packedLight, float red, float green, float blue, float alpha, int overlay, @Nullable Armature armature, OpenMatrix4f[] poses) {
		Matrix4f pose = poseStack.last().pose();
		Matrix3f normalMatrix = poseStack.last().normal();
		Vector4f position = new Vector4f();
		Vector3f direction = new Vector3f();
		
		for (MeshPart part : this.parts.values()) {
			if (part.isHidden()) {
				continue;
			}
			
			OpenMatrix4f transform = part.getVanillaPartTransform();
			// The product is pose · toOrigin · vanillaTransform, so a vertex is first moved by the
			// part transform, then into bind space, then posed. poses may hold at most MAX_JOINTS
			// matrices, and a given armature must hold a joint for every id below poses.length.
			for (int i = 0; i < poses.length; i++) {
				ComputeShaderSetup.TOTAL_POSES[i].load(poses[i]);
				if (armature != null) {
					ComputeShaderSetup.TOTAL_POSES[i].mulBack(armature.searchJointById(i).getToOrigin());
				}
				if (transform != null) {
					ComputeShaderSetup.TOTAL_POSES[i].mulBack(transform);
				}
				// A new translation-free copy replaces the slot each time, so a reference taken to
				// an earlier entry does not see later draws.
				ComputeShaderSetup.TOTAL_NORMALS[i] = ComputeShaderSetup.TOTAL_POSES[i].removeTranslation();
			}
			
			for (VertexBuilder vertex : part.getVertices()) {
				this.getVertexPosition(vertex.position, position, ComputeShaderSetup.TOTAL_POSES);
				this.getVertexNormal(vertex.position, vertex.normal, direction, ComputeShaderSetup.TOTAL_NORMALS);
				// Skinning yields model space; the pose stack's matrix and normal matrix then
				// carry the point and normal into the stack's space.
				position.mul(pose);
				direction.mul(normalMatrix);
				drawingFunction.draw(buffer, position.x(), position.y(), position.z(), direction.x(), direction.y(), direction.z(), packedLight, red, green, blue, alpha, this.uvs[vertex.uv * 2], this.uvs[vertex.uv * 2 + 1], overlay);
			}
		}
	}
	
	public void draw(PoseStack poseStack, MultiBufferSource bufferSources, RenderType renderType, Mesh.DrawingFunction drawingFunction, int packedLight, float red, float green, float blue, float alpha, int overlay, @Nullable Armature armature, OpenMatrix4f[] poses) {
		this.drawPosed(poseStack, bufferSources.getBuffer(renderType), drawingFunction, packedLight, red, green, blue, alpha, overlay, armature, poses);
	}
}
