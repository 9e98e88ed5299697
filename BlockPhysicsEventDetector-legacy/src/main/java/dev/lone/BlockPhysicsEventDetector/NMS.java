/*
 * Reads the server's recent TPS through reflection on CraftBukkit and net.minecraft.server
 * classes, whose package names contain a version segment taken from the running server's class.
 * Main uses one shared instance from getInstance. The constructor looks up the classes, methods
 * and fields once, and getTPS reuses them on each call.
 */
package dev.lone.BlockPhysicsEventDetector;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;

public class NMS
{
    static NMS instance;

    private static String nmsVersion;

    private static Class<?> craftPlayer;
    private static Class<?> entityPlayer;
    private Method craftPlayer_getHandle;
    private Field pingField;

    private static Class<?> minecraftServer;
    private Method minecraftServer_getServer;
    private Field recentTPSField;

    public NMS()
    {
        // The server class's package ends in the version segment, so keeping the text after the
        // last dot gives the part used in each class name below.
        nmsVersion = Bukkit.getServer().getClass().getPackage().getName();
        nmsVersion = nmsVersion.substring(nmsVersion.lastIndexOf(".") + 1);

        try
        {
            craftPlayer = Class.forName("org.bukkit.craftbukkit." + nmsVersion + ".entity.CraftPlayer");
            entityPlayer = Class.forName("net.minecraft.server." + nmsVersion + ".EntityPlayer");
            craftPlayer_getHandle = craftPlayer.getMethod("getHandle");
            pingField = entityPlayer.getField("ping");

            minecraftServer = Class.forName("net.minecraft.server." + nmsVersion + ".MinecraftServer");
            minecraftServer_getServer = minecraftServer.getDeclaredMethod("getServer");
            recentTPSField = minecraftServer.getField("recentTps");
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e)
        {
            // A failed lookup leaves later handles null; getTPS then catches the
            // NullPointerException and returns 99.
            e.printStackTrace();
        }
    }

    public static NMS getInstance()
    {
        if (instance == null)
        {
            instance = new NMS();
        }
        return instance;
    }

    public double getTPS()
    {
        try
        {
            Object server = minecraftServer_getServer.invoke(null);
            // getServer is static, hence the null receiver; element 0 of the recentTps array is
            // the value returned.
            return ((double[]) recentTPSField.get(server))[0];
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException e)
        {
            return 99;
        }
    }
}
