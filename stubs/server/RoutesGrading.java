// Stand-in for the app's server: the organisation's grade bands, read and replaced.
package server;

import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesGrading {
    private RoutesGrading() {
    }

    static void register(StandInServer s) {
        s.route("GET grading-settings", r -> {
            JsonObject grades = new JsonObject();
            grades.add("grades", s.state.get("gradingSettings"));
            return ok(data(grades));
        });
        s.route("PUT grading-settings", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can change the grading");
            JsonObject body = r.body.getAsJsonObject();
            if (!body.has("grades") || body.getAsJsonObject("grades").size() == 0) return error(400, "Grades cannot be empty");
            s.state.add("gradingSettings", body.getAsJsonObject("grades").deepCopy());
            return ok(Routes.message("Grading updated"));
        });
    }
}
