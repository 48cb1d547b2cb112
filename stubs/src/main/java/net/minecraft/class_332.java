// Stand-in for the game's DrawContext, class_332 (the host can't be had from a registry here):
// draws into a Java2D image, and keeps a record of what it drew.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class class_332 {
    /**
     * Host side: one drawn rectangle, with its text, or null for a fill.
     */
    public record Drawn(String text, int x1, int y1, int x2, int y2) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final BufferedImage image;
    private final Graphics2D graphics;

    public class_332(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        drawn.add(new Drawn(null, x1, y1, x2, y2));
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.width(text.toString()) / 2, y, color);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        // A colour whose alpha byte is 0 is drawn opaque.
        int argb = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        String string = text.toString();
        graphics.setFont(textRenderer.font);
        int baseline = y + graphics.getFontMetrics().getAscent();
        graphics.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
        graphics.drawString(string, x + 1, baseline + 1);
        graphics.setColor(new Color(argb, true));
        graphics.drawString(string, x, baseline);
        int width = textRenderer.width(string);
        drawn.add(new Drawn(string, x, y, x + width, y + class_327.FONT_HEIGHT));
        return x + width;
    }

    /**
     * Host side: writes the image as a PNG file.
     */
    public void write(Path png) throws IOException {
        ImageIO.write(image, "png", png.toFile());
    }
}
