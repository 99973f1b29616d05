// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.List;

/** Nothing is rendered: each mesh drawn is recorded, so the host can read what was drawn. */
public final class RenderType {
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType LINES = new RenderType("lines");

    private final String name;
    private final List<MeshData> drawn = new ArrayList<>();

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public void draw(MeshData mesh) {
        drawn.add(mesh);
    }

    public List<MeshData> drawn() {
        return drawn;
    }

    @Override
    public String toString() {
        return name;
    }
}
