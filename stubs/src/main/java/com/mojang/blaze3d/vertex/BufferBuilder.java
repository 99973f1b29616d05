// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Collects transformed vertices; build gives them as a mesh, or null when none were added. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current;

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.memory = memory;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        if (memory.isClosed()) {
            throw new IllegalStateException("Buffer memory is closed");
        }
        Vector3f point = pose.transformPosition(new Vector3f(x, y, z));
        // Unset attributes keep these defaults (white, zero UV and light, normal pointing up) and
        // the format is never checked. Minecraft's BufferBuilder instead throws when a vertex
        // lacks an element its format needs.
        current = new float[] {point.x, point.y, point.z, 255, 255, 255, 255, 0, 0, 0, 0, 1, 0};
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current[3] = red;
        current[4] = green;
        current[5] = blue;
        current[6] = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current[7] = u;
        current[8] = v;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        current[9] = packedLight;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current[10] = x;
        current[11] = y;
        current[12] = z;
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.pose().transformDirection(new Vector3f(x, y, z)).normalize();
        return setNormal(normal.x, normal.y, normal.z);
    }

    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(mode, format, List.copyOf(vertices));
    }
}
