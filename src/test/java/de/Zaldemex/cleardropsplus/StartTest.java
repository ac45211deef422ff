package de.Zaldemex.cleardropsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startsWritesItsFilesAnswersAndStops() throws Exception {
        // Starting up creates config.yml, messages.yml and blacklist.yml in the data folder,
        // stamps config-version 2, and answers the basic commands. A clean stop must log the
        // disable line.
        try (TestServer server = new TestServer("start", "")) {
            // Reads the startup output before any command has been sent.
            String out = String.join("\n", server.output());
            assertTrue(out.contains("[ClearDropsPlus] Plugin started successfully"), out);
            assertTrue(out.contains("Entity Cleanup: DISABLED"), out);
            for (String file : List.of("config.yml", "messages.yml", "blacklist.yml")) {
                assertTrue(Files.isRegularFile(server.dataFolder.resolve(file)), file);
            }
            assertEquals(2, YamlConfiguration.loadConfiguration(server.dataFolder.resolve("config.yml").toFile()).getInt("config-version"));

            String answers = server.text("cd help", "cd next", "cd status", "cd stats", "cd info");
            assertTrue(answers.contains("/cd reload - Reload config"), answers);
            // Without an interval in config.yml, the first countdown shows 60 minutes.
            assertTrue(answers.contains("Next clear in 60m 0s."), answers);
            assertTrue(answers.contains("ClearDropsPlus Status"), answers);
            assertTrue(answers.contains("ClearDropsPlus Statistics"), answers);
            assertTrue(answers.contains("Messages version: 2"), answers);
            assertTrue(!answers.contains("Missing message key"), answers);

            // stop() is true only when the process ends within 15 seconds.
            assertTrue(server.stop());
            assertTrue(server.output().contains("[ClearDropsPlus] Plugin disabled."));
        }
    }

    /**
     * Scans every source file under src/main/java for literal keys. Each first argument of
     * getConfig().getX("...") must exist in the bundled config.yml, and each msg("...") key must
     * exist in messages.yml. Keys that are built at run time do not match these patterns.
     */
    @Test
    void bundledFilesHoldEveryKeyTheCodeReads() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File("src/main/resources/messages.yml"));
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(Files::isRegularFile).toList()) {
                String code = Files.readString(source);
                Matcher configKeys = Pattern.compile("getConfig\\(\\)\\.get\\w*\\(\"([^\"]+)\"").matcher(code);
                while (configKeys.find()) {
                    assertTrue(config.contains(configKeys.group(1)), configKeys.group(1));
                }
                Matcher messageKeys = Pattern.compile("msg\\(\"([^\"]+)\"").matcher(code);
                while (messageKeys.find()) {
                    assertTrue(messages.contains(messageKeys.group(1)), messageKeys.group(1));
                }
            }
        }
    }
}
