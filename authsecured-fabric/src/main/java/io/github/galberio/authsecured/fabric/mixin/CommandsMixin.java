/*
 * Replaces the command string argument of method_9249 with the result of
 * SecretRedactor.redactCommand before the method body runs, so that body only ever sees the
 * redacted text.
 */
package io.github.galberio.authsecured.fabric.mixin;

import io.github.galberio.authsecured.util.SecretRedactor;

import net.minecraft.class_2170;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_2170.class)
public abstract class CommandsMixin {
    @ModifyVariable(method = "method_9249", at = @At("HEAD"), argsOnly = true)
    private String authsecured$redactSensitiveArguments(String command) {
        return SecretRedactor.redactCommand(command);
    }
}
