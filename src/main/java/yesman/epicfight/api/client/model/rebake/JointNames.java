/*
 * Gives the enum of humanoid body regions, with UNKNOWN as a fallback.
 */
package yesman.epicfight.api.client.model.rebake;

public final class JointNames {
	private JointNames() {
	}
	
	/** The humanoid body region a mesh part belongs to. */
	public enum Region {
		UNKNOWN, HEAD, BODY, ARMS, LEGS
	}
}
