/*
 * Wraps java.util.logging with three named loggers, for normal, debug and error output, each
 * adding ANSI colour codes. Debug lines print only when the config enables the given key, and
 * errors are written at INFO level.
 */
package ovh.vaatigames.vaaticon.utils;

import java.util.logging.Logger;

import ovh.vaatigames.vaaticon.Vaaticon;

public class VaatiLogger {
    
    public static void log(String message) {
        Logger.getLogger("\ud83c\udf0c  \u001B[0;35mVaatiCon\u001B[0m").info(message);
    }

    public static void debug(String message, String debugKey) {
        // Each debug call reads the plugin instance's config, so it relies on
        // Vaaticon.getInstance() and its config manager already being available.
        if (Vaaticon.getInstance().getConfigManager().isDebugKeyEnabled(debugKey)) {
            Logger.getLogger("\u2744\ufe0f  \u001B[96mVaatiDebug\u001B[0m").info("\u001B[96m"+message);
        }

    }
    public static void error(String message) {
        Logger.getLogger("\ud83d\udd25  \u001B[91mVaatiCon\u001B[0m").info("\u001B[91m"+message);
    }
    
}
