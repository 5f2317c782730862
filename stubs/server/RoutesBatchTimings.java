// Stand-in for the app's server: a batch's weekly class schedule (list a day, add, edit, remove).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class RoutesBatchTimings {
    private RoutesBatchTimings() {
    }

    static void register(StandInServer s) {
        s.route("GET batch/{}/timings", r -> {
            int batchId = Integer.parseInt(r.path.split("/")[1]);
            int day = Integer.parseInt(r.query.get("day"));
            JsonArray list = new JsonArray();
            for (JsonElement t : s.array("batchTimings")) {
                JsonObject timing = t.getAsJsonObject();
                if (timing.get("batchId").getAsInt() == batchId && timing.get("day").getAsInt() == day) list.add(timing);
            }
            return ok(data(list));
        });
        s.route("POST batch/{}/timings", r -> {
            JsonObject batch = batch(s, Integer.parseInt(r.path.split("/")[1]));
            if (batch == null) return error(404, "Batch not found");
            if (!ownedBy(batch, r.user)) return error(403, "Only the batch's owner can change its classes");
            JsonObject body = r.body.getAsJsonObject();
            if (!endsAfterStart(body)) return error(400, "End time should be after start time");
            JsonArray timings = s.array("batchTimings");
            JsonObject timing = body.deepCopy();
            timing.addProperty("id", nextId(timings));
            timing.add("batchId", batch.get("id"));
            timing.addProperty("isOneTimeClass", 0);
            timing.addProperty("isActive", 1);
            timings.add(timing);
            return ok(data(timing));
        });
        s.route("PUT timing/{}", r -> {
            JsonObject timing = timing(s, Integer.parseInt(r.path.split("/")[1]));
            if (timing == null) return error(404, "Class not found");
            if (!ownedBy(batch(s, timing.get("batchId").getAsInt()), r.user)) return error(403, "Only the batch's owner can change its classes");
            JsonObject body = r.body.getAsJsonObject();
            if (!endsAfterStart(body)) return error(400, "End time should be after start time");
            for (String key : new String[]{"start", "end", "subjectId", "facultyId", "className", "classDate"}) {
                if (body.has(key) && !body.get(key).isJsonNull()) timing.add(key, body.get(key));
            }
            return ok(Routes.message("Class updated"));
        });
        s.route("DELETE timing/{}", r -> {
            JsonObject timing = timing(s, Integer.parseInt(r.path.split("/")[1]));
            if (timing == null) return error(404, "Class not found");
            if (!ownedBy(batch(s, timing.get("batchId").getAsInt()), r.user)) return error(403, "Only the batch's owner can change its classes");
            s.array("batchTimings").remove(timing);
            return ok(Routes.message("Class removed"));
        });
    }

    static JsonObject batch(StandInServer s, int id) {
        for (JsonElement b : s.array("batches")) {
            if (b.getAsJsonObject().get("id").getAsInt() == id) return b.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject timing(StandInServer s, int id) {
        for (JsonElement t : s.array("batchTimings")) {
            if (t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject();
        }
        return null;
    }

    private static boolean ownedBy(JsonObject batch, JsonObject user) {
        return batch != null && batch.get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    /** "HH:mm:ss" times compare in time order. */
    private static boolean endsAfterStart(JsonObject body) {
        return body.has("start") && body.has("end") && !body.get("start").isJsonNull() && !body.get("end").isJsonNull()
                && body.get("end").getAsString().compareTo(body.get("start").getAsString()) > 0;
    }
}
