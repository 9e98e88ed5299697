/*
 * Counts block physics events per chunk while the server's TPS is at or below a configured
 * threshold, and reports the chunks ranked by their counters. The event handler fills a concurrent
 * map keyed by packed chunk coordinates. The command and an asynchronous timer that appends to
 * log.txt both build their report through getInfo, which sorts that map. The thresholds come from
 * config.yml and are read once in onEnable, and TPS is read through NMS.
 */
package dev.lone.BlockPhysicsEventDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

@Deprecated
public final class Main extends JavaPlugin implements CommandExecutor, Listener
{
    private static final int MAX_MESSAGES = 30;
    private static double LOW_TPS;
    private static int SAVE_INTERVAL;

    /**
     * Concurrent because the event handler writes to it on the server thread while the
     * asynchronous log task reads it.
     */
    Map<Long, ChunkWatcher> chunksLagCounter = new ConcurrentHashMap<>();
    NMS nms;
    File log;
    File config;

    public Main()
    {
        // The NMS lookups happen when the plugin object is constructed, before onEnable runs.
        nms = NMS.getInstance();
    }

    @Override
    public void onEnable()
    {
        log = new File(getDataFolder(), "log.txt");
        config = new File(getDataFolder(), "config.yml");
        if (!config.exists()) {
            try {
                // The bundled default is copied only when no file exists yet, so getConfig below
                // reads the file on disk.
                FileUtils.copyInputStreamToFile(getResource("config.yml"), config);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // These static values are set on each enable; with the default of 20.0, any TPS up to 20
        // counts as low.
        LOW_TPS = getConfig().getDouble("low-tps", 20.0);
        // The default is 600 ticks, which is 30 seconds at 20 ticks per second.
        SAVE_INTERVAL = getConfig().getInt("log.save-interval-ticks", 20 * 30);

        Bukkit.getPluginCommand("blockphysicseventdetector").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);

        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () ->
        {
            // Writing is skipped while nothing has been recorded; otherwise each run appends a
            // full report, so the file grows by one report per interval.
            if (chunksLagCounter.size() == 0) {
                return;
            }
            try {
                FileUtils.writeStringToFile(log, getInfo(), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, 0L, SAVE_INTERVAL);
    }

    @Override
    public void onDisable()
    {
    }


    @EventHandler
    private void onBlockPhysicsEvent(BlockPhysicsEvent e)
    {
        // If TPS can't be read, getTPS returns 99, which is above the default threshold, so
        // nothing is recorded.
        if( nms.getTPS() <= LOW_TPS )
        {
            Chunk chunk = e.getBlock().getChunk();
            long hash = getChunkHash(chunk);
            // computeIfAbsent creates the watcher once per chunk key atomically, and every later
            // event on that chunk only increments it.
            chunksLagCounter.computeIfAbsent(hash, key -> new ChunkWatcher(chunk)).incrementUpdatesCounter();
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String[] args)
    {
        // Arguments are ignored, and returning true keeps Bukkit from showing usage text.
        commandSender.sendMessage(getInfo());
        return true;
    }

    private String getInfo()
    {
        int count = 0;
        LinkedHashMap<Long, ChunkWatcher> sorted = sort(chunksLagCounter);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" \n");
        stringBuilder.append("-----------------------------------------------------------------------\n");
        if( nms.getTPS() <= LOW_TPS)
        {
            // This notice goes straight to the console and is not part of the returned string.
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "LOW TPS: " + ChatColor.WHITE + nms.getTPS() + "\n");
        }
        for (Map.Entry<Long, ChunkWatcher> entry : sorted.entrySet())
        {
            // The check comes before the append, so at most MAX_MESSAGES entries are listed before
            // the skipped line.
            if (++count > MAX_MESSAGES) {
                // The skipped count uses the live map size; for example, 45 chunks gives 30 listed
                // lines and "skipped 15".
                stringBuilder.append("... skipped " + (chunksLagCounter.size() - MAX_MESSAGES) + ", too many values\n");
                break;
            }
            stringBuilder.append(entry.getValue().getWorld() + ": " + entry.getValue().getCoordsString() + ": " + entry.getValue().getMaxUpdatesCounter() + " max per minute updates\n");
        }
        return stringBuilder.toString();
    }

    // Orders chunks by max updates, highest first.
    private LinkedHashMap<Long, ChunkWatcher> sort(Map<Long, ChunkWatcher> chunksLagCounter)
    {
        // The stream sorts ascending by max counter into an insertion-ordered map, and reverse
        // then flips it; the merge function is never hit because the source keys are unique.
        return reverse(chunksLagCounter.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().getMaxUpdatesCounter()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> left, LinkedHashMap::new)));
    }


    public static <K, V> LinkedHashMap<K, V> reverse(LinkedHashMap<K, V> map)
    {
        LinkedHashMap<K, V> reversedMap = new LinkedHashMap<>();
        // The list iterator starts past the last entry, so hasPrevious walks from the end to the
        // start; an empty map yields an empty map.
        ListIterator<Map.Entry<K, V>> it = new ArrayList<Map.Entry<K, V>>(map.entrySet()).listIterator(map.entrySet().size());
        while (it.hasPrevious()) {
            Map.Entry<K,V> el = it.previous();
            reversedMap.put(el.getKey(), el.getValue());
        }
        return reversedMap;
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
    private static long getChunkHash(Chunk chunk)
    {
        // The mask stops a negative Z from sign-extending into X's bits; for example, X=1 and Z=-1
        // give 0x00000001FFFFFFFF.
        return (long) chunk.getX() << 32 | chunk.getZ() & 0xFFFFFFFFL;
    }
}
