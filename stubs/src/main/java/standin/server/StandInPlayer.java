// Stand-in for a player on Paper: messages to it go to standard output as [to NAME] text.
package standin.server;

import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final String name;
    private final boolean op;
    StandInWorld world;
    double x;
    double z;

    StandInPlayer(String name, boolean op, StandInWorld world) {
        this.name = name;
        this.op = op;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, 64, z);
    }

    /** A player holds a permission only when op. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.print("[to " + name + "] " + message);
    }

    @Override
    public Spigot spigot() {
        return component -> {
            ClickEvent click = component.getClickEvent();
            sendMessage(component.toLegacyText() + (click == null ? "" : " [" + click.getAction() + " " + click.getValue() + "]"));
        };
    }
}
