/*
 * Draws the client's cached rain-water simulation as world geometry each frame. render walks a
 * snapshot of ClientWaterCache and drops cells that are far from the camera or that no longer sit
 * on a block able to show water. It then writes puddle tops, basin walls, animated stream ribbons
 * and drip skirts into a translucent quad buffer, plus optional debug markers into a line buffer.
 * Stream ribbons follow a short greedy route toward the cell's flow target, built from live level
 * blocks, and a height drop is shown as a fall over the block edge. Heights come from
 * visualSurfaceTop, so bottom slabs and stairs are treated as half blocks, and nothing is kept
 * between calls.
 */
package com.telviren.rainfall.common.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.telviren.rainfall.common.config.RainfallConfigManager;
import com.telviren.rainfall.common.simulation.WaterData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Static-only helper: every method works from its arguments, the current Minecraft instance, the
 * config and the client cache, so render needs no setup before each call.
 */
public final class RainfallWorldRenderer {
    /**
     * Compared with a squared distance in isNearCamera, so a radius of 52 blocks is tested without
     * a square root.
     */
    private static final int MAX_RENDER_DISTANCE_SQUARED = 52 * 52;
    /**
     * Limits how many cache entries one frame looks at; skipped entries count toward it too, so
     * which near cells get drawn can depend on snapshot order once the cache is large.
     */
    private static final int MAX_RENDERED_CELLS = 1100;
    /**
     * Steps a route may take beyond the Manhattan distance to its end, leaving room to detour
     * around blocked or uphill columns.
     */
    private static final int RENDER_ROUTE_EXTRA_STEPS = 10;
    /**
     * Hard cap on route length: a normalized end more than 36 columns away can never be reached,
     * so its route comes back empty.
     */
    private static final int RENDER_ROUTE_MAX_STEPS = 36;
    /**
     * buildRenderPath rotates the starting index into this array each step. Only a strictly lower
     * score replaces the current best, so the rotation decides which of two equally scored
     * neighbours wins.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    /**
     * Vanilla water sprites in the block atlas: the still one for puddle tops, basin walls and
     * debug quads, the flowing one for ribbons, edge falls and drip skirts.
     */
    private static final ResourceLocation WATER_STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation WATER_FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");

    private RainfallWorldRenderer() {
    }

    /**
     * Per-frame entry point: builds geometry for the eligible cached cells into two private
     * buffers and submits each buffer through its own render type. Nothing is drawn while puddles
     * are disabled in the config.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffers, Vec3 camera) {
        if (!RainfallConfigManager.get().enablePuddles) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        TextureAtlasSprite still = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(WATER_STILL);
        TextureAtlasSprite flow = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(WATER_FLOW);
        RenderType waterType = RenderType.translucent();
        RenderType lineType = RenderType.lines();
        // The native buffers behind both builders live only for this call and are closed in the
        // finally block.
        ByteBufferBuilder quadBytes = new ByteBufferBuilder(1024 * 2048);
        ByteBufferBuilder lineBytes = new ByteBufferBuilder(1024 * 256);
        BufferBuilder builder = new BufferBuilder(quadBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        BufferBuilder lines = new BufferBuilder(lineBytes, VertexFormat.Mode.LINES, DefaultVertexFormat.POSITION_COLOR_NORMAL);
        // Debug geometry needs both the runtime toggle and the config switch.
        boolean debug = RainfallDebugControls.isDebugViewEnabled() && RainfallConfigManager.get().enableDebugView;
        boolean drewQuads = false;
        boolean drewLines = false;

        poseStack.pushPose();
        // With the camera subtracted here, vertices are written in absolute world coordinates and
        // still end up camera-relative. Each vertex takes the pose matrix when it is emitted, so
        // popping the pose before drawing does not move anything already built.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        try {
            int examined = 0;
            for (Long2ObjectMap.Entry<WaterData> entry : ClientWaterCache.INSTANCE.snapshotEntries()) {
                // The counter rises before any filtering, so null, distant and unrenderable
                // entries all use up the 1100 limit.
                if (++examined > MAX_RENDERED_CELLS) {
                    break;
                }
                BlockPos pos = BlockPos.of(entry.getLongKey());
                WaterData data = entry.getValue();
                // Cells are rechecked against the live level every frame, so a cell whose floor
                // was removed, covered or unloaded draws nothing even while the cache still holds
                // it.
                if (data == null || !isNearCamera(pos, camera) || !isRenderableWaterOrigin(minecraft.level, pos)) {
                    continue;
                }
                // The flags are OR-accumulated, so one drawn cell is enough to submit the buffer.
                drewQuads |= renderWaterCell(poseStack, builder, still, flow, pos, data);
                if (debug) {
                    RenderResult debugResult = renderDebugCell(poseStack, builder, lines, still, pos, data);
                    drewQuads |= debugResult.quads();
                    drewLines |= debugResult.lines();
                }
            }
            poseStack.popPose();
            // Quads and lines are submitted separately because they use different primitive modes
            // and vertex formats.
            drawBuiltBuffer(waterType, builder, drewQuads);
            drawBuiltBuffer(lineType, lines, drewLines);
        } finally {
            // Closing here frees the native memory even if building or drawing throws.
            quadBytes.close();
            lineBytes.close();
        }
    }

    /**
     * Returns true once the cell passes the level or stream threshold, even if a pure stream then
     * emits nothing because its route is empty; drawBuiltBuffer's null mesh check covers that
     * case. The still top, basin walls, ribbons and drip skirts are each added independently, so
     * one cell can produce several of them.
     */
    private static boolean renderWaterCell(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite still, TextureAtlasSprite flow, BlockPos pos, WaterData data) {
        boolean renderableStream = isRenderableStream(data);
        boolean basin = (data.flags & WaterData.FLAG_BASIN) != 0;
        boolean puddle = (data.flags & WaterData.FLAG_PUDDLE) != 0;
        // A cell below 0.035 is dropped only when it shows no stream, so a nearly dry cell can
        // still draw its ribbon.
        if (data.level < 0.035F && !renderableStream) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int waterColor = waterColor(minecraft.level, pos);
        // The biome colour is packed as 0xRRGGBB; the shifts and masks pull out each 0–255
        // channel.
        int r = (waterColor >> 16) & 255;
        int g = (waterColor >> 8) & 255;
        int b = waterColor & 255;
        // Clamping to 0.08..1 keeps even a tiny surface area from collapsing the top square to
        // nothing.
        float area = Math.max(0.08F, Math.min(1.0F, data.surfaceArea));
        // fill is the half-width of the top square around the block centre. A puddle with area 0.5
        // gets 0.12 + 0.16 = 0.28 and spans 0.22..0.78. A plain cell with area 1 would get 0.25
        // but is capped at 0.22, and a basin is always 0.492, nearly the full block.
        float fill = basin ? 0.492F : puddle ? Math.min(0.48F, 0.12F + area * 0.32F) : Math.min(0.22F, 0.07F + area * 0.18F);
        float minX = 0.5F - fill;
        float maxX = 0.5F + fill;
        float minZ = minX;
        float maxZ = maxX;

        // Only puddles and basins stretch toward wet neighbours. Moving an edge to 0.018 or 0.982
        // lets adjacent surfaces nearly meet while leaving a thin gap at the block border.
        if (puddle || basin) {
            if (isConnectedWater(pos.north())) minZ = 0.018F;
            if (isConnectedWater(pos.south())) maxZ = 0.982F;
            if (isConnectedWater(pos.west())) minX = 0.018F;
            if (isConnectedWater(pos.east())) maxX = 0.982F;
        }

        // The level is scaled by the configured maximum height and capped at it, so levels above 1
        // add nothing and negative levels give 0. For example, a maximum of 0.1 and a level of 0.4
        // give 0.04.
        float visualDepth = Math.min(RainfallConfigManager.get().maxVisualWaterHeight, Math.max(0.0F, data.level) * RainfallConfigManager.get().maxVisualWaterHeight);
        float visualFloor = visualSurfaceTop(minecraft.level, pos);
        // The 0.0125 lift keeps the water surface off the plane of the block top it rests on.
        float top = visualFloor + 0.0125F + visualDepth;
        // Opacity grows with level and is capped per kind. At level 0.5, a basin gets 145 + 48 =
        // 193 and a puddle gets 112 + 58 = 170.
        int alpha = basin ? Math.min(235, 145 + Math.round(data.level * 95.0F))
                : puddle ? Math.min(220, 112 + Math.round(data.level * 115.0F))
                : Math.min(180, 72 + Math.round(data.level * 125.0F));

        // A stream that is neither puddle nor basin draws only its ribbon, with no still surface
        // under it.
        boolean pureStream = renderableStream && !puddle && !basin;
        if (!pureStream) {
            renderPuddleSurface(poseStack, consumer, still, pos.getX() + minX, top, pos.getZ() + minZ, pos.getX() + maxX, top, pos.getZ() + maxZ, r, g, b, alpha);
        }
        // Basin walls appear only above 0.035 depth, so a very shallow basin shows just its top.
        if (basin && visualDepth > 0.035F) {
            renderBasinSurface(poseStack, consumer, still, pos, top, visualFloor + 0.0125F, r, g, b, alpha);
        }
        if (renderableStream) {
            // Ribbon opacity is raised to at least 145, so a stream stays visible at low water
            // levels.
            renderStreamSegments(poseStack, consumer, flow, pos, data, r, g, b, Math.max(145, alpha));
        }
        if ((data.flags & WaterData.FLAG_DRIP) != 0 && RainfallConfigManager.get().enableDrips) {
            renderDripSkirts(poseStack, consumer, flow, pos, data, r, g, b, alpha);
        }
        return true;
    }

    private static void renderPuddleSurface(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float minX, float y, float minZ, float maxX, float maxY, float maxZ, int r, int g, int b, int alpha) {
        quadFullSprite(poseStack, consumer, sprite, minX, y, minZ, maxX, y, maxZ, r, g, b, alpha);
    }

    private static void renderStreamSegments(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, BlockPos pos, WaterData data, int r, int g, int b, int alpha) {
        // flowTarget wins and debugFlowTarget is the fallback; isRenderableStream has already made
        // sure at least one of them is set before this is reached.
        long targetRaw = data.flowTarget != Long.MIN_VALUE ? data.flowTarget : data.debugFlowTarget;
        BlockPos target = BlockPos.of(targetRaw);
        int dx = target.getX() - pos.getX();
        int dz = target.getZ() - pos.getZ();
        // Horizontal Manhattan distance: a target in the same column, or more than 56 columns
        // away, draws nothing.
        int distance = Math.abs(dx) + Math.abs(dz);
        if (distance == 0 || distance > 56) {
            return;
        }

        float progress = Math.max(0.0F, Math.min(1.0F, data.streamProgress));
        float fluxWeight = Math.min(0.32F, data.streamFlux * 0.024F);
        // A positive streamWidth is used as is; otherwise the width is built from level, inflow
        // and flux, with the flux share capped at 0.32, which flux reaches at about 13.3.
        float baseWidth = data.streamWidth > 0.0F ? data.streamWidth : 0.026F + data.level * 0.05F + data.debugInflow * 0.2F + fluxWeight;
        if ((data.flags & WaterData.FLAG_RIVER_FEED) != 0) {
            baseWidth += 0.035F;
        }
        if ((data.flags & WaterData.FLAG_WATERFALL) != 0) {
            baseWidth += 0.025F;
        }
        // width is a half-width, scaled from 24% at zero progress up to 100% at full progress. For
        // example, base 0.1 at progress 0.5 gives 0.1 × 0.62 = 0.062, and the result never exceeds
        // 0.58.
        float width = Math.min(0.58F, Math.max(0.018F, baseWidth) * (0.24F + progress * 0.76F));
        renderOrthogonalPath(poseStack, consumer, flow, pos, target, data, width, r, g, b, alpha, progress);
    }

    /**
     * Reveals the route segment by segment as progress grows, so a stream appears to extend from
     * its source toward the target.
     */
    private static void renderOrthogonalPath(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, BlockPos source, BlockPos target, WaterData data, float width, int r, int g, int b, int alpha, float progress) {
        Level level = Minecraft.getInstance().level;
        List<BlockPos> path = buildRenderPath(level, source, target);
        if (path.size() < 2) {
            return;
        }

        int segments = path.size() - 1;
        // With 4 segments and progress 0.6, animatedSegments is 2.4: segments 0 and 1 are drawn
        // whole, segment 2 is drawn to 40%, and segment 3 is skipped.
        float animatedSegments = Math.max(0.0F, Math.min(segments, progress * segments));
        for (int i = 0; i < segments && i < animatedSegments; i++) {
            float partialSegment = Math.min(1.0F, animatedSegments - i);
            renderPathSegment(poseStack, consumer, flow, level, path.get(i), path.get(i + 1), data, width, r, g, b, alpha, partialSegment);
        }
    }

    /**
     * Greedy walk from source toward the normalized end, one horizontal neighbour per step,
     * rescored each step from block heights and position noise. It returns the full list of
     * positions, or an empty list whenever the end is not reached, so a partial route is never
     * drawn.
     */
    private static List<BlockPos> buildRenderPath(Level level, BlockPos source, BlockPos target) {
        if (level == null || !isRenderableWaterOrigin(level, source)) {
            return List.of();
        }

        BlockPos end = normalizeRenderTarget(level, source, target);
        if (end == null) {
            return List.of();
        }

        int manhattan = Math.abs(end.getX() - source.getX()) + Math.abs(end.getZ() - source.getZ());
        // The step budget is the distance plus 10, at least 4 and at most 36. A distance of 5
        // allows 15 steps; a distance of 30 allows 36.
        int maxSteps = Math.min(RENDER_ROUTE_MAX_STEPS, Math.max(4, manhattan + RENDER_ROUTE_EXTRA_STEPS));
        List<BlockPos> path = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        BlockPos current = source;
        path.add(current);
        visited.add(current.asLong());

        for (int step = 0; step < maxSteps; step++) {
            // Only x and z are compared, so reaching the end column at any height finishes the
            // walk.
            if (current.getX() == end.getX() && current.getZ() == end.getZ()) {
                return path;
            }
            BlockPos best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            // The offset depends only on source, end and step, so unchanged blocks give the same
            // route every frame.
            int offset = Math.floorMod((int) (source.asLong() ^ end.asLong() ^ step * 31L), HORIZONTAL.length);
            for (int i = 0; i < HORIZONTAL.length; i++) {
                Direction direction = HORIZONTAL[(i + offset) % HORIZONTAL.length];
                BlockPos column = current.relative(direction);
                BlockPos surface = visualPathSurface(level, current, column, end);
                if (surface == null) {
                    continue;
                }
                boolean endColumn = surface.getX() == end.getX() && surface.getZ() == end.getZ();
                // Visited positions include y. The end column is exempt so it stays reachable even
                // if it was passed through before.
                if (!endColumn && visited.contains(surface.asLong())) {
                    continue;
                }
                if (!canRenderTraverseStep(level, source, current, surface, end)) {
                    continue;
                }
                double currentHeight = visualSurfaceTop(level, current);
                double surfaceHeight = visualSurfaceTop(level, surface);
                int remaining = Math.abs(surface.getX() - end.getX()) + Math.abs(surface.getZ() - end.getZ());
                double uphill = Math.max(0.0, surfaceHeight - currentHeight);
                double sourceUphill = Math.max(0.0, surfaceHeight - visualSurfaceTop(level, source));
                double downhill = Math.max(0.0, currentHeight - surfaceHeight);
                // Lower scores are better. Each step changes the remaining distance by ±1, so
                // moving toward the end beats moving away by 2, which is more than the noise
                // spread of 2 × 0.42 = 0.84. On flat ground, noise therefore only chooses among
                // equally good moves. Climbing costs 5 per block relative to the current column
                // and 4 relative to the source, and descending earns at most 0.55.
                double score = remaining + uphill * 5.0 + sourceUphill * 4.0 - Math.min(0.55, downhill * 0.28)
                        + signedNoise(surface, 307 + step * 19) * 0.42;
                if (endColumn) {
                    // The bonus lets the end column win even against a neighbour of similar score.
                    score -= 1.25;
                }
                if (score < bestScore) {
                    bestScore = score;
                    // Snapping to end makes the route finish exactly at the normalized end,
                    // including its height.
                    best = endColumn ? end : surface;
                }
            }
            // A dead end with every neighbour rejected abandons the whole route.
            if (best == null) {
                return List.of();
            }
            current = best;
            path.add(current);
            visited.add(current.asLong());
        }
        // Reached when the step budget runs out; the route counts only if its last step landed on
        // the end column.
        return current.getX() == end.getX() && current.getZ() == end.getZ() ? path : List.of();
    }

    /**
     * Turns the raw target into a renderable endpoint. A fluid target counts only with open sky
     * above it. Otherwise the first solid block from one above to two below is tried, and last a
     * drop straight down from the source's height.
     */
    private static BlockPos normalizeRenderTarget(Level level, BlockPos source, BlockPos target) {
        if (!level.getBlockState(target).getFluidState().isEmpty()) {
            return isOpenRenderableWaterTarget(level, target) ? target : null;
        }

        BlockPos surface = findRenderableSurfaceNear(level, target);
        if (surface != null && isRenderableWaterOrigin(level, surface)) {
            return surface;
        }
        BlockPos drop = findRenderableDropSurface(level, source, target);
        return drop != null && isRenderableWaterOrigin(level, drop) ? drop : null;
    }

    /**
     * Finds the block a route would rest on in a neighbouring column. It returns the end column
     * unchanged, the highest renderable block from one above to three below, or a fall from the
     * current height. It gives null as soon as any probed position is unloaded.
     */
    private static BlockPos visualPathSurface(Level level, BlockPos current, BlockPos column, BlockPos endColumn) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        if (column.getX() == endColumn.getX() && column.getZ() == endColumn.getZ()) {
            return endColumn;
        }
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos candidate = column.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (isRenderableWaterOrigin(level, candidate)) {
                return candidate.immutable();
            }
        }
        // Used when no nearby renderable block exists, so a route can step off a ledge onto ground
        // up to 16 blocks lower.
        BlockPos drop = findRenderableDropSurface(level, current, column);
        return drop != null && isRenderableWaterOrigin(level, drop) ? drop : null;
    }

    /**
     * Rejects climbs of more than 0.26 above the current column and more than 0.34 above the
     * source overall. From a source top of 64.0, a step to 64.25 passes, but a later step to 64.5
     * fails the source limit even though it rises only 0.25 from 64.25. The end column is always
     * allowed.
     */
    private static boolean canRenderTraverseStep(Level level, BlockPos source, BlockPos current, BlockPos candidate, BlockPos endColumn) {
        if (candidate.getX() == endColumn.getX() && candidate.getZ() == endColumn.getZ()) {
            return true;
        }
        float currentTop = visualSurfaceTop(level, current);
        float candidateTop = visualSurfaceTop(level, candidate);
        if (candidateTop > currentTop + 0.26F) {
            return false;
        }
        return candidateTop <= visualSurfaceTop(level, source) + 0.34F;
    }

    /**
     * Scans from one block above origin down to two below and returns the first solid, non-fluid
     * block, or null if none is found or a position is unloaded.
     */
    private static BlockPos findRenderableSurfaceNear(Level level, BlockPos origin) {
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos candidate = origin.offset(0, dy, 0);
            if (!level.hasChunkAt(candidate)) {
                return null;
            }
            if (canRenderWaterOn(level, candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * The column must be passable at the source's height, either air or a block without collision.
     * The scan then goes down up to 16 blocks for the first solid block; it returns null if none
     * is found or a chunk is unloaded.
     */
    private static BlockPos findRenderableDropSurface(Level level, BlockPos source, BlockPos column) {
        BlockPos edge = new BlockPos(column.getX(), source.getY(), column.getZ());
        if (!level.hasChunkAt(edge)) {
            return null;
        }
        BlockState edgeState = level.getBlockState(edge);
        if (!edgeState.isAir() && !edgeState.getCollisionShape(level, edge).isEmpty()) {
            return null;
        }
        for (int drop = 1; drop <= 16; drop++) {
            BlockPos surface = edge.below(drop);
            if (!level.hasChunkAt(surface)) {
                return null;
            }
            if (canRenderWaterOn(level, surface)) {
                return surface.immutable();
            }
        }
        return null;
    }

    /**
     * Draws one step of the route between adjacent columns. A level step is a single ribbon at the
     * start height. A step that drops runs in three overlapping phases: approach to the edge, a
     * fall down the edge, and a landing ribbon.
     */
    private static void renderPathSegment(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, Level level, BlockPos from, BlockPos to, WaterData sourceData, float width, int r, int g, int b, int alpha, float totalProgress) {
        if (totalProgress <= 0.01F) {
            return;
        }
        int dx = Integer.compare(to.getX(), from.getX());
        int dz = Integer.compare(to.getZ(), from.getZ());
        if (dx == 0 && dz == 0) {
            return;
        }

        float startX = from.getX() + 0.5F;
        float startZ = from.getZ() + 0.5F;
        float endX = to.getX() + 0.5F;
        float endZ = to.getZ() + 0.5F;
        float startY = visualSurfaceTop(level, from) + 0.025F + streamSurfaceRise(from, sourceData);
        // The end rise uses only 65% of the target's water depth, so a route into deeper water
        // leans slightly downward.
        float endY = visualSurfaceTop(level, to) + 0.025F + streamSurfaceRise(to, sourceData) * 0.65F;
        // Only a fall of more than 0.07 counts as a drop; smaller height changes are drawn flat at
        // the start height.
        boolean drop = endY < startY - 0.07F;
        if (!drop) {
            float partialEndX = startX + (endX - startX) * totalProgress;
            float partialEndZ = startZ + (endZ - startZ) * totalProgress;
            renderAxisRibbon(poseStack, consumer, flow, startX, startZ, partialEndX, partialEndZ, startY, width, r, g, b, alpha);
            return;
        }

        // The edge point sits just inside the block border on the travel side, at 0.995 or 0.005.
        float edgeX = dx == 0 ? startX : from.getX() + (dx > 0 ? 0.995F : 0.005F);
        float edgeZ = dz == 0 ? startZ : from.getZ() + (dz > 0 ? 0.995F : 0.005F);
        // The approach runs at double speed and is complete at progress 0.5. The fall starts at
        // 0.34 and is complete near 0.79, and the landing starts at 0.66 and is complete near 1.0.
        // At progress 0.5 the approach is full, the fall is 35% drawn and no landing is shown yet.
        float approachProgress = Math.min(1.0F, totalProgress * 2.0F);
        renderAxisRibbon(poseStack, consumer, flow, startX, startZ, startX + (edgeX - startX) * approachProgress, startZ + (edgeZ - startZ) * approachProgress, startY, width, r, g, b, alpha);
        if (totalProgress > 0.34F) {
            float fallProgress = Math.min(1.0F, (totalProgress - 0.34F) * 2.2F);
            renderEdgeFall(poseStack, consumer, flow, edgeX, edgeZ, dx, dz, startY, endY, width, r, g, b, Math.min(235, alpha + 18), fallProgress);
        }
        if (totalProgress > 0.66F) {
            float landingProgress = Math.min(1.0F, (totalProgress - 0.66F) * 2.95F);
            // The landing ribbon is 16% narrower than the approach.
            renderAxisRibbon(poseStack, consumer, flow, edgeX, edgeZ, edgeX + (endX - edgeX) * landingProgress, edgeZ + (endZ - edgeZ) * landingProgress, endY, width * 0.84F, r, g, b, alpha);
        }
    }

    /**
     * Draws an L-shaped run: along x at startZ, then along z at endX, both scaled by the same
     * progress. A leg shorter than 0.01 is skipped.
     */
    private static void renderOrthogonalRun(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, float startX, float startZ, float endX, float endZ, float y, float width, int r, int g, int b, int alpha, float progress) {
        if (progress <= 0.01F) {
            return;
        }

        if (Math.abs(endX - startX) > 0.01F) {
            float partialEndX = startX + (endX - startX) * Math.min(1.0F, progress);
            renderAxisRibbon(poseStack, consumer, flow, startX, startZ, partialEndX, startZ, y, width, r, g, b, alpha);
        }
        if (Math.abs(endZ - startZ) > 0.01F) {
            float partialEndZ = startZ + (endZ - startZ) * Math.min(1.0F, progress);
            renderAxisRibbon(poseStack, consumer, flow, endX, startZ, endX, partialEndZ, y, width, r, g, b, alpha);
        }
    }

    /**
     * Draws a flat strip along whichever axis changes more, at the fixed start coordinate of the
     * other axis. The strip is cut into pieces of at most one block, and each piece gets the whole
     * sprite.
     */
    private static void renderAxisRibbon(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, float startX, float startZ, float endX, float endZ, float y, float width, int r, int g, int b, int alpha) {
        if (Math.abs(endX - startX) >= Math.abs(endZ - startZ)) {
            float from = Math.min(startX, endX);
            float to = Math.max(startX, endX);
            // From 10.5 to 12.2, this gives pieces 10.5–11.5 and 11.5–12.2. The 0.001 margin keeps
            // float error from adding a sliver piece at the end.
            for (float x = from; x < to - 0.001F; x += 1.0F) {
                float nextX = Math.min(to, x + 1.0F);
                streamQuadFullSprite(poseStack, consumer, flow, x, y, startZ - width, nextX, y, startZ + width, r, g, b, alpha);
            }
        } else {
            float from = Math.min(startZ, endZ);
            float to = Math.max(startZ, endZ);
            for (float z = from; z < to - 0.001F; z += 1.0F) {
                float nextZ = Math.min(to, z + 1.0F);
                streamQuadFullSprite(poseStack, consumer, flow, startX - width, y, z, startX + width, y, nextZ, r, g, b, alpha);
            }
        }
    }

    private static void renderEdgeFall(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, float edgeX, float edgeZ, int dx, int dz, float yStart, float yEnd, float width, int r, int g, int b, int alpha, float fallProgress) {
        if (fallProgress <= 0.05F) {
            return;
        }
        float nudge = 0.018F;
        // The fall's lower edge moves from yStart toward yEnd as fallProgress grows; the nudge
        // pushes the wall 0.018 past the edge in the travel direction.
        float y = yStart + (yEnd - yStart) * Math.min(1.0F, fallProgress);
        if (dx != 0) {
            float x = edgeX + dx * nudge;
            verticalQuad(poseStack, consumer, flow, x, yStart, edgeZ - width, x, y, edgeZ + width, r, g, b, alpha);
        } else {
            float z = edgeZ + dz * nudge;
            verticalQuad(poseStack, consumer, flow, edgeX - width, yStart, z, edgeX + width, y, z, r, g, b, alpha);
        }
    }

    /**
     * Four walls around the basin, inset 0.025 from each border, running from the surface down to
     * just above the floor. They are 35 less opaque than the top, but never below 90.
     */
    private static void renderBasinSurface(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite still, BlockPos pos, float top, float bottom, int r, int g, int b, int alpha) {
        float edge = 0.025F;
        verticalQuad(poseStack, consumer, still, pos.getX() + edge, top, pos.getZ() + edge, pos.getX() + 1.0F - edge, bottom, pos.getZ() + edge, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + 1.0F - edge, top, pos.getZ() + edge, pos.getX() + 1.0F - edge, bottom, pos.getZ() + 1.0F - edge, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + 1.0F - edge, top, pos.getZ() + 1.0F - edge, pos.getX() + edge, bottom, pos.getZ() + 1.0F - edge, r, g, b, Math.max(90, alpha - 35));
        verticalQuad(poseStack, consumer, still, pos.getX() + edge, top, pos.getZ() + 1.0F - edge, pos.getX() + edge, bottom, pos.getZ() + edge, r, g, b, Math.max(90, alpha - 35));
    }

    private static void renderDripSkirts(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite flow, BlockPos pos, WaterData data, int r, int g, int b, int alpha) {
        float top = visualSurfaceTop(Minecraft.getInstance().level, pos) + 0.005F;
        // Skirt height is 0.2 + 0.55 × level, clamped to 0.15..0.85; level 1 gives 0.75 and level
        // 0 gives 0.2.
        float bottom = top - Math.max(0.15F, Math.min(0.85F, 0.2F + data.level * 0.55F));
        float inset = 0.03F;
        verticalQuad(poseStack, consumer, flow, pos.getX() + inset, top, pos.getZ() + inset, pos.getX() + 1.0F - inset, bottom, pos.getZ() + inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + 1.0F - inset, top, pos.getZ() + inset, pos.getX() + 1.0F - inset, bottom, pos.getZ() + 1.0F - inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + 1.0F - inset, top, pos.getZ() + 1.0F - inset, pos.getX() + inset, bottom, pos.getZ() + 1.0F - inset, r, g, b, alpha);
        verticalQuad(poseStack, consumer, flow, pos.getX() + inset, top, pos.getZ() + 1.0F - inset, pos.getX() + inset, bottom, pos.getZ() + inset, r, g, b, alpha);
    }

    /**
     * Stacks coloured markers above the cell: a square for basin or puddle, a stream square with a
     * line to its target, a slope arrow and a faint rain square. It reports which buffers received
     * data so render only submits those.
     */
    private static RenderResult renderDebugCell(PoseStack poseStack, VertexConsumer consumer, VertexConsumer lineConsumer, TextureAtlasSprite sprite, BlockPos pos, WaterData data) {
        boolean drewQuads = false;
        boolean drewLines = false;
        // Markers float just over the top of the block, rising slightly with level, and each later
        // marker sits a little higher than the previous one.
        float top = pos.getY() + 1.075F + data.level * 0.08F;
        if ((data.flags & WaterData.FLAG_BASIN) != 0) {
            debugQuad(poseStack, consumer, sprite, pos, top + 0.018F, 0.020F, 45, 255, 95, 112);
            drewQuads = true;
        } else if ((data.flags & WaterData.FLAG_PUDDLE) != 0) {
            debugQuad(poseStack, consumer, sprite, pos, top, 0.100F, 40, 135, 255, 90);
            drewQuads = true;
        }
        // Colours encode flags: a stream gives blue, a waterfall lowers red and a river feed raises
        // green, otherwise the marker is orange.
        if ((data.flags & WaterData.FLAG_POTENTIAL_STREAM) != 0 && data.debugFlowTarget != Long.MIN_VALUE) {
            BlockPos target = BlockPos.of(data.debugFlowTarget);
            int r = (data.flags & WaterData.FLAG_WATERFALL) != 0 ? 95
                    : (data.flags & WaterData.FLAG_STREAM) != 0 ? 25 : 255;
            int g = (data.flags & WaterData.FLAG_RIVER_FEED) != 0 ? 255
                    : (data.flags & WaterData.FLAG_STREAM) != 0 ? 235 : 205;
            int b = (data.flags & WaterData.FLAG_STREAM) != 0 ? 255 : 20;
            debugQuad(poseStack, consumer, sprite, pos, top + 0.035F, 0.24F, r, g, b, 80);
            drewQuads = true;
            // The line ends 1.12 above the target's own y, so it reaches the target block's marker
            // height.
            line(poseStack, lineConsumer, pos.getX() + 0.5F, top + 0.10F, pos.getZ() + 0.5F, target.getX() + 0.5F, target.getY() + 1.12F, target.getZ() + 0.5F, r, g, b, 230);
            drewLines = true;
        }
        float slopeLength = (float) Math.sqrt(data.microSlopeX * data.microSlopeX + data.microSlopeZ * data.microSlopeZ);
        if (slopeLength > 0.05F) {
            float cx = pos.getX() + 0.5F;
            float cz = pos.getZ() + 0.5F;
            // The arrow grows with corridor strength from 0.35 to at most 0.8 and is multiplied by
            // the raw slope vector, so a steeper slope draws a longer arrow.
            float length = 0.35F + Math.min(0.45F, data.corridorStrength * 0.45F);
            line(poseStack, lineConsumer, cx, top + 0.14F, cz, cx + data.microSlopeX * length, top + 0.14F, cz + data.microSlopeZ * length, 255, 145, 35, 210);
            drewLines = true;
        }
        // A recent-rain marker appears when debugLastRain exceeds 0.002.
        if (data.debugLastRain > 0.002F) {
            debugQuad(poseStack, consumer, sprite, pos, top + 0.055F, 0.380F, 95, 170, 255, 30);
            drewQuads = true;
        }
        return new RenderResult(drewQuads, drewLines);
    }

    private static void debugQuad(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, BlockPos pos, float y, float inset, int r, int g, int b, int a) {
        // A square inset by the same amount from all four sides, so a larger inset gives a smaller
        // marker.
        quadFullSprite(poseStack, consumer, sprite, pos.getX() + inset, y, pos.getZ() + inset, pos.getX() + 1.0F - inset, y, pos.getZ() + 1.0F - inset, r, g, b, a);
    }

    private static void quadFullSprite(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float minX, float y, float minZ, float maxX, float maxY, float maxZ, int r, int g, int b, int a) {
        // Emits a horizontal upward-facing quad that maps the whole sprite, with corners in the
        // order min/min, min/max, max/max, max/min in x/z.
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        vertex(consumer, matrix, minX, y, minZ, r, g, b, a, u0, v0, 0.0F, 1.0F, 0.0F);
        vertex(consumer, matrix, minX, y, maxZ, r, g, b, a, u0, v1, 0.0F, 1.0F, 0.0F);
        vertex(consumer, matrix, maxX, y, maxZ, r, g, b, a, u1, v1, 0.0F, 1.0F, 0.0F);
        vertex(consumer, matrix, maxX, y, minZ, r, g, b, a, u1, v0, 0.0F, 1.0F, 0.0F);
    }

    private static void streamQuadFullSprite(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float minX, float y, float minZ, float maxX, float maxY, float maxZ, int r, int g, int b, int a) {
        // Passes through to quadFullSprite with the same arguments.
        quadFullSprite(poseStack, consumer, sprite, minX, y, minZ, maxX, maxY, maxZ, r, g, b, a);
    }

    // Emits both windings so the quad is visible from either side.
    private static void verticalQuad(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float x0, float y0, float z0, float x1, float y1, float z1, int r, int g, int b, int a) {
        // The normal is the wall's horizontal perpendicular. A wall from x 0 to 1 at constant z
        // gives nx = 0 and nz = −1.
        Matrix4f matrix = poseStack.last().pose();
        float nx = z1 - z0;
        float nz = x0 - x1;
        vertex(consumer, matrix, x0, y0, z0, r, g, b, a, sprite.getU0(), sprite.getV0(), nx, 0.0F, nz);
        vertex(consumer, matrix, x1, y0, z1, r, g, b, a, sprite.getU1(), sprite.getV0(), nx, 0.0F, nz);
        vertex(consumer, matrix, x1, y1, z1, r, g, b, a, sprite.getU1(), sprite.getV1(), nx, 0.0F, nz);
        vertex(consumer, matrix, x0, y1, z0, r, g, b, a, sprite.getU0(), sprite.getV1(), nx, 0.0F, nz);
        // The second four vertices repeat the corners in reverse order with the normal negated.
        vertex(consumer, matrix, x0, y1, z0, r, g, b, a, sprite.getU0(), sprite.getV1(), -nx, 0.0F, -nz);
        vertex(consumer, matrix, x1, y1, z1, r, g, b, a, sprite.getU1(), sprite.getV1(), -nx, 0.0F, -nz);
        vertex(consumer, matrix, x1, y0, z1, r, g, b, a, sprite.getU1(), sprite.getV0(), -nx, 0.0F, -nz);
        vertex(consumer, matrix, x0, y0, z0, r, g, b, a, sprite.getU0(), sprite.getV0(), -nx, 0.0F, -nz);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z, int r, int g, int b, int a, float u, float v, float normalX, float normalY, float normalZ) {
        // Full-bright light makes the water ignore world lighting, so it looks the same by day, at
        // night and in shade.
        consumer.addVertex(matrix, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normalX, normalY, normalZ);
    }

    private static void line(PoseStack poseStack, VertexConsumer consumer, float x0, float y0, float z0, float x1, float y1, float z1, int r, int g, int b, int a) {
        // Both line vertices carry an upward normal transformed by the current pose.
        consumer.addVertex(poseStack.last(), x0, y0, z0).setColor(r, g, b, a).setNormal(poseStack.last(), 0.0F, 1.0F, 0.0F);
        consumer.addVertex(poseStack.last(), x1, y1, z1).setColor(r, g, b, a).setNormal(poseStack.last(), 0.0F, 1.0F, 0.0F);
    }

    private static int waterColor(Level level, BlockPos pos) {
        if (level == null) {
            // The fallback colour is used only when no level is loaded.
            return 0x3f76e4;
        }
        return level.getBiome(pos).value().getWaterColor();
    }

    /**
     * Returns the world height that water rests on. Fluids and blocks without collision count as
     * full blocks, bottom slabs and bottom stairs count as half blocks, and anything else uses the
     * top of its collision shape. A fence whose collision reaches 1.5 gives y + 1.5, and with no
     * level the result is y + 1.
     */
    private static float visualSurfaceTop(Level level, BlockPos pos) {
        if (level == null) {
            return pos.getY() + 1.0F;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return pos.getY() + 1.0F;
        }
        if (state.getBlock() instanceof SlabBlock && state.hasProperty(SlabBlock.TYPE)) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            return type == SlabType.BOTTOM ? pos.getY() + 0.50F : pos.getY() + 1.0F;
        }
        if (state.getBlock() instanceof StairBlock && state.hasProperty(StairBlock.HALF)) {
            Half half = state.getValue(StairBlock.HALF);
            return half == Half.BOTTOM ? pos.getY() + 0.50F : pos.getY() + 1.0F;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return pos.getY() + 1.0F;
        }
        return (float) (pos.getY() + shape.max(Direction.Axis.Y));
    }

    /**
     * True only for a non-air, non-fluid block that has a collision shape, meaning something water
     * can rest on.
     */
    private static boolean canRenderWaterOn(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A cell can show water if it is open-topped fluid, or if it is a solid block whose loaded
     * block above has no fluid, no collision and a view of the sky. Roofed or submerged floors and
     * unloaded chunks return false.
     */
    private static boolean isRenderableWaterOrigin(Level level, BlockPos pos) {
        if (level == null || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return isOpenRenderableWaterTarget(level, pos);
        }
        if (!canRenderWaterOn(level, pos)) {
            return false;
        }
        BlockPos above = pos.above();
        if (!level.hasChunkAt(above)) {
            return false;
        }
        BlockState aboveState = level.getBlockState(above);
        return aboveState.getFluidState().isEmpty()
                && aboveState.getCollisionShape(level, above).isEmpty()
                && level.canSeeSky(above);
    }

    private static boolean isOpenRenderableWaterTarget(Level level, BlockPos pos) {
        // Unlike isRenderableWaterOrigin, this does not check the block above for fluid; it needs
        // only no collision and a view of the sky.
        BlockPos above = pos.above();
        return level.hasChunkAt(above)
                && level.getBlockState(above).getCollisionShape(level, above).isEmpty()
                && level.canSeeSky(above);
    }

    private static float streamSurfaceRise(BlockPos pos, WaterData sourceData) {
        // Uses the cached data at pos when present, taking the larger of its level and inflow, and
        // falls back to the source cell's level. The result is mapped to depth the same way as in
        // renderWaterCell.
        WaterData data = ClientWaterCache.INSTANCE.get(pos.asLong());
        float level = data == null ? sourceData.level : Math.max(data.level, data.debugInflow);
        return Math.min(RainfallConfigManager.get().maxVisualWaterHeight, Math.max(0.0F, level) * RainfallConfigManager.get().maxVisualWaterHeight);
    }

    // Deterministic per-position noise in [-1, 1].
    private static float signedNoise(BlockPos pos, int salt) {
        // The multiplications wrap on int overflow as Java defines, which mixes the bits of each
        // coordinate and the salt.
        int n = pos.getX() * 73428767 ^ pos.getY() * 912271 ^ pos.getZ() * 42317861 ^ salt * 374761393;
        n ^= n >>> 13;
        n *= 1274126177;
        n ^= n >>> 16;
        // The low 16 bits run from 0 to 65535; dividing by 32767.5 gives 0..2, and subtracting 1
        // gives −1..1.
        return ((n & 0xffff) / 32767.5F) - 1.0F;
    }

    private static boolean isRenderableStream(WaterData data) {
        // Streams are never shown while disabled in the config, or when the cell has no target of
        // either kind.
        if (!RainfallConfigManager.get().enableStreams) {
            return false;
        }
        if (data.debugFlowTarget == Long.MIN_VALUE && data.flowTarget == Long.MIN_VALUE) {
            return false;
        }
        if ((data.flags & WaterData.FLAG_STREAM) != 0) {
            return true;
        }
        // Without FLAG_STREAM a stream is shown only once its progress, flux or corridor strength
        // passes a small threshold.
        return data.streamProgress > 0.035F || data.streamFlux > 0.35F || data.corridorStrength > 0.12F;
    }

    private static boolean isConnectedWater(BlockPos pos) {
        // Checks the neighbouring column at the same height and one block above and below, so
        // water across a small step still joins.
        for (int dy = -1; dy <= 1; dy++) {
            WaterData neighbor = ClientWaterCache.INSTANCE.get(pos.offset(0, dy, 0).asLong());
            // Neighbours that are too shallow (below 0.045) or too small (surface area below 0.10)
            // are ignored.
            if (neighbor == null || neighbor.level < 0.045F || neighbor.surfaceArea < 0.10F) {
                continue;
            }
            // A neighbour counts as connected unless it is a pure stream, meaning FLAG_STREAM is
            // set and neither FLAG_PUDDLE nor FLAG_BASIN is.
            boolean neighborStream = (neighbor.flags & WaterData.FLAG_STREAM) != 0
                    && (neighbor.flags & (WaterData.FLAG_PUDDLE | WaterData.FLAG_BASIN)) == 0;
            if (!neighborStream) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNearCamera(BlockPos pos, Vec3 camera) {
        // Measures from the block centre. A block 50 blocks east and 15 above the camera gives
        // 2500 + 225 = 2725, which is more than 2704, so it is culled.
        double dx = pos.getX() + 0.5D - camera.x;
        double dy = pos.getY() + 0.5D - camera.y;
        double dz = pos.getZ() + 0.5D - camera.z;
        return dx * dx + dy * dy + dz * dz <= MAX_RENDER_DISTANCE_SQUARED;
    }

    private static void drawBuiltBuffer(RenderType renderType, BufferBuilder builder, boolean hasVertices) {
        // Skips build entirely when no cell reported geometry; the null check still covers a
        // buffer flagged as used that received no vertex.
        if (!hasVertices) {
            return;
        }
        MeshData mesh = builder.build();
        if (mesh != null) {
            renderType.draw(mesh);
        }
    }

    /**
     * Carries back which of the two buffers a debug pass wrote to, since one method fills both.
     */
    private record RenderResult(boolean quads, boolean lines) {
    }
}
