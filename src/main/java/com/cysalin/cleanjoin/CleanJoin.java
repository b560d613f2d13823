package com.cysalin.cleanjoin;

import com.cysalin.cleanjoin.config.CleanJoinConfig;
import com.cysalin.cleanjoin.events.CleanJoinEventHandler;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Main mod entrypoint for CleanJoin.
 *
 * <p>CleanJoin is made up of four modules:</p>
 *
 * <ol>
 *   <li><b>Clean Join</b> — chunk ticket pre-loading on player login</li>
 *   <li><b>Mob Optimizer</b> — entity snapshot scanner</li>
 *   <li><b>Entity Drip-Feed</b> — staggered entity tracking after login</li>
 *   <li><b>Arclight Safety</b> — compatibility layer for hybrid servers</li>
 * </ol>
 */
@Mod(CleanJoin.MODID)
public final class CleanJoin {

    public static final String MODID  = "cleanjoin";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Constructed once by the mod loader, which passes in the mod event bus and container.
     */
    public CleanJoin(IEventBus modEventBus, ModContainer modContainer) {
        // SERVER type means values are loaded per world and are only readable once the server
        // starts; calling get() earlier throws.
        modContainer.registerConfig(ModConfig.Type.SERVER, CleanJoinConfig.SPEC);
        modEventBus.addListener(CleanJoinEventHandler::onModSetup);
    }
}
