// Stand-in for the game's inventory button packet.
package net.minecraft;

public class class_2811 {
}
