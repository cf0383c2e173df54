// Stand-in for the game's command source: a player or the console, with a permission level.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public Permissions method_75037() {
        return new Permissions(level);
    }

    /**
     * Gives "console" without a player, where the game's console source is named "Server".
     */
    public String getName() {
        return player == null ? "console" : player.method_5477().getString();
    }

    public void method_45068(class_2561 message) {
        if (player == null) {
            System.out.println("[console] " + message);
        } else {
            player.method_64398(message);
        }
    }

    public record Permissions(int level) {
        public boolean hasPermission(class_12087 required) {
            return level >= required.level();
        }
    }
}
