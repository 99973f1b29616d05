// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** Built vertices: each holds x, y, z, r, g, b, a, u, v, light, nx, ny, nz. */
public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {
    public int vertexCount() {
        return vertices.size();
    }
}
