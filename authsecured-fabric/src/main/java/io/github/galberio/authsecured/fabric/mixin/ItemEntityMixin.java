/*
 * Skips method_5694 of class_1542 for a player restricted under restrictions.block-item-pickup, so
 * the item entity stays where it is.
 */
package io.github.galberio.authsecured.fabric.mixin;

import io.github.galberio.authsecured.fabric.AuthSecuredFabricMod;

import net.minecraft.class_1542;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockItemPickup(class_1657 player, CallbackInfo callback) {
        AuthSecuredFabricMod mod = AuthSecuredFabricMod.getInstance();
        // With no mod instance nothing is cancelled. The true argument is the setting's fallback,
        // so pickup is blocked when the check falls back to it.
        if (mod != null && mod.isRestricted(player.method_5667(), "restrictions.block-item-pickup", true)) {
            callback.cancel();
        }
    }
}
