// Stand-in for FML's common setup event: work enqueued by listeners runs when the loader says so.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {

    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing in this stub; FML's returns a CompletableFuture.
     */
    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Loader side: runs the enqueued work on the calling thread, after every listener has been called. */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
    }
}
