// Stand-in for Paper's chunks: a 16x16 column of a world that holds entities and is loaded or not.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    boolean loaded;
    final List<Mob> mobs = new ArrayList<>();

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** Only a loaded chunk shows its entities. */
    @Override
    public Entity[] getEntities() {
        return loaded ? mobs.stream().map(mob -> mob.entity).toArray(Entity[]::new) : new Entity[0];
    }
}
