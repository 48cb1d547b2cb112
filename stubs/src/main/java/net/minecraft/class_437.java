// Stand-in for the game's Screen, class_437 (the host can't be had from a registry here).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_4068> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 child : children) {
            child.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * A single flat grey fill, unlike the game's own screen background.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF505050);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    protected <T extends class_4068> T method_37063(T child) {
        children.add(child);
        return child;
    }
}
