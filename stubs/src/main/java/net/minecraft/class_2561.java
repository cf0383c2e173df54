// Stand-in for the game's text component: literal text, a style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = new class_2583(null, false, null);

    private class_2561(String text) {
        this.text = text;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    public class_2561 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_2561 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    public String getString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }

    /** Shows a part's click event after its text. */
    @Override
    public String toString() {
        // Prints text and click events, unlike the game, which prints the component's full
        // structure.
        StringBuilder result = new StringBuilder(text);
        if (style.clickEvent() != null) {
            result.append(" [").append(style.clickEvent()).append(']');
        }
        siblings.forEach(result::append);
        return result.toString();
    }
}
