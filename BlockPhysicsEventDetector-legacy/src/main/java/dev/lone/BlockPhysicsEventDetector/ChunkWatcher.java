/*
 * Tracks how often one chunk gets updates. It counts calls in fixed one-minute windows and keeps
 * the highest count any window has reached, along with the chunk's world name and corner block
 * coordinates.
 */
package dev.lone.BlockPhysicsEventDetector;

import org.bukkit.Chunk;
import org.bukkit.util.Vector;

public class ChunkWatcher
{
    private Vector coords;
    private String world;
    private long startMs;
    private int updatesCounter;
    private int maxUpdatesCounter;

    public ChunkWatcher(Chunk chunk)
    {
        // Block (0,0,0) of a chunk gives its corner in world coordinates, e.g. chunk (2,-1) yields
        // X 32 and Z -16, while Y is fixed at 0.
        this.coords = new Vector(chunk.getBlock(0, 0, 0).getX(),
                0,
                chunk.getBlock(0, 0, 0).getZ());
        this.world = chunk.getWorld().getName();
    }

    public void incrementUpdatesCounter()
    {
        // startMs begins at zero, so the first call always opens a new window; later resets happen
        // only when a call arrives over 60 seconds after the window began.
        if (System.currentTimeMillis() - startMs > 60 * 1000L) //A minute passed
        {
            this.startMs = System.currentTimeMillis();
            updatesCounter = 0;
        }
        updatesCounter++;

        if (updatesCounter > maxUpdatesCounter)
        {
            maxUpdatesCounter = updatesCounter;
        }
    }

    public int getMaxUpdatesCounter() {
        return maxUpdatesCounter;
    }

    public Vector getCoords() {
        return coords;
    }

    public String getCoordsString() {
        return (int) coords.getX() + " " + (int) coords.getY() + " " + (int) coords.getZ();
    }

    public String getWorld() {
        return world;
    }
}
