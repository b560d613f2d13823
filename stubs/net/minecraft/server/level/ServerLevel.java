// Stand-in for Minecraft's ServerLevel: its entities, found by id, UUID, class and box, its chunks and spawn.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class ServerLevel {

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<Entity> entities = new ArrayList<>();
    private final BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean addFreshEntity(Entity entity) {
        // Always true, even for an entity already held; Minecraft returns false when the level
        // already holds its UUID.
        return entities.add(entity);
    }

    /** The entities whose boxes meet {@code box}, less {@code except}. */
    public List<Entity> getEntities(Entity except, AABB box) {
        return inBox(box).filter(e -> e != except).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return inBox(box).filter(type::isInstance).map(type::cast).toList();
    }

    public Entity getEntity(int id) {
        return alive().filter(e -> e.getId() == id).findFirst().orElse(null);
    }

    public Entity getEntity(UUID uuid) {
        return alive().filter(e -> e.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public int getMinBuildHeight() {
        // Fixed here; Minecraft reads the build limits from the level's dimension type.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    private Stream<Entity> alive() {
        return entities.stream().filter(Entity::isAlive);
    }

    private Stream<Entity> inBox(AABB box) {
        return alive().filter(e -> e.getBoundingBox().intersects(box));
    }
}
