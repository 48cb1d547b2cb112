// Stand-in for Fabric Loader's entrypoint lookup (the host can't be had from a registry here):
// the part of the loader that the stand-in server and client run at their start.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Entrypoints {
    private Entrypoints() {
    }

    /**
     * Reads every fabric.mod.json on the classpath and creates each class named under the given
     * entrypoint key ("main", "client"), as a plain name or as {"value": name}.
     */
    public static <T> List<T> create(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            ClassLoader loader = Entrypoints.class.getClassLoader();
            for (URL modJson : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject all = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (all == null || !all.has(key)) {
                        continue;
                    }
                    for (JsonElement entry : all.getAsJsonArray(key)) {
                        String className = entry.isJsonObject()
                                ? entry.getAsJsonObject().get("value").getAsString()
                                : entry.getAsString();
                        entrypoints.add(type.cast(loader.loadClass(className).getDeclaredConstructor().newInstance()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the '" + key + "' entrypoints", e);
        }
        return entrypoints;
    }
}
