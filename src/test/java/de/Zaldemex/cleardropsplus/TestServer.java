package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** The stand-in server from stubs/, started in its own folder with the built plug-in jar, driven through its console. */
final class TestServer implements AutoCloseable {

    final Path dataFolder;
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private int syncs;

    /** Starts a server whose config.yml holds the given lines; the update checker is off unless they set it. */
    TestServer(String name, String config) throws IOException {
        Path dir = Path.of("target", "servers", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        dataFolder = Files.createDirectories(dir.resolve("plugins/ClearDropsPlus"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), dir.resolve("plugins/ClearDropsPlus.jar"));
        Files.writeString(dataFolder.resolve("config.yml"),
                config + (config.contains("update-checker:") ? "" : "\nupdate-checker:\n  enabled: false\n"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", Path.of(System.getProperty("standin.jar")).toAbsolutePath().toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The server has ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(0, "Done: the stand-in server is running");
    }

    /** Runs the console lines and returns what was printed until the server had run them all. */
    List<String> run(String... commands) throws IOException {
        int from = output().size();
        String sync = "sync-" + ++syncs;
        for (String command : commands) {
            console.write(command + "\n");
        }
        console.write(sync + "\n");
        console.flush();
        int end = await(from, "Unknown command: " + sync);
        return output().subList(from, end);
    }

    /** The lines that run gives, as one text. */
    String text(String... commands) throws IOException {
        return String.join("\n", run(commands));
    }

    /** Waits until a line from index from on contains the text, and gives that line's index. */
    int await(int from, String text) {
        long deadline = System.currentTimeMillis() + 15_000;
        synchronized (lines) {
            while (System.currentTimeMillis() < deadline) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return i;
                    }
                }
                try {
                    lines.wait(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            return fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
        }
    }

    List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Stops the server and gives whether it ended. */
    boolean stop() throws IOException, InterruptedException {
        if (process.isAlive()) {
            console.write("stop\n");
            console.flush();
        }
        return process.waitFor(15, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        if (!stop()) {
            process.destroyForcibly();
        }
    }
}
