// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    String getName();

    boolean isOnline();

    Location getLocation();

    Spigot spigot();

    interface Spigot {

        void sendMessage(BaseComponent component);
    }
}
