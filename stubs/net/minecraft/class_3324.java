// Stand-in for Minecraft 1.21.1's PlayerManager (class_3324): the players online, by UUID. Used on the server
// thread only; each join or leave sends every client the new player list.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_3324 {
    private final Map<UUID, class_3222> players = new LinkedHashMap<>();

    public class_3222 method_14602(UUID uuid) {
        return players.get(uuid);
    }

    public void add(class_3222 player) {
        players.put(player.method_5667(), player);
        sendPlayerList();
    }

    public void remove(class_3222 player) {
        if (players.remove(player.method_5667(), player)) sendPlayerList();
    }

    public void disconnectAll() {
        for (class_3222 player : players.values()) player.connection.close();
    }

    private void sendPlayerList() {
        ByteBuf bytes = Unpooled.buffer();
        class_2540 buf = new class_2540(bytes).method_53002(players.size());
        for (class_3222 player : players.values()) {
            buf.method_10797(player.method_5667()).method_10814(player.getGameProfile().getName());
        }
        byte[] list = ByteBufUtil.getBytes(bytes);
        for (class_3222 player : players.values()) player.connection.send(class_2535.PLAYER_LIST, list);
    }
}
