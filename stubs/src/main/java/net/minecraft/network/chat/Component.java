package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's translatable text. A key is looked up in assets/NAMESPACE/lang/en_us.json
 * on the class path, NAMESPACE being the key's first part; a key no file holds stays as it is.
 */
public class Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();
    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public String getString() {
        String namespace = key.substring(0, Math.max(0, key.indexOf('.')));
        // Always reads en_us.json from the class path for the key's first part, unlike Minecraft,
        // which uses the selected language merged from every loaded resource pack.
        return String.format(LANGUAGES.computeIfAbsent(namespace, Component::load).getOrDefault(key, key), args);
    }

    private static Map<String, String> load(String namespace) {
        String file = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Component.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
