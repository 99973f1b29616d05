/*
 * Registers a key binding, P by default, that flips a static debug-view flag, which
 * RainfallClientEffects reads each tick. clientTick must run every client tick so key presses are
 * consumed.
 */
package com.telviren.rainfall.common.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class RainfallDebugControls {
    public static final String CATEGORY = "key.categories.rainfall";
    public static final KeyMapping DEBUG_VIEW = new KeyMapping(
        "key.rainfall.debug_view",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_P,
        CATEGORY
    );

    /**
     * Starts off and is not reset by ClientWaterCache.clear, so it survives a change of world.
     */
    private static boolean debugViewEnabled;

    private RainfallDebugControls() {
    }

    public static void clientTick(Minecraft minecraft) {
        // Each queued press toggles once, so two presses within one tick end where they began,
        // with one message per press.
        while (DEBUG_VIEW.consumeClick()) {
            debugViewEnabled = !debugViewEnabled;
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("Rainfall Debug: " + (debugViewEnabled ? "ON" : "OFF")), true);
            }
        }
    }

    public static boolean isDebugViewEnabled() {
        return debugViewEnabled;
    }
}
