/*
 * Boots a client once and checks the profiler's key binding and its configuration screen. Pressing
 * key 80 must open ProfilerConfigScreen. Drawing it records each text and each untextured box with
 * its bounds. From these the test checks the centred title, one label per collector, a panel
 * behind each group header, the label count under each header and the size of the saved PNG. The
 * remaining tests check that another key opens nothing and that closing restores whatever screen
 * was set before.
 */
package dev.dortaren.runtime_profiler.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortaren.runtime_profiler.DortarenRuntimeProfiler;
import dev.dortaren.runtime_profiler.ServerHarness;
import dev.dortaren.runtime_profiler.client.gui.ProfilerConfigScreen;
import dev.dortaren.runtime_profiler.collectors.Collector;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfilerScreenTest {
    private static final int P = 80;
    private static class_310 client;

    @BeforeAll
    static void boot() {
        ServerHarness.clear(Path.of("."));
        client = Main.boot();
    }

    @Test
    void startRegistersTheKeyBindingOnP() {
        assertEquals("[key.runtime-profiler.open_gui on key 80 in category.runtime-profiler]", class_304.REGISTERED.toString());
    }

    @Test
    void pOpensTheConfigurationScreenWithSixGroupsOfCheckboxes() throws IOException {
        Main.press(client, P);
        class_437 screen = assertInstanceOf(ProfilerConfigScreen.class, client.field_1755);
        Path png = Path.of("profiler-screen.png");
        List<class_332.Drawn> drawn = Main.draw(screen, png).drawn;
        // Closed right after drawing so later tests begin with field_1755 null.
        screen.method_25419();

        class_332.Drawn title = find(drawn, "Profiler Configuration");
        // The title's midpoint must be within 1 of half the width; for example, x1 = 100 and x2 =
        // 201 give 150.
        assertEquals(Main.WIDTH / 2, (title.x1() + title.x2()) / 2, 1);

        // The sizes sum to 16. Every label must fall under some header or nearestHeaderAbove
        // throws, so this pins the collector count at 16.
        Map<String, Integer> groupSizes = Map.of("Tick", 1, "Entities", 2, "Network", 2, "Chunks", 2, "Scheduler", 3, "Resources", 6);
        Set<String> names = DortarenRuntimeProfiler.getCollectorManager().getAllCollectors().stream()
                .map(Collector::getName).collect(Collectors.toSet());
        List<class_332.Drawn> labels = drawn.stream().filter(d -> names.contains(d.text())).toList();
        assertEquals(names.size(), labels.size());
        for (Map.Entry<String, Integer> group : groupSizes.entrySet()) {
            // A panel is a drawn item with null text whose box strictly encloses the header's box
            // on all four sides.
            class_332.Drawn header = find(drawn, group.getKey());
            // Its panel lies behind the header.
            assertTrue(drawn.stream().anyMatch(d -> d.text() == null && d.x1() < header.x1() && d.y1() < header.y1()
                    && d.x2() > header.x2() && d.y2() > header.y2()), group.getKey());
            // Its checkboxes are the labels nearest below it, clear of it.
            List<class_332.Drawn> own = labels.stream().filter(label -> header == nearestHeaderAbove(drawn, groupSizes, label)).toList();
            // Membership uses ==, so a label counts only for the exact header object that
            // nearestHeaderAbove returns for it.
            assertEquals(group.getValue(), own.size(), group.getKey());
            own.forEach(label -> assertTrue(label.y1() >= header.y2(), label.text()));
        }

        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(Main.WIDTH, image.getWidth());
        assertEquals(Main.HEIGHT, image.getHeight());
    }

    /**
     * Fails with the missing text as the assertion message.
     */
    private static class_332.Drawn find(List<class_332.Drawn> drawn, String text) {
        return drawn.stream().filter(d -> text.equals(d.text())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private static class_332.Drawn nearestHeaderAbove(List<class_332.Drawn> drawn, Map<String, Integer> groups, class_332.Drawn label) {
        // Among group headers whose top is at or above the label's top, the lowest one wins; a
        // label above every header makes orElseThrow fail.
        return drawn.stream().filter(d -> d.text() != null && groups.containsKey(d.text()) && d.y1() <= label.y1())
                .max((a, b) -> Integer.compare(a.y1(), b.y1())).orElseThrow();
    }

    @Test
    void anotherKeyOpensNothing() {
        // 'O' is key code 79, not 80.
        Main.press(client, 'O');
        assertNull(client.field_1755);
    }

    @Test
    void closingReturnsToTheScreenItWasOpenedOver() {
        Main.press(client, P);
        client.field_1755.method_25419();
        assertNull(client.field_1755);

        // Any screen instance can serve as the parent, since assertSame below checks identity.
        class_437 parent = new class_437(class_2561.method_43470("Game Menu")) {
        };
        client.method_1507(parent);
        Main.press(client, P);
        assertInstanceOf(ProfilerConfigScreen.class, client.field_1755);
        client.field_1755.method_25419();
        assertSame(parent, client.field_1755);
        // Setting null leaves no screen open for the other tests.
        client.method_1507(null);
    }
}
