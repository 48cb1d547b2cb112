// Stand-in for Fabric Loader's EnvType (the host can't be had from a registry here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
