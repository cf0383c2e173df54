/*
 * Checks a command source against a permission level.
 */
package io.github.galberio.authsecured.fabric.command;

import net.minecraft.class_2168;

final class FabricPermissionChecker {
    private FabricPermissionChecker() {
    }

    static boolean hasPermission(class_2168 source, int level) {
        // The requested level is clamped to 0..4, so 7 checks level 4 and -2 checks level 0.
        return source.method_9259(Math.max(0, Math.min(level, 4)));
    }
}
