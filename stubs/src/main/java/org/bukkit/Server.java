// Stand-in for a Bukkit server (no registry here serves one): it loads the plug-in jars named on
// its command line, enables them and reads console lines from standard input until "stop".
// It also plays the plug-in manager and the scheduler.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
    private final File pluginsFolder;
    private final CommandSender console;
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    // Each timer task with its next tick and its period.
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long currentTick;

    public Server(File pluginsFolder, CommandSender console)
    {
        this.pluginsFolder = pluginsFolder;
        this.console = console;
        new MinecraftServer();
        // Each new server replaces the last one; Bukkit.setServer refuses a second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception
    {
        // The console drops the colour codes, as a terminal without colours shows them.
        Server server = new Server(new File("plugins"), message -> System.out.println(message.replaceAll("\u00A7.", "")));
        List<JavaPlugin> plugins = new ArrayList<>();
        for (String jar : args)
        {
            plugins.add(server.load(new File(jar)));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); )
        {
            server.dispatchCommand(server.console, line);
        }
        for (JavaPlugin plugin : plugins)
        {
            plugin.onDisable();
        }
    }

    /** Reads plugin.yml from the jar (or folder), registers its commands, constructs its main class and enables it. */
    public JavaPlugin load(File jar) throws Exception
    {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        Map<String, Object> pluginCommands = (Map<String, Object>) description.get("commands");
        if (pluginCommands != null)
        {
            for (String name : pluginCommands.keySet())
            {
                commands.put(name, new Command());
            }
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.setDataFolder(new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line: "tps <value>", "physics <world> <x> <y> <z>", "tick <n>" or a plug-in command. */
    public void dispatchCommand(CommandSender sender, String line) throws ReflectiveOperationException
    {
        String[] words = line.trim().split("\\s+");
        switch (words[0])
        {
            case "tps":
                MinecraftServer.getServer().recentTps[0] = Double.parseDouble(words[1]);
                break;
            case "physics":
                callEvent(new BlockPhysicsEvent(new Block(new World(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[4]))));
                break;
            case "tick":
                for (long n = Long.parseLong(words[1]); n > 0; n--)
                {
                    tick();
                }
                break;
            default:
                Command command = commands.get(words[0]);
                if (command == null)
                {
                    sender.sendMessage("Unknown command");
                    return;
                }
                String[] args = new String[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                command.execute(sender, words[0], args);
        }
    }

    // Hands the event to every @EventHandler method, private ones too, that takes it.
    private void callEvent(Object event) throws ReflectiveOperationException
    {
        for (Listener listener : listeners)
        {
            for (Method method : listener.getClass().getDeclaredMethods())
            {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event))
                {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                }
            }
        }
    }

    // Runs, in this thread, each timer task that is due at the new tick.
    private void tick()
    {
        currentTick++;
        for (Map.Entry<Runnable, long[]> task : tasks.entrySet())
        {
            if (task.getValue()[0] <= currentTick)
            {
                task.getValue()[0] = currentTick + task.getValue()[1];
                task.getKey().run();
            }
        }
    }

    public Command getPluginCommand(String name)
    {
        return commands.get(name);
    }

    public CommandSender getConsoleSender()
    {
        return console;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin)
    {
        // The plugin argument is ignored, whereas Bukkit ties the handlers to it.
        listeners.add(listener);
    }

    /** The task first runs on the tick after delay ticks have passed (the next tick for 0), then every period ticks. */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period)
    {
        // Not asynchronous as in Bukkit: tick runs the task on its caller's thread.
        tasks.put(task, new long[] {currentTick + delay, period});
    }
}
