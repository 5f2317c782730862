// Stand-in for the app's server: the endpoints, grouped by the area of the app that calls them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class Routes {
    private Routes() {
    }

    static void register(StandInServer s) {
        session(s);
    }

    /** Start-up: token refresh, organisation, user, fee settings, lead, blocked apps, device. */
    private static void session(StandInServer s) {
        s.route("POST !auth/refresh", r -> {
            Integer userId = s.refreshUser(r.body.getAsJsonObject().get("refreshToken").getAsString());
            if (userId == null) return error(401, "Invalid refresh token");
            JsonObject token = new JsonObject();
            long now = System.currentTimeMillis();
            token.addProperty("token", StandInServer.token(userId, now));
            token.addProperty("tokenExpiryTime", now + StandInServer.TOKEN_TTL_MILLIS);
            JsonObject body = new JsonObject();
            body.add("authToken", token);
            return ok(body);
        });
        s.route("GET org/details", r -> {
            JsonObject details = new JsonObject();
            details.add("organizationDetails", s.state.get("org"));
            return ok(data(details));
        });
        s.route("GET user/details", r -> {
            JsonObject response = new JsonObject();
            response.add("responseData", allUserData(s, r.user));
            return ok(data(response));
        });
        s.route("GET fee/settings", r -> {
            JsonObject body = new JsonObject();
            body.add("feeSettings", s.state.get("feeSettings"));
            return ok(body);
        });
        s.route("POST lead", r -> {
            JsonObject lead = r.body.getAsJsonObject().deepCopy();
            JsonArray leads = s.array("leads");
            lead.addProperty("id", leads.size() + 1);
            lead.addProperty("userId", r.user.get("id").getAsInt());
            lead.addProperty("lead_link", s.baseUrl() + "lead/" + (leads.size() + 1));
            leads.add(lead);
            return ok(data(lead));
        });
        s.route("GET blocked-packages", r -> {
            JsonObject lists = new JsonObject();
            lists.add("blockedPackages", s.state.get("blockedPackages"));
            lists.add("cmsBlockedPackages", s.state.get("cmsBlockedPackages"));
            return ok(data(lists));
        });
        s.route("POST device-token", r -> {
            r.user.add("device", r.body);
            return ok(message("Device registered"));
        });
        s.route("POST deeplink/track", r -> {
            s.array("deeplinks").add(r.body);
            return ok(message("Tracked"));
        });
        s.route("POST content/sync", r -> {
            for (JsonElement item : r.body.getAsJsonArray()) s.array("contentProgress").add(item);
            return ok(message("Synced"));
        });
    }

    /** The signed-in user as the app reads them: the user, then what their type brings. */
    static JsonObject allUserData(StandInServer s, JsonObject user) {
        JsonObject all = new JsonObject();
        JsonObject base = new JsonObject();
        for (String key : new String[]{"id", "name", "email", "mobile", "type", "imageUrl"}) {
            if (user.has(key)) base.add(key, user.get(key));
        }
        all.add("user", base);
        for (String key : new String[]{"tutorID", "studentID", "parentID", "premiumStatus", "premiumType", "premiumExpiry"}) {
            if (user.has(key)) all.add(key, user.get(key));
        }
        if (user.has("children")) {
            JsonArray children = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("children")) {
                for (JsonElement u : s.state.getAsJsonArray("users")) {
                    JsonObject child = u.getAsJsonObject();
                    if (child.has("studentID") && child.get("studentID").getAsInt() == id.getAsInt()) {
                        JsonObject student = new JsonObject();
                        student.add("studentId", child.get("studentID"));
                        student.add("name", child.get("name"));
                        children.add(student);
                    }
                }
            }
            all.add("children", children);
        }
        return all;
    }

    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }
}
