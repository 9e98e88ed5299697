// Stand-in for the Bukkit API: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin
{
    private File dataFolder;

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    /** Set by the stand-in server when it loads the plug-in: plugins/<name>. */
    public void setDataFolder(File dataFolder)
    {
        this.dataFolder = dataFolder;
    }

    public File getDataFolder()
    {
        return dataFolder;
    }

    /** A file bundled in the plug-in's jar. */
    public InputStream getResource(String name)
    {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** The data folder's config.yml; without one, every value takes its default. */
    public FileConfiguration getConfig()
    {
        // Rereads the file on each call with no jar defaults; Bukkit caches the config and applies
        // them.
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath()))
        {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e)
        {
            return new FileConfiguration(null);
        }
    }
}
