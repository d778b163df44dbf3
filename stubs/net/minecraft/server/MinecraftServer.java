// Stand-in for Minecraft 1.21.1's MinecraftServer: accepts players on a loopback TCP port and runs what they
// send on its own thread, the server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_4844;
import net.minecraft.class_8710;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    /** Once the server is stopped, what its connections still hand it is dropped. */
    private final ExecutorService serverThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "Server thread");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardPolicy());
    private ServerSocket listener;

    public class_3324 method_3760() {
        return playerManager;
    }

    /** Starts accepting players on the loopback port given (0: any free one) and returns the port. */
    public int listen(int port) throws IOException {
        // Binds only to loopback, unlike a Minecraft server, which listens on its configured
        // address.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        class_2535.start("Server listener", () -> {
            while (!listener.isClosed()) {
                try {
                    class_2535 connection = new class_2535(listener.accept());
                    class_2535.start("Server connection", () -> serve(connection));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return listener.getLocalPort();
    }

    private void serve(class_2535 connection) {
        class_3222 player = null;
        try {
            class_2535.Frame hello = connection.read();
            if (!hello.channel().equals(class_2535.HELLO)) return;
            String name = new String(hello.bytes(), StandardCharsets.UTF_8);
            // Every player gets an offline-mode UUID, whereas Minecraft in online mode takes it
            // from authentication.
            class_3222 joined = new class_3222(this, new GameProfile(class_4844.getOfflinePlayerUuid(name), name), connection);
            player = joined;
            serverThread.execute(() -> playerManager.add(joined));
            while (true) {
                class_2535.Frame frame = connection.read();
                class_8710 payload = PayloadTypeRegistry.playC2S().decode(frame.channel(), frame.bytes());
                if (payload != null) serverThread.execute(() -> ServerPlayNetworking.receive(payload, joined));
            }
        } catch (IOException e) {
            // the player left
        } finally {
            connection.close();
            class_3222 left = player;
            if (left != null) serverThread.execute(() -> playerManager.remove(left));
        }
    }

    /**
     * Stopping saves nothing, unlike Minecraft, which saves players and worlds when it shuts down.
     */
    public void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        serverThread.execute(playerManager::disconnectAll);
        serverThread.shutdown();
    }
}
