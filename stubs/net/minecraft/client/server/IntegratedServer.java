// Stand-in for Minecraft's IntegratedServer (1.20.1): the singleplayer server running inside the client's JVM.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDir, Path worldDir) {
        super(serverDir, worldDir);
    }
}
