// Stand-in for the Bukkit API: a block at world coordinates; its height is not kept.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.World;

public class Block
{
    private final World world;
    private final int x;
    private final int z;

    public Block(World world, int x, int z)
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

    public Chunk getChunk()
    {
        // The shift rounds down, so block -3 lies in chunk -1.
        return new Chunk(world, x >> 4, z >> 4);
    }
}
