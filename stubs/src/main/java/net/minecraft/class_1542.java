// Stand-in for the game's dropped item entity.
package net.minecraft;

public class class_1542 {
    public void method_5694(class_1657 player) {
        System.out.println("* " + player.method_5477().getString() + " picked up an item");
    }
}
