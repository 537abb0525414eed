/*
 * A repeating task that counts a timer down and, each time the timer reaches zero, drops its item
 * on top of its block and restarts the countdown. The countdown restarts from the fixed interval
 * given at construction. Main runs it once per tick.
 */
package veltetia.generator;

import cn.nukkit.block.Block;
import cn.nukkit.item.Item;
import cn.nukkit.scheduler.NukkitRunnable;

public class Generator extends NukkitRunnable {

    private Block block;
    private Item item;
    private double time;
    /**
     * Fixed at construction, unlike time, so setTime only shifts the current countdown.
     */
    private final double interval;

    public Generator(Block block, Item item, double time) {
        this.block = block;
        this.item = item;
        this.time = time;
        this.interval = time;
    }

    @Override
    public void run() {
        // This is checked before the decrement, so a reset time is still cut by 0.05 in the same
        // call.
        if(time <= 0) {
            // The 0.5 offsets on x and z and the 1 on y put the drop at the centre of the block's
            // top face.
            block.getLevel().dropItem(block.getLocation().add(0.5, 1, 0.5), item);
            time = interval;
        }
        time -= 0.05;
    }

    public Block getBlock() {
        return block;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getInterval() {
        return interval;
    }
}
