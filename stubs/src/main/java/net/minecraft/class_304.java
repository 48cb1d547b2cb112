// Stand-in for the game's KeyBinding, class_304 (the host can't be had from a registry here).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    /**
     * Host side: the bindings the game feeds key presses to.
     */
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /**
     * True once per pending press.
     */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /**
     * Host side: one press of the key with this GLFW code, fed to each registered binding on it.
     */
    public static void press(int code) {
        for (class_304 binding : REGISTERED) {
            if (binding.code == code) {
                binding.timesPressed++;
            }
        }
    }

    @Override
    public String toString() {
        return translationKey + " on key " + code + " in " + category;
    }
}
