// Stand-in for Minecraft 1.21.1's ClientPlayerEntity (class_746): the local player, its UUID and where it stands.
package net.minecraft;

import java.util.UUID;

public class class_746 {
    private final UUID uuid;
    private final double x, y, z;

    public class_746(UUID uuid, double x, double y, double z) {
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID method_5667() {
        return uuid;
    }

    /**
     * Never changes here, unlike Minecraft's player.
     */
    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
