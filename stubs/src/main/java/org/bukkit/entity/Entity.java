// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    World getWorld();

    Location getLocation();

    EntityType getType();

    boolean isDead();

    void remove();

    int getTicksLived();

    Component customName();

    String getCustomName();
}
