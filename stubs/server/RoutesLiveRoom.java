// Stand-in for the app's server: the live room's sessions and the survey after a live class.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.Routes.message;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesLiveRoom {
    private RoutesLiveRoom() {
    }

    static void register(StandInServer s) {
        s.route("GET live-sessions/{}/survey", r -> {
            if (session(s, r.path.split("/")[1]) == null) return error(404, "Session not found");
            return ok(s.state.getAsJsonObject("roomSurvey"));
        });
        s.route("POST live-sessions/{}/survey", r -> {
            JsonObject session = session(s, r.path.split("/")[1]);
            if (session == null) return error(404, "Session not found");
            JsonObject answer = r.body.getAsJsonObject().deepCopy();
            answer.add("sessionId", session.get("id"));
            answer.add("userId", r.user.get("id"));
            s.array("roomSurveyAnswers").add(answer);
            return ok(message("Thank you for your feedback"));
        });
    }

    static JsonObject session(StandInServer s, String id) {
        for (JsonElement e : s.array("roomSessions")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
