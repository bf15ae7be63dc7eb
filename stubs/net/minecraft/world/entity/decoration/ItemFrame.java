// Stand-in for Minecraft's ItemFrame (1.20.1): a frame hanging on a block face, holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ItemFrame extends Entity {
    private BlockPos pos = new BlockPos(0, 0, 0);
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.f_41583_;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    // The frame fills the face of the block behind pos that looks towards direction.
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        this(type, level);
        this.pos = pos;
        this.direction = direction;
        double inset = 0.46875;
        m_6034_(pos.m_123341_() + 0.5 - direction.m_122429_() * inset, pos.m_123342_() + 0.5 - direction.m_122430_() * inset,
                pos.m_123343_() + 0.5 - direction.m_122431_() * inset);
    }

    public BlockPos pos() {
        return pos;
    }

    public Direction direction() {
        return direction;
    }

    @Override
    public AABB m_20191_() {
        double ex = direction.m_122429_() != 0 ? 0.03125 : 0.375;
        double ey = direction.m_122430_() != 0 ? 0.03125 : 0.375;
        double ez = direction.m_122431_() != 0 ? 0.03125 : 0.375;
        return new AABB(m_20185_() - ex, m_20186_() - ey, m_20189_() - ez, m_20185_() + ex, m_20186_() + ey, m_20189_() + ez);
    }

    public ItemStack m_31822_() {
        return item;
    }

    public void m_31789_(ItemStack stack, boolean updateNeighbours) {
        item = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        if (!item.m_41619_()) {
            item.setCount(1);
        }
    }

    public int m_31823_() {
        return rotation;
    }

    // Survives while the block behind is solid and no other frame hangs in the same spot.
    public boolean m_7088_() {
        BlockPos behind = new BlockPos(pos.m_123341_() - direction.m_122429_(), pos.m_123342_() - direction.m_122430_(),
                pos.m_123343_() - direction.m_122431_());
        if (!m_9236_().m_8055_(behind).getBlock().solid()) {
            return false;
        }
        return m_9236_().m_45976_(ItemFrame.class, m_20191_()).stream().allMatch(other -> other == this);
    }

    public void m_7084_() {
    }

    protected ItemStack m_142590_() {
        throw new UnsupportedOperationException("stand-in");
    }

    // Breaking drops the held item and the frame item, then removes the frame.
    public void breakFrame() {
        if (!item.m_41619_()) {
            m_9236_().drop(item, this);
        }
        m_9236_().drop(m_142590_(), this);
        item = ItemStack.f_41583_;
        m_142687_(RemovalReason.KILLED);
    }
}
