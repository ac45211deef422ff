// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.entity;

public interface Villager extends LivingEntity {

    Profession getProfession();

    enum Profession {
        NONE, FARMER, LIBRARIAN, CLERIC, ARMORER
    }
}
