/*
 * Forge entry point for the mod. It queues item and entity-type registrations on deferred
 * registers and sets up networking. After common setup, it copies the registered objects into
 * ModItems and ModEntities for the shared code. Nested subscriber classes pass server ticks,
 * player logouts, server shutdown and command registration to the map3d classes. On the client
 * they register the frame renderer and forward end-of-tick updates to ClientMap3DState.
 */
package com.garbemex.maps3d.forge;

import com.garbemex.maps3d.Maps3D;
import com.garbemex.maps3d.client.map3d.ClientMap3DState;
import com.garbemex.maps3d.command.Map3DCommand;
import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.items.Map3DItemFrameItem;
import com.garbemex.maps3d.map3d.Map3DChunkUpdateTracker;
import com.garbemex.maps3d.map3d.Map3DGenerationLock;
import com.garbemex.maps3d.map3d.Map3DPermissions;
import com.garbemex.maps3d.registry.ModEntities;
import com.garbemex.maps3d.registry.ModItems;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(Maps3D.MOD_ID)
public final class Maps3DForge {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, Maps3D.MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, Maps3D.MOD_ID);

    /**
     * The supplier runs when the item registry event fires, not at class load, so the Map3DItem is
     * created then with m_41487_(1) applied to its properties.
     */
    private static final RegistryObject<Item> MAP_3D = ITEMS.register("map_3d",
            () -> new Map3DItem(new Item.Properties().m_41487_(1)));
    private static final RegistryObject<Item> MAP_3D_ITEM_FRAME = ITEMS.register("map_3d_item_frame",
            () -> new Map3DItemFrameItem(new Item.Properties()));
    /**
     * Map3DItemFrameEntity::new resolves to the (EntityType, Level) constructor. The string passed
     * to m_20712_ repeats this entry's full id.
     */
    private static final RegistryObject<EntityType<Map3DItemFrameEntity>> MAP_3D_ITEM_FRAME_ENTITY =
            ENTITIES.register("map_3d_item_frame", () -> EntityType.Builder.<Map3DItemFrameEntity>m_20704_(
                            Map3DItemFrameEntity::new,
                            MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("maps3d:map_3d_item_frame"));

    /**
     * The deferred registers are attached to the mod bus in the constructor, before registry
     * events fire. Without that, the RegistryObjects used in setup would have nothing to return.
     */
    public Maps3DForge() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(this::setup);
        bus.addListener(this::addCreativeItems);
        ForgeNetwork.initialize();
    }

    private void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the install on the main thread. This is where the frame entity's
        // position constructor and m_142590_ get what they read from ModEntities and ModItems.
        event.enqueueWork(() -> {
            ModItems.install(MAP_3D.get(), MAP_3D_ITEM_FRAME.get());
            ModEntities.install(MAP_3D_ITEM_FRAME_ENTITY.get());
        });
    }

    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Both items go only into the f_256869_ tab; builds of every other tab are ignored.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(MAP_3D);
            event.accept(MAP_3D_ITEM_FRAME);
        }
    }

    /**
     * No bus is named, so these listeners sit on the Forge game bus on both sides.
     */
    @Mod.EventBusSubscriber(modid = Maps3D.MOD_ID)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void registerCommands(RegisterCommandsEvent event) {
            Map3DCommand.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void serverTick(TickEvent.ServerTickEvent event) {
            // TickEvent phases are only START and END, so the else branch handles the end of each
            // server tick.
            if (event.phase == TickEvent.Phase.START) {
                Map3DChunkUpdateTracker.onServerTickStart(event.getServer());
            } else {
                Map3DChunkUpdateTracker.onServerTickEnd(event.getServer());
            }
        }

        @SubscribeEvent
        public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            // The tracker and the generation lock both receive the same m_20148_ value of the
            // player who left.
            Map3DChunkUpdateTracker.onPlayerLoggedOut(event.getEntity().m_20148_());
            Map3DGenerationLock.onPlayerLoggedOut(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // ServerStoppedEvent fires after the server has shut down, so these hooks run once no
            // more ticks will arrive.
            Map3DChunkUpdateTracker.onServerStopped();
            Map3DGenerationLock.onServerStopped(event.getServer());
            Map3DPermissions.onServerStopped(event.getServer());
        }
    }

    /**
     * Registered on the MOD bus and only on the client, because renderer registration is a mod-bus
     * event that a dedicated server never fires.
     */
    @Mod.EventBusSubscriber(modid = Maps3D.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ForgeClientModEvents {
        private ForgeClientModEvents() {
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The vanilla ItemFrameRenderer can be reused because Map3DItemFrameEntity extends
            // ItemFrame.
            event.registerEntityRenderer(MAP_3D_ITEM_FRAME_ENTITY.get(), ItemFrameRenderer::new);
        }
    }

    @Mod.EventBusSubscriber(modid = Maps3D.MOD_ID, value = Dist.CLIENT)
    public static final class ForgeClientEvents {
        private ForgeClientEvents() {
        }

        @SubscribeEvent
        public static void clientTick(TickEvent.ClientTickEvent event) {
            // ClientTickEvent fires in both phases, and filtering to END makes onClientTick run
            // once per tick.
            if (event.phase == TickEvent.Phase.END) {
                ClientMap3DState.onClientTick();
            }
        }
    }
}
