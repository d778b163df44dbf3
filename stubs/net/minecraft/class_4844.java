// Stand-in for Minecraft 1.21.1's Uuids (class_4844): the UUID an offline server gives a username.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class class_4844 {
    private class_4844() {}

    public static UUID getOfflinePlayerUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
