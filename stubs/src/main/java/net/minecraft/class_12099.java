// Stand-in for the game's four permission levels.
package net.minecraft;

public final class class_12099 {
    public static final class_12087 field_63209 = new class_12087(1);
    public static final class_12087 field_63210 = new class_12087(2);
    public static final class_12087 field_63211 = new class_12087(3);
    public static final class_12087 field_63212 = new class_12087(4);

    private class_12099() {
    }
}
