// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** The memory a BufferBuilder writes into; a closed one takes no more vertices. */
public class ByteBufferBuilder implements AutoCloseable {
    private boolean closed;

    /**
     * The capacity is ignored here.
     */
    public ByteBufferBuilder(int capacity) {
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
