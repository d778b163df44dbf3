// Stand-in for Minecraft 1.21.1's InputUtil (class_3675): keys by GLFW code and translation key
// ("key.keyboard.a"); printable keys have names, the others are "unknown".
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    private class_3675() {}

    public static class_306 method_15981(String translationKey) {
        String name = translationKey.substring(translationKey.lastIndexOf('.') + 1);
        // Names such as "space" give the unknown key here, unlike Minecraft.
        return new class_306(name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : GLFW.GLFW_KEY_UNKNOWN);
    }

    public enum class_307 {
        field_1668
    }

    public static final class class_306 {
        private final int code;

        class_306(int code) {
            this.code = code;
        }

        public int method_1444() {
            return code;
        }

        String getTranslationKey() {
            boolean printable = code > GLFW.GLFW_KEY_SPACE && code <= GLFW.GLFW_KEY_GRAVE_ACCENT;
            return "key.keyboard." + (printable ? String.valueOf((char) Character.toLowerCase(code)) : "unknown");
        }
    }
}
