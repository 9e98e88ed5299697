// Stand-in for the Bukkit API: values read from a YAML file, found by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration
{
    private final Object values;

    public FileConfiguration(Object values)
    {
        this.values = values;
    }

    public double getDouble(String path, double def)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public int getInt(String path, int def)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /**
     * A missing path gives null here; Bukkit would fall back to the configuration's defaults.
     */
    private Object get(String path)
    {
        Object value = values;
        for (String key : path.split("\\."))
        {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }
}
