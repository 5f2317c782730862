// Stand-in for the app's server: what students and parents reach from their homes (the search over a
// student's batches and the free videos).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.ok;

final class RoutesStudentParent {
    private RoutesStudentParent() {
    }

    /** Whether the student id (text) is one of the parent's children. */
    static boolean isChild(JsonObject parent, String studentId) {
        if (studentId == null) return false;
        for (JsonElement child : parent.getAsJsonArray("children")) {
            if (child.getAsString().equals(studentId)) return true;
        }
        return false;
    }

    /** Whether the batch has the student (by student id) among its students. */
    static boolean inBatch(JsonObject batch, int studentId) {
        for (JsonElement e : batch.getAsJsonArray("students")) {
            if (e.getAsJsonObject().get("studentId").getAsInt() == studentId) return true;
        }
        return false;
    }

    static void register(StandInServer s) {
        s.route("GET student/search", r -> {
            String query = r.query.getOrDefault("query", "").toLowerCase();
            int studentId = r.user.has("studentID") ? r.user.get("studentID").getAsInt() : -1;
            JsonArray found = new JsonArray();
            for (JsonElement e : s.array("batches")) {
                JsonObject batch = e.getAsJsonObject();
                if (!inBatch(batch, studentId) || !batch.get("name").getAsString().toLowerCase().contains(query)) continue;
                JsonObject result = new JsonObject();
                result.add("name", batch.get("name"));
                result.addProperty("type", "batch");
                result.add("batchCode", batch.get("batchCode"));
                found.add(result);
            }
            for (JsonElement e : s.array("freeVideos")) {
                JsonObject video = e.getAsJsonObject();
                if (!video.get("title").getAsString().toLowerCase().contains(query)) continue;
                JsonObject result = new JsonObject();
                result.add("name", video.get("title"));
                result.addProperty("type", "video");
                found.add(result);
            }
            return ok(data(found));
        });
    }
}
