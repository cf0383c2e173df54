// Stand-in for the game's player: abilities and damage taken.
package net.minecraft;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1657 extends class_1297 {
    private final class_1656 abilities = new class_1656();

    public class_1657(UUID uuid, String name) {
        super(uuid, name);
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /**
     * Prints allowed damage; the game would lower the player's health.
     */
    public void hurt(class_1282 source, float amount) {
        if (ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            System.out.println("* " + method_5477().getString() + " took " + amount + " damage");
        }
    }
}
