/*
 * A server plugin that keeps item generators keyed by block location and saves them to the
 * "generators" section of config.yml. On enable it checks the configuration version, then rebuilds
 * and restarts each stored generator. Each generator runs as a task every tick. Operators create
 * or remove them with /generator set or remove, aimed at the block they look at. Every change
 * rewrites the whole saved list from the in-memory map.
 */
package veltetia.generator;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.item.Item;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.utils.Config;
import cn.nukkit.utils.ConfigSection;
import cn.nukkit.utils.TextFormat;

import java.io.File;
import java.util.HashMap;

public class Main extends PluginBase {

    /**
     * The & colour codes are turned into formatting by TextFormat.colorize in sendMessage.
     */
    public static String prefix = "&f[&e&lSG&r&f]&f";

    /**
     * Holds one running Generator per block location, and the map is the source of truth for
     * saves.
     */
    private HashMap<Location, Generator> gens = new HashMap<>();

    Config config;
    Server server;

    @Override
    public void onEnable() {
        String ver = "0.5";
        server = getServer();

        ConfigSection defaults = new ConfigSection();
        defaults.set("version", ver);
        // Generator data goes through this Config object. The version check below reads
        // getConfig(), which is backed by the same config.yml.
        config = new Config(new File(this.getDataFolder(), "config.yml"), Config.YAML, defaults);
        this.saveDefaultConfig();

        String version =  this.getConfig().getString("version", ver);
        // On a mismatch the plugin disables itself and returns before any generator is loaded.
        if(version.equals(ver)) {
            getLogger().info(TextFormat.DARK_GREEN + "SimpleGenerator is up to date, with configuration version " + ver + "!");
        } else {
            getLogger().info(TextFormat.RED + "Uh oh! The server configuration version isn\'t " + ver + ", this may cause errors, so we have closed the plugin. Delete config.yml and reload your server to update!");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }

        loadGenerators();

        getLogger().info("Plugin Enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Plugin Disabled!");
    }

    public void loadGenerators() {
        ConfigSection section = config.getSection("generators");
        if(section == null) {
            getLogger().info(TextFormat.RED + "There are no generators!");
            return;
        } else {
            for (String generatorID : section.getKeys(false)) {
                // Location is stored as "level,x,y,z". For example, "world,10.0,64.0,-3.0" gives
                // level "world" at x 10, y 64, z -3.
                String[] parts = config.getString("generators." + generatorID + ".Location").split(",");

                // Entries whose level cannot be loaded are skipped. The save after the loop then
                // drops them from the file, because it writes only what is in the map.
                if(!server.loadLevel(parts[0])) {
                    continue;
                }
                Level level = server.getLevelByName(parts[0]);
                Location loc = new Location(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
                loc.setLevel(level);
                int id = config.getInt("generators." + generatorID + ".Item");
                double time = config.getDouble("generators." + generatorID + ".Time");
                // Only the numeric id is kept, so the item is rebuilt with no count or damage from
                // the file.
                Item item = new Item(id);

                // Passing false avoids a full rewrite per entry, and one save runs after the loop.
                addGenerator(loc.getLevelBlock(), item, time, false);
            }
            saveGenerators();
        }
    }

    public void addGenerator(Block block, Item item, double time, boolean save) {
        // Cancelling the old task first stops two timers from dropping items at the same spot.
        if(gens.containsKey(block.getLocation())) {
            gens.get(block.getLocation()).cancel();
        }
        gens.put(block.getLocation(), new Generator(block, item, time));
        // Zero delay and a one-tick period match the Generator's 0.05 step per run.
        gens.get(block.getLocation()).runTaskTimer(this, 0, 1);
        if(save) {
            saveGenerators();
        }
    }

    /**
     * This saves even when no generator was found at the block.
     */
    public void removeGenerator(Block block) {
        if(gens.containsKey(block.getLocation())) {
            gens.get(block.getLocation()).cancel();
            gens.remove(block.getLocation());
        }
        saveGenerators();
    }

    public void saveGenerators() {
        // Entries are renumbered from 1 in map order, so an entry's key can change between saves.
        int count = 0;
        // Clear stored entries first so removed generators don't come back on reload
        config.set("generators", null);
        config.save();
        // With no generators the section stays removed, which loadGenerators reports as "There are
        // no generators!".
        if(!gens.isEmpty()) {
            for(Location location : gens.keySet()) {
                count++;
                Generator generator = gens.get(location);
                config.set("generators." + count + ".Location", location.getLevel().getName() + "," + location.getX() + "," + location.getY() + "," + location.getZ());
                config.set("generators." + count + ".Item", generator.getItem().getId());
                // The interval is saved rather than the remaining time, so a reload starts a full
                // countdown.
                config.set("generators." + count + ".Time", generator.getInterval());
                config.save();
            }
            getLogger().info("Generators saved!");
        }
    }

    public void sendMessage(CommandSender sender, String msg) {
        sender.sendMessage(TextFormat.colorize(prefix + " " + msg));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Console senders and non-operators get no reply, and the method returns false.
        if(sender instanceof Player) {
            Player player = (Player) sender;
            if(sender.isOp() == false) {

            } else {
                if(args.length >= 1) {
                    if(args[0].equalsIgnoreCase("set")) {
                        if(args.length >= 3) {
                            if(!isInt(args[1])) {
                                sendMessage(player, args[1] + " is not a valid item id!");
                                return false;
                            }
                            int itemId = Integer.parseInt(args[1]);
                            // If the seconds value does not parse, no message is sent and the
                            // method ends returning false.
                            if(isDouble(args[2])) {
                                final int max = 5;
                                // The target block is searched up to 5 blocks away.
                                Block block = player.getTargetBlock(max);
                                if(block.isSolid()) {
                                    addGenerator(block, new Item(itemId), Double.parseDouble(args[2]), true);
                                    sendMessage(player, "&aGenerator Set!");
                                    return true;
                                } else {
                                    sendMessage(player, "&cYou must look at a solid block!");
                                    return false;
                                }
                            }
                        } else {
                            sendMessage(sender, "&cUsage: /generator [set/remove] [itemID] [seconds]");
                        }
                    }
                    // This is a separate if rather than an else, but "set" never matches it, so
                    // only one branch runs.
                    if(args[0].equalsIgnoreCase("remove")) {
                        final int max = 5;
                        Block block = player.getTargetBlock(max);
                        if(block.isSolid()) {
                            if(gens.isEmpty()) {
                                sendMessage(player, "&cThere are no generators created!");
                                return false;
                            }
                            for(Location location : gens.keySet()) {
                                Generator gen = gens.get(location);
                                // A generator is found by Block equality with its stored block.
                                // Removal then goes by the target block's location.
                                if(block.equals(gen.getBlock())) {
                                    removeGenerator(block);
                                    sendMessage(player, "&cGenerator Removed!");
                                    return false;
                                }
                            }
                        } else {
                            sendMessage(player, "&cYou must look at a solid block!");
                            return false;
                        }

                        // This is reached when the target is solid but no stored generator's block
                        // equals it.
                        sendMessage(player, "&cThere is no generator set here!");
                        return false;
                    }
                } else {
                    sendMessage(sender, "&cUsage: /generator [set/remove] [itemID] [seconds]");
                }
            }
        }
        return false;
    }

    /**
     * The result is whether the text parses as a double. The value itself is discarded.
     */
    private boolean isDouble(String text){
        try{
            Double.parseDouble(text);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * The result is whether the text parses as an int. Anything out of int range counts as
     * invalid.
     */
    private boolean isInt(String text){
        try{
            Integer.parseInt(text);
            return true;
        }catch(Exception e){
            return false;
        }
    }
}
