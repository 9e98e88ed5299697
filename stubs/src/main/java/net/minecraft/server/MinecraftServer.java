// Stand-in for the Minecraft server (no registry here serves it): only its recent TPS averages.
// Its package ends in "server", so the plug-in's NMS finds it as on 1.17+.
package net.minecraft.server;

public class MinecraftServer
{
    private static MinecraftServer server;

    public final double[] recentTps = {20, 20, 20};

    public MinecraftServer()
    {
        server = this;
    }

    public static MinecraftServer getServer()
    {
        return server;
    }
}
