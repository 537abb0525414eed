/*
 * Starts a server in a background thread with the packaged plug-in, then drives the generator
 * command through a mocked player and checks its replies, config.yml and the items that appear
 * above stone blocks. startServer clears old plugins and worlds, writes server.properties and
 * polls until the plug-in is enabled and the spawn chunk is populated. Every step that touches the
 * world runs through onServer, which queues a job on the server's scheduler and waits for it. The
 * tests run in @Order sequence and share one world and one config file: test 1 leaves a generator
 * at offset -8, and tests 4 and 5 restart the plug-in with a rewritten config.yml.
 */
package veltetia.generator;

import cn.nukkit.Nukkit;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.block.BlockID;
import cn.nukkit.entity.item.EntityItem;
import cn.nukkit.level.Level;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.utils.Config;
import cn.nukkit.utils.ConfigSection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.*;

/** The packaged plug-in in a real PowerNukkit server, started in failsafe's working directory; the player is a mock. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainIT {

    /**
     * A relative path, resolved against the same working directory the server runs in;
     * savedGenerator and restartWith read and write this file.
     */
    private static final File CONFIG = new File("plugins/SimpleGenerator/config.yml");

    /**
     * Set once by startServer and shared by every test, since one server serves the whole class.
     */
    private static Server server;
    private static Plugin plugin;
    private static Level level;
    private static Vector3 spawn;

    @BeforeAll
    static void startServer() throws Exception {
        // Reverse order puts each path before its parent directory, so files are deleted before
        // the folders that hold them; a world or config left from an earlier run would change what
        // the tests see.
        for (String folder : new String[]{"plugins", "worlds"}) {
            if (new File(folder).exists()) {
                try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
        Files.createDirectories(Paths.get("plugins"));
        // Files.copy throws if the target already exists, which the cleanup above prevents.
        Files.copy(Paths.get("../SimpleGenerator-0.5.jar"), Paths.get("plugins/SimpleGenerator-0.5.jar"));
        Files.write(Paths.get("server.properties"),
                "server-ip=127.0.0.1\nserver-port=19843\nlevel-type=flat\ndisable-auto-bug-report=true\n".getBytes());
        // Gives the server console an empty input stream instead of the test process's own.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        Thread thread = new Thread(() -> Nukkit.main(new String[]{"--language", "eng"}));
        // A daemon thread lets the JVM exit after the tests even while the server is still
        // running.
        thread.setDaemon(true);
        thread.start();
        // One two-minute deadline covers both waits, the plug-in enabling and the spawn chunk.
        long deadline = System.currentTimeMillis() + 120000;
        while (plugin == null || !plugin.isEnabled()) {
            assertTrue(System.currentTimeMillis() < deadline, "SimpleGenerator was not enabled");
            Thread.sleep(200);
            // Server.getInstance and the plugin manager can still be null early in start-up, so
            // both are checked on each poll.
            server = Server.getInstance();
            if (server != null && server.getPluginManager() != null) {
                plugin = server.getPluginManager().getPlugin("SimpleGenerator");
            }
        }
        level = server.getDefaultLevel();
        // The blocks go in the chunks around the spawn, which the server generates in the background at the start.
        spawn = level.getSpawnLocation();
        while (!onServer(() -> level.isChunkPopulated(spawn.getChunkX(), spawn.getChunkZ()))) {
            assertTrue(System.currentTimeMillis() < deadline, "the spawn chunks were not generated");
            Thread.sleep(100);
        }
    }

    /**
     * Scheduled with a null owner; task.get blocks the test thread until the job has run, rethrows
     * its exception wrapped in an ExecutionException, or throws a TimeoutException after 10
     * seconds.
     */
    private static <T> T onServer(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        server.getScheduler().scheduleTask(null, task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** A stone block in the air in the spawn chunks, which stay loaded. */
    private static Block stone(int offset) throws Exception {
        return onServer(() -> {
            // Offsets along x keep each test's block apart: offset 4 puts the stone four blocks
            // along x from spawn, at height 200.
            Vector3 pos = new Vector3(spawn.getFloorX() + offset, 200, spawn.getFloorZ());
            level.setBlock(pos, Block.get(BlockID.STONE));
            return level.getBlock(pos);
        });
    }

    /**
     * The mock answers only isOp and getTargetBlock(5); the dispatch runs on the server thread and
     * has finished when the player is returned, so callers can verify its sendMessage calls at
     * once.
     */
    private static Player command(boolean op, Block target, String line) throws Exception {
        Player player = mock(Player.class);
        when(player.isOp()).thenReturn(op);
        when(player.getTargetBlock(5)).thenReturn(target);
        onServer(() -> server.dispatchCommand(player, line));
        return player;
    }

    private static List<EntityItem> items(Block block) {
        // Items are searched within 2 blocks of the centre of the block's top face: a block at
        // (10,200,0) gives (10.5,201,0.5). Only id 264 counts.
        Vector3 top = block.add(0.5, 1, 0.5);
        return Arrays.stream(level.getEntities())
                .filter(entity -> entity instanceof EntityItem && entity.distance(top) < 2)
                .map(EntityItem.class::cast)
                .filter(item -> item.getItem().getId() == 264)
                .collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms, reading the entities on the server thread.
     */
    private static boolean itemDropsWithin(Block block, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            if (!onServer(() -> items(block)).isEmpty()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String location(Block block) {
        // The same world,x,y,z form as the Location entries in config.yml; the coordinates are
        // doubles, so they print as 0.0,200.0,0.0.
        return level.getName() + "," + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    private static ConfigSection savedGenerator(Block block) {
        // Reads config.yml afresh on each call and returns null when no entry has this block's
        // location.
        return new Config(CONFIG, Config.YAML).getSections("generators").values().stream()
                .map(ConfigSection.class::cast)
                .filter(generator -> location(block).equals(generator.getString("Location")))
                .findFirst().orElse(null);
    }

    /** Disables the plug-in, writes config.yml and enables it again, as a server start would read it. */
    private static boolean restartWith(String config) throws Exception {
        onServer(() -> {
            // Disabling first lets the plug-in finish with the old file before it is overwritten.
            server.getPluginManager().disablePlugin(plugin);
            return null;
        });
        Files.write(CONFIG.toPath(), config.getBytes());
        // The server keeps what getConfig() read at the first start; a new start reads the file afresh.
        plugin.reloadConfig();
        onServer(() -> {
            server.getPluginManager().enablePlugin(plugin);
            return null;
        });
        // False when the plug-in refused to enable, which test 5 expects for another config
        // version.
        return plugin.isEnabled();
    }

    @Test
    @Order(1)
    void mistakesAreAnswered() throws Exception {
        Block block = stone(-8);
        // Runs before any generator exists, so remove reports that none were created.
        verify(command(true, block, "generator remove")).sendMessage(contains("There are no generators created!"));
        verify(command(true, block, "generator set abc 1")).sendMessage(contains("abc is not a valid item id!"));
        verify(command(true, block, "generator set 264"))
                .sendMessage(contains("Usage: /generator [set/remove] [itemID] [seconds]"));
        Block air = onServer(() -> level.getBlock(block.up()));
        verify(command(true, air, "generator set 264 1")).sendMessage(contains("You must look at a solid block!"));
        // After this set, a generator exists but not at the other block, so remove gives the
        // second message.
        command(true, block, "generator set 264 1");
        Block other = stone(-4);
        verify(command(true, other, "generator remove")).sendMessage(contains("There is no generator set here!"));
        // A player who is not op gets no reply at all.
        verify(command(false, other, "generator set 264 1"), never()).sendMessage(anyString());
    }

    @Test
    @Order(2)
    void setMakesAGenerator() throws Exception {
        Block block = stone(0);
        verify(command(true, block, "generator set 264 1")).sendMessage(contains("Generator Set!"));
        ConfigSection saved = savedGenerator(block);
        assertNotNull(saved);
        assertEquals(264, saved.getInt("Item"));
        assertEquals(1.0, saved.getDouble("Time"));
        // With a time of one second, a drop should appear within the 2.5 second wait.
        assertTrue(itemDropsWithin(block, 2500));
    }

    @Test
    @Order(3)
    void removeStopsTheGenerator() throws Exception {
        Block block = stone(4);
        // Setting twice on one block must not leave a second generator that keeps dropping after
        // the remove.
        command(true, block, "generator set 264 1");
        command(true, block, "generator set 264 1");
        verify(command(true, block, "generator remove")).sendMessage(contains("Generator Removed!"));
        assertNull(savedGenerator(block));
        onServer(() -> {
            // Clears drops made before the remove, so only new drops count below.
            items(block).forEach(EntityItem::close);
            return null;
        });
        assertFalse(itemDropsWithin(block, 2000));
    }

    @Test
    @Order(4)
    void savedGeneratorsComeBackAtStart() throws Exception {
        Block block = stone(8);
        // A copy of the default world that is not loaded yet.
        onServer(() -> Files.copy(Paths.get("worlds/world/level.dat"),
                Files.createDirectories(Paths.get("worlds/other/region")).resolveSibling("level.dat")));
        String other = "other,0.0,200.0,0.0";
        assertTrue(restartWith("version: '0.5'\ngenerators:\n  '1':\n    Location: " + other
                + "\n    Item: 264\n    Time: 1.0\n  '2':\n    Location: " + location(block)
                + "\n    Item: 264\n    Time: 1.0\n"));
        // The generator at the loaded block was read back from the file and is dropping again.
        assertTrue(itemDropsWithin(block, 2500));
        assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains(other));
    }

    @Test
    @Order(5)
    void otherConfigVersionDisablesThePlugin() throws Exception {
        String saved = new String(Files.readAllBytes(CONFIG.toPath()));
        assertFalse(restartWith(saved.replace("version: '0.5'", "version: '0.4'")));
        // Restores the saved config so the plug-in ends the run enabled.
        assertTrue(restartWith(saved));
    }
}
