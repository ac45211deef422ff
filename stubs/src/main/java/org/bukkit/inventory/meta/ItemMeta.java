// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {

    boolean hasDisplayName();

    boolean hasLore();

    boolean hasCustomModelData();

    boolean hasEnchants();

    PersistentDataContainer getPersistentDataContainer();
}
