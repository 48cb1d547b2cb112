// Stand-in for Fabric Loader's ClientModInitializer (the host can't be had from a registry here).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
