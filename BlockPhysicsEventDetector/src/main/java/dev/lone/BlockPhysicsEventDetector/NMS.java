/*
 * Reads the server's recent TPS by reflection. The constructor works out which package holds
 * MinecraftServer, then caches its static getServer method and its public recentTps field, and
 * getTPS invokes them on each call. Callers share one instance through getInstance.
 */
package dev.lone.BlockPhysicsEventDetector;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;

public class NMS {
    static NMS instance;
    private static String nmsVersion;
    private static Class<?> craftPlayer;
    private static Class<?> entityPlayer;
    private static Class<?> minecraftServer;
    private Method minecraftServer_getServer;
    private Field recentTPSField;

    public NMS() {
        nmsVersion = Bukkit.getServer().getClass().getPackage().getName();
        // Keeps only the last package segment; for example, org.bukkit.craftbukkit.v1_16_R3
        // becomes v1_16_R3.
        nmsVersion = nmsVersion.substring(nmsVersion.lastIndexOf(".") + 1);
        try {
            // Versions 1_7 through 1_16 put the class in a versioned package, and anything else
            // uses the unversioned one.
            if (nmsVersion.contains("1_7") || nmsVersion.contains("1_8") || nmsVersion.contains("1_9") || nmsVersion.contains("1_10") || nmsVersion.contains("1_11") || nmsVersion.contains("1_12") || nmsVersion.contains("1_13") || nmsVersion.contains("1_14") || nmsVersion.contains("1_15") || nmsVersion.contains("1_16")) {
                minecraftServer = Class.forName("net.minecraft.server." + nmsVersion + ".MinecraftServer");
            }
            //1.17+
            else {
                minecraftServer = Class.forName("net.minecraft.server.MinecraftServer");
            }

            minecraftServer_getServer = minecraftServer.getDeclaredMethod("getServer");
            recentTPSField = minecraftServer.getField("recentTps");
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            // Failures are only printed, which leaves the method or field null for getTPS to deal
            // with.
            e.printStackTrace();
        }
    }

    public static NMS getInstance() {
        if (instance == null) {
            instance = new NMS();
        }
        return instance;
    }

    public double getTPS() {
        try {
            // getServer is static, so the receiver passed is null.
            Object server = minecraftServer_getServer.invoke(null);
            // Reads the first element of the recentTps array.
            return ((double[]) recentTPSField.get(server))[0];
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
            // This is also reached when the constructor's lookups failed and the cached members
            // are null; 99 then reads as a healthy server to callers comparing against a low
            // threshold.
            return 99;
        }
    }
}
