// Stand-in for the game's dedicated server start (the host can't be had from a registry here). It
// does the host's part for the mod and no more: it runs the "main" entrypoints of fabric.mod.json,
// fires the command registration, then runs each console line as a command until "stop" or the
// end of input. Arguments: the console's permission level (default 4).
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.Entrypoints;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        int level = args.length > 0 ? Integer.parseInt(args[0]) : 4;
        CommandDispatcher<class_2168> dispatcher = boot();
        class_2168 console = new class_2168(level, System.out);
        System.out.println("Done: type a command, \"stop\" to end");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.strip().replaceFirst("^/", "").equals("stop")) {
            run(dispatcher, line, console, System.out);
        }
    }

    /**
     * Starts the mod as the game does and returns the dispatcher that its commands went into.
     */
    public static CommandDispatcher<class_2168> boot() {
        for (ModInitializer mod : Entrypoints.create("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        }, class_2170.class_5364.DEDICATED);
        return dispatcher;
    }

    /**
     * Runs one console line (a leading "/" allowed); a line ending in a tab prints the suggestions
     * for what comes before the tab instead.
     */
    public static void run(CommandDispatcher<class_2168> dispatcher, String line, class_2168 source, PrintStream out) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            if (command.endsWith("\t")) {
                String typed = command.substring(0, command.length() - 1);
                out.println("Suggestions: " + String.join(" ", dispatcher.suggest(typed, source)));
            } else if (!command.isBlank()) {
                dispatcher.execute(command, source);
            }
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
