// Stand-in for Minecraft's dedicated server: one overworld, a player list, and the server thread's task queue.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Queues the task for the server thread, from any thread. */
    public void execute(Runnable task) {
        // Always queued; Minecraft's runs the task at once on the server thread.
        tasks.add(task);
    }

    /** Server thread, each tick: runs the queued tasks, those queued meanwhile too. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
