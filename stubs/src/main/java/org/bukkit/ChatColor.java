// Stand-in for the Bukkit API: the colour codes that a message carries.
package org.bukkit;

public enum ChatColor
{
    RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "\u00A7" + code;
    }
}
