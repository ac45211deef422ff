// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.entity;

public enum EntityType {
    ITEM, COW, PIG, SHEEP, CHICKEN, HORSE, WOLF, VILLAGER, IRON_GOLEM, ZOMBIE, SKELETON, CREEPER, SPIDER
}
