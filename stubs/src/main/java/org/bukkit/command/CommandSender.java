// Stand-in for the Bukkit API: who sent a command and gets its messages.
package org.bukkit.command;

public interface CommandSender
{
    void sendMessage(String message);
}
