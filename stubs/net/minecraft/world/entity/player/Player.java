// Stand-in for Minecraft's Player (1.20.1): a profile, an inventory with its menus, held items and chat.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Host;

public abstract class Player extends Entity {
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final GameProfile profile;
    private final Inventory inventory;
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);

    protected Player(Level level, GameProfile profile) {
        this(level, profile, new Inventory());
    }

    // A client-side player may share the server player's inventory.
    protected Player(Level level, GameProfile profile, Inventory inventory) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.profile = profile;
        this.inventory = inventory;
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public ItemStack m_21205_() {
        return inventory.m_8020_(inventory.selected);
    }

    public ItemStack m_21206_() {
        return inventory.m_8020_(Inventory.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.OFFHAND, stack);
    }

    /**
     * Records the stack on the level instead of spawning an item entity, as Minecraft does.
     */
    public void m_36176_(ItemStack stack, boolean traceItem) {
        m_9236_().drop(stack, this);
    }

    /**
     * Only checks the world height, whereas Minecraft asks whether the player may build, else the
     * stack's adventure-mode place tags.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        return pos.m_123342_() >= m_9236_().m_141937_() && pos.m_123342_() < m_9236_().m_151558_();
    }

    public boolean m_36170_(PlayerModelPart part) {
        return shownParts.contains(part);
    }

    /**
     * Minecraft's Player does nothing here and leaves display to its subclasses, but this stub
     * prints the text and ignores actionBar.
     */
    public void m_5661_(Component message, boolean actionBar) {
        Host.print(chatPrefix() + message.getString());
    }

    protected String chatPrefix() {
        return "[chat] ";
    }

    @Override
    public String toString() {
        return profile.getName() + " " + super.toString();
    }
}
