/*
 * Finds chunks whose blocks fire physics events while the server is lagging. Each
 * BlockPhysicsEvent seen at or below the TPS threshold bumps the counter of its chunk's
 * ChunkWatcher, keyed by packed chunk coordinates. An async timer appends a report to log.txt in
 * the plugin folder, and the plugin command sends the same report to its sender. Both build the
 * report through getInfo, busiest chunks first.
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
    /**
     * Read from config in onEnable; physics events are counted only while TPS is at or below this
     * value.
     */
    private static double LOW_TPS;
    /**
     * Must be read before the timer is scheduled, since the scheduler takes its value at that
     * moment.
     */
    private static int SAVE_INTERVAL;
    // Written on the main thread, read by the async log task
    Map<Long, ChunkWatcher> chunksLagCounter = new ConcurrentHashMap<>();
    NMS nms = NMS.getInstance();
    File log;

    @Override
    public void onEnable()
    {
        log = new File(this.getDataFolder(), "log.txt");
        LOW_TPS = this.getConfig().getDouble("low-tps", 19.5);
        SAVE_INTERVAL = this.getConfig().getInt("log.save-interval-ticks", 600);

        Bukkit.getPluginCommand("blockphysicseventdetector").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);

        // Starts at once and repeats every SAVE_INTERVAL ticks off the main thread; an empty map
        // writes nothing, and each write appends to the file.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () ->
        {
            if (chunksLagCounter.size() == 0)
            {
                return;
            }

            try
            {
                FileUtils.writeStringToFile(log, getInfo(), true);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }, 0, SAVE_INTERVAL);
    }

    @Override
    public void onDisable()
    {
    }

    @EventHandler
    private void onBlockPhysicsEvent(BlockPhysicsEvent e)
    {
        // Reads TPS through reflection on every physics event; if it cannot be read, 99 comes
        // back, so nothing is counted under the default threshold.
        if (nms.getTPS() <= LOW_TPS)
        {
            Chunk chunk = e.getBlock().getChunk();
            long hash = getChunkHash(chunk);

            // The first qualifying event in a chunk creates its watcher, and later events reuse
            // it.
            chunksLagCounter.computeIfAbsent(hash, key -> new ChunkWatcher(chunk)).incrementUpdatesCounter();
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String[] args)
    {
        // Arguments are ignored; returning true keeps Bukkit from printing usage text.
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

        // Besides building text, this also warns the console when TPS is low, on each log write
        // and each command call.
        if (nms.getTPS() <= LOW_TPS)
        {
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "LOW TPS: " + ChatColor.WHITE + nms.getTPS() + "\n");
        }

        for (Map.Entry<Long, ChunkWatcher> entry : sorted.entrySet())
        {
            count++;
            // The check comes before the append, so at most MAX_MESSAGES lines are listed before
            // the skipped notice.
            if (count > MAX_MESSAGES)
            {
                // E.g. with 45 tracked chunks, 30 lines are listed and the notice reports 15
                // skipped.
                stringBuilder.append("... skipped " + (chunksLagCounter.size() - MAX_MESSAGES) + ", too many values\n");
                break;
            }

            stringBuilder.append(entry.getValue().getWorld() + ": " + entry.getValue().getCoordsString() + ": " + entry.getValue().getMaxUpdatesCounter() + " max per minute updates\n");
        }

        return stringBuilder.toString();
    }

    private LinkedHashMap<Long, ChunkWatcher> sort(Map<Long, ChunkWatcher> chunksLagCounter)
    {
        // Sorts by peak count, lowest first; keys are unique, so the merge function never runs.
        // Reversed so that the busiest chunks come first.
        return reverse(chunksLagCounter.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().getMaxUpdatesCounter())).collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)));
    }

    /**
     * Copies the entries into a list and walks it from the end into a new LinkedHashMap, so order
     * A, B, C becomes C, B, A; the input map is left unchanged.
     */
    public static <K, V> LinkedHashMap<K, V> reverse(LinkedHashMap<K, V> map)
    {
        LinkedHashMap<K, V> reversedMap = new LinkedHashMap<>();

        ListIterator<Map.Entry<K, V>> it = new ArrayList<Map.Entry<K, V>>(map.entrySet())
                .listIterator(map.entrySet().size());

        while (it.hasPrevious())
        {
            Map.Entry<K, V> el = it.previous();
            reversedMap.put(el.getKey(), el.getValue());
        }
        return reversedMap;
    }


    /**
     * Returns a unique long value for that Chunk - Simple implementation
     */
    private static long getChunkHash(Chunk chunk)
    {
        // Puts chunk X in the high 32 bits and Z in the low 32; masking Z stops a negative Z's
        // sign bits from overwriting X. E.g. X 1, Z -1 gives 0x00000001FFFFFFFF.
        return ((long) chunk.getX() << 32) | (chunk.getZ() & 0xFFFFFFFFL);
    }

}
