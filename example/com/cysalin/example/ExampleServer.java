/*
 * Drives the mod the way NeoForge's loader and a dedicated server would, so its behaviour can be
 * watched without a real game. The constructor plays the loader once. start then makes a fresh
 * MinecraftServer, and it must come before tick, spawn, login, logout or stop, which all read the
 * server field. Each tick drains the server's task queue, loads the chunks asked for, then posts
 * ServerTickEvent.Post on the game bus, which carries every server and player event. main runs two
 * rounds on one thread named like the server's, so a second start on the same buses and container
 * is exercised.
 */
package com.cysalin.example;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.events.CleanJoinEventHandler;
import com.cysalin.cleanjoin.join.EntityDripFeedTracker;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The start: plays NeoForge's loader and a dedicated server around CleanJoin, on the stand-ins in
 * stubs/. It runs in the server root, where the mod reads plugins/ and the config lives in
 * world/serverconfig/.
 */
public final class ExampleServer {

    /**
     * Concrete entities for each kind the mod sorts by class: Cow is a plain Mob and Zombie a
     * Monster, while ItemEntity, ArmorStand and Arrow are not mobs, ArmorStand being the only
     * living one.
     */
    public static class Cow extends Mob {
        public Cow(ServerLevel level) { super(level); }
    }

    public static class Zombie extends Monster {
        public Zombie(ServerLevel level) { super(level); }
    }

    public static class ItemEntity extends Entity {
        public ItemEntity(ServerLevel level) { super(level); }
    }

    public static class ArmorStand extends LivingEntity {
        public ArmorStand(ServerLevel level) { super(level); }
    }

    public static class Arrow extends Entity {
        public Arrow(ServerLevel level) { super(level); }
    }

    /**
     * Two separate buses: modBus is handed to the mod's constructor and carries common setup,
     * while gameBus carries server, tick and player events to CleanJoinEventHandler.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = BusBuilder.builder().build();
    /**
     * Holds the configs the mod registers when constructed; start loads them, and a missing file
     * is written with defaults, as CleanJoinTest shows.
     */
    public final ModContainer container = new ModContainer(CleanJoin.MODID);
    /**
     * Null until start and replaced by each start, so a second run gets a new overworld, chunk
     * cache and tracker list.
     */
    public MinecraftServer server;

    /** The loader's part: constructs the mod, registers its subscriber on the game bus, runs common setup. */
    public ExampleServer() {
        // Construction registers the server config on the container and queues setup work on the
        // mod bus; without it the setup below would find nothing to run.
        new CleanJoin(modBus, container);
        gameBus.register(CleanJoinEventHandler.class);
        // post returns the event, and runEnqueuedWork then runs what the mod queued during setup,
        // which is where it logs the hybrid-layer detection and the module states.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
    }

    /** The server's start: loads the world's server config, then posts ServerStartingEvent. */
    public MinecraftServer start(Path root) {
        // The same path TestServer writes its TOML to, so a test's config is what the mod reads.
        container.loadServerConfigs(root.resolve("world").resolve("serverconfig"));
        server = new MinecraftServer();
        gameBus.post(new ServerStartingEvent());
        return server;
    }

    /** One server tick: the tasks queued with execute, the overworld's chunk loads, then ServerTickEvent.Post. */
    public void tick() {
        // Order matters: queued tasks run first, then the chunk loads requested so far complete
        // their futures, and only then do the mod's tick handlers see the tick.
        server.runAllTasks();
        server.overworld().getChunkSource().tick();
        gameBus.post(new ServerTickEvent.Post(server));
    }

    public <T extends Entity> T spawn(T entity, double x, double z) {
        // Height is fixed at 64; only x and z decide which chunk an entity is in and how far it is
        // from a player.
        entity.setPos(x, 64, z);
        server.overworld().addFreshEntity(entity);
        return entity;
    }

    public ServerPlayer login(String name, double x, double z) {
        // A random UUID per login, so two logins under one name are still distinct players for
        // per-UUID state such as the drip-feed window.
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), name));
        player.setPos(x, 64, z);
        // The player is listed before the login event is posted, and on logout the event comes
        // before removal, so handlers see the player listed both times.
        server.getPlayerList().placeNewPlayer(player);
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
    }

    public void stop() {
        gameBus.post(new ServerStoppingEvent());
    }

    public static void main(String[] args) throws InterruptedException {
        ExampleServer example = new ExampleServer();
        // The working directory is the root because the mod reads plugins/ relative to it.
        Path root = Path.of("").toAbsolutePath();
        System.out.println("Server root: " + root);
        // The thread is named "Server thread", the name ArclightSafetyUtil checks to tell the main
        // thread.
        Thread serverThread = new Thread(() -> {
            example.run(root, 1);
            example.run(root, 2);
        }, "Server thread");
        serverThread.start();
        serverThread.join();
    }

    /** One server run at 20 ticks a second: a login near the spawn, 50 ticks, a logout, the stop. */
    private void run(Path root, int round) {
        System.out.println("=== Server start " + round + " ===");
        start(root);
        ServerLevel level = server.overworld();
        ServerChunkCache chunks = level.getChunkSource();
        // A cow about 3 blocks from the login spot, put to sleep as a command would; the mod
        // leaves mobs frozen this way asleep even near a player.
        Cow sleepingCow = spawn(new Cow(level), 10, 10);
        sleepingCow.setNoAi(true);
        // Eight cows at x 40 to 54 and z 45, roughly 49 to 59 blocks from (8, 8). For example, x
        // 40 gives dx 32 and dz 37, about 49 blocks, beyond the 32 at which passive mobs get
        // throttled.
        for (int i = 0; i < 8; i++) spawn(new Cow(level), 40 + 2 * i, 45);
        // The far zombie is well beyond 32 blocks, yet as a monster it keeps its AI.
        spawn(new Zombie(level), 55, -50);
        spawn(new Zombie(level), -12, 6);
        spawn(new ItemEntity(level), 3, 3);
        spawn(new ArmorStand(level), -4, 2);
        spawn(new Arrow(level), 6, -6);

        // (8, 8) lies in chunk (0, 0), so the preloaded square is centred there.
        ServerPlayer player = login("Steve", 8, 8);
        System.out.printf("login: %d tickets held, from %s to %s%n",
                chunks.tickets.size(), chunks.tickets.getFirst().pos(), chunks.tickets.getLast().pos());
        int ticketsBefore = chunks.tickets.size();
        int trackedBefore = 0;
        // Set to false once the window closes, so the closing tick is printed only once.
        boolean dripWindowOpen = true;
        for (int tick = 1; tick <= 50; tick++) {
            tick();
            if (dripWindowOpen && !EntityDripFeedTracker.getInstance().isInDripWindow(player.getUUID())) {
                System.out.printf("tick %2d: drip-feed window closed%n", tick);
                dripWindowOpen = false;
            }
            // tracked only grows, so the entries past the previous size are exactly the ones
            // handed over this tick.
            List<Entity> tracked = chunks.chunkMap.tracked;
            if (tracked.size() > trackedBefore) {
                System.out.printf("tick %2d: tracker got %s%n", tick,
                        tracked.subList(trackedBefore, tracked.size()).stream().map(ExampleServer::name).toList());
                trackedBefore = tracked.size();
            }
            // The count drops as the preloader releases tickets for chunks that finished loading.
            if (chunks.tickets.size() != ticketsBefore) {
                System.out.printf("tick %2d: %d tickets held, %d chunks loaded%n",
                        tick, chunks.tickets.size(), chunks.getLoadedChunksCount());
                ticketsBefore = chunks.tickets.size();
            }
            try {
                // 50 ms per tick gives the 20 ticks a second; the interrupt is rethrown unchecked
                // because the Runnable around run can't throw it.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(256));
        System.out.println("mobs with NoAI: " + mobs.stream().filter(Mob::isNoAi).map(ExampleServer::name).toList());
        System.out.println("mobs with AI:   " + mobs.stream().filter(m -> !m.isNoAi()).map(ExampleServer::name).toList());
        logout(player);
        stop();
        System.out.printf("end: %d tickets held, %d chunks loaded, %d entities tracked%n",
                chunks.tickets.size(), chunks.getLoadedChunksCount(), chunks.chunkMap.tracked.size());
    }

    /**
     * Class name plus entity id, e.g. "Cow#3", so entities of one class can be told apart in the
     * output.
     */
    private static String name(Entity entity) {
        return entity.getClass().getSimpleName() + "#" + entity.getId();
    }
}
