// Stand-in for the game's use item packet.
package net.minecraft;

public class class_2886 {
}
