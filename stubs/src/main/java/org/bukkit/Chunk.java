// Stand-in for the Bukkit API: a 16 by 16 column of blocks, at chunk coordinates.
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk
{
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z)
    {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX()
    {
        return x;
    }

    public int getZ()
    {
        return z;
    }

    public World getWorld()
    {
        return world;
    }

    /** The block at x, z within this chunk (0 to 15); y is not kept. */
    public Block getBlock(int x, int y, int z)
    {
        return new Block(world, this.x * 16 + x, this.z * 16 + z);
    }
}
