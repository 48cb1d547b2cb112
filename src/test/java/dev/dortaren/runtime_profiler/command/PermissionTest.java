/*
 * Boots the server once, after writing a permission file, and checks that each profiler command
 * asks for the level that file gives it. Listing opens at level 0 and enabling needs level 2.
 * Disabling, which the file leaves out, needs the file's default of 3. Each refused run must leave
 * the block collector as it was.
 */
package dev.dortaren.runtime_profiler.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2168;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionTest {
    private static CommandDispatcher<class_2168> dispatcher;

    @BeforeAll
    static void bootWithPermissionFile() throws IOException {
        ServerHarness.clear(Path.of("."));
        // Files.writeString does not create missing parent folders, so the config folder is made
        // first.
        Files.createDirectories(Path.of("config"));
        // The file's map replaces the built-in one: commands it lacks get its default level, 3.
        Files.writeString(Path.of("config/runtime-profiler-permissions.json"),
                "{\"commandPermissions\": {\"profiler.help\": 0, \"profiler.list\": 0, \"profiler.enable\": 2},"
                        + " \"defaultPermissionLevel\": 3}");
        dispatcher = Main.boot();
    }

    private static boolean blockEnabled() {
        return DortarenRuntimeProfiler.getCollectorManager().getCollector("block").isEnabled();
    }

    @Test
    void levelsComeFromThePermissionFile() {
        assertTrue(ServerHarness.run(dispatcher, 0, "profiler list").startsWith("Registered Collectors:"));

        // At level 1 the enable node's requirement fails, so the dispatcher treats the command as
        // absent and answers with its unknown-command error.
        assertTrue(ServerHarness.run(dispatcher, 1, "profiler enable block").startsWith("[error] Unknown or incomplete"));
        assertFalse(blockEnabled());
        assertEquals("Enabled collector: Block Collector\n", ServerHarness.run(dispatcher, 2, "profiler enable block"));

        // This depends on block having just been enabled at level 2. Disable falls to the default
        // of 3, so level 2 is refused and block stays on.
        assertTrue(ServerHarness.run(dispatcher, 2, "profiler disable block").startsWith("[error]"));
        assertTrue(blockEnabled());
        assertEquals("Disabled collector: Block Collector\n", ServerHarness.run(dispatcher, 3, "profiler disable block"));
    }
}
