// Stand-in for the app's server: a tutor's timetable events (create, edit, list) and the tutor's
// batches to hold them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class RoutesEvents {
    private RoutesEvents() {
    }

    static void register(StandInServer s) {
        s.route("GET tutor/batch-list", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement b : s.array("batches")) {
                JsonObject batch = b.getAsJsonObject();
                boolean archived = batch.has("isArchived") && batch.get("isArchived").getAsInt() == 1;
                if (!archived && batch.get("ownerId").getAsInt() == r.user.get("id").getAsInt()) list.add(b);
            }
            return ok(data(list));
        });
        s.route("GET events", r -> {
            int tutorId = r.query.containsKey("tutorId") ? Integer.parseInt(r.query.get("tutorId")) : tutorId(r.user);
            JsonArray list = new JsonArray();
            for (JsonElement e : s.array("events")) {
                if (e.getAsJsonObject().get("tutorId").getAsInt() == tutorId) list.add(e);
            }
            return ok(data(list));
        });
        s.route("POST events", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can create events");
            JsonObject body = r.body.getAsJsonObject();
            if (!body.has("name") || body.get("name").getAsString().trim().isEmpty()) return error(400, "Name cannot be empty");
            JsonArray batchIds = body.has("batchIds") ? body.getAsJsonArray("batchIds") : new JsonArray();
            if (batchIds.size() == 0) return error(400, "Select a batch");
            for (JsonElement id : batchIds) {
                JsonObject batch = RoutesBatchTimings.batch(s, id.getAsInt());
                if (batch == null) return error(404, "Batch not found");
                if (batch.get("ownerId").getAsInt() != r.user.get("id").getAsInt()) return error(403, "Not your batch");
            }
            JsonArray events = s.array("events");
            JsonObject event = new JsonObject();
            event.addProperty("id", nextId(events));
            event.addProperty("tutorId", tutorId(r.user));
            event.add("name", body.get("name"));
            event.add("batchIds", batchIds);
            event.add("eventTime", body.get("eventTime"));
            event.add("notify", body.get("notify"));
            event.add("isNotificationSent", body.get("notify"));
            events.add(event);
            return ok(data(event));
        });
        s.route("PUT events/{}", r -> {
            JsonObject event = null;
            for (JsonElement e : s.array("events")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(r.path.split("/")[1])) event = e.getAsJsonObject();
            }
            if (event == null) return error(404, "Event not found");
            if (event.get("tutorId").getAsInt() != tutorId(r.user)) return error(403, "Not your event");
            JsonObject body = r.body.getAsJsonObject();
            for (String key : new String[]{"name", "eventTime", "notify"}) {
                if (body.has(key) && !body.get(key).isJsonNull()) event.add(key, body.get(key));
            }
            return ok(Routes.message("Event updated"));
        });
    }

    private static int tutorId(JsonObject user) {
        return user.has("tutorID") ? user.get("tutorID").getAsInt() : -1;
    }
}
