// Stand-in for Forge's NetworkRegistry: creates the mod's channels and keeps them for the start-up line.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptor, Predicate<String> serverAcceptor) {
        for (SimpleChannel channel : CHANNELS) {
            if (channel.name().equals(name)) {
                throw new IllegalArgumentException("channel " + name + " exists already");
            }
        }
        SimpleChannel channel = new SimpleChannel(name, version, clientAcceptor, serverAcceptor);
        CHANNELS.add(channel);
        return channel;
    }

    /**
     * Forge has no counterpart to channels(). It returns an unmodifiable snapshot of the channels
     * created so far.
     */
    public static synchronized List<SimpleChannel> channels() {
        return List.copyOf(CHANNELS);
    }
}
