// Stand-in for the app's server: chat. Signed urls for attachments, and the files PUT to them
// (kept in memory, served back at the same url).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesChat {
    private RoutesChat() {
    }

    static void register(StandInServer s) {
        s.route("POST uploads/signed-urls", r -> {
            JsonObject body = r.body.getAsJsonObject();
            String type = body.has("fileType") ? body.get("fileType").getAsString() : "application/octet-stream";
            JsonArray urls = new JsonArray();
            for (int i = 0; i < body.get("count").getAsInt(); i++) {
                JsonObject file = new JsonObject();
                file.addProperty("key", UUID.randomUUID().toString());
                file.addProperty("contentType", type);
                file.addProperty("signature", UUID.randomUUID().toString());
                s.array("chatFiles").add(file);
                JsonObject url = new JsonObject();
                url.add("key", file.get("key"));
                url.addProperty("uploadSignedUrl", s.baseUrl() + "chat-files/" + file.get("key").getAsString()
                        + "?signature=" + file.get("signature").getAsString());
                urls.add(url);
            }
            return ok(data(urls));
        });
        s.route("PUT !chat-files/{}", r -> {
            JsonObject file = file(s, r.path);
            if (file == null || !file.get("signature").getAsString().equals(r.query.get("signature"))) {
                return error(403, "Bad signature");
            }
            file.addProperty("size", r.raw.length);
            file.addProperty("data", Base64.getEncoder().encodeToString(r.raw));
            return ok(new JsonObject());
        });
        s.route("GET !chat-files/{}", r -> {
            JsonObject file = file(s, r.path);
            if (file == null || !file.has("data")) return error(404, "No such file");
            return StandInServer.Reply.file(Base64.getDecoder().decode(file.get("data").getAsString()),
                    file.get("contentType").getAsString());
        });
    }

    private static JsonObject file(StandInServer s, String path) {
        String key = path.substring(path.lastIndexOf('/') + 1);
        for (var e : s.array("chatFiles")) {
            if (e.getAsJsonObject().get("key").getAsString().equals(key)) return e.getAsJsonObject();
        }
        return null;
    }
}
