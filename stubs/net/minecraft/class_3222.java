// Stand-in for Minecraft 1.21.1's ServerPlayerEntity (class_3222): a player on the server, with its connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    /**
     * Minecraft's player holds a network handler here, not the raw connection this stub keeps.
     */
    public final class_2535 connection;
    private final MinecraftServer server;
    private final GameProfile profile;

    public class_3222(MinecraftServer server, GameProfile profile, class_2535 connection) {
        this.server = server;
        this.profile = profile;
        this.connection = connection;
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
