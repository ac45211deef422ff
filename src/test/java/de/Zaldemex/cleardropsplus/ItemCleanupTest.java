/*
 * Checks item removal in three ways: the batched global clear, the timed clear with its warning,
 * and chunk cleanup through cleanhere or on chunk load. Each test drops items with console
 * commands, advances ticks, and checks what remains with the entities command. The shared CONFIG
 * makes batching and per-chunk limits small enough to watch step by step.
 */
package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ItemCleanupTest {

    /**
     * items-per-tick 3 splits a clear into batches of 3. Chunk cleanup needs 5 items and removes
     * at most 8. In world_nether the minimum is lowered to 2.
     */
    private static final String CONFIG = """
            performance:
              items-per-tick: 3
            chunk-cleanup:
              enabled: true
              min-items: 5
              max-remove-per-chunk: 8
              chunk-cooldown-seconds: 60
              notify-admins: true
            world-settings:
              world_nether:
                chunk-cleanup:
                  min-items: 2
            dynamic-limits:
              enabled: true
            """;

    @Test
    void clearRemovesItemsInBatchesWithItsPaths() throws Exception {
        try (TestServer server = new TestServer("clear", CONFIG)) {
            // The second "cd clear" arrives while the first is still running. After one tick a
            // batch of 3 dirt is gone, leaving DIRT=4. The diamonds and the named stone are never
            // removed.
            String out = server.text("load world 0 0", "load world_nether 0 0", "drop world 1 1 dirt 7",
                    "drop world 1 1 diamond 2", "drop world 1 1 stone 1 named", "drop world_nether 1 1 stone 2", "cd clear", "cd clear", "tick 1", "entities world");
            assertTrue(out.contains("Clearing dropped items..."), out);
            assertTrue(out.contains("A clear is already running."), out);
            assertTrue(out.contains("items {DIAMOND=2, DIRT=4, STONE=1}"), out);
            // Five more ticks finish the run: 7 dirt in world and 2 stone in world_nether.
            out = server.text("tick 5", "entities world", "entities world_nether");
            assertTrue(out.contains("Removed 7 items in world."), out);
            assertTrue(out.contains("Removed 2 items in world_nether."), out);
            assertTrue(out.contains("items {DIAMOND=2, STONE=1}") && out.contains("items {}"), out);

            assertTrue(server.text("cd clear").contains("Only 0 items on the ground (minimum 1)"));
            // At TPS 10 the manual clear is skipped. At TPS 20 it starts, but dropping back to 10
            // stops it before its first batch, so all 3 dirt remain.
            out = server.text("drop world 1 1 dirt 3", "tps 10", "cd clear", "tps 20", "cd clear", "tps 10", "tick 1", "entities world");
            assertTrue(out.contains("Clear skipped (MANUAL): TPS 10.0 is below 16.0."), out);
            assertTrue(out.contains("Clear stopped (TPS): TPS 10.0 is below 16.0."), out);
            assertTrue(out.contains("DIRT=3"), out);

            out = server.text("join Bob", "as Bob cd clear");
            assertTrue(out.contains("[to Bob] [ClearDrops+] You do not have permission to do that."), out);
        }
    }

    @Test
    void timedClearWarnsClearsAndRestartsInAllowedWorldsOnly() throws Exception {
        // The world list names "World" with a capital, yet the test expects world to be cleared.
        // minAgeSeconds 2 makes freshly dropped items not count.
        try (TestServer server = new TestServer("timer", """
                clear:
                  interval-seconds: 30
                warnings:
                  times-seconds: [3]
                filters:
                  minAgeSeconds: 2
                worlds:
                  mode: LIST
                  list: [World]
                """)) {
            // The immediate "cd clear" finds 0 items because they are under 2 seconds old. tick
            // 605 passes the 30-second interval at 20 ticks per second: the 3-second warning
            // fires, world loses its 4 dirt, and world_nether keeps its 2.
            String out = server.text("join Alex op", "drop world 1 1 dirt 4", "load world_nether 0 0",
                    "drop world_nether 1 1 dirt 2", "cd clear", "tick 605", "cd next", "entities world_nether");
            assertTrue(out.contains("Only 0 items on the ground (minimum 1)"), out);
            assertTrue(out.contains("[to Alex] [ClearDrops+] Dropped items will be cleared in 3s."), out);
            assertTrue(out.contains("Removed 4 items in world."), out);
            // After the timed run the countdown restarts, so about 30 seconds are expected.
            assertTrue(out.matches("(?s).*Next clear in (2\\d|30)s\\..*"), out);
            assertTrue(out.contains("items {DIRT=2}"), out);

            // cleanhere is refused from the console and is inactive in world_nether, which is
            // outside the list.
            out = server.text("cleardrops cleanhere", "tp Alex world_nether 1 1", "as Alex cd cleanhere");
            assertTrue(out.contains("Only players can use /cd cleanhere."), out);
            assertTrue(out.contains("[to Alex] [ClearDrops+] ClearDropsPlus is not active in this world."), out);
        }
    }

    @Test
    void cleanhereAndChunkLoadCleanupFollowTheRules() throws Exception {
        try (TestServer server = new TestServer("chunks", CONFIG)) {
            // Chunk [0, 0] gets 2 dirt, 5 stones marked in different ways and 1 diamond. Removing
            // 3 means the 2 dirt plus 1 of the marked stones, which leaves STONE=4 and DIAMOND=1.
            String out = server.text("join Alex op", "drop world 3 3 dirt 2", "drop world 3 3 stone 1 enchanted",
                    "drop world 3 3 stone 1 named", "drop world 3 3 stone 1 lore", "drop world 3 3 stone 1 model",
                    "drop world 3 3 stone 1 pdc", "drop world 3 3 diamond 1", "as Alex cd cleanhere", "entities world 0 0");
            assertTrue(out.contains("[to Alex] [ClearDrops+] Removed 3 items in chunk [0, 0]."), out);
            assertTrue(out.contains("items {DIAMOND=1, STONE=4}"), out);

            // With dynamic limits, TPS 17.5 lets cleanhere remove 5 of the 10 dirt rather than the
            // full 8. At TPS 15 the command pauses instead.
            out = server.text("drop world 3 3 dirt 10", "tps 17.5", "as Alex cd cleanhere", "tps 15", "as Alex cd cleanhere", "tps 20");
            assertTrue(out.contains("Removed 5 items in chunk [0, 0]."), out);
            assertTrue(out.contains("[to Alex] [ClearDrops+] Chunk cleanup paused: TPS 15.0 is below 16.0."), out);

            // Loading chunk [2, 2] with 20 dirt removes max-remove-per-chunk (8), leaving 12. The
            // reload within the cooldown leaves DIRT=12 again.
            out = server.text("drop world 40 40 dirt 20", "load world 2 2", "tick 3", "entities world 2 2",
                    "unload world 2 2", "load world 2 2", "tick 3", "entities world 2 2");
            assertTrue(out.contains("[to Alex] [ClearDrops+] Chunk cleanup triggered in world [2, 2]."), out);
            assertTrue(out.contains("[to Alex] [ClearDrops+] Chunk cleanup removed 8 items in world."), out);
            assertTrue(out.indexOf("items {DIRT=12}") != out.lastIndexOf("items {DIRT=12}"), out);

            // world_nether's min-items of 2 is reached by 2 dirt, so loading its chunk clears it.
            out = server.text("drop world_nether 3 3 dirt 2", "load world_nether 0 0", "tick 3", "entities world_nether 0 0");
            assertTrue(out.contains("items {}"), out);

            out = server.text("tps 10", "tick 3");
            assertTrue(out.contains("[to Alex] [ClearDrops+] Chunk cleanup paused: TPS 10.0 is below 16.0."), out);
        }
    }
}
