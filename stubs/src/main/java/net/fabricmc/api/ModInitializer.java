// Stand-in for Fabric Loader's ModInitializer (the host can't be had from a registry here).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
