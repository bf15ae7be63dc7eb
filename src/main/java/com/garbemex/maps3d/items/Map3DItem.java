/*
 * Item that keeps a 3D map's identity and capture settings in the stack's compound tag. A map id
 * plus a dimension mark the stack as initialized; grid size, capture height and base Y are
 * optional extras. Using an uninitialized stack opens Map3DSettingsScreen when level.f_46443_
 * holds. The static accessors read the tags with fixed fallbacks, clearMap removes all of them,
 * and the tooltip shows the id, the grid and, when Screen.m_96638_() holds, the stored dimension
 * string.
 */
package com.garbemex.maps3d.items;

import com.garbemex.maps3d.client.screen.Map3DSettingsScreen;
import com.garbemex.maps3d.map3d.Map3DSavedData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class Map3DItem extends Item {
    public static final String MAP_ID_TAG = "3DMapId";
    public static final String DIMENSION_TAG = "3DMapDimension";
    public static final String GRID_CHUNKS_TAG = "3DMapGridChunks";
    public static final String CAPTURE_HEIGHT_TAG = "3DMapCaptureHeight";
    public static final String BASE_Y_TAG = "3DMapBaseY";

    public Map3DItem(Properties properties) {
        super(properties);
    }

    /**
     * An initialized stack returns early through m_19098_, so the settings screen only opens for
     * stacks that lack an id or a dimension; m_19092_ receives level.f_46443_ as its flag.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (isInitialized(stack)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.f_46443_) {
            Map3DSettingsScreen.open(hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Both the id and the dimension must be present; a stack carrying only grid or height tags
     * still counts as uninitialized.
     */
    public static boolean isInitialized(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_(MAP_ID_TAG) && stack.m_41783_().m_128441_(DIMENSION_TAG);
    }

    public static int getMapId(ItemStack stack) {
        // Gives -1 whenever the stack is not initialized, even if an id tag alone is present.
        return isInitialized(stack) ? stack.m_41783_().m_128451_(MAP_ID_TAG) : -1;
    }

    public static int getGridChunks(ItemStack stack) {
        // Falls back to 4 chunks per side when the tag is absent, even on an initialized stack.
        return stack.m_41782_() && stack.m_41783_().m_128441_(GRID_CHUNKS_TAG) ? stack.m_41783_().m_128451_(GRID_CHUNKS_TAG) : Map3DSavedData.DEFAULT_AREA_CHUNKS;
    }

    public static int getCaptureHeight(ItemStack stack) {
        // Falls back to 256 blocks when the tag is absent.
        return stack.m_41782_() && stack.m_41783_().m_128441_(CAPTURE_HEIGHT_TAG) ? stack.m_41783_().m_128451_(CAPTURE_HEIGHT_TAG) : Map3DSavedData.DEFAULT_CAPTURE_HEIGHT;
    }

    /**
     * Clears only when the stack holds exactly mapId, so a request for another id returns false
     * and leaves every tag in place. On a match all five map tags are removed, and the compound is
     * replaced with null when m_128456_ holds afterwards.
     */
    public static boolean clearMap(ItemStack stack, int mapId) {
        if (!isInitialized(stack) || getMapId(stack) != mapId) {
            return false;
        }
        stack.m_41783_().m_128473_(MAP_ID_TAG);
        stack.m_41783_().m_128473_(DIMENSION_TAG);
        stack.m_41783_().m_128473_(GRID_CHUNKS_TAG);
        stack.m_41783_().m_128473_(CAPTURE_HEIGHT_TAG);
        stack.m_41783_().m_128473_(BASE_Y_TAG);
        if (stack.m_41783_().m_128456_()) {
            stack.m_41751_(null);
        }
        return true;
    }

    @Nullable
    public static ResourceLocation getDimension(ItemStack stack) {
        // Null for uninitialized stacks; otherwise the stored dimension string is passed to
        // ResourceLocation.m_135820_.
        return isInitialized(stack)
                ? ResourceLocation.m_135820_(stack.m_41783_().m_128461_(DIMENSION_TAG))
                : null;
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag) {
        if (isInitialized(stack)) {
            tooltip.add(Component.m_237110_("item.maps3d.map_3d.filled", getMapId(stack))
                    .m_130940_(ChatFormatting.GRAY));
            int grid = getGridChunks(stack);
            // The grid value fills both placeholders, so a stored 4 shows as 4 and 4.
            tooltip.add(Component.m_237110_("item.maps3d.map_3d.grid", grid, grid)
                    .m_130940_(ChatFormatting.DARK_GRAY));
            if (Screen.m_96638_()) {
                tooltip.add(Component.m_237113_(stack.m_41783_().m_128461_(DIMENSION_TAG))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }
}
