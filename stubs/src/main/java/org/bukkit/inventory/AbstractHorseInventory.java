// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.inventory;

public interface AbstractHorseInventory {

    ItemStack getSaddle();
}
