// Stand-in for the host game's class of the same name: a posed node of a model, with cubes and named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
	public float x;
	public float y;
	public float z;
	public float xRot;
	public float yRot;
	public float zRot;
	public float xScale = 1.0F;
	public float yScale = 1.0F;
	public float zScale = 1.0F;
	public boolean visible = true;
	public boolean skipDraw;
	public final List<Cube> cubes;
	/** Kept in insertion order. */
	public final Map<String, ModelPart> children;
	private PartPose initialPose = PartPose.ZERO;
	
	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.cubes = cubes;
		this.children = children;
	}
	
	public PartPose getInitialPose() {
		return this.initialPose;
	}
	
	public void setInitialPose(PartPose pose) {
		this.initialPose = pose;
	}
	
	public void loadPose(PartPose pose) {
		this.x = pose.x;
		this.y = pose.y;
		this.z = pose.z;
		this.xRot = pose.xRot;
		this.yRot = pose.yRot;
		this.zRot = pose.zRot;
	}
	
	/** Translates by the position in pixels over 16, rotates by Z·Y·X, then scales. */
	public void translateAndRotate(PoseStack poseStack) {
		poseStack.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
		poseStack.mulPose(new Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
		poseStack.scale(this.xScale, this.yScale, this.zScale);
	}
	
	public boolean hasChild(String name) {
		return this.children.containsKey(name);
	}
	
	public ModelPart getChild(String name) {
		ModelPart child = this.children.get(name);
		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}
		return child;
	}
	
	public static final class Cube {
		/** Corner picks (0 low, 1 high) of x, y, z for the four vertices of each face, then the face's normal. */
		private static final int[][] FACES = {
			{0,0,0, 1,0,0, 1,1,0, 0,1,0,  0, 0,-1},
			{1,0,1, 0,0,1, 0,1,1, 1,1,1,  0, 0, 1},
			{0,0,1, 0,0,0, 0,1,0, 0,1,1, -1, 0, 0},
			{1,0,0, 1,0,1, 1,1,1, 1,1,0,  1, 0, 0},
			{0,0,1, 1,0,1, 1,0,0, 0,0,0,  0,-1, 0},
			{0,1,0, 1,1,0, 1,1,1, 0,1,1,  0, 1, 0}
		};
		private static final float[][] FACE_UVS = {{0.0F, 0.0F}, {1.0F, 0.0F}, {1.0F, 1.0F}, {0.0F, 1.0F}};
		public final Polygon[] polygons;
		
		/** A box in pixels from its lowest corner; every face maps the whole texture, v growing with y. */
		public Cube(float x, float y, float z, float width, float height, float depth) {
			// Faces run north, south, west, east, low y, high y; the game's cube builds down, up,
			// west, north, east, south, cuts UVs from a texture offset and can omit faces.
			float[][] bounds = {{x, x + width}, {y, y + height}, {z, z + depth}};
			this.polygons = new Polygon[FACES.length];
			
			for (int f = 0; f < FACES.length; f++) {
				int[] face = FACES[f];
				Vertex[] vertices = new Vertex[4];
				for (int k = 0; k < 4; k++) {
					vertices[k] = new Vertex(bounds[0][face[k * 3]], bounds[1][face[k * 3 + 1]], bounds[2][face[k * 3 + 2]], FACE_UVS[k][0], FACE_UVS[k][1]);
				}
				this.polygons[f] = new Polygon(vertices, new Vector3f(face[12], face[13], face[14]));
			}
		}
	}
	
	public static final class Polygon {
		public final Vertex[] vertices;
		public final Vector3f normal;
		
		public Polygon(Vertex[] vertices, Vector3f normal) {
			this.vertices = vertices;
			this.normal = normal;
		}
	}
	
	public static final class Vertex {
		/** In pixels. */
		public final Vector3f pos;
		public final float u;
		public final float v;
		
		public Vertex(float x, float y, float z, float u, float v) {
			this.pos = new Vector3f(x, y, z);
			this.u = u;
			this.v = v;
		}
	}
}
