// Stand-in for the game's CommandRegistryAccess, class_7157 (the host can't be had from a registry here).
package net.minecraft;

public interface class_7157 {
}
