/*
 * Hooks the post-render of the experience-bar overlay and draws ClientMap3DState's HUD status
 * centred horizontally, 59 pixels above the bottom of the screen. Nothing is drawn without a
 * player, when the checked options flag is set, or when the status is null.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.Maps3D;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the 3D-map generation status above the experience bar while one is available. */
@Mod.EventBusSubscriber(modid = Maps3D.MOD_ID, value = Dist.CLIENT)
public final class Map3DGenerationOverlay {
	private Map3DGenerationOverlay() {
	}

	@SubscribeEvent
	public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
		// Reacting to this one overlay draws the text once per frame, after the experience bar.
		if (!event.getOverlay().id().equals(VanillaGuiOverlay.EXPERIENCE_BAR.id()))
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_)
			return;

		int screenWidth = minecraft.m_91268_().m_85445_();
		int screenHeight = minecraft.m_91268_().m_85446_();
		Component label = ClientMap3DState.hudStatus();
		// A null status means no generation is being reported.
		if (label == null)
			return;
		event.getGuiGraphics().m_280653_(minecraft.f_91062_, label,
				screenWidth / 2, screenHeight - 59, 0xFFFFFF);
	}
}
