// Stand-in for Paper's entities: one object per dropped item or mob, seen by the plug-in through the
// Bukkit interfaces that fit its type.
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

final class Mob implements InvocationHandler {

    final EntityType type;
    final StandInChunk chunk;
    final double x;
    final double z;
    final Entity entity;
    int ticksLived;
    boolean dead;
    String name;
    boolean tamed;
    boolean leashed;
    boolean saddled;
    Villager.Profession profession = Villager.Profession.NONE;
    ItemStack stack;

    Mob(EntityType type, StandInChunk chunk, double x, double z) {
        this.type = type;
        this.chunk = chunk;
        this.x = x;
        this.z = z;
        // Each proxy implements one interface only, so a horse is not a Horse, a wolf is not a
        // Wolf, and any type not listed is a bare LivingEntity. In Paper, each entity implements
        // its own type's interface.
        Class<?> view = switch (type) {
            case ITEM -> Item.class;
            case PIG -> Pig.class;
            case HORSE -> AbstractHorse.class;
            case WOLF -> Tameable.class;
            case VILLAGER -> Villager.class;
            case IRON_GOLEM -> IronGolem.class;
            default -> LivingEntity.class;
        };
        this.entity = (Entity) Proxy.newProxyInstance(Mob.class.getClassLoader(), new Class<?>[] {view}, this);
    }

    /** The item meta that the drop command's flags give; a flag that is off leaves that part empty. */
    record Meta(boolean named, boolean lore, boolean model, boolean pdc, boolean enchanted)
            implements ItemMeta, PersistentDataContainer {

        @Override
        public boolean hasDisplayName() {
            return named;
        }

        @Override
        public boolean hasLore() {
            return lore;
        }

        @Override
        public boolean hasCustomModelData() {
            return model;
        }

        @Override
        public boolean hasEnchants() {
            return enchanted;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        @Override
        public Set<NamespacedKey> getKeys() {
            return pdc ? Set.of(new NamespacedKey("standin", "data")) : Set.of();
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "getWorld" -> chunk.getWorld();
            // Height is always 64, with yaw and pitch 0, unlike Paper, which gives the entity's
            // real position.
            case "getLocation" -> new Location(chunk.getWorld(), x, 64, z);
            case "getType" -> type;
            case "isDead" -> dead;
            case "remove" -> {
                dead = true;
                chunk.mobs.remove(this);
                yield null;
            }
            case "getTicksLived" -> ticksLived;
            case "customName" -> name == null ? null : Component.text(name);
            case "getCustomName" -> name;
            case "getItemStack" -> stack;
            case "isLeashed" -> leashed;
            case "isTamed" -> tamed;
            case "hasSaddle" -> saddled;
            case "getInventory" -> (AbstractHorseInventory) () -> saddled ? new ItemStack(Material.SADDLE) : null;
            case "getProfession" -> profession;
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> type + " at " + x + "," + z;
            // Any other method throws here, whereas Paper implements them all.
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
