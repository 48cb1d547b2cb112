// Stand-in for the game's MinecraftServer (the host can't be had from a registry here); only the
// server mixin's target is here, and the stand-ins do not run Mixin.
package net.minecraft.server;

public class MinecraftServer {
    protected void method_3735() {
    }
}
