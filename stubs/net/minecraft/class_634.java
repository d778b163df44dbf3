// Stand-in for Minecraft 1.21.1's ClientPlayNetworkHandler (class_634): a client's connection to the server it
// plays on. It keeps the server's player list and hands each payload the server sends to the receiver given.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_634 {
    private final class_2535 connection;
    private volatile List<class_640> playerList = List.of();

    /** Joins the server at "host:port" as the given player. */
    public class_634(String address, String username, Consumer<class_8710> receiver) throws IOException {
        int colon = address.lastIndexOf(':');
        connection = new class_2535(new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        // Joining is only this username frame, unlike Minecraft's handshake, login and
        // configuration exchange.
        connection.send(class_2535.HELLO, username.getBytes(StandardCharsets.UTF_8));
        class_2535.start("Client connection", () -> {
            try {
                while (true) {
                    class_2535.Frame frame = connection.read();
                    if (frame.channel().equals(class_2535.PLAYER_LIST)) {
                        // Each such frame replaces the whole list, whereas Minecraft applies add,
                        // update and remove packets to its entries.
                        playerList = readPlayerList(new class_2540(Unpooled.wrappedBuffer(frame.bytes())));
                    } else {
                        class_8710 payload = PayloadTypeRegistry.playS2C().decode(frame.channel(), frame.bytes());
                        if (payload != null) receiver.accept(payload);
                    }
                }
            } catch (IOException e) {
                connection.close();
            }
        });
    }

    private static List<class_640> readPlayerList(class_2540 buf) {
        List<class_640> players = new ArrayList<>();
        for (int i = buf.readInt(); i > 0; i--) players.add(new class_640(new GameProfile(buf.method_10790(), buf.method_19772())));
        return List.copyOf(players);
    }

    public Collection<class_640> method_2880() {
        return playerList;
    }

    public void send(class_8710 payload) {
        connection.send(PayloadTypeRegistry.playC2S(), payload);
    }

    public void disconnect() {
        connection.close();
    }
}
