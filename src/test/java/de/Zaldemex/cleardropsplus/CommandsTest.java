/*
 * Drives the plug-in through TestServer.text, which writes a batch of console lines and returns
 * everything printed until the server has run them all. The tests then check substrings and
 * occurrence counts. They cover three areas: help, permissions and tab completion for each kind of
 * sender; statistics with debug output switched at run time; and reloading files edited on disk.
 * Counts use split(marker, -1).length - 1, which counts every occurrence, including one at the
 * very end of the text.
 */
package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class CommandsTest {

    @Test
    void helpPermissionsAndCompletionDependOnTheSender() throws Exception {
        try (TestServer server = new TestServer("help", "")) {
            String out = server.text("cd", "cd help", "cleardrops what");
            // "cd", "cd help" and the unknown subcommand "cleardrops what" each print the full
            // help to the console, so the reload line is expected exactly 3 times.
            assertEquals(3, out.split("/cd reload - Reload config", -1).length - 1, out);

            // Bob joins without "op", so each of these commands runs with an ordinary player's
            // permissions.
            out = server.text("join Bob", "as Bob cd", "as Bob cd next", "as Bob cd info", "as Bob cd clear", "as Bob cd reload",
                    "as Bob cd status", "as Bob cd stats", "as Bob cd cleanhere", "as Bob cd entityscan", "as Bob cd entityclear",
                    "as Bob cd debug start");
            // Bob's help lists only the commands he may use, so the clear line must be absent from
            // it.
            assertTrue(out.contains("[to Bob] /cd help - Show this help"), out);
            assertFalse(out.contains("[to Bob] /cd clear"), out);
            assertTrue(out.contains("[to Bob] [ClearDrops+] Next clear in"), out);
            // Of the 11 commands sent as Bob, only "cd" and "cd next" are allowed, so the refusal
            // is expected 11 - 2 = 9 times.
            assertEquals(9, out.split("You do not have permission to do that.", -1).length - 1, out);

            out = server.text("complete console cd s", "complete Bob cd ", "complete console cd debug ",
                    "complete console cd debug sto", "complete Bob cd debug ");
            // The completions are filtered by the typed prefix: "s" gives status and stats, and
            // "sto" gives only stop. Bob's completion list holds only help and next, and is empty
            // under debug.
            assertTrue(out.contains("Completions: [status, stats]\nCompletions: [help, next]\nCompletions: [start, stop]\n"
                    + "Completions: [stop]\nCompletions: []"), out);
        }
    }

    @Test
    void statsCountWhatHappenedAndDebugSwitchesAtRunTime() throws Exception {
        // With file-prefix dbg, the debug log is expected under debug/ as
        // dbg-<LocalDate.now()>.log in the data folder.
        try (TestServer server = new TestServer("stats", "debug:\n  enabled: true\n  file-prefix: dbg\n")) {
            String out = server.text("join Alex op", "drop world 1 1 dirt 4", "cd clear", "tick 3", "drop world 1 1 dirt 2",
                    "as Alex cd cleanhere", "cd stats", "cd status", "cd info");
            // The manual clear removed the 4 dirt. The 2 dirt dropped after it are removed by
            // cleanhere, which counts as a chunk clean rather than a global clear.
            assertTrue(out.contains("Global clears: 1/1\nGlobal removed: 4 (last) / 4 (total)\nGlobal last run: 0s ago"), out);
            assertTrue(out.contains("Chunk cleans: 1\nChunk removed: 2 (last) / 2 (total)"), out);
            assertTrue(out.contains("World mode: ALL\nTPS: 20.0 / Min required: 16.0\nCurrently clearing: NO"), out);
            assertTrue(out.contains("Config version: 2") && out.contains("Debug: ENABLED"), out);
            assertTrue(out.contains("[ClearDropsPlus] [DEBUG] Global clear started (MANUAL)"), out);
            Path log = server.dataFolder.resolve("debug/dbg-" + LocalDate.now() + ".log");
            assertTrue(Files.readString(log).contains("Global clear started (MANUAL)"));

            // "cd debug" without an argument and "cd debug on" are both invalid, which gives the
            // two usage lines asserted below.
            out = server.text("cd debug stop", "drop world 1 1 dirt 1", "cd clear", "tick 3", "cd info", "cd debug", "cd debug on",
                    "cd debug start", "drop world 1 1 dirt 1", "cd clear");
            assertTrue(out.contains("Debug output disabled.") && out.contains("Debug: DISABLED"), out);
            assertEquals(2, out.split("Usage: /cd debug <start\\|stop>", -1).length - 1, out);
            // While debug is stopped the clear logs nothing, so the only debug line comes from the
            // clear after "debug start".
            assertEquals(1, out.split("\\[DEBUG\\] Global clear started", -1).length - 1, out);
            assertTrue(out.indexOf("[DEBUG] Global clear started") > out.indexOf("Debug output enabled."), out);
        }
    }

    @Test
    void reloadRestoresMissingKeysStampsVersionsAndAppliesChanges() throws Exception {
        try (TestServer server = new TestServer("reload", "")) {
            Path messages = server.dataFolder.resolve("messages.yml");
            // Lowers messages-version to 1 and deletes the two-space-indented next: line, so the
            // reload must report the old version and restore the key.
            Files.writeString(messages, Files.readString(messages).replace("messages-version: 2", "messages-version: 1")
                    .replaceAll("\n  next: [^\n]*", ""));
            // Dirt is blacklisted here, so the 3 dirt dropped below are not counted and the clear
            // reports 0 items.
            Files.writeString(server.dataFolder.resolve("blacklist.yml"), "blacklist-version: 1\nmaterials: [dirt]\n");
            Files.writeString(server.dataFolder.resolve("config.yml"), "clear:\n  interval-seconds: 120\nupdate-checker:\n  enabled: false\n");
            String out = server.text("cd reload", "cd next", "join Alex op", "drop world 1 1 dirt 3", "cd clear");
            assertTrue(out.contains("messages.yml is outdated (found: 1, expected: 2)."), out);
            assertTrue(out.contains("Configuration reloaded."), out);
            // interval-seconds 120 gives "2m 0s", or "1m 59s" if a second passed between the
            // reload and the query.
            assertTrue(out.matches("(?s).*Next clear in (2m 0s|1m 59s)\\..*"), out);
            assertTrue(out.contains("Only 0 items on the ground (minimum 1)"), out);
            assertFalse(out.contains("Missing message key"), out);
            String stamped = Files.readString(messages);
            // The reload rewrites messages.yml with version 2 and the restored next key.
            assertTrue(stamped.contains("messages-version: 2") && stamped.contains("next: Next clear in"), stamped);
        }
    }
}
