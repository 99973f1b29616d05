// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/** A chunk's saved data, as it is written (Save) or read back (Load). */
public abstract class ChunkDataEvent extends Event {
    private final ChunkAccess chunk;
    private final Level level;
    private final CompoundTag data;

    protected ChunkDataEvent(ChunkAccess chunk, Level level, CompoundTag data) {
        this.chunk = chunk;
        this.level = level;
        this.data = data;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public Level getLevel() {
        return level;
    }

    public CompoundTag getData() {
        return data;
    }

    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, Level level, CompoundTag data) {
            super(chunk, level, data);
        }
    }

    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk, Level level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}
