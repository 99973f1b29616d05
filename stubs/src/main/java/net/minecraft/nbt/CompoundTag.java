// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Named values; a missing or non-numeric key reads as 0, a missing list or compound as empty. */
public final class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    public byte getByte(String key) {
        return values.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /**
     * elementType is ignored here. Minecraft's getList instead returns an empty list when a
     * non-empty stored list holds another element type.
     */
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag list ? list : new ListTag();
    }
}
