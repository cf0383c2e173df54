// Stand-in for Fabric API's chat message events.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;

public final class ServerMessageEvents {
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(listeners -> (message, sender, params) ->
            listeners.stream().allMatch(listener -> listener.allowChatMessage(message, sender, params)));

    private ServerMessageEvents() {
    }

    public interface AllowChatMessage {
        boolean allowChatMessage(String message, class_3222 sender, Object params);
    }
}
