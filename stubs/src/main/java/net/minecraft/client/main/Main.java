// Stand-in for the game's client start (the host can't be had from a registry here). It does the
// host's part for the mod and no more: it runs the "main" and then the "client" entrypoints of
// fabric.mod.json, presses the keys named on its command line (GLFW codes or letters), each
// followed by one end-of-tick, then draws the open screen, if any, into a PNG file (an argument
// ending in .png, or screenshot.png), closes it and prints which screen is current.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.Entrypoints;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class Main {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 640;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        class_310 client = boot();
        for (class_304 binding : class_304.REGISTERED) {
            System.out.println("Key binding: " + binding);
        }
        Path png = Path.of("screenshot.png");
        for (String arg : args) {
            if (arg.endsWith(".png")) {
                png = Path.of(arg);
            } else {
                press(client, arg.matches("\\d+") ? Integer.parseInt(arg) : Character.toUpperCase(arg.charAt(0)));
            }
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            draw(screen, png);
            System.out.println("Drew " + screen.getClass().getSimpleName() + " into " + png);
            screen.method_25419();
        }
        System.out.println("Current screen: " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName()));
    }

    /**
     * Makes the client window and starts the mod on it as the game does.
     */
    public static class_310 boot() {
        class_310 client = new class_310(WIDTH, HEIGHT);
        for (ModInitializer mod : Entrypoints.create("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        for (ClientModInitializer mod : Entrypoints.create("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        return client;
    }

    /**
     * One press of a key, then one end-of-tick.
     */
    public static void press(class_310 client, int code) {
        class_304.press(code);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    public static class_332 draw(class_437 screen, Path png) throws IOException {
        class_332 context = new class_332(WIDTH, HEIGHT);
        screen.method_25394(context, 0, 0, 0f);
        context.write(png);
        return context;
    }
}
