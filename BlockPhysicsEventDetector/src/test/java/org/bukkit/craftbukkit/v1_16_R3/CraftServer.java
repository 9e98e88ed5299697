package org.bukkit.craftbukkit.v1_16_R3;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** A server in a 1.16 package, where NMS looks for a MinecraftServer class that is not here. */
public class CraftServer extends Server
{
    /**
     * Only the package matters: NMS takes v1_16_R3 from this class's package.
     */
    public CraftServer(File pluginsFolder, CommandSender console)
    {
        super(pluginsFolder, console);
    }
}
