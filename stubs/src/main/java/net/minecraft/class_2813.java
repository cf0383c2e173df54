// Stand-in for the game's inventory click packet.
package net.minecraft;

public class class_2813 {
}
