// Stand-in for Minecraft's ServerPlayer (1.20.1): a player on the server, local (with the client) or server-only.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import standin.Host;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final boolean local;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, boolean local) {
        super(level, profile);
        this.f_8924_ = server;
        this.local = local;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public boolean hasClient() {
        return local;
    }

    /**
     * This prints to the host console, whereas Minecraft's sendSystemMessage sends a chat packet
     * over the player's connection.
     */
    public void m_213846_(Component message) {
        Host.print(chatPrefix() + message.getString());
    }

    @Override
    protected String chatPrefix() {
        return local ? "[chat] " : "[chat " + m_36316_().getName() + "] ";
    }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_.opLevel(m_20148_()) >= level;
    }

    // Failures (red) print as "[error] ...", the rest as chat.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(m_36316_().getName(), this, f_8924_, f_8924_.opLevel(m_20148_()), message -> {
            if (message instanceof MutableComponent m && m.color() == ChatFormatting.RED) {
                Host.print((local ? "[error] " : "[error " + m_36316_().getName() + "] ") + message.getString());
            } else {
                m_213846_(message);
            }
        });
    }
}
