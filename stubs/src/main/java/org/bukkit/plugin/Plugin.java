/* Stand-in for the Bukkit API: a plug-in loaded by the server. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Server getServer();

    Logger getLogger();

    File getDataFolder();
}
