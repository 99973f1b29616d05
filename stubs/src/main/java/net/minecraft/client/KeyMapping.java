// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): only what Rainfall calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashSet;
import java.util.Set;

/** A key binding; a press of its key reaches it only once it is registered with the game's options. */
public class KeyMapping {
    private static final Set<KeyMapping> REGISTERED = new LinkedHashSet<>();

    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    /**
     * The type is dropped, so click matches on the code alone.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public static void register(KeyMapping mapping) {
        REGISTERED.add(mapping);
    }

    /** The player presses the key with this code once. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : REGISTERED) {
            if (mapping.keyCode == keyCode) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
