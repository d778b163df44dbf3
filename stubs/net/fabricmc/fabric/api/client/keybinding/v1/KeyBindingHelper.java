// Stand-in for Fabric API's KeyBindingHelper: a registered binding counts the game's key presses.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // No duplicate check here; Fabric API throws on a binding or translation key registered
        // twice.
        class_304.register(keyBinding);
        return keyBinding;
    }
}
