// Stand-in for Minecraft 1.21.1's TextRenderer (class_327): text drawn with GL through LWJGL's STBEasyFont.
// The font has the printable ASCII characters; any other character is drawn, and measured, as '?'.
package net.minecraft;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBEasyFont;

public class class_327 {
    private static final int BYTES_PER_CHAR = 300;
    private ByteBuffer vertices = BufferUtils.createByteBuffer(BYTES_PER_CHAR * 128);

    public int method_1727(String text) {
        return STBEasyFont.stb_easy_font_width(glyphs(text));
    }

    /** Draws a text with its shadow; a text colour whose alpha byte is below 4 is opaque. Returns the end x. */
    int draw(class_2561 text, int x, int y, int color) {
        String glyphs = glyphs(text.getString());
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        class_5251 styleColor = text.getStyle().getColor();
        if (styleColor != null) argb = (argb & 0xFF000000) | styleColor.rgb();
        int shadow = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
        boolean bold = text.getStyle().isBold();
        for (int dx = 0; dx <= (bold ? 1 : 0); dx++) {
            drawGlyphs(glyphs, x + dx + 1, y + 1, shadow);
            drawGlyphs(glyphs, x + dx, y, argb);
        }
        return x + method_1727(glyphs) + (bold ? 1 : 0);
    }

    private void drawGlyphs(String glyphs, int x, int y, int argb) {
        if (vertices.capacity() < glyphs.length() * BYTES_PER_CHAR) {
            vertices = BufferUtils.createByteBuffer(glyphs.length() * BYTES_PER_CHAR);
        }
        vertices.clear();
        int quads = STBEasyFont.stb_easy_font_print(x, y, glyphs, null, vertices);
        class_332.color(argb);
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glVertexPointer(2, GL11.GL_FLOAT, 16, vertices);
        GL11.glDrawArrays(GL11.GL_QUADS, 0, quads * 4);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    private static String glyphs(String text) {
        StringBuilder glyphs = new StringBuilder(text.length());
        text.codePoints().forEach(c -> glyphs.append(c >= 32 && c < 127 ? (char) c : '?'));
        return glyphs.toString();
    }
}
