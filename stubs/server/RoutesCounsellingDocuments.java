// Stand-in for the app's server: the counselling videos, paged with their heading, and the files
// (documents, images) the document viewer opens by URL, read from stubs/files.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesCounsellingDocuments {
    private static final int PAGE_SIZE = 10;

    private RoutesCounsellingDocuments() {
    }

    static void register(StandInServer s) {
        s.route("GET counselling/videos", r -> {
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            JsonObject counselling = s.state.getAsJsonObject("counselling");
            JsonArray videos = counselling.getAsJsonArray("videos");
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, videos.size()); i++) list.add(videos.get(i));
            JsonObject data = new JsonObject();
            data.add("heading", counselling.get("heading"));
            data.add("videosList", list);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return ok(answer);
        });
        s.route("GET !files/{}", r -> {
            File seed = new File(System.getProperty("valmera.seed", "stubs/seed.json"));
            File file = new File(seed.getAbsoluteFile().getParentFile(), r.path);
            if (!file.isFile()) return error(404, "File not found");
            try {
                String name = file.getName().toLowerCase();
                return StandInServer.Reply.file(Files.readAllBytes(file.toPath()),
                        name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
            } catch (java.io.IOException e) {
                return error(500, e.getMessage());
            }
        });
    }
}
