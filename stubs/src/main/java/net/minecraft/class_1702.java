// Stand-in for the game's hunger data.
package net.minecraft;

public class class_1702 {
    public void method_7588(class_3222 player) {
        System.out.println("* " + player.method_5477().getString() + " got hungrier");
    }
}
