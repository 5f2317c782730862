// Stand-in for the app's server: the homes' tabs by user type, what the tutor home shows around
// them (toolbar icons, terms to accept, pending categories and feedback) and in-app roadblocks.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.ok;

final class RoutesHome {
    private RoutesHome() {
    }

    static void register(StandInServer s) {
        s.route("GET home/tabs", r -> {
            String type = r.user.get("type").getAsString();
            JsonElement tabs = s.state.getAsJsonObject("homeTabs").get(type);
            // ---- student and parent ----
            if (tabs == null) {
                // a parent's tabs are those of one of their children (studentId)
                if (r.user.has("children") && !RoutesStudentParent.isChild(r.user, r.query.get("studentId"))) {
                    return StandInServer.error(403, "This student is not your child");
                }
                tabs = s.state.getAsJsonObject("studentParentHomeTabs").get(type);
            }
            JsonObject home = new JsonObject();
            home.add("tabs", tabs);
            home.add("callHelp", s.state.get("callHelp"));
            home.addProperty("isReviewer", 0);
            return ok(data(home));
        });
        s.route("GET home/details", r -> {
            JsonElement userId = r.user.get("id");
            JsonObject terms = s.state.getAsJsonObject("homeTerms");
            JsonObject pending = s.state.getAsJsonObject("homePending");
            JsonObject details = new JsonObject();
            details.add("toolbarItems", s.array("homeToolbarItems"));
            if (!terms.getAsJsonArray("acceptedBy").contains(userId)) {
                JsonObject shown = new JsonObject();
                shown.add("title", terms.get("title"));
                shown.add("text", terms.get("text"));
                details.add("termsAndConditions", shown);
            }
            details.addProperty("isCategoryPending", pending.getAsJsonArray("categories").contains(userId) ? 1 : 0);
            details.addProperty("isFeedbackPending", pending.getAsJsonArray("feedback").contains(userId) ? 1 : 0);
            return ok(data(details));
        });
        s.route("POST home/terms/accept", r -> {
            JsonArray accepted = s.state.getAsJsonObject("homeTerms").getAsJsonArray("acceptedBy");
            if (!accepted.contains(r.user.get("id"))) accepted.add(r.user.get("id"));
            return ok(Routes.message("Terms accepted"));
        });
        s.route("GET home/roadblocks", r -> ok(data(s.array("roadblocks"))));
    }
}
