// Stand-in for Minecraft 1.21.1's Keyboard (class_309): the clipboard, which is GLFW's.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final long window;

    public class_309(long window) {
        this.window = window;
    }

    public void method_1455(String clipboard) {
        GLFW.glfwSetClipboardString(window, clipboard);
    }

    public String method_1460() {
        return GLFW.glfwGetClipboardString(window);
    }
}
