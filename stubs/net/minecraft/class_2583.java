// Stand-in for Minecraft 1.21.1's Style (class_2583): an optional colour and boldness; each "with" makes a new style.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false);

    private final class_5251 color;
    private final boolean bold;

    private class_2583(class_5251 color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public class_2583 method_10982(Boolean bold) {
        // Null gives false here; Minecraft keeps null, meaning unset.
        return new class_2583(color, Boolean.TRUE.equals(bold));
    }

    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold);
    }

    public class_5251 getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }
}
