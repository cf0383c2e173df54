// Stand-in for the game's click event.
package net.minecraft;

public interface class_2558 {
    record class_10606(String value) implements class_2558 {
        @Override
        public String toString() {
            return "copy_to_clipboard: " + value;
        }
    }
}
