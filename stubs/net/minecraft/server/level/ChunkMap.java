// Stand-in for Minecraft's ChunkMap: its entity tracker, entered through addEntity, which is not public.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class ChunkMap {

    /** The entities tracked, in the order they came. */
    public final List<Entity> tracked = new ArrayList<>();

    void addEntity(Entity entity) {
        tracked.add(entity);
    }
}
