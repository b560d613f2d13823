// Stand-in for Minecraft's Player: a living entity with a game profile, whose id is its UUID.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {

    private final GameProfile profile;

    public Player(ServerLevel level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
