// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit;

public class Location {

    private final World world;
    private final double x;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
