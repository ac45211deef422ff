// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {

    World getWorld();

    int getX();

    int getZ();

    Entity[] getEntities();
}
