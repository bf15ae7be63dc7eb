/*
 * Builds a settings form for a 3D map request (grid size, capture height, static or dynamic mode,
 * automatic or positioned start coordinates, and a baseline text) together with a square preview
 * of the selected area. The constructor seeds local state from the persisted settings, and the
 * layout method rebuilds every widget each time it runs, carrying the typed baseline and the
 * positioned coordinates across rebuilds. Edits, button presses and drags only set previewDirty,
 * and the tick handler then rebuilds the preview once. The preview creates scale-0 vanilla map
 * data for each 128-block tile, runs vanilla map updates for a virtual player walked across the
 * tile, and samples the result into a 128x128 colour grid that rendering scales up. Generate sends
 * the chosen values, while the cancel path saves them as defaults; both return to the previous
 * screen.
 */
package com.garbemex.maps3d.client.screen;

import com.garbemex.maps3d.client.map3d.ClientMap3DSettings;
import com.garbemex.maps3d.client.map3d.ClientMap3DState;
import com.garbemex.maps3d.map3d.Map3DAlignment;
import com.garbemex.maps3d.map3d.Map3DConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 Settings screen for generating a 3D map, with a preview of the selected area
 drawn from vanilla map colours.*/
public final class Map3DSettingsScreen extends Screen {
    /**
     * Side length of the sampled preview grid. previewColors holds this value squared, in
     * row-major order, and any area size is resampled to it.
     */
    private static final int PREVIEW_RESOLUTION = 128;

    /**
     * The form width is the screen width times FORM_WIDTH_FRACTION, clamped to these bounds. For
     * example, a 640-wide screen gives round(409.6) = 410.
     */
    private static final int MIN_FORM_WIDTH = 336;
    private static final int MAX_FORM_WIDTH = 512;
    private static final double FORM_WIDTH_FRACTION = 0.64D;
    /**
     * The share of screen height the top form aims to fill. Any height beyond the minimum form is
     * split between the two row gaps.
     */
    private static final double FORM_HEIGHT_FRACTION = 0.30D;
    /**
     * The preview side aims for this share of the screen height before it is clamped to the free
     * area.
     */
    private static final double PREVIEW_HEIGHT_FRACTION = 0.50D;
    private static final int FIELD_GAP = 8;

    private final Screen previous;
    private final InteractionHand hand;
    /**
     * ARGB colours indexed py * 128 + px. Only rebuildPreview writes them, and every render reads
     * them.
     */
    private final int[] previewColors = new int[PREVIEW_RESOLUTION * PREVIEW_RESOLUTION];

    private EditBox baselineBox;
    private EditBox startXBox;
    private EditBox startZBox;
    private Button gridButton;
    private Button heightButton;
    private Button positionButton;
    /**
     * After any button step this is an entry of Map3DConfig.GRID_OPTIONS. The previewed area is
     * gridChunks * 16 blocks on a side.
     */
    private int gridChunks;
    private int captureHeight;
    /**
     * When true, the start comes from the boxes. positionedStartX/Z keep the last valid typed or
     * dragged pair, so toggling the mode or re-running the layout restores it.
     */
    private boolean positioned;
    private int positionedStartX;
    private int positionedStartZ;
    /**
     * The start corner the current preview was built from.
     */
    private int previewStartX;
    private int previewStartZ;
    /**
     * Screen rectangle of the preview, shared by hit-testing, dragging and drawing.
     */
    private int previewX;
    private int previewTop;
    private int previewSize;
    private boolean showDescription;
    /**
     * Set by any change that affects the preview. The tick handler consumes it.
     */
    private boolean previewDirty;
    private boolean draggingPreview;
    /**
     * True while a drag writes both boxes. Setting the X box fires its responder while the Z box
     * still holds old text, so without this guard the responder would copy the old Z back into
     * positionedStartZ.
     */
    private boolean updatingCoordinates;
    /**
     * Fractional block movement carried between drag events, so slow drags still add up to whole
     * blocks.
     */
    private double dragRemainderX;
    private double dragRemainderZ;

    /** Creates the screen with the persisted settings as initial values. */
    public Map3DSettingsScreen(final Screen previous, final InteractionHand hand) {
        super(Component.m_237115_("options.maps3d.map_3d.title"));
        this.previous = previous;
        this.hand = hand;
        // Only generate and the save path act on these copies; until then they are local to the
        // screen.
        this.gridChunks = ClientMap3DSettings.gridChunks();
        this.captureHeight = ClientMap3DSettings.captureHeight();
        this.positioned = ClientMap3DSettings.positioned();
        this.positionedStartX = ClientMap3DSettings.startX();
        this.positionedStartZ = ClientMap3DSettings.startZ();
    }

    /** Opens the settings screen over the current one. */
    public static void open(final InteractionHand hand) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // The currently shown screen becomes previous, so generating or cancelling returns to it.
        minecraft.m_91152_(new Map3DSettingsScreen(minecraft.f_91080_, hand));
    }

    @Override
    protected void m_7856_() {
        // When the layout runs again, the boxes already exist. The typed baseline is read first so
        // the new box keeps it; on the first layout the saved text is used.
        final String baselineValue = this.baselineBox == null
            ? ClientMap3DSettings.fixedBaselineText()
            : this.baselineBox.m_94155_();
        // Stores valid typed coordinates before the boxes are replaced, because the new boxes are
        // filled from positionedStartX/Z.
        if (this.positioned && this.startXBox != null && this.startZBox != null) {
            this.rememberPositionedCoordinates();
        }

        final int desiredFormWidth = Math.max(
            MIN_FORM_WIDTH,
            Math.min(MAX_FORM_WIDTH, (int) Math.round(this.f_96543_ * FORM_WIDTH_FRACTION))
        );
        // Keeps a 12-pixel margin on each side, so on very narrow screens the width can fall below
        // MIN_FORM_WIDTH.
        final int formWidth = Math.min(desiredFormWidth, this.f_96543_ - 24);
        final int formX = (this.f_96543_ - formWidth) / 2;
        // Two columns with a gap between them. For formWidth 410, each column is 201 and the right
        // column starts at formX + 209.
        final int columnWidth = (formWidth - FIELD_GAP) / 2;
        final int rightX = formX + columnWidth + FIELD_GAP;
        final boolean compact = this.f_96544_ < 300;
        final int fieldHeight = compact ? 18 : 20;
        final int rowGap = compact ? 4 : 6;

        // The description is shown only when it fits on one line.
        this.showDescription = !compact
            && this.f_96547_.m_92852_(Component.m_237115_("options.maps3d.map_3d.description")) <= this.f_96543_ - 24;
        final int top = this.showDescription ? 46 : 30;
        // Three rows, one gap, and 14 pixels for the labels above the coordinate row. When not
        // compact this is 20 * 3 + 6 + 14 = 80.
        final int minimumFormHeight = fieldHeight * 3 + rowGap + 14;
        // On an 854x480 screen with the description shown, round(144) - 46 - 80 = 18 spare pixels,
        // split 9 and 9 between the two gaps.
        final int extraFormSpace = Math.max(
            0,
            (int) Math.round(this.f_96544_ * FORM_HEIGHT_FRACTION) - top - minimumFormHeight
        );
        final int firstRowExtra = extraFormSpace / 2;
        final int secondRowExtra = extraFormSpace - firstRowExtra;

        // A rebuild drops any drag in progress, since the preview rectangle may have moved.
        this.draggingPreview = false;
        // A left click steps forward through the options; a right click, handled in the mouse
        // press handler, steps back.
        this.gridButton = this.m_142416_(Button.m_253074_(gridButtonMessage(), button -> adjustGrid(1))
            .m_252987_(formX, top, columnWidth, fieldHeight).m_253136_());
        this.heightButton = this.m_142416_(Button.m_253074_(heightButtonMessage(), button -> adjustHeight(1))
            .m_252987_(rightX, top, columnWidth, fieldHeight).m_253136_());

        final int modeY = top + fieldHeight + rowGap + firstRowExtra;
        // Unlike the other fields, the mode is written to the persisted settings as soon as it is
        // toggled.
        this.m_142416_(Button.m_253074_(modeMessage(), button -> {
            ClientMap3DSettings.setDynamic(!ClientMap3DSettings.dynamic());
            button.m_93666_(modeMessage());
        }).m_252987_(formX, modeY, columnWidth, fieldHeight).m_253136_());
        this.positionButton = this.m_142416_(
            Button.m_253074_(positionButtonMessage(), button -> togglePositionMode())
                .m_252987_(rightX, modeY, columnWidth, fieldHeight).m_253136_()
        );

        // The extra 14 pixels leave room for the labels drawn 10 pixels above the coordinate and
        // baseline boxes.
        final int coordinateY = modeY + fieldHeight + 14 + secondRowExtra;
        // Three equal columns. For formWidth 410 each is (410 - 16) / 3 = 131, so baselineX is
        // formX + 278 and the baseline box takes the remaining 132, absorbing the rounding.
        final int coordinateWidth = (formWidth - FIELD_GAP * 2) / 3;
        final int baselineX = formX + (coordinateWidth + FIELD_GAP) * 2;
        final int[] automaticStart = automaticStart();
        final int initialStartX = this.positioned ? this.positionedStartX : automaticStart[0];
        final int initialStartZ = this.positioned ? this.positionedStartZ : automaticStart[1];
        this.startXBox = this.coordinateBox(
            formX,
            coordinateY,
            coordinateWidth,
            fieldHeight,
            Component.m_237115_("options.maps3d.map_3d.start_x"),
            initialStartX
        );
        this.startZBox = this.coordinateBox(
            formX + coordinateWidth + FIELD_GAP,
            coordinateY,
            coordinateWidth,
            fieldHeight,
            Component.m_237115_("options.maps3d.map_3d.start_z"),
            initialStartZ
        );
        // Responders are attached after the initial text is set, so building the boxes does not
        // mark the preview dirty.
        this.startXBox.m_94151_(value -> markPreviewDirtyIfPositionValid());
        this.startZBox.m_94151_(value -> markPreviewDirtyIfPositionValid());
        this.m_142416_(this.startXBox);
        this.m_142416_(this.startZBox);
        // Sets the boxes' f_93623_ flag from positioned and overwrites their text with either the
        // remembered or the automatic start.
        this.updatePositionFields();

        this.baselineBox = new EditBox(
            this.f_96547_,
            baselineX,
            coordinateY,
            formX + formWidth - baselineX,
            fieldHeight,
            Component.m_237115_("options.maps3d.map_3d.baseline")
        );
        this.baselineBox.m_94199_(12);
        // Empty text and a lone minus are allowed as partial input; otherwise an optional minus
        // and 1 to 11 digits. The baseline text is passed on unparsed.
        this.baselineBox.m_94153_(value -> value.isEmpty() || value.equals("-") || value.matches("-?\\d{1,11}"));
        this.baselineBox.m_94144_(baselineValue);
        this.baselineBox.m_257771_(Component.m_237115_("options.maps3d.map_3d.baseline.hint"));
        this.m_142416_(this.baselineBox);

        final int bottomY = this.f_96544_ - 27;
        this.m_142416_(
            Button.m_253074_(Component.m_237115_("options.maps3d.map_3d.generate"), button -> generate())
                .m_252987_(this.f_96543_ / 2 - 102, bottomY, 100, 20).m_253136_()
        );
        this.m_142416_(Button.m_253074_(CommonComponents.f_130656_, button -> m_7379_())
            .m_252987_(this.f_96543_ / 2 + 2, bottomY, 100, 20).m_253136_());

        // With the 854x480 layout, coordinateY is 124, so the free area spans 160 to 435. The
        // 240-pixel desired size fits, which places the preview at x 307 and y 177.
        final int previewAreaTop = coordinateY + fieldHeight + 16;
        final int previewAreaBottom = bottomY - 18;
        final int desiredPreviewSize = (int) Math.round(this.f_96544_ * PREVIEW_HEIGHT_FRACTION);
        // The lower bound of 1 keeps the size positive on screens so short that the free area is
        // empty or negative.
        this.previewSize = Math.max(
            1,
            Math.min(desiredPreviewSize, Math.min(this.f_96543_ - 32, previewAreaBottom - previewAreaTop))
        );
        this.previewX = (this.f_96543_ - this.previewSize) / 2;
        this.previewTop = previewAreaTop
            + Math.max(0, (previewAreaBottom - previewAreaTop - this.previewSize) / 2);

        this.rebuildPreview();
        // Cleared after the rebuild because updatePositionFields above can fire the responders and
        // mark it dirty, which would trigger a second, redundant rebuild on the next tick.
        this.previewDirty = false;
    }

    private EditBox coordinateBox(
        final int x,
        final int y,
        final int width,
        final int height,
        final Component label,
        final int value
    ) {
        // Same length limit and partial-input filter as the baseline box. The caller attaches
        // responders afterwards.
        final EditBox box = new EditBox(this.f_96547_, x, y, width, height, label);
        box.m_94199_(12);
        box.m_94153_(text -> text.isEmpty() || text.equals("-") || text.matches("-?\\d{1,11}"));
        box.m_94144_(Integer.toString(value));
        return box;
    }

    private Component gridButtonMessage() {
        // The grid count is passed twice, as two format arguments of the value translation.
        return Component.m_237115_("options.maps3d.map_3d.grid").m_130946_(": ").m_7220_(Component.m_237110_(
            "options.maps3d.map_3d.grid.value",
            this.gridChunks,
            this.gridChunks
        ));
    }

    private Component heightButtonMessage() {
        return Component.m_237115_("options.maps3d.map_3d.height").m_130946_(": ").m_7220_(Component.m_237110_(
            "options.maps3d.map_3d.height.value",
            this.captureHeight
        ));
    }

    private Component modeMessage() {
        return Component.m_237115_("options.maps3d.map_3d.mode").m_130946_(": ").m_7220_(Component.m_237115_(
            ClientMap3DSettings.dynamic() ? "options.maps3d.map_3d.mode.dynamic" : "options.maps3d.map_3d.mode.static"
        ));
    }

    private Component positionButtonMessage() {
        return Component.m_237115_("options.maps3d.map_3d.position").m_130946_(": ").m_7220_(Component.m_237115_(
            this.positioned
                ? "options.maps3d.map_3d.position.positioned"
                : "options.maps3d.map_3d.position.automatic"
        ));
    }

    private void adjustGrid(final int direction) {
        // Re-aligns the automatic start because it depends on the grid size, then marks the
        // preview dirty since the area changes.
        this.gridChunks = adjustedOption(Map3DConfig.GRID_OPTIONS, this.gridChunks, direction);
        this.gridButton.m_93666_(gridButtonMessage());
        this.updatePositionFields();
        this.previewDirty = true;
    }

    private void adjustHeight(final int direction) {
        // No dirty mark is needed here, because the preview does not depend on capture height.
        this.captureHeight = adjustedOption(Map3DConfig.HEIGHT_OPTIONS, this.captureHeight, direction);
        this.heightButton.m_93666_(heightButtonMessage());
    }

    /**
     * Moves to the neighbouring entry and clamps at both ends; a current value missing from the
     * list counts as index 0. For a list [1, 2, 4], current 4 with +1 stays 4, and current 3 with
     * +1 gives 2. options must not be empty.
     */
    private static int adjustedOption(final List<Integer> options, final int current, final int direction) {
        final int index = Math.max(0, options.indexOf(current));
        final int next = Math.max(0, Math.min(options.size() - 1, index + direction));
        return options.get(next);
    }

    private void togglePositionMode() {
        // Saves valid typed values before switching to automatic, because updatePositionFields
        // then overwrites the boxes with the automatic start.
        if (this.positioned) {
            this.rememberPositionedCoordinates();
        }
        this.positioned = !this.positioned;
        this.updatePositionFields();
        this.positionButton.m_93666_(positionButtonMessage());
        this.previewDirty = true;
    }

    private void rememberPositionedCoordinates() {
        final Integer x = parseCoordinate(this.startXBox);
        final Integer z = parseCoordinate(this.startZBox);
        // The pair is stored only when both parse; if either is invalid, the previous pair is
        // kept.
        if (x != null && z != null) {
            this.positionedStartX = x;
            this.positionedStartZ = z;
        }
    }

    private void updatePositionFields() {
        // Does nothing before the boxes exist.
        if (this.startXBox == null || this.startZBox == null) {
            return;
        }
        this.startXBox.f_93623_ = this.positioned;
        this.startZBox.f_93623_ = this.positioned;
        if (this.positioned) {
            // Writing X fires the responder, which remembers X with the Z still shown, so the
            // saved Z is read first.
            final int savedZ = this.positionedStartZ;
            this.startXBox.m_94144_(Integer.toString(this.positionedStartX));
            this.startZBox.m_94144_(Integer.toString(savedZ));
            return;
        }
        final int[] automatic = automaticStart();
        this.startXBox.m_94144_(Integer.toString(automatic[0]));
        this.startZBox.m_94144_(Integer.toString(automatic[1]));
    }

    private void generate() {
        // While a generation is running, the error is shown and the screen returns to previous
        // without sending anything or saving the settings.
        if (ClientMap3DState.isGenerationActive()) {
            ClientMap3DState.showGenerationError("overlay.maps3d.map_3d.error.busy");
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(this.previous);
            }
            return;
        }

        // Invalid positioned text falls back to the automatic start, so a full pair is always
        // sent.
        final int[] start = this.selectedStart();
        ClientMap3DSettings.generate(
            this.hand,
            this.gridChunks,
            this.captureHeight,
            this.baselineBox == null ? "" : this.baselineBox.m_94155_(),
            this.positioned,
            start[0],
            start[1]
        );
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.previous);
        }
    }

    private void markPreviewDirtyIfPositionValid() {
        // Ignores box changes written during a drag; see updatingCoordinates.
        if (this.updatingCoordinates) {
            return;
        }
        // Automatic values and partial text such as "-" leave both the remembered pair and the
        // preview unchanged.
        if (this.positioned && parseCoordinate(this.startXBox) != null && parseCoordinate(this.startZBox) != null) {
            this.rememberPositionedCoordinates();
            this.previewDirty = true;
        }
    }

    private int[] selectedStart() {
        if (!this.positioned) {
            return automaticStart();
        }
        final Integer x = parseCoordinate(this.startXBox);
        final Integer z = parseCoordinate(this.startZBox);
        return x == null || z == null ? automaticStart() : new int[] {x, z};
    }

    /**
     * Returns null for a missing box, empty text, a lone minus, or digits outside the int range
     * such as 99999999999, which the filter accepts.
     */
    private static Integer parseCoordinate(final EditBox box) {
        if (box == null) {
            return null;
        }
        try {
            return Integer.parseInt(box.m_94155_());
        } catch (final NumberFormatException ignored) {
            return null;
        }
    }

    private int[] automaticStart() {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Without a player the automatic start is 0, 0.
        if (minecraft.f_91074_ == null) {
            return new int[] {0, 0};
        }
        // Each axis of the player position is aligned separately through
        // Map3DAlignment.automaticStart for the current grid size.
        return new int[] {
            Map3DAlignment.automaticStart(minecraft.f_91074_.m_146903_(), this.gridChunks),
            Map3DAlignment.automaticStart(minecraft.f_91074_.m_146907_(), this.gridChunks)
        };
    }

    private void rebuildPreview() {
        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            // Without a level or player, and when no preview can be built, the grid is filled with
            // a flat colour instead of being sampled.
            Arrays.fill(this.previewColors, 0xFF000000);
            return;
        }
        final int[] start = this.selectedStart();
        this.previewStartX = start[0];
        this.previewStartZ = start[1];
        final VanillaPreview preview = buildVanillaPreview(
            level,
            minecraft,
            this.previewStartX,
            this.previewStartZ,
            this.gridChunks * 16
        );
        if (preview == null) {
            Arrays.fill(this.previewColors, 0xFF101010);
            return;
        }

        for (int py = 0; py < PREVIEW_RESOLUTION; py++) {
            // Integer scaling from preview pixel to block, clamped to the last block. With 4
            // chunks (64 blocks), py / 2 gives two pixels per block. With 16 chunks (256 blocks),
            // px 100 maps to block 200, which is tile 1 at map column 72.
            final int areaZ = Math.min(preview.areaBlocks() - 1, py * preview.areaBlocks() / PREVIEW_RESOLUTION);
            final int tileZ = areaZ / 128;
            final int mapY = areaZ % 128;
            for (int px = 0; px < PREVIEW_RESOLUTION; px++) {
                final int areaX = Math.min(preview.areaBlocks() - 1, px * preview.areaBlocks() / PREVIEW_RESOLUTION);
                final int tileX = areaX / 128;
                final int mapX = areaX % 128;
                final MapItemSavedData tile = preview.tiles()[tileX + tileZ * preview.tilesPerAxis()];
                // Each tile stores 128 * 128 colour bytes in row-major order. They are read
                // unsigned so that values above 127 stay positive.
                final int packedColor = Byte.toUnsignedInt(tile.f_77891_[mapX + mapY * 128]);
                this.previewColors[py * PREVIEW_RESOLUTION + px] = vanillaMapPixelColor(packedColor, mapX, mapY);
            }
        }
    }

    private static VanillaPreview buildVanillaPreview(
        final ClientLevel level,
        final Minecraft minecraft,
        final int startX,
        final int startZ,
        final int areaBlocks
    ) {
        if (minecraft.f_91074_ == null) {
            return null;
        }
        // A separate RemotePlayer built with the local player's m_36316_ value is moved around the
        // level, so the local player is never repositioned.
        final RemotePlayer previewPlayer = new RemotePlayer(level, minecraft.f_91074_.m_36316_());
        final MapItem vanillaMap = (MapItem) Items.f_42573_;
        // Ceiling division: 64 blocks need 1 tile, 256 need 2 and 300 need 3. The tile index tileX
        // + tileZ * tilesPerAxis matches the lookup in rebuildPreview.
        final int tilesPerAxis = (areaBlocks + 128 - 1) / 128;
        final MapItemSavedData[] tiles = new MapItemSavedData[tilesPerAxis * tilesPerAxis];
        // The update radius is 64 or 128, chosen by a flag on the level's dimension type.
        final int updateRadius = level.m_6042_().f_63856_() ? 64 : 128;
        // For a radius of 128 the centres are [63, 127]; for 64 they are [31, 93, 127].
        final List<Integer> updateCenters = previewUpdateCenters(128, updateRadius);
        final double y = minecraft.f_91074_.m_20186_();

        for (int tileZ = 0; tileZ < tilesPerAxis; tileZ++) {
            for (int tileX = 0; tileX < tilesPerAxis; tileX++) {
                // Each tile's centre sits 64 blocks inside its corner, so the tile spans centerX -
                // 64 to centerX + 63.
                final int centerX = startX + tileX * 128 + 64;
                final int centerZ = startZ + tileZ * 128 + 64;
                // Scale-0 map data centred exactly on this tile.
                final MapItemSavedData data = createExactPreviewData(level, centerX, centerZ);
                tiles[tileX + tileZ * tilesPerAxis] = data;
                // Walks a virtual player across the tile so vanilla map updates fill it in.
                for (final int mapZ : updateCenters) {
                    for (final int mapX : updateCenters) {
                        // Converts a map pixel back to a block relative to the tile centre, plus
                        // 0.5 to stand in the middle of the block. Pixel 63 lands at centerX -
                        // 0.5.
                        previewPlayer.m_6034_(
                            centerX + mapX - 64 + 0.5D,
                            y,
                            centerZ + mapZ - 64 + 0.5D
                        );
                        for (int pass = 0; pass < 16; pass++) {
                            vanillaMap.m_42893_(level, previewPlayer, data);
                        }
                    }
                }
            }
        }
        return new VanillaPreview(tiles, tilesPerAxis, areaBlocks);
    }

    /**
     * Creates scale-0 map data centred on the given block, rewriting the centre
     * through NBT if vanilla snapped it elsewhere.
     */
    private static MapItemSavedData createExactPreviewData(
        final ClientLevel level,
        final int centerX,
        final int centerZ
    ) {
        MapItemSavedData data = MapItemSavedData.m_164780_(
            centerX,
            centerZ,
            (byte) 0,
            false,
            false,
            level.m_46472_()
        );
        // If the created data does not report the requested centre, it is written to a tag, the
        // centre keys are overwritten, and it is loaded back, so every tile starts exactly at
        // startX + tileX * 128.
        if (data.f_256718_ != centerX || data.f_256789_ != centerZ) {
            final CompoundTag tag = new CompoundTag();
            data.m_7176_(tag);
            tag.m_128405_("xCenter", centerX);
            tag.m_128405_("zCenter", centerZ);
            data = MapItemSavedData.m_164807_(tag);
        }
        return data;
    }

    /**
     * Map-pixel positions for the virtual player, spaced by the update radius so
     * the updates cover the whole tile; the last position is always the far edge.
     */
    private static List<Integer> previewUpdateCenters(final int cropPixels, final int updateRadius) {
        final List<Integer> centers = new ArrayList<>();
        // An edge of 0 or 1 pixels gets the single position 0.
        if (cropPixels <= 1) {
            centers.add(0);
            return centers;
        }
        // Positions are spaced 2 less than the radius, and at least 1 apart, so neighbouring
        // update areas overlap.
        final int safeRadius = Math.max(1, updateRadius - 2);
        // The first position sits half a spacing in, so its update still reaches the near edge.
        final int first = Math.min(cropPixels - 1, safeRadius / 2);
        for (int center = first; center < cropPixels; center += safeRadius) {
            centers.add(center);
        }
        // Appends the far edge when the stepping stops short of it, so that pixel is always
        // covered.
        if (centers.get(centers.size() - 1) != cropPixels - 1) {
            centers.add(cropPixels - 1);
        }
        return centers;
    }

    private static int vanillaMapPixelColor(final int packedColor, final int x, final int y) {
        // The upper bits hold the base colour index and the low 2 bits the shade. Index 0 is
        // transparent.
        if (packedColor >> 2 == 0) {
            // Transparent map pixels are drawn as a faint checker.
            final int alpha = ((x + y) & 1) == 0 ? 16 : 24;
            return alpha << 24;
        }
        // Swaps the red and blue channels to turn ABGR into ARGB.
        final int abgr = MapColor.m_284315_(packedColor);
        // For example, 0xFF112233 becomes 0xFF332211.
        return (abgr & 0xFF00FF00) | ((abgr & 0x00FF0000) >>> 16) | ((abgr & 0x000000FF) << 16);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (this.previewDirty) {
            // The flag is cleared before rebuilding, so however many edits arrive, the preview is
            // rebuilt at most once per tick.
            this.previewDirty = false;
            this.rebuildPreview();
        }
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // A right click on the grid or height button steps that option backwards.
        if (button == 1) {
            if (this.gridButton != null && this.gridButton.m_5953_(mouseX, mouseY)) {
                this.adjustGrid(-1);
                return true;
            }
            if (this.heightButton != null && this.heightButton.m_5953_(mouseX, mouseY)) {
                this.adjustHeight(-1);
                return true;
            }
        }
        // Dragging is only offered in positioned mode, and each new drag starts with no carried
        // remainder.
        if (button == 0 && this.positioned && this.isOverPreview(mouseX, mouseY)) {
            this.draggingPreview = true;
            this.dragRemainderX = 0.0D;
            this.dragRemainderZ = 0.0D;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(
        final double mouseX,
        final double mouseY,
        final int button,
        final double dragX,
        final double dragY
    ) {
        if (this.draggingPreview && button == 0 && this.positioned && this.previewSize > 0) {
            // Converts screen pixels to blocks. With 4 chunks on a 240-pixel preview this is about
            // 0.267. A 3-pixel drag adds 0.8 and moves nothing; one more pixel reaches 1.067,
            // moves 1 block and keeps 0.067.
            final double blocksPerPixel = this.gridChunks * 16.0D / this.previewSize;
            this.dragRemainderX += dragX * blocksPerPixel;
            this.dragRemainderZ += dragY * blocksPerPixel;
            // Casting truncates toward zero, so drags in either direction keep their own
            // fractional remainder.
            final int moveX = (int) this.dragRemainderX;
            final int moveZ = (int) this.dragRemainderZ;
            this.dragRemainderX -= moveX;
            this.dragRemainderZ -= moveZ;
            if (moveX != 0 || moveZ != 0) {
                // The start moves opposite to the drag, so the map content follows the cursor.
                this.positionedStartX -= moveX;
                this.positionedStartZ -= moveZ;
                this.updatingCoordinates = true;
                try {
                    this.startXBox.m_94144_(Integer.toString(this.positionedStartX));
                    this.startZBox.m_94144_(Integer.toString(this.positionedStartZ));
                } finally {
                    this.updatingCoordinates = false;
                }
                this.previewDirty = true;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        // Releasing the left button ends a preview drag and consumes the event.
        if (button == 0 && this.draggingPreview) {
            this.draggingPreview = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean isOverPreview(final double mouseX, final double mouseY) {
        return mouseX >= this.previewX && mouseX < this.previewX + this.previewSize
            && mouseY >= this.previewTop && mouseY < this.previewTop + this.previewSize;
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280509_(
            this.previewX - 3,
            this.previewTop - 3,
            this.previewX + this.previewSize + 3,
            this.previewTop + this.previewSize + 3,
            0xFF202020
        );
        graphics.m_280509_(
            this.previewX - 1,
            this.previewTop - 1,
            this.previewX + this.previewSize + 1,
            this.previewTop + this.previewSize + 1,
            0xFF808080
        );
        // Scales the preview pixels up to the on-screen preview size.
        for (int y = 0; y < PREVIEW_RESOLUTION; y++) {
            // Ceiling division spreads 128 rows over previewSize pixels. At size 240, row 0 covers
            // 0 to 2 and row 1 covers 2 to 4. Below size 128, some rows get zero height and are
            // skipped.
            final int top = this.previewTop + (y * this.previewSize + PREVIEW_RESOLUTION - 1) / PREVIEW_RESOLUTION;
            final int bottom = this.previewTop
                + ((y + 1) * this.previewSize + PREVIEW_RESOLUTION - 1) / PREVIEW_RESOLUTION;
            if (bottom <= top) {
                continue;
            }
            for (int x = 0; x < PREVIEW_RESOLUTION; x++) {
                final int left = this.previewX + (x * this.previewSize + PREVIEW_RESOLUTION - 1) / PREVIEW_RESOLUTION;
                final int right = this.previewX
                    + ((x + 1) * this.previewSize + PREVIEW_RESOLUTION - 1) / PREVIEW_RESOLUTION;
                if (right > left) {
                    graphics.m_280509_(left, top, right, bottom, this.previewColors[y * PREVIEW_RESOLUTION + x]);
                }
            }
        }
        // Widgets are drawn over the preview, and the labels after them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, 0xFFFFFFFF);
        if (this.showDescription) {
            graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("options.maps3d.map_3d.description"),
                this.f_96543_ / 2,
                28,
                0xFFA0A0A0
            );
        }
        graphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("options.maps3d.map_3d.preview"),
            this.previewX + this.previewSize / 2,
            this.previewTop - 12,
            0xFFA0A0A0
        );
        if (this.baselineBox != null && this.startXBox != null && this.startZBox != null) {
            graphics.m_280430_(
                this.f_96547_,
                Component.m_237115_("options.maps3d.map_3d.baseline"),
                this.baselineBox.m_252754_(),
                this.baselineBox.m_252907_() - 10,
                0xFFA0A0A0
            );
            // The start labels are greyed out in automatic mode, matching the boxes' state.
            graphics.m_280430_(
                this.f_96547_,
                Component.m_237115_("options.maps3d.map_3d.start_x"),
                this.startXBox.m_252754_(),
                this.startXBox.m_252907_() - 10,
                this.positioned ? 0xFFA0A0A0 : 0xFF707070
            );
            graphics.m_280430_(
                this.f_96547_,
                Component.m_237115_("options.maps3d.map_3d.start_z"),
                this.startZBox.m_252754_(),
                this.startZBox.m_252907_() - 10,
                this.positioned ? 0xFFA0A0A0 : 0xFF707070
            );
        }
        if (this.positioned) {
            graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("options.maps3d.map_3d.preview.drag"),
                this.previewX + this.previewSize / 2,
                this.previewTop + this.previewSize + 6,
                0xFFA0A0A0
            );
        }
    }

    @Override
    public void m_7379_() {
        // Saves the current values as defaults, with invalid positioned text replaced by the
        // automatic start, then returns to previous.
        final int[] start = this.selectedStart();
        ClientMap3DSettings.saveDefaults(
            this.gridChunks,
            this.captureHeight,
            this.baselineBox == null ? "" : this.baselineBox.m_94155_(),
            this.positioned,
            start[0],
            start[1]
        );
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.previous);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Scale-0 vanilla data tiles composed into the settings preview texture. */
    private record VanillaPreview(MapItemSavedData[] tiles, int tilesPerAxis, int areaBlocks) {}
}
