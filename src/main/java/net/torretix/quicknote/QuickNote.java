/*
 * Common mod entry point: registers server-side packet handling through QuickNoteServerNetwork at
 * startup, then logs that setup finished.
 */
package net.torretix.quicknote;

import net.fabricmc.api.ModInitializer;
import net.torretix.quicknote.network.QuickNoteServerNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickNote implements ModInitializer {

    /**
     * Namespace for every packet identifier in QuickNotePackets and for the logger name.
     */
    public static final String MOD_ID = "quicknotemax";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        QuickNoteServerNetwork.register();
        LOGGER.info("QuickNoteMax initialized");
    }
}
