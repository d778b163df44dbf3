// Stand-in for Minecraft 1.21.1's Screen (class_437). The client sets its size, client and text renderer, then
// calls init; it renders it every frame and hands it the input. Escape closes it.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    private final class_2561 title;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    protected void method_25426() {
    }

    /** Draws the screen's widgets; these screens add none. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /**
     * Escape closes even when method_25421 returns false; Minecraft checks it first.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }

    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }
}
