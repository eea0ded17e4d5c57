/*
 * Runs the rebake flow on a small humanoid and prints what each step leaves behind. It snapshots
 * the model, rests it at bind, captures each root part with geometry into one RawMesh with a
 * LiveSource per part, then restores the model. Next it builds a two-joint armature and syncs the
 * model to a turned-head pose, printing a nose corner before and after. Last, it splits the body's
 * painted coverage at a height.
 */
package yesman.epicfight.api.client.model.rebake;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import com.google.common.collect.Lists;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Does the host's part: builds a humanoid model and an armature, then takes the package's public
 * entry points in the order a renderer would. Run with {@code mvn -B -q test-compile exec:java}.
 */
public final class RebakeExample {
	public static void main(String[] args) {
		HumanoidModel<?> model = Parts.humanoid();
		model.crouching = true;
		ModelSnapshot snapshot = ModelSnapshot.of(model);
		// The snapshot is taken before resting, so restore, below, brings back crouching = true.
		ModelSnapshot.restToBindPose(model);
		System.out.println("crouching at bind: " + model.crouching);
		
		RawMesh mesh = new RawMesh();
		List<LiveSource> sources = Lists.newArrayList();
		List<String> names = List.of("head", "hat", "body", "right_arm");
		List<Function<HumanoidModel<?>, ModelPart>> pickers = List.of(m -> m.head, m -> m.hat, m -> m.body, m -> m.rightArm);
		for (int i = 0; i < names.size(); i++) {
			ModelPart root = pickers.get(i).apply(model);
			// A root that hasGeometry rejects gets no source and no group.
			if (VanillaPartCapture.hasGeometry(root)) {
				LiveSource source = new LiveSource(pickers.get(i));
				sources.add(source);
				VanillaPartCapture.capture(mesh, root, names.get(i), 0, source);
			}
		}
		snapshot.restore();
		System.out.println("crouching restored: " + model.crouching);
		for (RawMesh.Group group : mesh.groups()) {
			System.out.println("group " + group.name() + ": " + group.vertexCount() + " vertices, " + group.triangleCount() + " triangles, live: " + (group.liveTransform != null));
		}
		
		// Head at id 0 and chest at id 1, both with their origin at the neck, 1.5 above the feet.
		OpenMatrix4f neck = OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translation(0.0F, -1.5F, 0.0F));
		Armature armature = new Armature(new Joint("Head", 0, neck), new Joint("Chest", 1, neck));
		// Inverting the neck translation gives translation(0, 1.5, 0), so pose · toOrigin is the
		// identity and the chest stays at bind.
		OpenMatrix4f bind = new OpenMatrix4f().load(neck).invert();
		// This builds T · R: the head turns a quarter-turn about y, then is lifted back to the
		// neck.
		OpenMatrix4f turnedHead = OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translation(0.0F, 1.5F, 0.0F).rotateY((float) Math.PI / 2.0F));
		
		// Every source is bound before printing, since a LiveSource holds no part until its first
		// bind.
		sources.forEach(source -> source.bindFrom(model));
		RawMesh.Group nose = mesh.groups().stream().filter(group -> group.name().equals("head/nose")).findFirst().orElseThrow();
		printCorner("nose corner before", mesh, nose);
		// Poses are indexed by joint id: turnedHead goes to Head (0) and bind to Chest (1).
		VanillaPoseSync.apply(model, armature, new OpenMatrix4f[] { turnedHead, bind });
		System.out.println("head yRot after sync: " + model.head.yRot + ", hat yRot: " + model.hat.yRot);
		printCorner("nose corner after", mesh, nose);
		
		RawMesh.Group body = mesh.groups().stream().filter(group -> group.name().equals("body")).findFirst().orElseThrow();
		TextureCoverage coverage = TextureCoverage.of(new ResourceLocation("epicfight", "textures/test/left_half.png"));
		// The boundary is the midpoint of the heights of the body group's first and third
		// vertices.
		float boundary = (mesh.py(body.firstVertex()) + mesh.py(body.firstVertex() + 2)) / 2.0F;
		System.out.println("body painted below and above " + boundary + ": " + Arrays.toString(coverage.paintedSplit(mesh, body.firstTriangle(), body.triangleCount(), boundary)));
		coverage.close();
	}
	
	private static void printCorner(String label, RawMesh mesh, RawMesh.Group group) {
		// try-with-resources closes the deformation scope even if printing throws, putting back
		// whatever deformation was current before.
		try (OffscreenCapture.Scope scope = BodyDeformation.begin(mesh)) {
			float[] corners = BodyDeformation.deformedCorners();
			int i = group.firstVertex() * 3;
			System.out.println(label + ": (" + corners[i] + ", " + corners[i + 1] + ", " + corners[i + 2] + ")");
		}
	}
}
