// Stand-in for the app's server: the secure video player's endpoints.
package server;

import com.google.gson.JsonObject;

import static server.StandInServer.ok;

final class RoutesVideoPlayer {
    private RoutesVideoPlayer() {
    }

    /** The seconds a user watched of a video, kept per user under "watchedDurations". */
    static void register(StandInServer s) {
        s.route("POST video/watched-duration", r -> {
            JsonObject watched = r.body.getAsJsonObject().deepCopy();
            watched.add("userId", r.user.get("id"));
            s.array("watchedDurations").add(watched);
            return ok(Routes.message("Watched duration saved"));
        });
    }
}
