// Stand-in for the game's server-side player.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer server;
    public final class_1702 hunger = new class_1702();
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
    }

    /**
     * Prints the message rather than sending it to the client.
     */
    public void method_64398(class_2561 message) {
        System.out.println("[" + method_5477().getString() + "] " + message);
    }
}
