// Stand-in for the game's TextRenderer, class_327 (the host can't be had from a registry here):
// a Java2D font that class_332 draws and measures text with.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class class_327 {
    static final int FONT_HEIGHT = 9;

    final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, FONT_HEIGHT);

    int width(String text) {
        return (int) Math.ceil(font.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth());
    }
}
