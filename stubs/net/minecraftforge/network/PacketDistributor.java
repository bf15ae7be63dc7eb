// Stand-in for Forge's PacketDistributor: picks the player a server-to-client packet goes to.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only PLAYER exists here, while Forge also defines targets such as ALL, SERVER and
     * TRACKING_ENTITY.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> player);

    private final Function<T, ServerPlayer> target;

    private PacketDistributor(Function<T, ServerPlayer> target) {
        this.target = target;
    }

    public PacketTarget with(Supplier<T> value) {
        return new PacketTarget(target.apply(value.get()));
    }

    public static final class PacketTarget {
        private final ServerPlayer player;

        private PacketTarget(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer player() {
            return player;
        }
    }
}
