// Stand-in for the Bukkit API: a physics update at a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Not cancellable and has no changed type or source block, unlike Bukkit's event.
 */
public class BlockPhysicsEvent
{
    private final Block block;

    public BlockPhysicsEvent(Block block)
    {
        this.block = block;
    }

    public Block getBlock()
    {
        return block;
    }
}
