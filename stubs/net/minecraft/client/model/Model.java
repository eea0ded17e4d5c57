// Stand-in for the host game's class of the same name: the base of every entity model.
package net.minecraft.client.model;

/**
 * Lacks the game's render type function and renderToBuffer.
 */
public abstract class Model {
}
