// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");

    private DefaultVertexFormat() {
    }
}
