/*
 * Guards the incoming packet handlers of class_3244 for a player who is not yet cleared by the
 * mod. Each injection runs at the head of a handler, asks the shared mod instance about the
 * listener's player under one or two restriction keys, and cancels the handler so the packet has
 * no effect. Most checks go through the restricted helper. Flight and commands call the mod
 * directly because they need extra steps.
 */
package io.github.galberio.authsecured.fabric.mixin;

import io.github.galberio.authsecured.fabric.AuthSecuredFabricMod;

import net.minecraft.class_2561;
import net.minecraft.class_2811;
import net.minecraft.class_2813;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2842;
import net.minecraft.class_2846;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow public class_3222 field_14140;

    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockMovement(class_2828 packet, CallbackInfo callback) {
        if (restricted("restrictions.freeze-player", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12083", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockFlight(class_2842 packet, CallbackInfo callback) {
        AuthSecuredFabricMod mod = AuthSecuredFabricMod.getInstance();
        if (mod != null && mod.shouldBlockFlight(this.field_14140.method_5667())) {
            // The flag is set to false before cancelling, so the server-side value is forced off
            // rather than merely left as the skipped handler would have left it.
            this.field_14140.method_31549().field_7479 = false;
            callback.cancel();
        }
    }

    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockInventoryClick(class_2813 packet, CallbackInfo callback) {
        if (restricted("restrictions.block-inventory", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12055", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockInventoryButton(class_2811 packet, CallbackInfo callback) {
        if (restricted("restrictions.block-inventory", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockUseItemOn(class_2885 packet, CallbackInfo callback) {
        // Either flag alone is enough to block, so turning off block-interactions still blocks
        // this packet while block-block-place is on.
        if (restricted("restrictions.block-interactions", true)
            || restricted("restrictions.block-block-place", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockUseItem(class_2886 packet, CallbackInfo callback) {
        if (restricted("restrictions.block-interactions", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockEntityInteraction(class_2824 packet, CallbackInfo callback) {
        if (restricted("restrictions.block-interactions", true)
            || restricted("restrictions.block-damage-dealt", true)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void authsecured$blockPlayerAction(class_2846 packet, CallbackInfo callback) {
        // Matching is by enum constant name. A name such as START_DESTROY_BLOCK contains
        // DESTROY_BLOCK. Actions that match neither pattern always pass, and each flag is looked
        // up only when its pattern matches.
        String action = packet.method_12363().name();
        boolean dropAction = action.startsWith("DROP_");
        boolean destroyAction = action.contains("DESTROY_BLOCK");
        if ((dropAction && restricted("restrictions.block-item-drop", true))
            || (destroyAction && restricted("restrictions.block-block-break", true))) {
            callback.cancel();
        }
    }

    /**
     * require = 0 lets the mixin apply even if this target method is absent, in which case
     * commands are simply not filtered here.
     */
    @Inject(method = "method_43667", at = @At("HEAD"), cancellable = true, require = 0)
    private void authsecured$blockCommand(class_7472 packet, CallbackInfo callback) {
        AuthSecuredFabricMod mod = AuthSecuredFabricMod.getInstance();
        if (mod != null && mod.isRestricted(this.field_14140.method_5667(), "restrictions.block-commands", true)
            && !mod.isAllowedCommand(packet.comp_808())) {
            callback.cancel();
            // The player is told why the command vanished. The text comes from
            // messages.command-blocked, with the literal as its fallback.
            this.field_14140.method_64398(class_2561.method_43470(
                mod.message("messages.command-blocked", "§cYou must authenticate before using this command!")));
        }
    }

    /**
     * Returns false whenever the mod instance is null, so nothing is blocked before the mod is
     * available.
     */
    private boolean restricted(String path, boolean defaultValue) {
        AuthSecuredFabricMod mod = AuthSecuredFabricMod.getInstance();
        return mod != null && mod.isRestricted(this.field_14140.method_5667(), path, defaultValue);
    }
}
