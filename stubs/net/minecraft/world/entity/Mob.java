// Stand-in for Minecraft's Mob: a living entity whose AI can be switched off (NoAI), also through its saved data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public class Mob extends LivingEntity {

    private boolean noAi;

    public Mob(ServerLevel level) {
        super(level);
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /**
     * Only NoAI is saved and loaded in this stub.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putBoolean("NoAI", noAi);
        return tag;
    }

    public void load(CompoundTag tag) {
        noAi = tag.getBoolean("NoAI");
    }
}
