// Stand-in for Minecraft 1.21.1's MinecraftClient (class_310): a GLFW window that runs about 20 ticks a second,
// renders the current screen every frame and sends it GLFW's input; with no screen open a key press counts on
// the key bindings. A world is either hosted on its integrated server or joined by "host:port"; either way the
// client plays through a connection to that server.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public class class_310 {
    private static final long TICK_NANOS = 50_000_000L;
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_309 field_1774;
    public final File field_1697;

    private final String username;
    private final double x, y, z;
    private final class_1041 window;
    private final class_327 textRenderer = new class_327();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;
    private class_1132 server;
    private class_642 serverEntry;
    private double mouseX, mouseY;
    private int heldButton = -1;
    private long nextTick = System.nanoTime();

    public class_310(File runDirectory, String username, double x, double y, double z) {
        instance = this;
        this.field_1697 = runDirectory;
        this.username = username;
        this.x = x;
        this.y = y;
        this.z = z;
        window = new class_1041(1024, 768, "Minecraft 1.21.1 - " + username);
        field_1774 = new class_309(window.handle);
        GLFW.glfwSetKeyCallback(window.handle, (w, key, scancode, action, mods) -> onKey(key, scancode, action, mods));
        GLFW.glfwSetCharCallback(window.handle, (w, codepoint) -> onChar(codepoint));
        GLFW.glfwSetMouseButtonCallback(window.handle, (w, button, action, mods) -> onMouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(window.handle, (w, mx, my) -> onCursorPos(mx, my));
        GLFW.glfwSetScrollCallback(window.handle, (w, horizontal, vertical) -> onScroll(horizontal, vertical));
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Hosts a single-player world on the integrated server, which takes players on the given port (0: any free
     *  one); returns the port. */
    public int startIntegratedServer(String levelName, int port) throws IOException {
        server = new class_1132(levelName);
        int listening = server.listen(port);
        join("127.0.0.1:" + listening);
        return listening;
    }

    /** Joins the world of another game's server at "host:port". */
    public void joinServer(String address) throws IOException {
        serverEntry = new class_642(address);
        join(address);
    }

    private void join(String address) throws IOException {
        networkHandler = new class_634(address, username, payload -> execute(() -> ClientPlayNetworking.receive(payload)));
        field_1724 = new class_746(class_4844.getOfflinePlayerUuid(username), x, y, z);
        field_1687 = new class_638();
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.field_22787 = this;
            screen.field_22793 = textRenderer;
            screen.field_22789 = window.width;
            screen.field_22790 = window.height;
            screen.method_25426();
        }
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public boolean method_1496() {
        return server != null;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs a task on the client thread, before the next frame. */
    public void execute(Runnable task) {
        // Always queued here, even from the client thread; Minecraft runs the task at once when
        // already on that thread.
        tasks.add(task);
    }

    /** The game loop, until the window is closed. */
    public void run() throws InterruptedException {
        while (!GLFW.glfwWindowShouldClose(window.handle)) {
            render();
            Thread.sleep(15);
        }
        close();
    }

    /** One frame: the waiting tasks, the ticks that are due, the current screen, then GLFW's events. */
    public void render() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (long now = System.nanoTime(); now - nextTick >= 0; nextTick += TICK_NANOS) tick();
        GL11.glClearColor(0.47f, 0.65f, 1.0f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The delta is always 0 here; Minecraft passes the partial tick.
        if (field_1755 != null) field_1755.method_25394(new class_332(), (int) mouseX, (int) mouseY, 0f);
        GLFW.glfwSwapBuffers(window.handle);
        GLFW.glfwPollEvents();
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void onKey(int key, int scancode, int action, int mods) {
        if (action == GLFW.GLFW_RELEASE) return;
        if (field_1755 != null) field_1755.method_25404(key, scancode, mods);
        else if (action == GLFW.GLFW_PRESS) class_304.onKeyPressed(key);
    }

    public void onChar(int codepoint) {
        if (field_1755 == null) return;
        // The modifiers are always 0 here; Minecraft passes the modifier keys held.
        for (char chr : Character.toChars(codepoint)) field_1755.method_25400(chr, 0);
    }

    public void onMouseButton(int button, int action) {
        if (field_1755 == null) return;
        if (action == GLFW.GLFW_PRESS) {
            heldButton = button;
            field_1755.method_25402(mouseX, mouseY, button);
        } else {
            heldButton = -1;
            field_1755.method_25406(mouseX, mouseY, button);
        }
    }

    public void onCursorPos(double newX, double newY) {
        double dx = newX - mouseX, dy = newY - mouseY;
        mouseX = newX;
        mouseY = newY;
        if (field_1755 != null && heldButton >= 0) field_1755.method_25403(newX, newY, heldButton, dx, dy);
    }

    public void onScroll(double horizontal, double vertical) {
        if (field_1755 != null) field_1755.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /** Leaves the world: closes the screen, the connection and the integrated server, then the window. */
    public void close() {
        method_1507(null);
        if (networkHandler != null) networkHandler.disconnect();
        if (server != null) server.stop();
        window.close();
    }
}
