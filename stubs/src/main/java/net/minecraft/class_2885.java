// Stand-in for the game's use item on block packet.
package net.minecraft;

public class class_2885 {
}
