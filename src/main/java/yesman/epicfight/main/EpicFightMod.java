/*
 * Exposes the mod's shared SLF4J logger, named epicfight.
 */
package yesman.epicfight.main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EpicFightMod {
	public static final Logger LOGGER = LoggerFactory.getLogger("epicfight");
	
	private EpicFightMod() {
	}
}
