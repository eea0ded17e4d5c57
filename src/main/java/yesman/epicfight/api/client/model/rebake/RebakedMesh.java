package yesman.epicfight.api.client.model.rebake;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;

/**
 * A skinned mesh that also keeps, per part name, a render type, a texture and a joint region. It
 * can draw per vertex with tints or with a surface deformation.
 */
public class RebakedMesh extends SkinnedMesh {
	private final Map<String, JointNames.Region> regions = Maps.newHashMap();
	/**
	 * Linked maps keep insertion order for capturedTextures and capturedPasses. Putting the same
	 * part again replaces its value without moving it.
	 */
	private final Map<String, ResourceLocation> textures = Maps.newLinkedHashMap();
	private final Map<String, RenderType> renderTypes = Maps.newLinkedHashMap();
	private @Nullable SurfaceBinding binding;
	private final List<LiveSource> liveSources = Lists.newArrayList();
	private String provenance = "unknown";
	/**
	 * Five floats per vertex index. Null means the mesh takes the base draw path unless a
	 * deformation is active.
	 */
	private @Nullable float[] tints;
	
	/**
	 * Whether colours were observed for this mesh.
	 */
	private boolean coloursObserved;
	private List<RenderType> extraPasses = Lists.newArrayList();

	public RebakedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> partBuilders, @Nullable SkinnedMesh parent, Mesh.RenderProperties properties) {
		super(arrayMap, partBuilders, parent, properties);
	}
	
	void setVertexTints(float[] tints) {
		this.tints = tints;
	}
	
	public boolean hasVertexTints() {
		return this.tints != null;
	}
	
	public boolean coloursObserved() {
		return this.coloursObserved;
	}
	
	void setColoursObserved(boolean observed) {
		this.coloursObserved = observed;
	}
	
	void setBinding(@Nullable SurfaceBinding binding) {
		this.binding = binding;
	}
	
	public @Nullable SurfaceBinding binding() {
		return this.binding;
	}
	
	/**
	 * Draws every visible vertex on the CPU. Positions and normals come from the
	 * surface binding's deformed corners where it can evaluate the vertex, and
	 * from the skeleton pose otherwise. Vertex tints hold five values per vertex:
	 * an RGBA multiplier and a flag that, above 0.5, draws the vertex full bright.
	 */
	@Override
	public void drawPosed(PoseStack poseStack, VertexConsumer buffer, Mesh.DrawingFunction drawingFunction, int packedLight, float red, float green, float blue, float alpha, int overlay, @Nullable Armature armature, OpenMatrix4f[] poses) {
		// Fetched once per draw. It is null without a binding or when no deformed corners are
		// current.
		float[] corners = this.binding == null ? null : BodyDeformation.deformedCorners();
		
		// With neither tints nor corners the output matches the base mesh, so the base draw is
		// used.
		if (corners == null && this.tints == null) {
			super.drawPosed(poseStack, buffer, drawingFunction, packedLight, red, green, blue, alpha, overlay, armature, poses);
			return;
		}
		
		Matrix4f pose = poseStack.last().pose();
		Matrix3f normalMatrix = poseStack.last().normal();
		float[] point = new float[3];
		float[] normal = new float[3];
		Vector4f position = new Vector4f();
		Vector3f direction = new Vector3f();
		
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			
			if (part.isHidden()) {
				continue;
			}
			
			// Joint matrices fold in the part's own vanilla transform, so they are filled at most
			// once per part, at its first vertex that falls back to skinning.
			boolean posesReady = false;
			
			for (VertexBuilder vertex : part.getVertices()) {
				// When evaluate returns false the vertex is skinned from the skeleton pose
				// instead.
				if (corners != null && this.binding != null && this.binding.evaluate(vertex.position, corners, point, normal)) {
					position.set(point[0], point[1], point[2], 1.0F);
					direction.set(normal[0], normal[1], normal[2]);
				} else {
					if (!posesReady) {
						prepareJointMatrices(armature, poses, part);
						posesReady = true;
					}
					this.getVertexPosition(vertex.position, position, ComputeShaderSetup.TOTAL_POSES);
					this.getVertexNormal(vertex.position, vertex.normal, direction, ComputeShaderSetup.TOTAL_NORMALS);
				}
				
				position.mul(pose);
				direction.mul(normalMatrix);
				float vr = red;
				float vg = green;
				float vb = blue;
				float va = alpha;
				int vertexLight = packedLight;
				
				// Bounds guard: vertex 10 reads indices 50 to 54, so the array needs at least 55
				// entries. A shorter array leaves that vertex untinted.
				if (this.tints != null && vertex.position * 5 + 4 < this.tints.length) {
					vr *= this.tints[vertex.position * 5];
					vg *= this.tints[vertex.position * 5 + 1];
					vb *= this.tints[vertex.position * 5 + 2];
					va *= this.tints[vertex.position * 5 + 3];
					if (this.tints[vertex.position * 5 + 4] > 0.5F) {
						vertexLight = LightTexture.FULL_BRIGHT;
					}
				}
				
				// UVs are stored as pairs, so uv index 3 reads uvs[6] and uvs[7].
				drawingFunction.draw(buffer, position.x(), position.y(), position.z(), direction.x(), direction.y(), direction.z(), vertexLight, vr, vg, vb, va, this.uvs[vertex.uv * 2], this.uvs[vertex.uv * 2 + 1], overlay);
			}
		}
	}
	
	/**
	 * Loads the shared joint matrices from the given poses, back-multiplied by
	 * each joint's to-origin transform when an armature is given and by the
	 * part's vanilla transform when it has one. Normal matrices take the same
	 * matrices without translation.
	 */
	private static void prepareJointMatrices(@Nullable Armature armature, OpenMatrix4f[] poses, MeshPart part) {
		OpenMatrix4f transform = part.getVanillaPartTransform();
		
		for (int i = 0; i < poses.length; i++) {
			// TOTAL_POSES and TOTAL_NORMALS are shared static scratch arrays. poses must not be
			// longer than them.
			ComputeShaderSetup.TOTAL_POSES[i].load(poses[i]);
			if (armature != null) {
				// Joint ids are taken to equal pose indices.
				ComputeShaderSetup.TOTAL_POSES[i].mulBack(armature.searchJointById(i).getToOrigin());
			}
			if (transform != null) {
				ComputeShaderSetup.TOTAL_POSES[i].mulBack(transform);
			}
			ComputeShaderSetup.TOTAL_NORMALS[i] = ComputeShaderSetup.TOTAL_POSES[i].removeTranslation();
		}
	}
	
	/** A mesh with vertex tints or an active surface deformation draws through the per-vertex path. */
	@Override
	public void draw(PoseStack poseStack, MultiBufferSource bufferSources, RenderType renderType, Mesh.DrawingFunction drawingFunction, int packedLight, float red, float green, float blue, float alpha, int overlay, @Nullable Armature armature, OpenMatrix4f[] poses) {
		// A mesh with no tints and no current deformation keeps the base path.
		if (this.tints == null && (this.binding == null || BodyDeformation.deformedCorners() == null)) {
			super.draw(poseStack, bufferSources, renderType, drawingFunction, packedLight, red, green, blue, alpha, overlay, armature, poses);
			return;
		}
		
		// The per-vertex output is written to the triangulated variant of the requested render
		// type.
		drawPosed(poseStack, bufferSources.getBuffer(EpicFightRenderTypes.getTriangulated(renderType)), drawingFunction, packedLight, red, green, blue, alpha, overlay, armature, poses);
	}
	
	void addLiveSources(List<LiveSource> sources) {
		this.liveSources.addAll(sources);
	}
	
	/**
	 * Updates every live source from the given model.
	 */
	public void bindAnimationSource(HumanoidModel<?> model) {
		for (LiveSource source : this.liveSources) {
			source.bindFrom(model);
		}
	}
	
	void putTexture(String partName, ResourceLocation texture) {
		this.textures.put(partName, texture);
	}
	
	void putRenderType(String partName, RenderType renderType) {
		this.renderTypes.put(partName, renderType);
	}
	
	/**
	 * The distinct render types recorded for this mesh's parts, in the order they
	 * were recorded.
	 */
	public List<RenderType> capturedPasses() {
		List<RenderType> distinct = Lists.newArrayList();
		for (RenderType type : this.renderTypes.values()) {
			// Equality-based de-duplication, so parts that share a render type yield a single
			// pass.
			if (!distinct.contains(type)) {
				distinct.add(type);
			}
		}
		return distinct;
	}
	
	/** Whether any part recorded a render type at all. */
	public boolean hasCapturedPasses() {
		return !this.renderTypes.isEmpty();
	}
	
	/**
	 * Extra passes to replay beyond the recorded ones.
	 */
	public List<RenderType> extraPasses() {
		return this.extraPasses;
	}
	
	void setExtraPasses(List<RenderType> passes) {
		this.extraPasses = passes;
	}
	
	/**
	 * Whether any part has no recorded render type.
	 */
	public boolean hasUnrecordedParts() {
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			// A part whose name was never given to putRenderType counts as unrecorded.
			if (this.renderTypes.get(entry.getKey()) == null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Hides every part that has a recorded render type, returning the prior
	 * visibility for the caller to restore.
	 */
	public boolean[] restrictToUnrecorded() {
		List<Boolean> saved = Lists.newArrayList();
		
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			saved.add(part.isHidden());
			if (this.renderTypes.get(entry.getKey()) != null) {
				part.setHidden(true);
			}
		}
		
		boolean[] flags = new boolean[saved.size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = saved.get(i);
		}
		return flags;
	}
	
	/**
	 * Hides everything except the parts recorded with {@code pass}, returning the
	 * prior visibility for the caller to restore.
	 */
	public boolean[] restrictToPass(RenderType pass) {
		List<Boolean> saved = Lists.newArrayList();
		
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			saved.add(part.isHidden());
			
			// Parts with no recorded render type never equal pass, so they are hidden too.
			if (!pass.equals(this.renderTypes.get(entry.getKey()))) {
				part.setHidden(true);
			}
		}
		
		boolean[] flags = new boolean[saved.size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = saved.get(i);
		}
		return flags;
	}
	
	/** Whether any part recorded a texture. */
	public boolean hasCapturedTextures() {
		return !this.textures.isEmpty();
	}
	
	public List<ResourceLocation> capturedTextures() {
		List<ResourceLocation> distinct = Lists.newArrayList();
		for (ResourceLocation texture : this.textures.values()) {
			if (!distinct.contains(texture)) {
				distinct.add(texture);
			}
		}
		return distinct;
	}
	
	/**
	 * Hides everything except the parts recorded with {@code texture},
	 * returning the prior visibility for the caller to restore.
	 */
	public boolean[] restrictToTexture(ResourceLocation texture) {
		List<Boolean> saved = Lists.newArrayList();
		
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			MeshPart part = entry.getValue();
			saved.add(part.isHidden());
			
			// Parts with no recorded texture never match, so they are hidden too.
			if (!texture.equals(this.textures.get(entry.getKey()))) {
				part.setHidden(true);
			}
		}
		
		boolean[] flags = new boolean[saved.size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = saved.get(i);
		}
		return flags;
	}
	
	/**
	 * Restores visibility saved by the restrict methods, matched by part order.
	 */
	public void restoreVisibility(boolean[] saved) {
		int i = 0;
		
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			// A shorter array restores only the leading parts and leaves the rest as they are.
			if (i >= saved.length) {
				return;
			}
			
			entry.getValue().setHidden(saved[i++]);
		}
	}
	
	void putRegion(String partName, JointNames.Region region) {
		this.regions.put(partName, region);
	}
	
	void setProvenance(String provenance) {
		this.provenance = provenance;
	}
	
	public String provenance() {
		return this.provenance;
	}
	
	public JointNames.Region regionOf(String partName) {
		// Parts with no region recorded report UNKNOWN, so passing UNKNOWN shows them.
		return this.regions.getOrDefault(partName, JointNames.Region.UNKNOWN);
	}
	
	/**
	 * Shows only the parts in the given joint regions, hiding every other part.
	 */
	public void showOnlyRegions(JointNames.Region... visible) {
		// With no regions given, every part is hidden.
		for (Map.Entry<String, ? extends MeshPart> entry : this.getPartEntry()) {
			boolean show = false;
			JointNames.Region region = this.regionOf(entry.getKey());
			
			for (JointNames.Region candidate : visible) {
				if (region == candidate) {
					show = true;
					break;
				}
			}
			
			entry.getValue().setHidden(!show);
		}
	}

}
