// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Hands each texture asked for its own tile of a 16 by 16 grid, in the order they are asked for. */
public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final float TILE = 1.0F / 16.0F;

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Unknown names get a tile here, not the game's missing sprite.
        return sprites.computeIfAbsent(texture, ignored -> {
            int index = sprites.size() % 256;
            float u = (index % 16) * TILE;
            float v = (index / 16) * TILE;
            return new TextureAtlasSprite(u, u + TILE, v, v + TILE);
        });
    }
}
