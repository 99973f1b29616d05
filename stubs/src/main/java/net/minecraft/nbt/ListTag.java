// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    public boolean add(Tag tag) {
        return elements.add(tag);
    }

    public int size() {
        return elements.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
