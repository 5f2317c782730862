// Stand-in for the app's server: a student's result on a course test (first and last attempt).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesTestStats {
    private RoutesTestStats() {
    }

    static void register(StandInServer s) {
        s.route("GET courses/{}/tests/{}/stats", r -> {
            String[] parts = r.path.split("/");
            for (JsonElement e : s.array("testsStats")) {
                JsonObject stats = e.getAsJsonObject();
                if (stats.get("userId").getAsInt() == r.user.get("id").getAsInt()
                        && stats.get("courseId").getAsString().equals(parts[1])
                        && stats.get("batchTestId").getAsString().equals(parts[3])
                        && stats.get("contentId").getAsString().equals(r.query.get("contentId"))) {
                    return ok(data(stats));
                }
            }
            return error(404, "No result for this test");
        });
    }
}
