// Stand-in for Fabric API's KeyBindingHelper (the host can't be had from a registry here).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /**
     * Hands the binding to the game, which then feeds that key's presses to it.
     */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        class_304.REGISTERED.add(keyBinding);
        return keyBinding;
    }
}
