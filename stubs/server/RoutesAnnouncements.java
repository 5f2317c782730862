// Stand-in for the app's server: the notices (announcements) of batches and online courses.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.Routes.message;
import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesAnnouncements {
    private RoutesAnnouncements() {
    }

    static void register(StandInServer s) {
        s.route("GET batches/{}/notices", r -> {
            JsonObject batch = batch(s, r.path.split("/")[1]);
            if (batch == null) return error(404, "Batch not found");
            JsonArray notices = new JsonArray();
            for (JsonElement n : s.array("notices")) {
                JsonObject notice = n.getAsJsonObject();
                if (notice.has("batchId") && notice.get("batchId").getAsInt() == batch.get("id").getAsInt()) notices.add(notice);
            }
            JsonObject answer = new JsonObject();
            answer.add("notices", notices);
            return ok(data(answer));
        });
        s.route("PUT notices/{}", r -> {
            JsonObject notice = notice(s, r.path.split("/")[1]);
            if (notice == null) return error(404, "Notice not found");
            if (!mayChange(s, r.user, notice)) return error(403, "Only the batch owner or the notice's creator can edit it");
            JsonObject request = r.body.getAsJsonObject();
            notice.add("description", request.get("description"));
            if (request.has("attachments")) notice.add("attachments", request.get("attachments"));
            return ok(message("Announcement edited"));
        });
        s.route("DELETE notices/{}", r -> {
            JsonObject notice = notice(s, r.path.split("/")[1]);
            if (notice == null) return error(404, "Notice not found");
            if (!mayChange(s, r.user, notice)) return error(403, "Only the batch owner or the notice's creator can delete it");
            s.array("notices").remove(notice);
            return ok(message("Announcement deleted"));
        });
    }

    private static JsonObject batch(StandInServer s, String code) {
        for (JsonElement b : s.array("batches")) {
            if (b.getAsJsonObject().get("batchCode").getAsString().equals(code)) return b.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject notice(StandInServer s, String id) {
        for (JsonElement n : s.array("notices")) {
            if (n.getAsJsonObject().get("id").getAsString().equals(id)) return n.getAsJsonObject();
        }
        return null;
    }

    /** The notice's creator may change it, and so may the owner of its batch. */
    private static boolean mayChange(StandInServer s, JsonObject user, JsonObject notice) {
        int userId = user.get("id").getAsInt();
        if (notice.get("createdByUser").getAsInt() == userId) return true;
        if (!notice.has("batchId")) return false;
        for (JsonElement b : s.array("batches")) {
            JsonObject batch = b.getAsJsonObject();
            if (batch.get("id").getAsInt() == notice.get("batchId").getAsInt()) return batch.get("ownerId").getAsInt() == userId;
        }
        return false;
    }
}
