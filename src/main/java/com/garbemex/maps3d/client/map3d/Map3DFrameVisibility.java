/*
 * Estimates how many screen pixels one block spans at the frame's distance from the camera, using
 * the window height and the vertical field of view. The frame is hidden when that falls below the
 * threshold. With no world loaded, or at near-zero distance, it is reported as visible.
 */
package com.garbemex.maps3d.client.map3d;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.Vec3;

/** Hides a frame's model when one block would cover fewer than MIN_PROJECTED_PIXELS screen pixels. */
public final class Map3DFrameVisibility {
	private static final double MIN_PROJECTED_PIXELS = 8.0;

	private Map3DFrameVisibility() {
	}

	public static boolean shouldHide(ItemFrame frame) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) return false;
		Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
		double distance = Math.sqrt(frame.m_20275_(camera.f_82479_, camera.f_82480_, camera.f_82481_));
		// This guard keeps the division below away from a near-zero distance.
		if (distance < 0.01) return false;
		double verticalFov = Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_());
		// Example: a height of 1080 with a 70° field of view gives 2·tan 35° ≈ 1.4, so at distance
		// 100 the result is 1080 / 140 ≈ 7.7, which is hidden.
		double pixelsPerBlock = minecraft.m_91268_().m_85442_() / (2.0 * Math.tan(verticalFov * 0.5) * distance);
		return pixelsPerBlock < MIN_PROJECTED_PIXELS;
	}
}
