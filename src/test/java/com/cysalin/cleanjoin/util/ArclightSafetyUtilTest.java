/*
 * Checks ArclightSafetyUtil's guarded calls, reflection helpers and thread assertions. Guarded
 * calls yield a fallback or a log line instead of an exception. The reflection helpers try field
 * names in order and give null or a fallback when none can be used. The thread checks act only
 * while the cleanjoin.dev property is true.
 */
package com.cysalin.cleanjoin.util;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.TestServer;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArclightSafetyUtilTest {

    /**
     * Two fields to find by name; neither is read directly, hence the suppression.
     */
    @SuppressWarnings("unused")
    private static final class Owner {
        private final String first = "first";
        private final String second = "second";
    }

    @BeforeAll
    static void loadConfig(@TempDir Path configDir) {
        ModContainer container = new ModContainer(CleanJoin.MODID);
        new CleanJoin(BusBuilder.builder().build(), container);
        container.loadServerConfigs(configDir);
    }

    @Test
    void safeCallsTurnFailuresIntoFallbacksAndLogLines() {
        assertEquals("fallback", ArclightSafetyUtil.safeGet("ctx", "fallback", () -> {
            throw new IllegalStateException("boom");
        }));
        assertEquals("value", ArclightSafetyUtil.safeGet("ctx", "fallback", () -> "value"));

        // logOf captures System.err while safeRun swallows the exception and logs the context and
        // the message.
        String log = TestServer.logOf(() -> ArclightSafetyUtil.safeRun("ctx", () -> {
            throw new IllegalStateException("boom");
        }));
        assertTrue(log.contains("NMS access failed in 'ctx': boom"), log);
    }

    @Test
    void reflectionTriesCandidatesInOrderAndGivesNullOrFallbackWhenRefused() {
        // Names are tried in order: "missing" is skipped, and "second" is found before "first" is
        // reached.
        assertEquals("second", ArclightSafetyUtil.reflectField(Owner.class, "missing", "second", "first").getName());
        assertNull(ArclightSafetyUtil.reflectField(Owner.class, "missing", "other"));
        // String's field exists but is refused, which also gives null; readField below gives the
        // fallback in the same found, missing and refused cases.
        assertNull(ArclightSafetyUtil.reflectField(String.class, "value"));

        assertEquals("first", ArclightSafetyUtil.readField(new Owner(), Owner.class, "fallback", "first"));
        assertEquals("fallback", ArclightSafetyUtil.readField(new Owner(), Owner.class, "fallback", "missing"));
        assertEquals("fallback", ArclightSafetyUtil.readField("text", String.class, "fallback", "value"));
    }

    @Test
    void threadAssertionsActOnlyInDevByTheThreadName() throws Exception {
        // Without the property the check does nothing, even off the server thread.
        assertDoesNotThrow(() -> ArclightSafetyUtil.assertMainThread("ctx"));
        System.setProperty("cleanjoin.dev", "true");
        try {
            // With the property set, the test's own thread, which is not named "Server thread",
            // fails the main-thread check and passes the off-main one.
            assertThrows(IllegalStateException.class, () -> ArclightSafetyUtil.assertMainThread("ctx"));
            assertDoesNotThrow(() -> ArclightSafetyUtil.assertOffMainThread("ctx"));

            AtomicReference<String> onServerThread = new AtomicReference<>("not run");
            // A thread named "Server thread" passes the main-thread check and fails the off-main
            // one.
            Thread server = new Thread(() -> {
                ArclightSafetyUtil.assertMainThread("ctx");
                try {
                    ArclightSafetyUtil.assertOffMainThread("ctx");
                    onServerThread.set("allowed");
                } catch (IllegalStateException e) {
                    onServerThread.set("refused");
                }
            }, "Server thread");
            server.start();
            server.join();
            assertEquals("refused", onServerThread.get());
        } finally {
            // Cleared in finally so that later tests run without the property.
            System.clearProperty("cleanjoin.dev");
        }
    }
}
