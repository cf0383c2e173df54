// Stand-in for the game's chat command packet.
package net.minecraft;

public record class_7472(String comp_808) {
}
