// Stand-in for Fabric Loader and the game's launcher: reads every fabric.mod.json on the classpath, calls each
// "main" entrypoint, then each "client" one, and runs the client in a world:
//   --username Player  --world "New World"  --gameDir run  --pos x,y,z  --port 0  (hosts the world)
//   --join host:port                                                           (joins another game's world)
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        loadMods();
        String[] pos = options.getOrDefault("pos", "0,64,0").split(",");
        class_310 client = new class_310(new File(options.getOrDefault("gameDir", "run")), options.getOrDefault("username", "Player"),
                Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]));
        if (options.containsKey("join")) client.joinServer(options.get("join"));
        else client.startIntegratedServer(options.getOrDefault("world", "New World"), Integer.parseInt(options.getOrDefault("port", "0")));
        client.run();
    }

    /** Calls the "main" entrypoints of every mod on the classpath, then the "client" ones. */
    public static void loadMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> files = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        // No "environment" or "depends" check here; Fabric Loader skips server-only mods and stops
        // on unmet dependencies.
        for (JsonObject mod : mods) for (Object entrypoint : entrypoints(mod, "main")) ((ModInitializer) entrypoint).onInitialize();
        for (JsonObject mod : mods) for (Object entrypoint : entrypoints(mod, "client")) ((ClientModInitializer) entrypoint).onInitializeClient();
    }

    private static List<Object> entrypoints(JsonObject mod, String type) throws ReflectiveOperationException {
        List<Object> entrypoints = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(type)) return entrypoints;
        for (JsonElement name : all.getAsJsonArray(type)) {
            // Only plain class names here; Fabric Loader also takes {"adapter", "value"} objects
            // and Class::member references.
            entrypoints.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return entrypoints;
    }
}
