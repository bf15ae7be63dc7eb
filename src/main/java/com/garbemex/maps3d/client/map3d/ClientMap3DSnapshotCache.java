/*
 * Writes 3D-map snapshots to a per-map folder under the client's game directory, but only in
 * sessions where m_91092_ returns null. The write runs on a background task: it goes to a
 * temporary file first, then is moved over snapshot.bin, atomically where the file system supports
 * it. Each write also removes any model.bin left in the same folder.
 */
package com.garbemex.maps3d.client.map3d;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/** Persists compact map snapshots on the client while connected to a remote server. */
final class ClientMap3DSnapshotCache {
	private static final Logger LOGGER = LogUtils.getLogger();
	/** One daemon thread, so writes share the temporary file one at a time and in the order asked. */
	private static final Executor WRITER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "3D Map snapshot writer");
		thread.setDaemon(true);
		return thread;
	});

	private ClientMap3DSnapshotCache() {
	}

	static void persist(int mapId, byte[] snapshot) {
		if (Minecraft.m_91087_().m_91092_() != null)
			return;
		// The copy keeps later changes to the caller's array from reaching the bytes the async
		// task writes.
		byte[] copy = snapshot.clone();
		// Errors never reach the caller; write logs them itself.
		CompletableFuture.runAsync(() -> write(mapId, copy), WRITER);
	}

	static void deleteLegacyModel(int mapId) {
		try {
			Files.deleteIfExists(directory(mapId).resolve("model.bin"));
		} catch (IOException exception) {
			LOGGER.debug("Could not delete obsolete 3D-map GPU cache {}", mapId);
		}
	}

	private static void write(int mapId, byte[] snapshot) {
		Path directory = directory(mapId);
		Path file = directory.resolve("snapshot.bin");
		Path temporary = directory.resolve("snapshot.bin.tmp");
		try {
			Files.createDirectories(directory);
			Files.deleteIfExists(directory.resolve("model.bin"));
			Files.write(temporary, snapshot);
			try {
				// If the file system refuses an atomic move, the fallback below still replaces the
				// file, just without the atomic guarantee.
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException exception) {
			LOGGER.warn("Could not persist compact client 3D-map snapshot {}", mapId, exception);
		}
	}

	private static Path directory(int mapId) {
		return Minecraft.m_91087_().f_91069_.toPath()
				.resolve("3d_maps_client_cache")
				.resolve("3d_maps")
				.resolve("map_" + mapId);
	}
}
