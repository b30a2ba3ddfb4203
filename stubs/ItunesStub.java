/*
 * Stand-in for the iTunes Search API, for runs and tests on a machine that cannot reach it.
 * Serves GET /search?term=&country=&entity=&limit= on this machine from the songs in
 * stubs/songs.tsv (its first line names the fields): a song is returned when its title, artist and
 * album together hold every word of the term, case-insensitively, up to limit songs, as
 * {"resultCount":n,"results":[...]}; a song without a preview has no previewUrl field.
 * Run from the project root: java stubs/ItunesStub.java PORT (0 picks a free port); it prints its
 * base address, which the app takes as -Dtitrat.itunes=...
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ItunesStub {
    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/songs.tsv"), StandardCharsets.UTF_8);
        String[] fields = lines.get(0).split("\t");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/search", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String[] words = q.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
            StringBuilder results = new StringBuilder();
            int count = 0;
            for (String line : lines.subList(1, lines.size())) {
                String[] song = line.split("\t", -1);
                String text = (song[1] + " " + song[2] + " " + song[3]).toLowerCase(Locale.ROOT);
                boolean match = !words[0].isEmpty();
                for (String word : words) match &= text.contains(word);
                if (!match || count == limit) continue;
                results.append(count++ == 0 ? "{" : ",{").append("\"trackId\":").append(song[0]);
                for (int f = 1; f < fields.length; f++) {
                    if (song[f].isEmpty()) continue;
                    results.append(",\"").append(fields[f]).append("\":\"")
                            .append(song[f].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                }
                results.append('}');
            }
            byte[] body = ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort());
    }
}
