// Stand-in for the app's server: profiles — a student's parent, and a user's fee instalments.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

import static server.Routes.message;
import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesProfiles {
    private RoutesProfiles() {
    }

    static void register(StandInServer s) {
        profile(s);
        // a new parent is a user of type parent whose child is the student
        s.route("POST parents", r -> {
            JsonObject body = r.body.getAsJsonObject();
            int newId = 30;
            for (JsonElement u : s.state.getAsJsonArray("users")) newId = Math.max(newId, u.getAsJsonObject().get("id").getAsInt() + 1);
            JsonObject parent = new JsonObject();
            parent.addProperty("id", newId);
            parent.addProperty("type", StandInServer.PARENT);
            copyContact(body, parent);
            JsonArray children = new JsonArray();
            children.add(body.get("studentId"));
            parent.add("children", children);
            s.state.getAsJsonArray("users").add(parent);
            return ok(message("Parent added"));
        });
        s.route("PUT parents/{}", r -> {
            JsonObject parent = s.user(Integer.parseInt(r.path.split("/")[1]));
            if (parent == null) return error(404, "No such parent");
            copyContact(r.body.getAsJsonObject(), parent);
            return ok(message("Parent updated"));
        });
        // a user's instalments: paid ones, unpaid ones due by now, and those still to come
        s.route("GET users/{}/fees", r -> {
            int userId = Integer.parseInt(r.path.split("/")[1]);
            int category = Integer.parseInt(r.query.getOrDefault("categoryId", "-1"));
            JsonObject user = s.user(userId);
            JsonArray due = new JsonArray(), paid = new JsonArray(), upcoming = new JsonArray();
            for (JsonElement e : s.array("userFeeInstalments")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("userId").getAsInt() != userId) continue;
                if (category != -1 && t.get("categoryId").getAsInt() != category) continue;
                JsonObject item = t.deepCopy();
                JsonObject student = new JsonObject();
                student.addProperty("id", userId);
                if (user != null) student.add("name", user.get("name"));
                item.add("student", student);
                if (t.get("isPaid").getAsInt() == 1) paid.add(item);
                else if (Instant.parse(t.get("dueDate").getAsString()).isBefore(Instant.now())) due.add(item);
                else upcoming.add(item);
            }
            JsonObject instalments = new JsonObject();
            instalments.add("dueInstalments", due);
            instalments.add("paidInstalments", paid);
            instalments.add("upcomingInstalments", upcoming);
            JsonObject responseData = new JsonObject();
            responseData.add("instalmentData", instalments);
            JsonObject answer = new JsonObject();
            answer.add("responseData", responseData);
            return ok(data(answer));
        });
        s.route("POST fees/{}/instalments/{}/reminder", r -> {
            String[] parts = r.path.split("/");
            JsonObject reminder = new JsonObject();
            reminder.addProperty("userFeeId", Integer.parseInt(parts[1]));
            reminder.addProperty("instalmentId", Integer.parseInt(parts[3]));
            reminder.add("userId", r.body.getAsJsonObject().get("userId"));
            s.array("feeReminders").add(reminder);
            return ok(message("Reminder sent"));
        });
        s.route("POST fees/instalments/{}/ezcred", r -> {
            JsonObject lead = new JsonObject();
            lead.addProperty("lead_link", s.baseUrl() + "emi/" + r.path.split("/")[2]);
            return ok(data(lead));
        });
    }

    /** A user's profile: its sections, with their fields. */
    static void profile(StandInServer s) {
        s.route("GET users/{}/profile", r -> {
            JsonObject profile = profileOf(s, Integer.parseInt(r.path.split("/")[1]));
            return profile == null ? error(404, "No profile") : ok(data(profile.get("sections")));
        });
        // each field sent takes its new value in whichever section holds its key
        s.route("PUT users/{}/profile", r -> {
            JsonObject profile = profileOf(s, Integer.parseInt(r.path.split("/")[1]));
            if (profile == null) return error(404, "No profile");
            for (JsonElement f : r.body.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                for (JsonElement section : profile.getAsJsonArray("sections")) {
                    for (JsonElement item : section.getAsJsonObject().getAsJsonArray("subSections")) {
                        JsonObject sub = item.getAsJsonObject();
                        if (sub.get("key").getAsString().equals(field.get("key").getAsString())) sub.add("value", field.get("value"));
                    }
                }
            }
            return ok(message("Profile updated"));
        });
        s.route("POST profile/email/verify", r -> {
            String email = r.body.getAsJsonObject().get("email").getAsString();
            boolean exists = false;
            for (JsonElement u : s.state.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(email)) exists = true;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("exists", exists ? 1 : 0);
            JsonObject body = data(answer);
            if (exists) body.addProperty("message", "This email is already registered");
            return ok(body);
        });
        // a code for a profile change, printed as the SMS or email would carry it
        s.route("POST profile/otp", r -> {
            JsonArray otps = s.array("otps");
            JsonObject otp = new JsonObject();
            otp.addProperty("sessionId", otps.size() + 1);
            otp.add("contact", r.body.getAsJsonObject().get("contact"));
            otp.addProperty("code", String.format("%04d", new java.util.Random().nextInt(10000)));
            otps.add(otp);
            System.out.println("SMS stand-in: OTP " + otp.get("code").getAsString() + " for " + otp.get("contact").getAsString());
            JsonObject answer = new JsonObject();
            answer.add("sessionId", otp.get("sessionId"));
            return ok(data(answer));
        });
        // the right code applies the change to the signed-in user: the new email, or the bank details
        s.route("POST profile/otp/verify", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonObject issued = null;
            for (JsonElement o : s.array("otps")) {
                if (o.getAsJsonObject().get("sessionId").getAsLong() == body.get("sessionId").getAsLong()) issued = o.getAsJsonObject();
            }
            if (issued == null || !issued.get("contact").getAsString().equals(body.get("contact").getAsString())
                    || !issued.get("code").getAsString().equals(body.get("otp").getAsString())) {
                return error(400, "The OTP is wrong, please try again");
            }
            if (body.has("editedValues")) {
                JsonObject values = body.getAsJsonObject("editedValues");
                r.user.add("bankDetails", values);
                if (values.has("new_email_id")) r.user.add("email", values.get("new_email_id"));
            } else if (body.has("email") && !body.get("email").isJsonNull()) {
                r.user.add("email", body.get("email"));
            }
            return ok(message("Profile updated"));
        });
    }

    private static JsonObject profileOf(StandInServer s, int userId) {
        for (JsonElement p : s.array("profileSections")) {
            if (p.getAsJsonObject().get("userId").getAsInt() == userId) return p.getAsJsonObject();
        }
        return null;
    }

    private static void copyContact(JsonObject from, JsonObject to) {
        for (String key : new String[]{"name", "mobile", "email"}) {
            if (from.has(key) && !from.get(key).isJsonNull()) to.add(key, from.get(key));
        }
    }
}
