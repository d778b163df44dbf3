// Stand-in for Minecraft 1.21.1's DrawContext (class_332): fills and text drawn with GL in GUI pixels.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public class class_332 {

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        color(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2i(x1, y1);
        GL11.glVertex2i(x2, y1);
        GL11.glVertex2i(x2, y2);
        GL11.glVertex2i(x1, y2);
        GL11.glEnd();
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return textRenderer.draw(text, x, y, color);
    }

    static void color(int argb) {
        GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
    }
}
