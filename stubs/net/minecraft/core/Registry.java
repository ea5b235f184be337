// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a two-way id map, written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Unknown values answer the default key (minecraft:air), as the host's defaulted registries do.
 */
public class Registry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // A repeated id overwrites here; the host throws on a duplicate key.
        registry.byKey.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    public T get(ResourceLocation id) {
        T value = byKey.get(id);
        return value != null ? value : byKey.get(defaultKey);
    }
}
