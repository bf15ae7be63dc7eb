// Stand-in for Minecraft's CommandSourceStack (1.20.1): who runs a command, their permission level and output.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final String name;
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(String name, @Nullable Entity entity, MinecraftServer server, int permissionLevel,
                              Consumer<Component> output) {
        this.name = name;
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public String name() {
        return name;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    @Nullable
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    // A failure reaches the output wrapped in a RED component.
    public void m_81352_(Component message) {
        output.accept(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /**
     * broadcastToOps is ignored, and the message always reaches the output; Minecraft also relays
     * it to operators when that flag is set.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }
}
