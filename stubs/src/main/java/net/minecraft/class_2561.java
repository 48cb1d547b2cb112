// Stand-in for the game's Text, class_2561 (the host can't be had from a registry here).
package net.minecraft;

public class class_2561 {
    private final String string;

    private class_2561(String string) {
        this.string = string;
    }

    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    /**
     * Host side: the plain string, as printed and drawn.
     */
    @Override
    public String toString() {
        return string;
    }
}
