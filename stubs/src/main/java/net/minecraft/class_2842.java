// Stand-in for the game's abilities packet.
package net.minecraft;

public class class_2842 {
}
