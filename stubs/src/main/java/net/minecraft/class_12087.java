// Stand-in for the game's permission requirement.
package net.minecraft;

public record class_12087(int level) {
}
