// Stand-in for the game's MinecraftClient, class_310 (the host can't be had from a registry here):
// one window of a fixed size, its current screen and its text renderer.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final int width;
    private final int height;

    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
        }
    }

    /**
     * The game loop, and the client mixin's target; the stand-in client drives its ticks itself.
     */
    public void method_1514() {
    }
}
