/*
 * Replaces the normal rendering of an initialized 3D map held in a 3D-map item frame. It draws a
 * background quad, then the map's mesh at a mip level chosen from the grid size, then player
 * heads. Frames too far away to see are cancelled outright. Frames whose snapshot or mesh is not
 * ready fall through to the default rendering, after first being reported visible to
 * ClientMap3DState. The pose transforms scale the model so its width in blocks fits one unit,
 * centred in the frame.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.Maps3D;
import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws initialized 3D maps inside 3D-map item frames as their meshed model on a map background.
 */
@Mod.EventBusSubscriber(modid = Maps3D.MOD_ID, value = Dist.CLIENT)
public final class Map3DFrameRenderer {
	private static final RenderType MAP_BACKGROUND = RenderType.m_110497_(
			new ResourceLocation("textures/map/map_background.png"));

	private Map3DFrameRenderer() {
	}

	@SubscribeEvent
	public static void onRenderItemInFrame(RenderItemInFrameEvent event) {
		ItemStack stack = event.getItemStack();
		if (!(event.getItemFrameEntity() instanceof Map3DItemFrameEntity)
				|| !(stack.m_41720_() instanceof Map3DItem))
			return;
		if (!Map3DItem.isInitialized(stack))
			return;
		if (Map3DFrameVisibility.shouldHide(event.getItemFrameEntity())) {
			event.setCanceled(true);
			return;
		}

		int mapId = Map3DItem.getMapId(stack);
		// Report the frame as visible; skip rendering when the state rejects it.
		if (!ClientMap3DState.markFrameVisible(mapId))
			return;
		ClientMap3DState.MapSnapshot snapshot = ClientMap3DState.getReady(mapId);
		if (snapshot == null || !ClientMap3DMeshes.isReady(mapId))
			return;

		// The event is cancelled only once the snapshot and mesh are both ready, so the vanilla
		// item drawing is suppressed only when a replacement will be drawn.
		event.setCanceled(true);
		PoseStack pose = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();
		ItemFrame frame = event.getItemFrameEntity();

		// Undo the frame's 45° steps already applied, use the map's 90° steps instead and flip by 180°.
		int rotation = frame.m_31823_();
		// Example: rotation 5 gives 225° already applied and (5 % 4) * 90 = 90°, so the net turn
		// is 90 - 225 + 180 = 45°.
		float alreadyApplied = rotation * 45.0f;
		float vanillaMapRotation = (rotation % 4) * 90.0f;
		int width = snapshot.widthBlocks();

		// The push here is paired with the pop at the end so these transforms don't leak into
		// later renders.
		pose.m_85836_();
		pose.m_252781_(Axis.f_252403_.m_252977_(vanillaMapRotation - alreadyApplied + 180.0f));
		pose.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
		// Scaling by 1/width makes a model that is width blocks across span one unit; with width
		// 64, each block is 1/64.
		pose.m_85841_(1.0f / width, 1.0f / width, 1.0f / width);
		// Applied after the scale, so the offset is in blocks; -width/2 centres the model on the
		// origin.
		pose.m_252880_(-width / 2.0f, 0.0f, -width / 2.0f);
		renderFullBackground(pose, buffers, width);
		ClientMap3DMeshes.renderWithMip(mapId, pose, mipLevelForGrid(snapshot.areaChunks()));
		Map3DPlayerHeadRenderer.render(pose, buffers, snapshot);
		pose.m_85849_();
	}

	/** Picks a mip level from the grid size in chunks; larger grids use coarser levels. */
	private static int mipLevelForGrid(int areaChunks) {
		// Never returns 0. For example, 8 chunks gives level 2 and 16 chunks gives level 4.
		if (areaChunks <= 6)
			return 1;
		if (areaChunks <= 10)
			return 2;
		if (areaChunks <= 14)
			return 3;
		return 4;
	}

	private static void renderFullBackground(PoseStack pose, MultiBufferSource buffers, int width) {
		VertexConsumer consumer = buffers.m_6299_(MAP_BACKGROUND);
		Matrix4f matrix = pose.m_85850_().m_252922_();
		// The quad sits just below the mesh's base plane. Its UVs map the whole background texture
		// onto the width × width square.
		float y = -0.08f;
		consumer.m_252986_(matrix, 0.0f, y, width).m_6122_(255, 255, 255, 255)
				.m_7421_(0.0f, 1.0f).m_85969_(15728880).m_5752_();
		consumer.m_252986_(matrix, width, y, width).m_6122_(255, 255, 255, 255)
				.m_7421_(1.0f, 1.0f).m_85969_(15728880).m_5752_();
		consumer.m_252986_(matrix, width, y, 0.0f).m_6122_(255, 255, 255, 255)
				.m_7421_(1.0f, 0.0f).m_85969_(15728880).m_5752_();
		consumer.m_252986_(matrix, 0.0f, y, 0.0f).m_6122_(255, 255, 255, 255)
				.m_7421_(0.0f, 0.0f).m_85969_(15728880).m_5752_();
	}
}
