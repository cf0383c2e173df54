// Stand-in for the game's player action packet.
package net.minecraft;

public record class_2846(class_2847 method_12363) {
    public enum class_2847 { DROP_ITEM, STOP_DESTROY_BLOCK }
}
