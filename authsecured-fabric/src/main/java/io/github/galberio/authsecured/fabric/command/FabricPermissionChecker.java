/*
 * Maps an integer level to one of four required-permission constants and asks the source's
 * permission holder whether it has it; level 0 always passes.
 */
package io.github.galberio.authsecured.fabric.command;

import net.minecraft.class_12087;
import net.minecraft.class_12099;
import net.minecraft.class_2168;

final class FabricPermissionChecker {
    private FabricPermissionChecker() {
    }

    static boolean hasPermission(class_2168 source, int level) {
        // Out-of-range levels are clamped, so 7 becomes 4 and -2 becomes 0.
        int boundedLevel = Math.max(0, Math.min(level, 4));
        if (boundedLevel == 0) {
            return true;
        }
        class_12087 required = switch (boundedLevel) {
            case 1 -> class_12099.field_63209;
            case 2 -> class_12099.field_63210;
            case 3 -> class_12099.field_63211;
            default -> class_12099.field_63212;
        };
        return source.method_75037().hasPermission(required);
    }
}
