// Stand-in for the game's text formatting colours.
package net.minecraft;

public enum class_124 { field_1075 }
