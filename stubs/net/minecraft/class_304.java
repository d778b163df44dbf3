// Stand-in for Minecraft 1.21.1's KeyBinding (class_304): counts the presses of its key while no screen is open.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final class_3675.class_306 boundKey;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        // The type is ignored here; Minecraft builds the key from both type and code.
        this.boundKey = new class_3675.class_306(code);
        this.category = category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String method_1428() {
        return boundKey.getTranslationKey();
    }

    /** Called by KeyBindingHelper: from now on the game counts this binding's key. */
    public static void register(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
    }

    static void onKeyPressed(int code) {
        for (class_304 keyBinding : REGISTERED) {
            if (keyBinding.boundKey.method_1444() == code) keyBinding.timesPressed++;
        }
    }
}
