// Stand-in for the app's server: the signed-in tutor's batches, active or archived, searched by
// name, sorted and paged, as the all / archived batches screen lists them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static server.StandInServer.data;
import static server.StandInServer.ok;

final class RoutesAllBatches {
    private RoutesAllBatches() {
    }

    static void register(StandInServer s) {
        // type 1 lists archived batches, any other type the active ones; sortBy "batchName" sorts
        // by name, anything else puts the newest first
        s.route("GET tutor/batches", r -> {
            boolean archived = "1".equals(r.query.get("type"));
            String query = r.query.getOrDefault("q", "").toLowerCase();
            int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            List<JsonObject> listed = new ArrayList<>();
            int activeCount = 0, archivedCount = 0;
            for (JsonElement e : s.array("batches")) {
                JsonObject batch = e.getAsJsonObject();
                if (!isListed(batch, r.user)) continue;
                if (!batch.get("name").getAsString().toLowerCase().contains(query)) continue;
                boolean isArchived = batch.has("isArchived") && batch.get("isArchived").getAsInt() == 1;
                if (isArchived) archivedCount++; else activeCount++;
                if (isArchived == archived) listed.add(batch);
            }
            listed.sort("batchName".equals(r.query.get("sortBy"))
                    ? Comparator.comparing((JsonObject b) -> b.get("name").getAsString().toLowerCase())
                    : Comparator.comparing((JsonObject b) -> b.get("createdDate").getAsString()).reversed());
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(offset + limit, listed.size()); i++) page.add(card(s, listed.get(i)));
            JsonObject answer = new JsonObject();
            answer.add("batchList", page);
            answer.addProperty("totalBatchesCount", activeCount);
            answer.addProperty("archivedBatchesCount", archivedCount);
            return ok(data(answer));
        });
    }

    // ---- student batch details ----
    /** A tutor's own batches; a student's (or a parent's first child's) the batches they study in. */
    private static boolean isListed(JsonObject batch, JsonObject user) {
        if (batch.get("ownerId").getAsInt() == user.get("id").getAsInt()) return true;
        JsonElement studentId = user.has("studentID") ? user.get("studentID")
                : user.has("children") ? user.getAsJsonArray("children").get(0) : null;
        for (JsonElement e : batch.getAsJsonArray("students")) {
            if (e.getAsJsonObject().get("studentId").equals(studentId)) return true;
        }
        return false;
    }

    /** A batch as its card shows it: the first three active students named, and their count. */
    private static JsonObject card(StandInServer s, JsonObject batch) {
        JsonObject card = new JsonObject();
        for (String key : new String[]{"id", "batchId", "batchCode", "name", "labelDesc", "ownerId", "createdDate"}) {
            if (batch.has(key)) card.add(key, batch.get(key));
        }
        JsonArray students = new JsonArray();
        int count = 0;
        for (JsonElement e : batch.getAsJsonArray("students")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("isStudentActive").getAsInt() != 1) continue;
            count++;
            if (students.size() < 3) students.add(RoutesBatchDetails.student(s, entry));
        }
        card.add("students", students);
        card.addProperty("currentStudentsCount", count);
        return card;
    }
}
