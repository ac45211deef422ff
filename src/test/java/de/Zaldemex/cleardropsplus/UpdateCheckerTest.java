/*
 * Starts a local HTTP process from standin.jar that serves version lists per project slug from
 * files, and points the update checker's api-url at it. The tests then check the console
 * announcement, the notice to operators who join, and the debug line for each case where no update
 * is reported.
 */
package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    /**
     * Shared by every test in the class, started once before them and destroyed after them.
     */
    private static Process modrinth;
    private static int port;

    @BeforeAll
    static void startModrinthStandIn() throws Exception {
        Path folder = Files.createDirectories(Path.of("target", "modrinth"));
        // Each slug file holds one version per line. The debug line expected later shows the
        // plug-in at 1.0.0, so cleardropsplus ends on a newer 1.1.0 and same ends on 1.0.0. empty
        // holds nothing, and "missing" has no file at all.
        Files.writeString(folder.resolve("cleardropsplus"), "0.9.0\n1.0.0\n1.1.0\n");
        Files.writeString(folder.resolve("same"), "0.9.0\n1.0.0\n");
        Files.writeString(folder.resolve("empty"), "");
        // Binding to port 0 picks a free port, which is released again before the process binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        modrinth = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("standin.jar"), "standin.modrinth.ModrinthStandIn", String.valueOf(port), folder.toString())
                .redirectErrorStream(true).start();
        // Blocks until the process prints its first line, so the tests start only after it has
        // answered.
        new BufferedReader(new InputStreamReader(modrinth.getInputStream())).readLine();
    }

    @AfterAll
    static void stopModrinthStandIn() {
        modrinth.destroy();
    }

    private static String config(String slug, boolean notifyOnJoin) {
        // to-file false keeps debug lines on the console, where await can see them.
        return "update-checker:\n  enabled: true\n  notify-admins-on-join: " + notifyOnJoin
                + "\n  api-url: http://127.0.0.1:" + port + "/v2/project/" + slug + "/version\n"
                + "debug:\n  enabled: true\n  to-file: false\n";
    }

    @Test
    void newerVersionIsAnnouncedOnConsoleAndToJoiningOps() throws Exception {
        try (TestServer server = new TestServer("update", config("cleardropsplus", true))) {
            // The inner await gives the index of the "Latest" line, so the Download line is looked
            // for only from there on.
            server.await(server.await(0, "Latest: 1.1.0"), "Download: https://modrinth.com/plugin/cleardropsplus");
            // Only the operator Alex is notified within 40 ticks after joining; Bob gets nothing.
            String out = server.text("join Alex op", "join Bob", "tick 40");
            assertTrue(out.contains("[to Alex] [ClearDropsPlus] Update available!"), out);
            assertTrue(out.contains("[to Alex] Download: Modrinth Page [OPEN_URL https://modrinth.com/plugin/cleardropsplus]"), out);
            assertFalse(out.contains("[to Bob]"), out);

            Files.writeString(server.dataFolder.resolve("config.yml"), config("cleardropsplus", false));
            // Recording the output size first makes the wait match the check that follows the
            // reload, not the one printed at startup.
            int from = server.output().size();
            server.run("cd reload");
            server.await(from, "Latest: 1.1.0");
            out = server.text("join Carl op", "tick 45");
            // With notify-admins-on-join false, Carl gets no notice even though he is an operator.
            assertFalse(out.contains("[to Carl]"), out);
        }
    }

    @Test
    void sameVersionMissingProjectAndBodyWithoutVersionLeaveNoUpdate() throws Exception {
        try (TestServer server = new TestServer("no-update", config("same", true))) {
            // Every awaited line is distinct, so searching from 0 each time cannot match an
            // earlier case.
            server.await(0, "[DEBUG] Update check: plugin is up to date (1.0.0)");
            Files.writeString(server.dataFolder.resolve("config.yml"), config("missing", true));
            server.run("cd reload");
            server.await(0, "[DEBUG] Update check failed: HTTP 404");
            Files.writeString(server.dataFolder.resolve("config.yml"), config("empty", true));
            server.run("cd reload");
            server.await(0, "[DEBUG] Update check failed: could not read version_number from Modrinth response");
            String out = server.text("join Alex op", "tick 45");
            assertFalse(out.contains("[to Alex]"), out);
            assertFalse(String.join("\n", server.output()).contains("Update available"));
        }
    }
}
