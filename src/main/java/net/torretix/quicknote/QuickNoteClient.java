/*
 * Client entry point: registers the client packet receivers, then two key bindings in one shared
 * category, then an end-of-tick listener that opens QuickNoteScreen when the open binding fires
 * and no screen is currently shown.
 */
package net.torretix.quicknote;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.torretix.quicknote.client.gui.QuickNoteScreen;
import net.torretix.quicknote.network.QuickNoteClientNetwork;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class QuickNoteClient implements ClientModInitializer {

    public static class_304 openKey;
    public static class_304 selectAllKey;

    @Override
    public void onInitializeClient() {
        QuickNoteClientNetwork.register();

        // Defaults to the N key; the binding returned by registration is kept in the static field
        // so the tick listener can poll it each tick.
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.quicknotemax.open",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_N,
                "category.quicknotemax"
        ));

        selectAllKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.quicknotemax.selectall",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_A,
                "category.quicknotemax"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openKey.method_1436()) {
                // A null field_1755 is the only case that opens the note, so a screen already
                // showing is never replaced.
                if (client.field_1755 == null) {
                    client.method_1507(new QuickNoteScreen());
                }
            }
        });
    }
}
