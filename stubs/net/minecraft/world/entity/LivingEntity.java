// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {

    /**
     * Fixed at 20 and never changes in this stub, unlike Minecraft's.
     */
    private final float health = 20.0F;

    public LivingEntity(ServerLevel level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }
}
