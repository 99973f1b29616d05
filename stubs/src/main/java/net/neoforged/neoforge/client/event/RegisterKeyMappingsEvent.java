// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> options;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        options.accept(mapping);
    }
}
