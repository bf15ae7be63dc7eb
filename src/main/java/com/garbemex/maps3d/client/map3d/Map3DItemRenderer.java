/*
 * Replaces the first-person hand rendering while a Map3DItem is held, drawing either a
 * vanilla-style blank map or a flat 3D terrain map with the player's hands beside it. onRenderHand
 * picks the path from the item's state and from the loading state in ClientMap3DState. Both paths
 * apply the same swing, equip and pitch-tilt steps to the event's pose, draw the hands, then scale
 * into map space. The terrain path lays a background quad and flushes it, has ClientMap3DMeshes
 * draw the meshes for the snapshot's map id, and adds a marker for the local player last.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.Maps3D;
import com.garbemex.maps3d.items.Map3DItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(
        modid = Maps3D.MOD_ID,
        value = Dist.CLIENT)
public final class Map3DItemRenderer {

    private static final ResourceLocation MAP_BACKGROUND_TEXTURE =
            new ResourceLocation("textures/map/map_background.png");
    private static final ResourceLocation MAP_ICONS_TEXTURE =
            new ResourceLocation("textures/map/map_icons.png");
    /**
     * Render types are built once from the two textures and reused every frame; MAP_BACKGROUND
     * serves both the upright blank sheet and the flat terrain underlay.
     */
    private static final RenderType MAP_BACKGROUND =
            RenderType.m_110497_(MAP_BACKGROUND_TEXTURE);
    private static final RenderType MAP_ICONS =
            RenderType.m_110497_(MAP_ICONS_TEXTURE);

    private Map3DItemRenderer() {
    }

    /**
     * The event is cancelled for both hands as soon as the stack from m_21205_ holds a Map3DItem,
     * so the off-hand is hidden and only the main-hand call draws. A loading blank map, a loading
     * map id or an id with no ready snapshot leaves the hand area empty for that frame rather than
     * falling back to vanilla drawing.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        ItemStack mapStack = minecraft.f_91074_.m_21205_();
        if (!(mapStack.m_41720_() instanceof Map3DItem)) {
            return;
        }

        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!Map3DItem.isInitialized(mapStack)) {
            if (ClientMap3DState.isBlankLoading()) {
                return;
            }

            renderVanillaBlankMap(event);
            return;
        }

        int mapId = Map3DItem.getMapId(mapStack);
        if (ClientMap3DState.isLoading(mapId)) {
            return;
        }

        ClientMap3DState.MapSnapshot snapshot = ClientMap3DState.getReady(mapId);
        if (snapshot == null) {
            return;
        }

        renderTerrain(event, snapshot);
    }

    private static void renderVanillaBlankMap(RenderHandEvent event) {
        PoseStack pose = event.getPoseStack();
        // The same three swing values are recomputed in renderTerrain, so both map styles move
        // identically during a swing.
        float swingRoot =
                Mth.m_14116_(event.getSwingProgress());
        float swingY =
                -0.2F * Mth.m_14031_(
                        event.getSwingProgress() * (float) Math.PI);
        float swingZ =
                -0.4F * Mth.m_14031_(swingRoot * (float) Math.PI);

        pose.m_85836_();
        pose.m_252880_(0.0F, -swingY / 2.0F, swingZ);
        float tilt =
                calculateMapTilt(event.getInterpolatedPitch());
        // Equip progress lowers the map by 1.2 per unit and tilt by up to 0.5; at equip 0 and tilt
        // 1 the Y offset is 0.04 - 0.5 = -0.46.
        pose.m_252880_(
                0.0F,
                0.04F + event.getEquipProgress() * -1.2F + tilt * -0.5F,
                -0.72F
        );
        pose.m_252781_(
                Axis.f_252529_.m_252977_(tilt * -85.0F)
        );
        // Hands are drawn after the tilt but before the swing rotation and the 2x scale, so they
        // follow the pitch but do not grow with the map.
        renderHandsAtCurrentPose(pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.m_252781_(
                Axis.f_252529_.m_252977_(
                        Mth.m_14031_(swingRoot * (float) Math.PI) * 20.0F));
        pose.m_85841_(2.0F, 2.0F, 2.0F);
        renderVanillaMapBackground(pose, event.getMultiBufferSource());
        pose.m_85849_();
    }

    /**
     * The linear term 1.1 - pitch/45 is limited to 0..1, passed to m_14089_ after multiplying by
     * π, then mapped by -x·0.5 + 0.5. Pitch 0 gives 1.1, limited to 1; pitch 45 gives 0.1; any
     * pitch of 49.5 or more gives 0.
     */
    private static float calculateMapTilt(float pitch) {
        float value = 1.0F - pitch / 45.0F + 0.1F;
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return -Mth.m_14089_(value * (float) Math.PI) * 0.5F + 0.5F;
    }

    /**
     * Both arms share one 90-degree rotation, so each arm's own offsets are relative to that turn;
     * nothing is drawn without a player or when m_20145_ is true for it.
     */
    private static void renderHandsAtCurrentPose(PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20145_()) {
            return;
        }

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        renderMapHand(pose, buffers, light, HumanoidArm.RIGHT);
        renderMapHand(pose, buffers, light, HumanoidArm.LEFT);
        pose.m_85849_();
    }

    /**
     * side is +1 for the right arm and -1 for the left, mirroring both the third rotation and the
     * 0.3 sideways offset so the hands sit symmetrically. The player's texture from m_108560_ is
     * bound to slot 0 before the renderer is called.
     */
    private static void renderMapHand(PoseStack pose, MultiBufferSource buffers, int light, HumanoidArm arm) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        RenderSystem.setShaderTexture(0, player.m_108560_());
        PlayerRenderer renderer =
                (PlayerRenderer) minecraft.m_91290_().m_114382_(player);
        pose.m_85836_();
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        pose.m_252781_(
                Axis.f_252436_.m_252977_(92.0F));
        pose.m_252781_(
                Axis.f_252529_.m_252977_(45.0F));
        pose.m_252781_(
                Axis.f_252403_.m_252977_(side * -41.0F));
        pose.m_252880_(
                side * 0.3F,
                -1.1F,
                0.45F
        );

        if (arm == HumanoidArm.RIGHT) {
            renderer.m_117770_(pose, buffers, light, player);
        } else {
            renderer.m_117813_(pose, buffers, light, player);
        }

        pose.m_85849_();
    }

    /**
     * The -0.5 shift centres a unit square, and the 1/128 scale lets the quad be written in
     * 128-unit map coordinates. The quad spans -7 to 135, a 7-unit margin around 0..128; its 142
     * units become about 1.11 after 1/128, about 0.42 after 0.38 and about 0.84 after the caller's
     * 2x scale.
     */
    private static void renderVanillaMapBackground(PoseStack pose, MultiBufferSource buffers) {
        pose.m_85836_();
        pose.m_252781_(
                Axis.f_252436_.m_252977_(180.0F));
        pose.m_252781_(
                Axis.f_252403_.m_252977_(180.0F));
        pose.m_85841_(0.38F, 0.38F, 0.38F);
        pose.m_252880_(-0.5F, -0.5F, 0.0F);
        pose.m_85841_(0.0078125F, 0.0078125F, 0.0078125F);
        VertexConsumer consumer = buffers.m_6299_(MAP_BACKGROUND);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        addTexturedQuad(
                consumer, matrix, -7.0F, -7.0F, 135.0F, 135.0F, 0.0F, 15728880);
        pose.m_85849_();
    }

    /**
     * Follows the same swing, equip and tilt steps as renderVanillaBlankMap but starts 0.08 higher
     * (0.12 instead of 0.04). It then adds a 90-degree turn about the tilt axis so quads built in
     * the XZ plane take the place of the upright sheet. Background, meshes and marker all share
     * the resulting block-space pose.
     */
    private static void renderTerrain(RenderHandEvent event, ClientMap3DState.MapSnapshot snapshot) {
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int width = snapshot.widthBlocks();
        pose.m_85836_();

        float swingRoot = Mth.m_14116_(event.getSwingProgress());
        float swingY =
                -0.2F * Mth.m_14031_(event.getSwingProgress() * (float) Math.PI);
        float swingZ =
                -0.4F * Mth.m_14031_(swingRoot * (float) Math.PI);

        pose.m_252880_(
                0.0F, -swingY / 2.0F, swingZ);
        float tilt =
                calculateMapTilt(event.getInterpolatedPitch());
        pose.m_252880_(0.0F, 0.12F + event.getEquipProgress() * -1.2F + tilt * -0.5F, -0.72F);

        pose.m_252781_(
                Axis.f_252529_.m_252977_(tilt * -85.0F));
        renderHandsAtCurrentPose(pose, buffers, event.getPackedLight());
        pose.m_252781_(
                Axis.f_252529_.m_252977_(
                        Mth.m_14031_(swingRoot * (float) Math.PI) * 20.0F));

        float handToVanilla = 2.0F;
        pose.m_85841_(
                handToVanilla, handToVanilla, handToVanilla);
        pose.m_252781_(
                Axis.f_252529_.m_252977_(90.0F));

        // Every width fills the same span, because width × 0.006 × 64 / width is always 0.384
        // units; width 64 gives 0.006 per block and width 128 gives 0.003.
        float vanillaUnitsPerBlock = 0.006F * (64.0F / width);
        pose.m_85841_(vanillaUnitsPerBlock, vanillaUnitsPerBlock,
                vanillaUnitsPerBlock);
        // This centres the map on the pose origin: for width 128, local blocks 0..128 shift by -64
        // on both X and Z.
        pose.m_252880_(-width / 2.0F, 0.0F, -width / 2.0F);
        renderHorizontalMapBackground(pose, buffers, width);
        // Draw the queued background now so it lies beneath the terrain meshes.
        if (buffers instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        }
        ClientMap3DMeshes.render(snapshot.mapId(), pose);
        renderPlayerMarker(pose, buffers, snapshot);
        pose.m_85849_();
    }

    /**
     * The quad lies in the XZ plane and covers the map plus a 2.5-block border on every side. It
     * sits 0.08 below local Y 0, so terrain at that level covers it. For width 128 it spans -2.5
     * to 130.5 on both axes, with the texture stretched once across it.
     */
    private static void renderHorizontalMapBackground(PoseStack pose, MultiBufferSource buffers, int width) {
        VertexConsumer consumer = buffers.m_6299_(MAP_BACKGROUND);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float border = 2.5F;
        float min = -border;
        float max = width + border;
        float y = -0.08F;
        consumer.m_252986_(matrix, min, y, max)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(0.0F, 1.0F)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_252986_(matrix, max, y, max)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(1.0F, 1.0F)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_252986_(matrix, max, y, min)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(1.0F, 0.0F)
                .m_85969_(15728880)
                .m_5752_();
        consumer.m_252986_(matrix, min, y, min)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(0.0F, 0.0F)
                .m_85969_(15728880)
                .m_5752_();
    }

    /**
     * The marker is drawn only when the level's dimension id equals the snapshot's and the
     * player's offset from startX/startZ lies in [0, width) on both axes, so the far edge itself
     * is excluded. Height is 1.8 above the player relative to baseY, limited to 0.2..height+2:
     * with baseY 60 and height 40, Y 70 gives 11.8 and Y 200 gives 42.
     */
    private static void renderPlayerMarker(PoseStack pose, MultiBufferSource buffers, ClientMap3DState.MapSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null ||
                !minecraft.f_91073_.m_46472_().m_135782_().equals(snapshot.dimension())) {
            return;
        }

        double localX = minecraft.f_91074_.m_20185_() - snapshot.startX();
        double localZ = minecraft.f_91074_.m_20189_() - snapshot.startZ();
        if (localX < 0.0
                || localZ < 0.0
                || localX >= snapshot.widthBlocks()
                || localZ >= snapshot.widthBlocks()
        ) {
            return;
        }

        double localY = Mth.m_14008_(minecraft.f_91074_.m_20186_() - snapshot.baseY() + 1.8, 0.2, snapshot.height() + 2.0);
        pose.m_85836_();
        pose.m_85837_(localX, localY, localZ);
        pose.m_252781_(Axis.f_252436_.m_252977_(-minecraft.f_91074_.m_146908_()));
        // The quad is 2.4 blocks across (±1.2) and samples only the first 0.0625 by 0.0625 cell of
        // the icon texture.
        float size = 1.2F;
        float icon = 0.0625F;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = buffers.m_6299_(MAP_ICONS);
        consumer.m_252986_(matrix, -size, 0.0F, size).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, size, 0.0F, size).m_6122_(255, 255, 255, 255).m_7421_(icon, 0.0F).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, size, 0.0F, -size).m_6122_(255, 255, 255, 255).m_7421_(icon, icon).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, -size, 0.0F, -size).m_6122_(255, 255, 255, 255).m_7421_(0.0F, icon).m_85969_(15728880).m_5752_();
        pose.m_85849_();
    }

    /**
     * Vertices go (minX,maxY), (maxX,maxY), (maxX,minY), (minX,minY) at depth z, with V = 1 on the
     * maxY edge, full white colour and the given light.
     */
    private static void addTexturedQuad(VertexConsumer consumer, Matrix4f matrix, float minX, float minY, float maxX, float maxY, float z, int light) {
        consumer.m_252986_(matrix, minX, maxY, z).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, maxX, maxY, z).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, maxX, minY, z).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, minX, minY, z).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
    }
}
