// Stand-in for the game's entity interaction packet; a target means an attack.
package net.minecraft;

public record class_2824(class_1297 target) {
}
