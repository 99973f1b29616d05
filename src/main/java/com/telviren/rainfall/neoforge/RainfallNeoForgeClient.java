/*
 * Hooks the client side of the mod into NeoForge. The debug key mapping is registered on the mod
 * bus. After each client tick, the game bus runs the debug controls and then the client effects.
 * Water is drawn only at the AFTER_TRANSLUCENT_BLOCKS render stage, using the game's shared buffer
 * source and the camera position.
 */
package com.telviren.rainfall.neoforge;

import com.telviren.rainfall.common.Rainfall;
import com.telviren.rainfall.common.client.RainfallClientEffects;
import com.telviren.rainfall.common.client.RainfallDebugControls;
import com.telviren.rainfall.common.client.RainfallWorldRenderer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client entry point: the debug key, per-tick particles and HUD, and drawing the water after
 * translucent blocks.
 */
@Mod(value = Rainfall.MOD_ID, dist = Dist.CLIENT)
public final class RainfallNeoForgeClient {
    public RainfallNeoForgeClient(IEventBus modBus) {
        modBus.addListener(RainfallNeoForgeClient::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForgeClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(RainfallNeoForgeClient::onRenderLevelStage);
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(RainfallDebugControls.DEBUG_VIEW);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        RainfallDebugControls.clientTick(minecraft);
        RainfallClientEffects.clientTick(minecraft);
    }

    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        // RenderLevelStageEvent fires once for each stage, so this check limits the water to a
        // single draw per frame, made after translucent blocks.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            RainfallWorldRenderer.render(event.getPoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(),
                    event.getCamera().getPosition());
        }
    }
}
