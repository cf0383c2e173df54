/*
 * Skips method_7588 of class_1702 for a player restricted under restrictions.block-hunger, so the
 * food data stays unchanged for that call.
 */
package io.github.galberio.authsecured.fabric.mixin;

import io.github.galberio.authsecured.fabric.AuthSecuredFabricMod;

import net.minecraft.class_1702;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1702.class)
public abstract class FoodDataMixin {
    @Inject(method = "method_7588", at = @At("HEAD"), cancellable = true)
    private void authsecured$freezeHunger(class_3222 player, CallbackInfo callback) {
        AuthSecuredFabricMod mod = AuthSecuredFabricMod.getInstance();
        // A null instance means the mod is not available yet, and the call then proceeds normally.
        // The true argument is the fallback for the setting.
        if (mod != null && mod.isRestricted(player.method_5667(), "restrictions.block-hunger", true)) {
            callback.cancel();
        }
    }
}
