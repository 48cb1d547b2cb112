// Stand-in for the game's CheckboxWidget, class_4286 (the host can't be had from a registry here):
// an unchecked box with its label drawn right of it.
package net.minecraft;

public class class_4286 implements class_4068 {
    private static final int BOX_SIZE = 17;

    private final class_2561 message;
    private final class_327 textRenderer;
    private final int x;
    private final int y;

    private class_4286(class_2561 message, class_327 textRenderer, int x, int y) {
        this.message = message;
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
    }

    public static class_8929 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8929(message, textRenderer);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Two flat fills stand in for the box, where the game draws a checkbox sprite.
        context.method_25294(x, y, x + BOX_SIZE, y + BOX_SIZE, 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + BOX_SIZE - 1, y + BOX_SIZE - 1, 0xFF000000);
        context.method_27535(textRenderer, message, x + BOX_SIZE + 4, y + (BOX_SIZE - class_327.FONT_HEIGHT) / 2, 0xE0E0E0);
    }

    public static class class_8929 {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int x;
        private int y;

        private class_8929(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(message, textRenderer, x, y);
        }
    }
}
