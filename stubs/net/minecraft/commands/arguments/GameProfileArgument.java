// Stand-in for Minecraft's GameProfileArgument (1.20.1): one player name, resolved through the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;

public class GameProfileArgument implements ArgumentType<String> {
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name)
        throws CommandSyntaxException {
        GameProfile profile = context.getSource().m_81377_().findProfile(context.getArgument(name, String.class));
        if (profile == null) {
            throw new CommandSyntaxException("Unknown player");
        }
        return List.of(profile);
    }

    @Override
    public String parse(StringReader reader) {
        // Reads a single unquoted name. Minecraft's argument also accepts entity selectors, which
        // can match several profiles.
        return reader.readUnquotedString();
    }
}
