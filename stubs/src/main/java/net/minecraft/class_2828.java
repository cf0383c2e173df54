// Stand-in for the game's movement packet.
package net.minecraft;

public class class_2828 {
}
