// Stand-in for Minecraft 1.21.1's Window (class_1041): a GLFW window of a fixed size with a GL context; one GUI
// pixel is one pixel of the framebuffer (scale factor 1), with the origin at the top left.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public class class_1041 {
    public final long handle;
    public final int width, height;

    public class_1041(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("Unable to initialize GLFW");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) throw new IllegalStateException("Unable to create the window");
        this.width = width;
        this.height = height;
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glOrtho(0, width, height, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GLFW.glfwShowWindow(handle);
    }

    public double method_4495() {
        // Fixed at 1 here; Minecraft's Window returns the GUI scale chosen in the options.
        return 1.0;
    }

    public int method_4506() {
        int[] framebufferWidth = new int[1], framebufferHeight = new int[1];
        GLFW.glfwGetFramebufferSize(handle, framebufferWidth, framebufferHeight);
        return framebufferHeight[0];
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
    }
}
