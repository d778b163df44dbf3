// Stand-in for Minecraft 1.21.1's ClientConnection (class_2535): one TCP connection between a client and the
// server, the same code on both ends. A frame is a channel id, then the length and the bytes of its content.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_2535 {
    /** The client's first frame: its username. */
    public static final String HELLO = "minecraft:hello";
    /** Sent by the server to every client when a player joins or leaves: the players online. */
    public static final String PLAYER_LIST = "minecraft:player_list";

    public record Frame(String channel, byte[] bytes) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public class_2535(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends a payload under its id, written by the codec that the given direction registered. */
    public void send(PayloadTypeRegistry direction, class_8710 payload) {
        send(payload.method_56479().id().toString(), direction.encode(payload));
    }

    /**
     * A writeUTF channel, an int length and the bytes here; Minecraft's ClientConnection sends
     * VarInt-framed packets through netty.
     */
    public synchronized void send(String channel, byte[] bytes) {
        try {
            out.writeUTF(channel);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Blocks until the next frame arrives; throws once the connection is closed. */
    public Frame read() throws IOException {
        String channel = in.readUTF();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new Frame(channel, bytes);
    }

    /** Runs the reading loop on a thread of its own. */
    public static void start(String name, Runnable loop) {
        Thread thread = new Thread(loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
