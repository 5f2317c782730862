// Stand-in for the app's server: the user profile — a user's tabs and their rows, photo, active state, removal.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.Routes.message;
import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesUserProfile {
    private RoutesUserProfile() {
    }

    // tab types as the app numbers them (AppConstants.TabType)
    private static final int ASSIGNMENTS = 4, INFO = 9, BATCHES = 10, COURSES = 11, PERFORMANCE = 12, PAYMENTS = 13;

    static void register(StandInServer s) {
        // who the user is, and the tabs the profile has: all six for a student, the info tab for others
        s.route("GET users/{}/profile/tabs", r -> {
            JsonObject user = s.user(Integer.parseInt(r.path.split("/")[1]));
            if (user == null) return error(404, "No such user");
            JsonObject meta = new JsonObject();
            meta.add("userId", user.get("id"));
            if (user.has("studentID")) meta.add("studentId", user.get("studentID"));
            for (String key : new String[]{"name", "imageUrl", "mobile", "email"}) if (user.has(key)) meta.add(key, user.get(key));
            meta.add("type", user.get("type"));
            meta.addProperty("isActive", user.has("isActive") ? user.get("isActive").getAsInt() : 1);
            meta.addProperty("hasProfileEditingPermission", r.user.get("type").getAsInt() == StandInServer.TUTOR ? 1 : 0);
            JsonArray tabs = new JsonArray();
            tabs.add(tab(INFO, "Info"));
            if (user.get("type").getAsInt() == StandInServer.STUDENT) {
                tabs.add(tab(BATCHES, "Batches"));
                tabs.add(tab(COURSES, "Courses"));
                tabs.add(tab(PERFORMANCE, "Performance"));
                tabs.add(tab(PAYMENTS, "Payments"));
                tabs.add(tab(ASSIGNMENTS, "Assignments"));
            }
            JsonObject answer = new JsonObject();
            answer.add("metaData", meta);
            answer.add("tabs", tabs);
            return ok(data(answer));
        });
        // a tab's rows: the student's batches, or the user's courses, results and assignments
        s.route("GET users/{}/profile/tabs/{}", r -> {
            String[] parts = r.path.split("/");
            JsonObject user = s.user(Integer.parseInt(parts[1]));
            if (user == null) return error(404, "No such user");
            int tab = Integer.parseInt(parts[4]);
            JsonArray rows = new JsonArray();
            if (tab == BATCHES && user.has("studentID")) {
                int studentId = user.get("studentID").getAsInt();
                for (JsonElement b : s.array("batches")) {
                    JsonObject batch = b.getAsJsonObject();
                    for (JsonElement st : batch.getAsJsonArray("students")) {
                        if (st.getAsJsonObject().get("studentId").getAsInt() == studentId) rows.add(row(batch.get("name").getAsString(), batch.get("batchCode").getAsString()));
                    }
                }
            } else {
                String key = tab == COURSES ? "userProfileCourses" : tab == PERFORMANCE ? "userProfileResults" : tab == ASSIGNMENTS ? "userProfileAssignments" : null;
                if (key != null) {
                    for (JsonElement e : s.array(key)) {
                        JsonObject item = e.getAsJsonObject();
                        if (item.get("userId").getAsInt() == user.get("id").getAsInt()) rows.add(row(item.get("title").getAsString(), item.get("subtitle").getAsString()));
                    }
                }
            }
            return ok(data(rows));
        });
        s.route("PUT users/{}/image", r -> {
            JsonObject user = s.user(Integer.parseInt(r.path.split("/")[1]));
            if (user == null) return error(404, "No such user");
            user.add("imageUrl", r.body.getAsJsonObject().get("imageUrl"));
            return ok(message("Profile image updated"));
        });
        s.route("PUT students/{}/active", r -> {
            int studentId = Integer.parseInt(r.path.split("/")[1]);
            for (JsonElement u : s.state.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (user.has("studentID") && user.get("studentID").getAsInt() == studentId) {
                    int active = r.body.getAsJsonObject().get("isActive").getAsInt();
                    user.addProperty("isActive", active);
                    return ok(message(active == 1 ? "Student is active" : "Student is inactive"));
                }
            }
            return error(404, "No such student");
        });
        s.route("DELETE users/{}", r -> {
            JsonObject user = s.user(Integer.parseInt(r.path.split("/")[1]));
            if (user == null) return error(404, "No such user");
            s.state.getAsJsonArray("users").remove(user);
            return ok(message("User removed"));
        });
    }

    private static JsonObject tab(int type, String title) {
        JsonObject tab = new JsonObject();
        tab.addProperty("tabName", type);
        tab.addProperty("tabNameToShow", title);
        return tab;
    }

    private static JsonObject row(String title, String subtitle) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("subtitle", subtitle);
        return row;
    }
}
