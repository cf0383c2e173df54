/*
 * Builds a chat component in which a plain prefix is followed by the password, and only the
 * password part gets a style with a formatting, a flag and a click event carrying the password.
 */
package io.github.galberio.authsecured.fabric.command;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;

final class FabricClipboardText {
    private FabricClipboardText() {
    }

    static class_2561 create(String prefix, String password) {
        // Only the appended password component receives the style, so the prefix keeps its default
        // look.
        return class_2561.method_43470(prefix)
                .method_10852(class_2561.method_43470(password)
                        .method_27694(style -> style.method_10977(class_124.field_1075)
                                .method_30938(true)
                                .method_10958(new class_2558(class_2558.class_2559.field_21462, password))));
    }
}
