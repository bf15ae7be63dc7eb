/*
 * Keeps the client's choices for generating a 3D map. The dynamic flag lives in a static field
 * that is loaded once from a text file when the class initializes and rewritten on every change.
 * Grid size, capture height, baseline and start position are read from and written back to
 * Map3DConfig's static fields. generate normalizes the baseline, stores every value as the new
 * default, marks the client map state as loading, then sends one packet with the settings plus the
 * current dynamic flag.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.map3d.Map3DConfig;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DSettingsC2SPacket;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

/** Client-local preferences for the dedicated 3D-map item. */
public final class ClientMap3DSettings {
	private static final int GENERATION_SPEED = 4;
	private static final Path PREFERENCES = Minecraft.m_91087_().f_91069_.toPath()
			.resolve("config/maps3d-dynamic.txt");
	/**
	 * Must stay declared after PREFERENCES: static initializers run in order, and
	 * readDynamicDefault reads that path.
	 */
	private static boolean dynamic = readDynamicDefault();

	private ClientMap3DSettings() {
	}

	/** Whether the next generated 3D map is requested as dynamic. */
	public static boolean dynamic() {
		return dynamic;
	}

	private static boolean readDynamicDefault() {
		try {
			// A missing file gives false. The content is trimmed, so "true" followed by a newline
			// still counts; any text other than a case-insensitive "true" gives false.
			return Files.isRegularFile(PREFERENCES)
					&& Boolean.parseBoolean(Files.readString(PREFERENCES).trim());
		} catch (IOException exception) {
			LogUtils.getLogger().warn("Could not read 3D map mode preference", exception);
			return false;
		}
	}

	/** Persists a dynamic-mode selection in the client's `config/maps3d-dynamic.txt` file. */
	public static void setDynamic(boolean value) {
		dynamic = value;
		// A write failure is only logged, so the new value still applies for this session but
		// reverts on the next launch.
		try {
			Files.createDirectories(PREFERENCES.getParent());
			Files.writeString(PREFERENCES, Boolean.toString(value));
		} catch (IOException exception) {
			LogUtils.getLogger().warn("Could not save 3D map mode preference", exception);
		}
	}

	public static int gridChunks() {
		return Map3DConfig.gridChunks;
	}

	public static int captureHeight() {
		return Map3DConfig.captureHeight;
	}

	/** Blank means no fixed baseline. */
	public static String fixedBaselineText() {
		return Map3DConfig.fixedBaseline;
	}

	public static int generationSpeed() {
		return GENERATION_SPEED;
	}

	public static boolean positioned() {
		return Map3DConfig.positioned;
	}

	public static int startX() {
		return Map3DConfig.startX;
	}

	public static int startZ() {
		return Map3DConfig.startZ;
	}

	/** Marks the map as loading, sends the settings to the server and remembers them as defaults. */
	public static void generate(InteractionHand hand, int gridChunks, int captureHeight,
			String baselineValue, boolean positioned, int startX, int startZ) {
		String baselineText = normalizeBaseline(baselineValue);
		saveDefaults(gridChunks, captureHeight, baselineText, positioned, startX, startZ);
		boolean fixed = !baselineText.isEmpty();
		// normalizeBaseline returns either "" or a canonical integer string, so this parse cannot
		// throw. With an empty value, fixed is false and a baseline of 0 is sent.
		int baseline = fixed ? Integer.parseInt(baselineText) : 0;
		ClientMap3DState.markLoading();
		ModNetwork.sendToServer(new Map3DSettingsC2SPacket(hand, gridChunks, captureHeight, fixed,
				baseline, positioned, startX, startZ, dynamic));
	}

	public static void saveDefaults(int gridChunks, int captureHeight, String baselineValue,
			boolean positioned, int startX, int startZ) {
		Map3DConfig.gridChunks = gridChunks;
		Map3DConfig.captureHeight = captureHeight;
		Map3DConfig.fixedBaseline = normalizeBaseline(baselineValue);
		Map3DConfig.positioned = positioned;
		Map3DConfig.startX = startX;
		Map3DConfig.startZ = startZ;
	}

	/**
	 * Trims and re-renders the value so the stored text is canonical. For example " 064 " becomes
	 * "64", while "abc" or "99999999999" (outside the int range) becomes "", meaning no fixed
	 * baseline.
	 */
	public static String normalizeBaseline(String value) {
		if (value == null || value.isBlank())
			return "";
		try {
			return Integer.toString(Integer.parseInt(value.trim()));
		} catch (NumberFormatException ignored) {
			return "";
		}
	}
}
