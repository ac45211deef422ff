// Stand-in for Paper's worlds: chunks are generated when first touched and loaded only on request.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.world.ChunkLoadEvent;

final class StandInWorld implements World {

    private final String name;
    private final UUID uid;
    final Map<String, StandInChunk> chunks = new LinkedHashMap<>();

    StandInWorld(String name) {
        this.name = name;
        // The UUID follows from the name alone, unlike Paper, which keeps a random one per world
        // folder.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    /** Generates the chunk when no command has touched it yet. */
    @Override
    public StandInChunk getChunkAt(int x, int z) {
        // Paper's getChunkAt loads the chunk, but the chunk returned here stays unloaded.
        return chunks.computeIfAbsent(x + "," + z, key -> new StandInChunk(this, x, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandInChunk chunk = chunks.get(x + "," + z);
        return chunk != null && chunk.loaded;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loadedChunks().toArray(Chunk[]::new);
    }

    Stream<StandInChunk> loadedChunks() {
        return chunks.values().stream().filter(chunk -> chunk.loaded);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (Chunk chunk : getLoadedChunks()) {
            for (Entity entity : chunk.getEntities()) {
                if (cls.isInstance(entity)) {
                    result.add(cls.cast(entity));
                }
            }
        }
        return result;
    }

    /** Loads the chunk and fires ChunkLoadEvent, unless it is loaded already. */
    void load(int x, int z) {
        boolean generated = !chunks.containsKey(x + "," + z);
        StandInChunk chunk = getChunkAt(x, z);
        if (!chunk.loaded) {
            chunk.loaded = true;
            HandlerList.call(new ChunkLoadEvent(chunk, generated));
        }
    }
}
