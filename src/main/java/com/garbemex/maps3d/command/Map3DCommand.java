/*
 * Builds the server-side "3d_map" command tree and implements each subcommand on top of
 * Map3DService, Map3DPermissions, Map3DBatchGeneration and ModNetwork. register wires literals and
 * typed argument nodes to the static handlers, and the requires predicates built from canUse,
 * canUseCheats and canManagePermissions decide which branches a source can run. help repeats those
 * same predicate checks so it lists only lines the caller can run. Handlers read their arguments
 * back by the names given at registration, and each returns an int count that Brigadier passes on
 * as the command result.
 */
package com.garbemex.maps3d.command;

import com.garbemex.maps3d.map3d.Map3DBatchGeneration;
import com.garbemex.maps3d.map3d.Map3DConfig;
import com.garbemex.maps3d.map3d.Map3DPermissions;
import com.garbemex.maps3d.map3d.Map3DSavedData;
import com.garbemex.maps3d.map3d.Map3DService;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DCacheLimitS2CPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Map3DCommand {
    /**
     * Cap on how many maps one list call prints; a longer list also gets a summary line naming
     * this cap and the full total.
     */
    private static final int LIST_LIMIT = 10;
    private Map3DCommand() {}

    /**
     * Argument names such as "num", "id" and "player" are the keys the handlers later read from
     * the context, so renaming one here means renaming it in the matching handler too. "limit set"
     * accepts 1 to 1000, and the "id" arguments reject negative numbers before any handler runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("3d_map")
                .then(
                    generateCommand()
                )
                .then(
                    Commands.m_82127_("help")
                        .executes(Map3DCommand::help)
                )
                .then(
                    Commands.m_82127_("limit")
                        .then(
                            Commands.m_82127_("get")
                                .executes(Map3DCommand::getLimit)
                        )
                        .then(
                            Commands.m_82127_("set")
                                .then(
                                    Commands.m_82129_("num", IntegerArgumentType.integer(1, 1_000))
                                        .executes(Map3DCommand::setLimit)
                                )
                        )
                )
                .then(
                    Commands.m_82127_("list")
                        .requires(Map3DCommand::canUse)
                        .executes(Map3DCommand::list)
                )
                .then(
                    Commands.m_82127_("get")
                        .requires(Map3DCommand::canUseCheats)
                        .then(
                            Commands.m_82129_("id", IntegerArgumentType.integer(0))
                                .executes(Map3DCommand::get)
                        )
                )
                .then(
                    Commands.m_82127_("remove")
                        .requires(Map3DCommand::canUse)
                        .then(
                            Commands.m_82127_("all")
                                .executes(Map3DCommand::removeAll)
                        )
                        .then(
                            Commands.m_82129_("id", IntegerArgumentType.integer(0))
                                .executes(Map3DCommand::remove)
                        )
                )
                .then(
                    Commands.m_82127_("allow")
                        .requires(Map3DCommand::canManagePermissions)
                        .then(
                            Commands.m_82127_("all")
                                .executes(Map3DCommand::allowAll)
                        )
                        .then(
                            Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(Map3DCommand::allow)
                        )
                )
                .then(
                    Commands.m_82127_("disallow")
                        .requires(Map3DCommand::canManagePermissions)
                        .then(
                            Commands.m_82127_("all")
                                .executes(Map3DCommand::disallowAll)
                        )
                        .then(
                            Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(Map3DCommand::disallow)
                        )
                )
        );
    }

    /**
     * Builds the "generate" branch: five coordinate arguments x1, z1, x2, z2 and y, then chunks,
     * then a static or dynamic literal, then a maps2d boolean. The whole branch is visible only
     * while Map3DConfig.DEBUG is set and canUse passes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> generateCommand() {
        // Chunks is limited to 4..16. The suggestions from GRID_OPTIONS are hints only, so any
        // integer in that range is still accepted even if it is not one of the options.
        var chunks = Commands.m_82129_("chunks", IntegerArgumentType.integer(4, 16))
            .suggests((context, builder) -> {
                for (int size : Map3DConfig.GRID_OPTIONS) {
                    builder.suggest(size);
                }

                return builder.buildFuture();
            });

        // The mode branches must be attached to chunks before chunks is added below, because
        // Brigadier's then(builder) builds the child node at the moment it is attached. Both modes
        // run the same handler; the loop variable is captured per branch, so "dynamic" passes true
        // and "static" passes false.
        for (String mode : List.of("static", "dynamic")) {
            chunks.then(
                Commands.m_82127_(mode)
                    .then(
                        Commands.m_82129_("maps2d", BoolArgumentType.bool())
                            .executes(context -> Map3DBatchGeneration.start(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "x1"),
                                IntegerArgumentType.getInteger(context, "z1"),
                                IntegerArgumentType.getInteger(context, "x2"),
                                IntegerArgumentType.getInteger(context, "z2"),
                                IntegerArgumentType.getInteger(context, "y"),
                                IntegerArgumentType.getInteger(context, "chunks"),
                                mode.equals("dynamic"),
                                BoolArgumentType.getBool(context, "maps2d")
                            ))
                    )
            );
        }

        // Coordinate arguments are bounded to plus or minus 29999744, while y has no bounds. The
        // handler reads all five values by name, so these names must match the getInteger keys
        // used above.
        return Commands.m_82127_("generate")
            .requires(source -> Map3DConfig.DEBUG && canUse(source))
            .then(
                Commands.m_82129_("x1", IntegerArgumentType.integer(-29999744, 29999744))
                    .then(
                        Commands.m_82129_("z1", IntegerArgumentType.integer(-29999744, 29999744))
                            .then(
                                Commands.m_82129_("x2", IntegerArgumentType.integer(-29999744, 29999744))
                                    .then(
                                        Commands.m_82129_("z2", IntegerArgumentType.integer(-29999744, 29999744))
                                            .then(
                                                Commands.m_82129_("y", IntegerArgumentType.integer())
                                                    .then(chunks)
                                            )
                                    )
                            )
                    )
            );
    }

    /**
     * canUse passes either when m_6761_(2) holds for the source, or when the source's entity is a
     * ServerPlayer for whom the server's m_7779_ check on m_36316_() succeeds. A source with no
     * ServerPlayer entity can pass only through the first check.
     */
    private static boolean canUse(CommandSourceStack source) {
        if (source.m_6761_(2)) {
            return true;
        }

        return source.m_81373_() instanceof ServerPlayer player
            && source.m_81377_().m_7779_(player.m_36316_());
    }

    /**
     * Guards "get", which creates a map item out of nothing; it uses only the m_6761_(2) check,
     * without the player branch that canUse adds.
     */
    private static boolean canUseCheats(CommandSourceStack source) {
        return source.m_6761_(2);
    }

    /**
     * Requires one of the two server-wide conditions m_6982_() or m_6992_() in addition to canUse,
     * so this predicate is never looser than canUse.
     */
    private static boolean canManagePermissions(CommandSourceStack source) {
        return (source.m_81377_().m_6982_() || source.m_81377_().m_6992_()) && canUse(source);
    }

    /**
     * Returns the number of lines it sent, not counting the header. For example, a source that
     * passes canUse but neither canUseCheats nor canManagePermissions, with DEBUG off, gets 3 + 3
     * = 6 lines. The checks here must stay in step with the requires predicates in register, or
     * help will show commands the caller cannot run.
     */
    private static int help(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237115_("command.maps3d.help.header").m_130940_(ChatFormatting.GREEN), false);
        int count = 0;
        sendHelpLine(source, "3d_map help", "command.maps3d.help.help");
        count++;
        sendHelpLine(source, "3d_map limit get", "command.maps3d.help.limit_get");
        count++;
        sendHelpLine(source, "3d_map limit set <num>", "command.maps3d.help.limit_set");
        count++;

        if (Map3DConfig.DEBUG && canUse(source)) {
            sendHelpLine(source, "3d_map generate <x1> <z1> <x2> <z2> <y> <chunks> <static|dynamic> <maps2d>", "command.maps3d.help.generate");
            count++;
        }

        if (canUse(source)) {
            sendHelpLine(source, "3d_map list", "command.maps3d.help.list");
            count++;

            if (canUseCheats(source)) {
                sendHelpLine(source, "3d_map get <id>", "command.maps3d.help.get");
                count++;
            }

            sendHelpLine(source, "3d_map remove <id>", "command.maps3d.help.remove");
            count++;

            sendHelpLine(source, "3d_map remove all", "command.maps3d.help.remove_all");
            count++;

            if (canManagePermissions(source)) {
                sendHelpLine(source, "3d_map allow <nickname>", "command.maps3d.help.allow");
                count++;
                sendHelpLine(source, "3d_map allow all", "command.maps3d.help.allow_all");
                count++;
                sendHelpLine(source, "3d_map disallow <nickname>", "command.maps3d.help.disallow");
                count++;
                sendHelpLine(source, "3d_map disallow all", "command.maps3d.help.disallow_all");
                count++;
            }
        }

        return count;
    }

    /**
     * Sends 0, a value "limit set" can never produce because its argument is at least 1, so a
     * packet carrying 0 always comes from the get form.
     */
    private static int getLimit(CommandContext<CommandSourceStack> context) {
        return sendLimit(context.getSource(), 0);
    }

    private static int setLimit(CommandContext<CommandSourceStack> context) {
        return sendLimit(context.getSource(), IntegerArgumentType.getInteger(context, "num"));
    }

    /**
     * Only a player can receive the packet, so a console or other non-player source gets the
     * player_only failure and a result of 0. Otherwise the client is sent the requested value and
     * the result is 1.
     */
    private static int sendLimit(CommandSourceStack source, int requestedLimit) {
        ServerPlayer player = source.m_230896_();

        if (player == null) {
            source.m_81352_(Component.m_237115_("command.maps3d.player_only"));
            return 0;
        }

        ModNetwork.sendToPlayer(player, new Map3DCacheLimitS2CPacket(requestedLimit));
        return 1;
    }

    /**
     * Each line is the literal command in gold, followed by a green separator and the translated
     * description.
     */
    private static void sendHelpLine(CommandSourceStack source, String command, String descriptionKey) {
        source.m_288197_(() -> Component.m_237113_(command).m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.GREEN))
            .m_7220_(Component.m_237115_(descriptionKey).m_130940_(ChatFormatting.GREEN)), false);
    }

    /**
     * Sorts a copy returned by listMaps in place by creation time and then id, with the whole
     * order reversed. Newest maps therefore come first, and ties put the higher id first. For
     * example, (time 100, id 3), (100, id 5), (50, id 9) prints ids 5, 3, 9.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<Map3DSavedData> maps = Map3DService.listMaps(source.m_81377_());
        maps.sort(
            Comparator.comparingLong(Map3DSavedData::createdGameTime)
                .thenComparingInt(Map3DSavedData::id)
                .reversed()
        );

        if (maps.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("command.maps3d.list.empty"), false);
            return 0;
        }

        // With 25 maps, the summary receives 10 and 25, then the loop prints the first 10 entries
        // and the method returns 10.
        if (maps.size() > LIST_LIMIT) {
            source.m_288197_(() -> Component.m_237110_("command.maps3d.list.summary", LIST_LIMIT, maps.size()), false);
        }

        int printed = Math.min(LIST_LIMIT, maps.size());
        for (Map3DSavedData map : maps.subList(0, printed)) {
            // areaChunks is passed twice, filling two placeholders of the entry text, followed by
            // the start X and Z coordinates.
            source.m_288197_(() -> Component.m_237110_(
                "command.maps3d.list.entry",
                Component.m_237113_(Integer.toString(map.id())).m_130940_(ChatFormatting.GOLD),
                map.areaChunks(),
                map.areaChunks(),
                map.startX(),
                map.startZ()
            ).m_130940_(ChatFormatting.GREEN), false);
        }

        return printed;
    }

    /**
     * The player check comes before the lookup, so a non-player source fails even if the id
     * exists.
     */
    private static int get(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_230896_();

        if (player == null) {
            source.m_81352_(Component.m_237115_("command.maps3d.player_only"));
            return 0;
        }

        int id = IntegerArgumentType.getInteger(context, "id");
        Map3DSavedData map = Map3DService.getMap(source.m_81377_(), id);

        if (map == null) {
            source.m_81352_(Component.m_237110_("command.maps3d.not_found", id));
            return 0;
        }

        ItemStack stack = Map3DService.createStack(map);

        // If the inventory call m_36054_ reports false, the same stack goes to m_36176_ as the
        // fallback, and the success message is sent in either case.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }

        source.m_288197_(() -> Component.m_237110_("command.maps3d.get.success", id), false);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int id = IntegerArgumentType.getInteger(context, "id");

        if (!Map3DService.removeMap(source.m_81377_(), id)) {
            source.m_81352_(Component.m_237110_("command.maps3d.not_found", id));
            return 0;
        }

        // The true flag here and in the other changing commands differs from the false used for
        // read-only feedback such as list and help.
        source.m_288197_(() -> Component.m_237110_("command.maps3d.remove.success", id), true);
        return 1;
    }

    /**
     * Counts only ids for which removeMap reports success, so the total can be smaller than the
     * number of ids listed. It reports success even when nothing was removed, and returns 0 in
     * that case.
     */
    private static int removeAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int removed = 0;

        for (int id : Map3DService.mapIds(source.m_81377_())) {
            if (Map3DService.removeMap(source.m_81377_(), id)) {
                removed++;
            }
        }

        // The lambda needs an effectively final copy of the counter, which is why the value is
        // copied before the message is built.
        int count = removed;
        source.m_288197_(() -> Component.m_237110_("command.maps3d.remove_all.success", count), true);
        return removed;
    }

    /**
     * The player argument can resolve to several profiles, so each one is allowed and announced on
     * its own, and the result is how many profiles there were. Resolving the argument can throw
     * CommandSyntaxException, which Brigadier reports back to the source.
     */
    private static int allow(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(context, "player");

        for (GameProfile profile : profiles) {
            Map3DPermissions.allow(source.m_81377_(), profile);
            source.m_288197_(() -> Component.m_237110_("command.maps3d.allow.success", profile.getName()), true);
        }

        return profiles.size();
    }

    /**
     * Mirrors allow with Map3DPermissions.disallow, sending one broadcast message per resolved
     * profile and returning the count of profiles.
     */
    private static int disallow(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(context, "player");

        for (GameProfile profile : profiles) {
            Map3DPermissions.disallow(source.m_81377_(), profile);
            source.m_288197_(() -> Component.m_237110_("command.maps3d.disallow.success", profile.getName()), true);
        }

        return profiles.size();
    }

    /**
     * Always returns 1, because Map3DPermissions.allowAll gives back no count or outcome for the
     * handler to report.
     */
    private static int allowAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Map3DPermissions.allowAll(source.m_81377_());
        source.m_288197_(() -> Component.m_237115_("command.maps3d.allow_all.success"), true);
        return 1;
    }

    /**
     * Like allowAll, this always reports success and returns 1, because disallowAll gives back no
     * result.
     */
    private static int disallowAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Map3DPermissions.disallowAll(source.m_81377_());
        source.m_288197_(() -> Component.m_237115_("command.maps3d.disallow_all.success"), true);
        return 1;
    }
}
