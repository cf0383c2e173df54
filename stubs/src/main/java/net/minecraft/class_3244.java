// Stand-in for the game's play packet handler: a handler that is not cancelled does its plain effect.
package net.minecraft;

import java.net.SocketAddress;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

public class class_3244 {
    public class_3222 field_14140;
    private final SocketAddress address;

    public class_3244(class_3222 player, SocketAddress address) {
        this.field_14140 = player;
        this.address = address;
        player.field_13987 = this;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    public SocketAddress method_48107() {
        return address;
    }

    public void method_52396(class_2561 reason) {
        System.out.println("[" + name() + " kicked] " + reason);
        field_14140.server.disconnect(this);
    }

    public void method_12063(class_2828 packet) {
        effect("moved");
    }

    public void method_12083(class_2842 packet) {
        // Always sets flying, where the game uses the packet's value and requires flight allowed.
        field_14140.method_31549().field_7479 = true;
        effect("started flying");
    }

    public void method_12076(class_2813 packet) {
        effect("clicked an inventory slot");
    }

    public void method_12055(class_2811 packet) {
        effect("pressed an inventory button");
    }

    public void method_12046(class_2885 packet) {
        effect("used an item on a block");
    }

    public void method_12065(class_2886 packet) {
        effect("used an item");
    }

    public void method_12062(class_2824 packet) {
        // Only player targets take a fixed 1 damage, where the game attacks any entity.
        if (packet.target() instanceof class_1657 target) {
            target.hurt(new class_1282(field_14140), 1);
        } else {
            effect("interacted with an entity");
        }
    }

    public void method_12066(class_2846 packet) {
        effect(packet.method_12363() == class_2846.class_2847.DROP_ITEM ? "dropped an item" : "broke a block");
    }

    public void method_43667(class_7472 packet) {
        field_14140.server.command(field_14140, packet.comp_808());
    }

    public void chat(String message) {
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, field_14140, null)) {
            System.out.println("<" + name() + "> " + message);
        }
    }

    private String name() {
        return field_14140.method_5477().getString();
    }

    private void effect(String what) {
        System.out.println("* " + name() + " " + what);
    }
}
