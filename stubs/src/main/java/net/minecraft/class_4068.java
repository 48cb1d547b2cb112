// Stand-in for the game's Drawable, class_4068 (the host can't be had from a registry here).
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
