package net.torretix.quicknote;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.fabricmc.loader.Launcher;
import net.torretix.quicknote.client.gui.QuickNoteScreen;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** Starts the mod as the launcher does, hosts a world in a fresh game directory, and plays it through the
 *  calls the window's callbacks make. */
public abstract class GameHarness {
    /**
     * Modifier bits passed as the last argument of key(int, int).
     */
    protected static final int CTRL = GLFW.GLFW_MOD_CONTROL, SHIFT = GLFW.GLFW_MOD_SHIFT;
    protected static String startLog;

    @TempDir protected Path home;
    protected class_310 client;
    protected int port;
    protected QuickNoteScreen screen;

    @BeforeEach
    void startGame() throws Exception {
        // startLog is static, so mods load once per JVM; the lock keeps concurrently starting test
        // classes from loading them twice.
        synchronized (GameHarness.class) {
            if (startLog == null) {
                PrintStream err = System.err;
                ByteArrayOutputStream log = new ByteArrayOutputStream();
                // Autoflush is on, so every line printed while mods load lands in the buffer the
                // first test reads.
                System.setErr(new PrintStream(log, true));
                try {
                    Launcher.loadMods();
                } finally {
                    System.setErr(err);
                }
                startLog = log.toString();
            }
        }
        // Export and import resolve the Desktop from user.home, so it has to point into this
        // test's temporary directory.
        System.setProperty("user.home", home.toString());
        client = new class_310(home.resolve("game").toFile(), "Alice", 12.7, 64, -5.2);
        port = client.startIntegratedServer("Test World", 0);
    }

    @AfterEach
    void closeGame() {
        client.close();
    }

    /** Presses N with no screen open and lets a tick pass: the notes window opens. */
    protected QuickNoteScreen open() {
        key(GLFW.GLFW_KEY_N);
        client.tick();
        // The cast fails the test at once if N opened anything but the notes screen.
        screen = (QuickNoteScreen) client.field_1755;
        // One frame fills the layout fields (guiX, guiY, btnRect) that clicks and reflection read.
        frames(1);
        return screen;
    }

    protected String toast() {
        return get(screen, "toastMsg");
    }

    protected Path worldDir() {
        return home.resolve("game/quicknote/Test World");
    }

    protected void key(int key, int mods) {
        client.onKey(key, 0, GLFW.GLFW_PRESS, mods);
    }

    protected void key(int key) {
        key(key, 0);
    }

    protected void type(String text) {
        text.codePoints().forEach(client::onChar);
    }

    protected void press(double x, double y) {
        client.onCursorPos(x, y);
        client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
    }

    protected void release(double x, double y) {
        client.onCursorPos(x, y);
        client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
    }

    protected void click(double x, double y) {
        press(x, y);
        release(x, y);
    }

    /** Clicks the middle of the current screen's button (QuickNoteScreen's BTN_* index), as drawn last frame. */
    protected void clickButton(int id) {
        // Each row is x, y, width, height, so the click goes to x + w / 2, y + h / 2.
        int[] r = this.<int[][]>get(client.field_1755, "btnRect")[id];
        click(r[0] + r[2] / 2.0, r[1] + r[3] / 2.0);
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) client.render();
    }

    /** Reads a private field of the mod's objects. */
    @SuppressWarnings("unchecked")
    protected <T> T get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Wrapping the reflection failure fails the test with the cause instead of forcing
            // callers to handle a checked exception.
            throw new AssertionError(e);
        }
    }

    /** True when some pixel of the last frame (still in the back buffer after the swap) in the given GUI rectangle has exactly this RGB colour. */
    protected boolean drawn(int rgb, int x, int y, int w, int h) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glReadBuffer(GL11.GL_BACK);
        // GL counts rows from the bottom and the GUI from the top, so the rectangle's top y
        // becomes its bottom row: with a value of 480, y 72 and h 8 give row 400.
        GL11.glReadPixels(x, client.method_22683().method_4506() - y - h, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        for (int i = 0; i < w * h; i++) {
            // Bytes are masked with 0xFF because Java bytes are signed; alpha is not compared.
            if (((pixels.get(i * 4) & 0xFF) << 16 | (pixels.get(i * 4 + 1) & 0xFF) << 8 | (pixels.get(i * 4 + 2) & 0xFF)) == rgb) return true;
        }
        return false;
    }
}
