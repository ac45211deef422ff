// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;

public interface World {

    String getName();

    UUID getUID();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);
}
