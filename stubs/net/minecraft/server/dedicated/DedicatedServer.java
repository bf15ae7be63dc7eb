// Stand-in for Minecraft's DedicatedServer (1.20.1): the multiplayer server; the stand-in's client joins it as a
// remote server, and no player is an operator until made one.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path serverDir, Path worldDir) {
        super(serverDir, worldDir);
    }

    @Override
    public boolean m_6982_() {
        return true;
    }
}
