// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Records each message, so the host can read what the action bar showed. */
public abstract class Player extends Entity {
    public final List<String> actionBar = new ArrayList<>();
    public final List<String> chat = new ArrayList<>();

    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message.getString());
    }
}
