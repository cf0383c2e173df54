// Stand-in for the game's text style.
package net.minecraft;

public record class_2583(class_124 color, boolean underlined, class_2558 clickEvent) {
    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, underlined, clickEvent);
    }

    public class_2583 method_30938(boolean underlined) {
        return new class_2583(color, underlined, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, underlined, clickEvent);
    }
}
