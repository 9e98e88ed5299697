// Stand-in for the Bukkit API (no registry here serves it): hands each call to the stand-in server.
package org.bukkit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public final class Bukkit
{
    static Server server;

    public static Server getServer()
    {
        return server;
    }

    public static Command getPluginCommand(String name)
    {
        return server.getPluginCommand(name);
    }

    /**
     * Bukkit returns a PluginManager here, not the server.
     */
    public static Server getPluginManager()
    {
        return server;
    }

    public static Server getScheduler()
    {
        return server;
    }

    public static CommandSender getConsoleSender()
    {
        return server.getConsoleSender();
    }
}
