package com.cysalin.cleanjoin;

import com.cysalin.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the example's loader and server on a config of the test's own, and watches what follows. */
public final class TestServer {

    private TestServer() {}

    /** A started server whose cleanjoin-server.toml holds {@code toml}. */
    public static ExampleServer start(Path root, String toml) {
        try {
            // The path ExampleServer.start loads the config from; written first so the first load
            // reads it.
            Path config = root.resolve("world/serverconfig/cleanjoin-server.toml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExampleServer example = new ExampleServer();
        example.start(root);
        return example;
    }

    /** Ticks, a millisecond apart, until the condition holds; fails after {@code maxTicks}. */
    public static void tickUntil(ExampleServer example, int maxTicks, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each tick, so one already true costs none; the 1 ms
        // sleep lets time-based limits such as holdBackMs advance.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            example.tick();
            Thread.sleep(1);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in " + maxTicks + " ticks");
    }

    /** What the mod logs (slf4j-simple writes to System.err) while the action runs. */
    public static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so every line reaches the buffer; the old stream comes back even if the
        // action throws.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
