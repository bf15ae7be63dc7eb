// Stand-in for Minecraft's Entity (1.20.1): an id, a level, a position with rotation and a box, a tick count.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int f_19797_;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private RemovalReason removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public BlockPos m_20183_() {
        return new BlockPos(m_146903_(), (int) Math.floor(y), m_146907_());
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Moves the entity, into another level too (leaving the old one's entity list).
    public void moveTo(Level level, double x, double y, double z) {
        if (level != this.level) {
            this.level.removeEntity(this);
            this.level = level;
            level.m_7967_(this);
        }
        m_6034_(x, y, z);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public AABB m_20191_() {
        double half = type.width() / 2;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public AABB m_6921_() {
        return m_20191_();
    }

    /**
     * Always false here. Minecraft's isInvisible reads the entity's invisible flag, which an
     * effect or a command can set.
     */
    public boolean m_20145_() {
        return false;
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public void m_8119_() {
        f_19797_++;
    }

    public void m_142687_(RemovalReason reason) {
        removed = reason;
        level.removeEntity(this);
    }

    public boolean isRemoved() {
        return removed != null;
    }

    @Override
    public String toString() {
        return String.format("%s at %.2f %.2f %.2f", type, x, y, z);
    }

    public enum RemovalReason {
        KILLED
    }
}
