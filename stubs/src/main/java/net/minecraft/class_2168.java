// Stand-in for the game's ServerCommandSource, class_2168 (the host can't be had from a registry
// here): a source at one permission level that prints its feedback and errors to a stream.
package net.minecraft;

import java.io.PrintStream;
import java.util.function.Supplier;

public class class_2168 {
    private final int level;
    private final PrintStream output;

    public class_2168(int level, PrintStream output) {
        this.level = level;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.println(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output.println("[error] " + message);
    }
}
