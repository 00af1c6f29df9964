/*
 * Checks that the main menu's more-games row hands the portal address to platformRequest and then
 * ends the MIDlet. Every logger message is gathered through an appender. The test boots the
 * emulator, waits for menu state 0, then selects row 4 and fires. It checks that the log holds the
 * address and that the current MIDlet is no longer a MyMIDlet.
 */
package com.lanmera;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** "GAME KHÁC" hands the portal address to platformRequest, then the MIDlet ends. */
public class MoreGamesTest {
    @Test
    void moreGamesOpensThePortalAndEnds() throws Exception {
        final Vector log = new Vector();
        // The appender is added before Emu.boot so that messages logged while the row is handled
        // are caught.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        Emu.boot();
        assertTrue(Emu.waitFor(20000, "menuStateIs", 0));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.select(4);
        Emu.key(Emu.FIRE);
        Thread.sleep(500);
        assertTrue(log.toString().contains("http://m.gameportal.example"), "the URL went to platformRequest");
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet), "the MIDlet has ended");
    }
}
