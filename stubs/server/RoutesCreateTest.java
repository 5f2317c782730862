// Stand-in for the app's server: the assign-test wizard's calls (a batch's owners, the subjects,
// chapters and topics tests are set in, and a test assigned to a batch, which then shows in the
// batch's tests tab).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class RoutesCreateTest {
    private RoutesCreateTest() {
    }

    static void register(StandInServer s) {
        s.route("GET batches/{}/settings", r -> {
            JsonObject batch = RoutesBatchDetails.batch(s, r.path.split("/")[1]);
            if (batch == null) return error(404, "Batch not found");
            JsonObject owner = new JsonObject();
            owner.add("id", batch.get("ownerId"));
            owner.add("name", s.user(batch.get("ownerId").getAsInt()).get("name"));
            JsonArray owners = new JsonArray();
            owners.add(owner);
            JsonObject settings = new JsonObject();
            settings.add("owner", owners);
            settings.add("batchCoownerSettings", batch.has("coownerSettings") ? batch.get("coownerSettings") : new JsonArray());
            return ok(data(settings));
        });
        s.route("GET tests/subjects", r -> ok(data(filter(s.array("testsSubjects"), "batchId", r.query.get("batchId")))));
        s.route("GET tests/chapters", r -> ok(data(filter(s.array("testsChapters"), "subjectId", r.query.get("subjectId")))));
        s.route("GET tests/topics", r -> ok(data(filter(s.array("testsTopics"), "chapterId", r.query.get("chapterId")))));
        s.route("POST batches/{}/tests", r -> {
            JsonObject batch = RoutesBatchDetails.batch(s, r.path.split("/")[1]);
            if (batch == null) return error(404, "Batch not found");
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can assign tests");
            JsonObject test = r.body.getAsJsonObject().deepCopy();
            JsonArray tests = s.array("batchTests");
            int id = nextId(tests);
            test.addProperty("id", id);
            test.addProperty("testId", id);
            test.add("batchId", batch.get("batchId"));
            test.add("title", test.get("testName"));
            String when = test.has("startTime") ? test.get("startTime").getAsString()
                    : test.has("endTime") ? test.get("endTime").getAsString() : null;
            if (when != null) test.addProperty("subtitle", when);
            tests.add(test);
            JsonObject sharing = new JsonObject();
            sharing.addProperty("shareText", test.get("testName").getAsString() + " is assigned in " + batch.get("name").getAsString());
            JsonObject answer = new JsonObject();
            answer.add("test", test);
            answer.add("sharing", sharing);
            return ok(data(answer));
        });
    }

    private static JsonArray filter(JsonArray items, String key, String value) {
        JsonArray listed = new JsonArray();
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) listed.add(e);
        }
        return listed;
    }
}
