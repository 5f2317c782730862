// Stand-in for the app's server: offline downloads, players and content sync (watch progress).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.ok;

final class RoutesOffline {
    private RoutesOffline() {
    }

    static void register(StandInServer s) {
        // One record per user and content item under "contentWatchProgress"; a count adds up.
        s.route("PUT content/{}/progress", r -> {
            String contentId = r.path.split("/")[1];
            JsonObject record = null;
            for (JsonElement e : s.array("contentWatchProgress")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("contentId").getAsString().equals(contentId) && p.get("userId").equals(r.user.get("id"))) record = p;
            }
            if (record == null) {
                record = new JsonObject();
                record.addProperty("contentId", contentId);
                record.add("userId", r.user.get("id"));
                s.array("contentWatchProgress").add(record);
            }
            JsonObject body = r.body.getAsJsonObject();
            for (String key : body.keySet()) {
                if (key.equals("count") && record.has("count")) {
                    record.addProperty("count", record.get("count").getAsInt() + body.get("count").getAsInt());
                } else {
                    record.add(key, body.get(key));
                }
            }
            return ok(Routes.message("Progress saved"));
        });
    }
}
