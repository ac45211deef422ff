/*
 * Checks mob cleanup by chunk and the limits that apply on chunk load, on the per-chunk scan and
 * clear commands, and on the timed global run. Each scene summons mobs at block coordinates whose
 * chunk is the coordinate shifted right by 4 (40 gives 2, 80 gives 5, 160 gives 10, 200 gives 12).
 * The tests then read back the remaining counts with the server's entities command. The config
 * mixes valid, disabled and invalid groups to show which ones take effect.
 */
package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EntityCleanupTest {

    @Test
    void chunkLoadScanAndClearRemoveOverflowButNoProtectedMob() throws Exception {
        // farm-animals also lists COW but is disabled, and bad names an unknown type; neither may
        // shape the results. protect-named-entities is false, so a name alone does not protect a
        // mob.
        try (TestServer server = new TestServer("entities", """
                entity-cleanup:
                  enabled: true
                  chunk-load:
                    chunk-cooldown-seconds: 60
                  protection:
                    protect-named-entities: false
                  groups:
                    farm-animals:
                      enabled: false
                      types: [COW]
                    farm:
                      enabled: true
                      max-per-chunk: 3
                      remove-per-run: 4
                      types: [COW, PIG, HORSE, WOLF, VILLAGER, IRON_GOLEM]
                    bad:
                      enabled: true
                      types: [NOT_A_MOB]
                dynamic-limits:
                  enabled: true
                """)) {
            // The invalid type is expected to be reported at startup, together with the config
            // path where it appears.
            assertTrue(String.join("\n", server.output()).contains("Invalid entity type in config.yml at entity-cleanup.groups.bad.types: NOT_A_MOB"));
            // Chunk [2, 2] gets 8 cows, 2 of them leashed. The overflow is 8 - 3 = 5, but
            // remove-per-run caps it at 4, which leaves COW=4. Reloading the chunk within the
            // 60-second cooldown must leave that count unchanged, so it appears twice.
            String out = server.text("join Alex op", "summon world 40 40 cow 6", "summon world 40 40 cow 2 leashed",
                    "load world 2 2", "tick 3", "entities world 2 2", "unload world 2 2", "load world 2 2", "tick 3", "entities world 2 2");
            assertTrue(out.contains("[to Alex] [ClearDrops+] Removed 4 farm in world chunk [2, 2] near 40, 40."), out);
            assertTrue(out.indexOf("mobs {COW=4}") != out.lastIndexOf("mobs {COW=4}"), out);

            // All 5 tamed wolves in chunk [5, 5] count as protected, so the overflow is reported
            // but none are removed.
            out = server.text("summon world 80 80 wolf 5 tamed", "load world 5 5", "tick 3", "entities world 5 5");
            assertTrue(out.contains("[to Alex] [ClearDrops+] All farm in world chunk [5, 5] are protected, nothing removed."), out);
            assertTrue(out.contains("mobs {WOLF=5}"), out);

            // Nine mobs land in chunk [10, 10]. Only the named cow and the plain cow are expected
            // to be removable. That gives Protected 7 and Removable 2, and leaves COW=1 (the
            // leashed one).
            out = server.text("tp Alex world 160 160", "tick 3", "summon world 160 160 cow 1 named", "summon world 160 160 villager 1 named",
                    "summon world 160 160 iron_golem 1 named", "summon world 160 160 wolf 1 tamed", "summon world 160 160 cow 1 leashed",
                    "summon world 160 160 horse 1 saddled", "summon world 160 160 pig 1 saddled",
                    "summon world 160 160 villager 1 profession", "summon world 160 160 cow 1",
                    "as Alex cd entityscan", "as Alex cd entityclear", "entities world 10 10", "cd entityscan", "cd entityclear");
            assertTrue(out.contains("Total: 9 / Limit: 3 / Overflow: 6"), out);
            assertTrue(out.contains("Protected: 7 / Removable: 2"), out);
            // Disabled and invalid groups must not appear in the scan output.
            assertFalse(out.contains("Group: bad") || out.contains("Group: farm-animals"), out);
            assertTrue(out.contains("[to Alex] [ClearDrops+] Removed 2 entities in world chunk [10, 10]."), out);
            assertTrue(out.contains("mobs {COW=1, HORSE=1, IRON_GOLEM=1, PIG=1, VILLAGER=2, WOLF=1}"), out);
            assertTrue(out.contains("Only players can use /cd entityscan."), out);
            assertTrue(out.contains("Only players can use /cd entityclear."), out);

            // Chunk [12, 12] gets 8 cows. With dynamic limits at TPS 17.5 only 2 are removed. Back
            // at TPS 20, 6 cows remain with an overflow of 6 - 3 = 3, so 3 are removed.
            out = server.text("tp Alex world 200 200", "tick 3", "summon world 200 200 cow 8", "tps 17.5", "as Alex cd entityclear",
                    "tps 20", "as Alex cd entityclear");
            assertTrue(out.contains("Removed 2 entities in world chunk [12, 12]."), out);
            assertTrue(out.contains("Removed 3 entities in world chunk [12, 12]."), out);
        }
    }

    @Test
    void globalCleanupWarnsRunsInAllowedWorldsAndSkipsAtLowTps() throws Exception {
        // hostile-mobs only sets a limit, while undead allows 4 zombies. World mode LIST with
        // [world] keeps world_nether out of timed runs.
        try (TestServer server = new TestServer("global", """
                entity-cleanup:
                  enabled: true
                  chunk-load:
                    enabled: false
                  global:
                    enabled: true
                    interval-seconds: 60
                    warnings:
                      times-seconds: [5]
                  groups:
                    hostile-mobs:
                      max-per-chunk: 2
                    undead:
                      enabled: true
                      max-per-chunk: 4
                      types: [ZOMBIE]
                worlds:
                  mode: LIST
                  list: [world]
                """)) {
            // tick 1200 covers the 60-second interval at 20 ticks per second, and "tick 2" lets
            // the run finish. Of 5 zombies, 3 are removed, leaving 2; that matches hostile-mobs'
            // max-per-chunk rather than undead's 4.
            String out = server.text("join Alex op", "summon world 1 1 zombie 5", "load world_nether 0 0",
                    "summon world_nether 1 1 zombie 5", "tick 1200", "tick 2", "entities world", "entities world_nether");
            assertTrue(out.contains("[ClearDrops+] Entity cleanup in 5s."), out);
            assertTrue(out.contains("[ClearDrops+] Entity cleanup started over 1 chunks."), out);
            assertTrue(out.contains("[ClearDrops+] Entity cleanup finished: 3 removed in 1 chunks."), out);
            assertTrue(out.contains("Entities in world: items {}, mobs {ZOMBIE=2}"), out);
            assertTrue(out.contains("Entities in world_nether: items {}, mobs {ZOMBIE=5}"), out);

            // A manual clear in world_nether is expected to report 0 removed. At TPS 10 the next
            // timed run must be skipped instead of started.
            out = server.text("tp Alex world_nether 1 1", "as Alex cd entityclear", "tps 10", "tick 1200");
            assertTrue(out.contains("Removed 0 entities in world_nether chunk [0, 0]."), out);
            assertTrue(out.contains("[ClearDrops+] Entity cleanup skipped: TPS 10.0 is below 16.0."), out);
        }
    }
}
