/*
 * Runs the plug-in built into target/classes on the Server class and checks three things: its
 * replies, the messages collected in console, and the files in its data folder. start builds a new
 * Server over a fresh temporary folder and loads the plug-in, and run needs it because it uses the
 * server field. run sends each line in turn and joins every reply addressed to that call's sender.
 * Expected reports print each chunk's coordinates times 16, with y as 0.
 */
package dev.lone.BlockPhysicsEventDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.bukkit.Server;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test loads the plug-in on the stand-in server, as README's start command does, and drives it with console lines. */
public class MainTest
{
    /**
     * Every report starts with this header, even when it lists no chunk.
     */
    private static final String HEAD = " \n-----------------------------------------------------------------------\n";

    /**
     * Each test gets its own empty folder, so config.yml and log.txt never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();
    private final List<String> console = new ArrayList<>();
    private Server server;

    private File start() throws Exception
    {
        // Each new Server also creates a MinecraftServer whose TPS starts at 20, so every start
        // resets the TPS.
        server = new Server(plugins.getRoot(), console::add);
        server.load(new File("target/classes"));
        return new File(plugins.getRoot(), "BlockPhysicsEventDetector");
    }

    private String run(String... lines) throws Exception
    {
        List<String> sent = new ArrayList<>();
        for (String line : lines)
        {
            // Replies go to sent rather than console, so the result holds only what these lines
            // answered.
            server.dispatchCommand(sent::add, line);
        }
        return String.join("", sent);
    }

    @Test
    public void countsEventsPerChunkOnlyAtLowTpsAndReportsBusiestFirst() throws Exception
    {
        start();
        // At 20.1 the first event is not counted. At 20, blocks 17,-3 (twice) and 18,-9 fall in
        // chunk 1,-1, giving 3, and block 2,-3 falls in chunk 0,-1, giving 1.
        String report = run("tps 20.1", "physics world 40 64 40", "tps 20",
                "physics world 17 64 -3", "physics world 18 70 -9", "physics world 17 64 -3", "physics world 2 64 -3",
                "blockphysicseventdetector");

        assertEquals(HEAD + "world: 16 0 -16: 3 max per minute updates\nworld: 0 0 -16: 1 max per minute updates\n", report);
        // One message is expected, red LOW TPS and then the value in white, although four events
        // arrived at 20.
        assertEquals("[\u00A7cLOW TPS: \u00A7f20.0\n]", console.toString());
    }

    @Test
    public void countsNothingWhenTheTpsCannotBeLookedUp() throws Exception
    {
        // The plug-in's classes come from the tests' class path, so NMS is shared: look it up again, then drop it.
        NMS.instance = null;
        server = new CraftServer(plugins.getRoot(), console::add);
        server.load(new File("target/classes"));
        NMS.instance = null;

        // Without a TPS value, even an event at 15 is not counted, so only the header comes back.
        assertEquals(HEAD, run("tps 15", "physics world 0 64 0", "blockphysicseventdetector"));
    }

    @Test
    public void copiesTheBundledConfigOnceAndKeepsAnEditedOne() throws Exception
    {
        File config = new File(start(), "config.yml");
        assertEquals(new String(Files.readAllBytes(new File("src/main/resources/config.yml").toPath()), "UTF-8"),
                FileUtils.readFileToString(config, "UTF-8"));

        // This edited copy must survive the next start unchanged.
        FileUtils.writeStringToFile(config, "low-tps: 10.0\n", "UTF-8");
        start();
        // With the threshold at 10, the event at 15 is skipped and the one at 10 is counted, so
        // only block 32,0 (chunk 2,0) is listed.
        String report = run("tps 15", "physics world 0 64 0", "tps 10", "physics world 32 64 0", "blockphysicseventdetector");

        assertEquals("low-tps: 10.0\n", FileUtils.readFileToString(config, "UTF-8"));
        assertEquals(HEAD + "world: 32 0 0: 1 max per minute updates\n", report);
    }

    @Test
    public void appendsTheReportToTheLogEveryIntervalOnceAChunkIsRecorded() throws Exception
    {
        File log = new File(start(), "log.txt");
        run("tick 1");
        assertFalse(log.exists());

        // Six hundred ticks in all still leave no log; the next tick writes one copy, and 600
        // ticks later a second copy is appended.
        run("tps 15", "physics world 0 64 0", "tick 599");
        assertFalse(log.exists());
        String report = run("blockphysicseventdetector");
        run("tick 1");
        assertEquals(report, FileUtils.readFileToString(log, "UTF-8"));
        run("tick 600");
        assertEquals(report + report, FileUtils.readFileToString(log, "UTF-8"));
    }

    @Test
    public void writesTheLogWhileEventsArriveOnAnotherThread() throws Exception
    {
        start();
        run("tps 15");
        // On a server the log task runs off the main thread; here the events take the other thread.
        Future<?> events = Executors.newSingleThreadExecutor().submit(() ->
        {
            // Each pass adds a new chunk, at x = chunk * 16, while this thread keeps writing the
            // log.
            for (int chunk = 0; chunk < 100000; chunk++)
            {
                server.dispatchCommand(console::add, "physics world " + chunk * 16 + " 64 0");
            }
            return null;
        });
        while (!events.isDone())
        {
            run("tick 600");
        }
        // get rethrows any exception raised on the event thread, which fails the test.
        events.get();
    }

    @Test
    public void listsAtMostThirtyChunksAndCountsTheSkippedOnes() throws Exception
    {
        start();
        run("tps 15");
        StringBuilder busiest = new StringBuilder(HEAD);
        // Chunk c receives c + 1 events, so chunks arrive busiest first, with 40 down to 1 events.
        for (int chunk = 39; chunk >= 0; chunk--)
        {
            for (int event = 0; event <= chunk; event++)
            {
                run("physics world " + chunk * 16 + " 64 0");
            }
            // Only chunks 39 to 10, the 30 busiest, appear in the list.
            if (chunk >= 10)
            {
                busiest.append("world: " + chunk * 16 + " 0 0: " + (chunk + 1) + " max per minute updates\n");
            }
            if (chunk == 10)
            {
                // At chunk 10 exactly 30 chunks exist, so no skipped line is expected yet.
                assertEquals(busiest.toString(), run("blockphysicseventdetector"));
            }
        }
        // Chunks 9 to 0 are only counted in the skipped line.
        assertEquals(busiest + "... skipped 10, too many values\n", run("blockphysicseventdetector"));
    }
}
