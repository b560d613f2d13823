package com.cysalin.cleanjoin.util;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.config.CleanJoinConfig;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Arclight detection + Reflection safety wrapper.
 *
 * <p>Wraps NMS access and reflective field lookups so that failures
 * (e.g. fields that carry a different name under another mapping) are
 * logged and replaced by a fallback instead of propagating.
 */
public final class ArclightSafetyUtil {
    
    private ArclightSafetyUtil() {}
    
    // =========================================================================
    // PART 1: Arclight detection
    // =========================================================================
    
    /**
     * Cached result: checked only once.
     * null = not checked yet, TRUE/FALSE = known.
     */
    private static final AtomicReference<Boolean> ARCLIGHT_DETECTED = new AtomicReference<>(null);
    
    /**
     * Class markers of Arclight/CraftBukkit.
     * If any is available → Arclight/Bukkit server.
     */
    private static final String[] ARCLIGHT_MARKERS = {
        "io.izzel.arclight.server.Launcher",          // Arclight entry point
        "io.izzel.arclight.common.ArclightMain",       // Arclight core
        "io.izzel.arclight.forge.ArclightForge",       // Arclight Forge bridge
        "io.izzel.arclight.neoforge.ArclightNeoForge", // Arclight NeoForge bridge
        "org.bukkit.craftbukkit.CraftServer",          // CraftBukkit (no Arclight → still Bukkit server)
    };
    
    /**
     * Detect if the server is currently running Arclight.
     * Result cached after first call.
     *
     */
    public static boolean isArclightPresent() {
        // The check-then-set sequence is not atomic. Two threads racing on the first call may both
        // scan, but they reach the same answer.
        Boolean cached = ARCLIGHT_DETECTED.get();
        if (cached != null) return cached;
        
        ClassLoader cl = ArclightSafetyUtil.class.getClassLoader();
        boolean found = false;
        for (String marker : ARCLIGHT_MARKERS) {
            try {
                // Passing false for initialize only loads the class without running its static
                // initialisers. Only the class's presence matters here.
                Class.forName(marker, false, cl); // initialize=false → no static initializers run
                found = true;
                CleanJoin.LOGGER.info("[CleanJoin] Arclight/Bukkit marker found: {}", marker);
                break;
            } catch (ClassNotFoundException ignored) {
                // Marker not found — check next marker
            }
        }
        
        // The result is cached whether or not a marker was found, so a class that appears later is
        // never detected.
        ARCLIGHT_DETECTED.set(found);
        return found;
    }
    
    // =========================================================================
    // PART 2: Safe Reflection Wrappers (Arclight Remap Safe)
    // =========================================================================
    
    /**
     * Run a NMS access with error handling.
     * If it fails: log a warning rather than crash the server.
     *
     @param context    Label for log (e.g. "captureSnapshots")
     @param action     Code that accesses NMS
     */
    public static void safeRun(String context, Runnable action) {
        try {
            // Only Exception is caught. Errors such as NoSuchMethodError or LinkageError still
            // propagate to the caller.
            action.run();
        } catch (Exception ex) {
            // Logging the exception as a final extra argument gives SLF4J-style loggers the stack
            // trace. The other branch logs only the message.
            if (CleanJoinConfig.ARCLIGHT_DEBUG_LOGGING.get()) {
                CleanJoin.LOGGER.warn("[CleanJoin] NMS access failed in '{}': {}",
                    context, ex.getMessage(), ex);
            } else {
                CleanJoin.LOGGER.warn("[CleanJoin] NMS access failed in '{}': {} " +
                    "(set arclightSafety.debugLogging=true for full stack trace)",
                    context, ex.getMessage());
            }
        }
    }
    
    /**
     * Returns a value obtained through NMS access; if that fails → return fallback.
     *
     @param context  Label for log
     @param fallback value if get failed
     @param action   Code that gets the NMS value
     @param <T>      Type of return
     @return Value or fallback
     */
    public static <T> T safeGet(String context, T fallback, java.util.function.Supplier<T> action) {
        try {
            // A failure returns the fallback. Without debug logging it does so silently.
            return action.get();
        } catch (Exception ex) {
            if (CleanJoinConfig.ARCLIGHT_DEBUG_LOGGING.get()) {
                CleanJoin.LOGGER.warn("[CleanJoin] NMS get failed in '{}': {}",
                    context, ex.getMessage(), ex);
            }
            return fallback;
        }
    }
    
    // =========================================================================
    // PART 3: Based Reflection Helpers (Arclight field rename safe)
    // =========================================================================
    
    /**
     * Find a declared field by trying a list of candidate names in order.
     * The returned field is already made accessible.
     *
     @param clazz      Owner class to search
     @param candidates Field name list (priority from start to end)
     @return  Field found, or null if no candidate matches or access is denied
     */
    public static Field reflectField(Class<?> clazz, String... candidates) {
        for (String name : candidates) {
            try {
                Field f = clazz.getDeclaredField(name);
                // A JPMS refusal comes from setAccessible as InaccessibleObjectException, handled
                // below like a SecurityException.
                f.setAccessible(true);
                return f; // found
            } catch (NoSuchFieldException ignored) {
                // not found this candidate → try next
            } catch (SecurityException | java.lang.reflect.InaccessibleObjectException ex) {
                // SecurityManager/JPMS refused
                CleanJoin.LOGGER.warn("[CleanJoin] Security denied access to field '{}' on {}",
                    name, clazz.getSimpleName());
                // A security refusal stops the search at once, because the later candidates are on
                // the same class and would likely be refused too.
                return null; // no more trying
            }
        }
        
        // This path is reached when no candidate exists, and also when no candidates are given at
        // all.
        if (CleanJoinConfig.ARCLIGHT_DEBUG_LOGGING.get()) {
            CleanJoin.LOGGER.debug("[CleanJoin] Field not found on {} — tried: {}",
                clazz.getSimpleName(), java.util.Arrays.toString(candidates));
        }
        return null;
    }
    
    /**
     * Read the field value safely — return fallback if the field is not available.
     *
     @param instance       Instance to read from
     @param ownerClass     Owner class to search
     @param fallback       fallback value if the field is not available
     @param candidateNames list of candidate field names
     @param <T>            Type of return
     @return value of the field or fallback
     */
    @SuppressWarnings("unchecked")
    public static <T> T readField(Object instance,
                                  Class<?> ownerClass,
                                  T fallback,
                                  String... candidateNames) {
        Field f = reflectField(ownerClass, candidateNames);
        if (f == null) return fallback;
        try {
            // Because of erasure this cast is unchecked, so a type mismatch usually surfaces later
            // at the caller rather than here.
            return (T) f.get(instance);
        } catch (IllegalAccessException | ClassCastException ex) {
            return fallback;
        }
    }
    
    // =========================================================================
    // PART 4: Thread Safety Guards
    // =========================================================================
    
    /**
     * Assert method called on main server thread.
     * Only active when the "cleanjoin.dev" system property is set; throws otherwise.
     */
    public static void assertMainThread(String context) {
        // Only activate assertion in Development environment (System.property)
        if (!Boolean.getBoolean("cleanjoin.dev")) return;
        
        String thread = Thread.currentThread().getName();
        // The check relies only on the name prefix "Server thread", not on the thread's identity.
        if (!thread.startsWith("Server thread")) { // server thread name pattern
            throw new IllegalStateException("[CleanJoin] '" + context + "' called off Main Thread! " +
                "thread=" + thread);
        }
    }
    
    /**
     * Assert code is NOT called on the main thread.
     * Used for virtual thread/async code.
     */
    public static void assertOffMainThread(String context) {
        if (!Boolean.getBoolean("cleanjoin.dev")) return;
        
        String thread = Thread.currentThread().getName();
        if (thread.startsWith("Server thread")) {
            throw new IllegalStateException("[CleanJoin] Blocking call on Main Thread in '" + context + "'! " +
                "thread=" + thread);
        }
    }
}
