/*
 * Keeps a part picker and the part it picked at the last bindFrom. Binding again, to the same or
 * another model, replaces the held part; nothing is held before the first bind.
 */
package yesman.epicfight.api.client.model.rebake;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Follows one part of whichever humanoid model it was last bound to.
 */
public final class LiveSource {
	private final Function<HumanoidModel<?>, ModelPart> picker;
	private @Nullable ModelPart current;
	
	/** {@code picker} picks the followed part from a model, for example {@code model -> model.head}. */
	public LiveSource(Function<HumanoidModel<?>, ModelPart> picker) {
		this.picker = picker;
	}
	
	public void bindFrom(HumanoidModel<?> model) {
		this.current = this.picker.apply(model);
	}
	
	/** The part picked at the last bind, or null before any. */
	public @Nullable ModelPart current() {
		return this.current;
	}
}
