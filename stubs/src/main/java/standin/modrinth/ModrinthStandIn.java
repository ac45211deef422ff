// Stand-in for the Modrinth version API, which cannot be reached from here. Run as
// `java -cp JAR standin.modrinth.ModrinthStandIn PORT FOLDER`: GET /v2/project/SLUG/version answers
// the versions listed in the text file FOLDER/SLUG (one a line, oldest first), newest first.
package standin.modrinth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ModrinthStandIn {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v2/project/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Modrinth stand-in listening on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path file = parts.length == 5 && parts[4].equals("version") && !parts[3].contains("..") ? folder.resolve(parts[3]) : null;
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        List<String> versions = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                // Each version object carries only version_number. The real Modrinth API also
                // returns fields such as id, files, loaders and game_versions, and it honours
                // query filters like loaders and game_versions, which are ignored here.
                versions.add("{\"version_number\":\"" + line.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            }
        }
        Collections.reverse(versions);
        send(exchange, 200, "[" + String.join(",", versions) + "]");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
