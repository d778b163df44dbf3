// Stand-in for Minecraft 1.21.1's MutableText (class_5250): a text whose style can be changed.
package net.minecraft;

import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    /**
     * Only a plain string; unlike Minecraft's MutableText, no sibling texts can be appended.
     */
    private final String string;
    private class_2583 style = class_2583.field_24360;

    class_5250(String string) {
        this.string = string;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public class_2583 getStyle() {
        return style;
    }
}
