// Stand-in for the host game's class of the same name: a stack of model and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();
	
	public PoseStack() {
		this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
	}
	
	public void pushPose() {
		Pose last = this.last();
		this.poses.push(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
	}
	
	public void popPose() {
		this.poses.pop();
	}
	
	public Pose last() {
		return this.poses.peek();
	}
	
	public void translate(float x, float y, float z) {
		this.last().pose.translate(x, y, z);
	}
	
	public void mulPose(Quaternionf rotation) {
		this.last().pose.rotate(rotation);
		this.last().normal.rotate(rotation);
	}
	
	/** Normals take the inverse scale, the inverse transpose of a scale. */
	public void scale(float x, float y, float z) {
		this.last().pose.scale(x, y, z);
		// Always 1/x, 1/y, 1/z; the game's version skips a positive uniform scale and renormalizes
		// the rest.
		this.last().normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
	}
	
	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;
		
		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}
		
		public Matrix4f pose() {
			return this.pose;
		}
		
		public Matrix3f normal() {
			return this.normal;
		}
	}
}
