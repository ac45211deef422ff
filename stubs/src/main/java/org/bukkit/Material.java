// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit;

public enum Material {
    AIR, DIRT, STONE, COBBLESTONE, OAK_LOG, ROTTEN_FLESH, BONE, ARROW, DIAMOND, DIAMOND_SWORD, NETHERITE_INGOT,
    ELYTRA, NETHER_STAR, BEACON, DRAGON_EGG, SHULKER_BOX, SADDLE
}
