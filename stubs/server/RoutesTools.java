// Stand-in for the app's server: the tutor tools' marketing posters, by category, with their
// images served from stubs/files; enquiries with their planned activities, edits, status and
// admission into batches; the registered students and parents, and their deletion; the app's sign-ups, added
// to batches, their unmasked mobiles, a user's name and mobile, and new enquiries.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesTools {
    private RoutesTools() {
    }

    static void register(StandInServer s) {
        registerUsers(s);
        registerSignUps(s);
        s.route("GET grow/posters", r -> {
            int category = Integer.parseInt(r.query.getOrDefault("category", "-1"));
            JsonArray posters = new JsonArray();
            for (JsonElement e : s.array("posters")) {
                JsonObject poster = e.getAsJsonObject().deepCopy();
                if (category != -1 && poster.get("category").getAsInt() != category) continue;
                poster.addProperty("templateImage", s.baseUrl() + poster.get("templateImage").getAsString());
                posters.add(poster);
            }
            return ok(data(posters));
        });
        s.route("GET enquiries/{}/activities", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            JsonObject answer = new JsonObject();
            answer.add("batchData", enquiry.get("batchData"));
            answer.add("enquiryActivities", enquiry.getAsJsonArray("activities"));
            return ok(data(answer));
        });
        s.route("POST enquiries/{}/activities", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            int id = 31;
            for (JsonElement e : s.array("enquiries"))
                for (JsonElement a : e.getAsJsonObject().getAsJsonArray("activities")) id = Math.max(id, a.getAsJsonObject().get("id").getAsInt() + 1);
            JsonObject activity = new JsonObject();
            activity.addProperty("id", id);
            activity.add("type", r.body.getAsJsonObject().get("type"));
            activity.add("endTime", r.body.getAsJsonObject().get("endTime"));
            activity.addProperty("status", "pending");
            enquiry.getAsJsonArray("activities").add(activity);
            return ok(data(activity));
        });
        s.route("PUT enquiries/{}/activities/{}", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            for (JsonElement a : enquiry.getAsJsonArray("activities")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(r.path.split("/")[3])) {
                    a.getAsJsonObject().add("status", r.body.getAsJsonObject().get("status"));
                    return ok(data(a));
                }
            }
            return error(404, "Activity not found");
        });
        s.route("PUT enquiries/{}/status", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            enquiry.add("status", r.body.getAsJsonObject().get("status"));
            return ok(data(enquiry));
        });
        s.route("PUT enquiries/{}", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            for (String key : new String[]{"name", "mobile", "subject", "source", "notes"}) {
                if (r.body.getAsJsonObject().has(key)) enquiry.add(key, r.body.getAsJsonObject().get(key));
            }
            return ok(data(enquiry));
        });
        s.route("DELETE enquiries/{}", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            s.array("enquiries").remove(enquiry);
            return ok(new JsonObject());
        });
        s.route("POST enquiries/{}/students", r -> {
            JsonObject enquiry = enquiry(s, r);
            if (enquiry == null) return error(404, "Enquiry not found");
            JsonObject body = r.body.getAsJsonObject();
            int userId = 0, studentId = 0;
            for (JsonElement u : s.array("users")) {
                userId = Math.max(userId, u.getAsJsonObject().get("id").getAsInt());
                if (u.getAsJsonObject().has("studentID")) studentId = Math.max(studentId, u.getAsJsonObject().get("studentID").getAsInt());
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", Math.max(userId + 1, 30));
            user.addProperty("type", StandInServer.STUDENT);
            user.add("name", body.get("name"));
            user.add("mobile", body.get("mobile"));
            user.addProperty("studentID", studentId + 1);
            s.array("users").add(user);
            StringBuilder names = new StringBuilder();
            for (JsonElement id : body.getAsJsonArray("batchIds")) {
                JsonObject batch = RoutesBatchDetails.batch(s, id.getAsString());
                if (batch == null) continue;
                JsonObject student = new JsonObject();
                student.addProperty("studentId", studentId + 1);
                student.addProperty("isStudentActive", 1);
                student.addProperty("signedUp", 0);
                batch.getAsJsonArray("students").add(student);
                names.append(names.length() > 0 ? ", " : "").append(batch.get("name").getAsString());
            }
            enquiry.addProperty("batchData", names.toString());
            enquiry.addProperty("status", "converted");
            return ok(data(user));
        });
    }

    private static void registerUsers(StandInServer s) {
        s.route("GET users/registered", r -> {
            String type = r.query.get("type");
            String query = r.query.getOrDefault("q", "").toLowerCase();
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            JsonArray matching = new JsonArray();
            for (JsonElement e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                int userType = user.get("type").getAsInt();
                if (userType != StandInServer.STUDENT && userType != StandInServer.PARENT) continue;
                if (type != null && !type.equals(String.valueOf(userType))) continue;
                if (!user.get("name").getAsString().toLowerCase().contains(query)) continue;
                matching.add(user);
            }
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(skip + limit, matching.size()); i++) page.add(matching.get(i));
            JsonObject answer = new JsonObject();
            answer.addProperty("count", matching.size());
            answer.add("users", page);
            return ok(data(answer));
        });
        s.route("POST users/registered/delete", r -> {
            JsonArray ids = r.body.getAsJsonObject().getAsJsonArray("userIds");
            JsonArray users = s.array("users");
            for (int i = users.size() - 1; i >= 0; i--) {
                if (ids.contains(users.get(i).getAsJsonObject().get("id"))) users.remove(i);
            }
            return ok(new JsonObject());
        });
    }

    // ---- tutor tools 2 ----
    private static void registerSignUps(StandInServer s) {
        s.route("GET signups", r -> {
            boolean onlyNew = "1".equals(r.query.get("type"));
            String query = r.query.getOrDefault("q", "").toLowerCase();
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "1000"));
            JsonArray matching = new JsonArray();
            for (JsonElement e : s.array("signUps")) {
                JsonObject signUp = e.getAsJsonObject();
                if (onlyNew && signUp.get("isNew").getAsInt() != 1) continue;
                if (!signUp.get("name").getAsString().toLowerCase().contains(query)) continue;
                matching.add(signUp);
            }
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(skip + limit, matching.size()); i++) page.add(matching.get(i));
            JsonObject list = new JsonObject();
            list.addProperty("count", matching.size());
            list.add("usersList", page);
            JsonObject answer = new JsonObject();
            answer.add("signUps", list);
            return ok(answer);
        });
        // the chosen sign-ups become students of each batch: the ones selected, or with isAllSelected
        // all of them (only the new ones when newStudents is 1) but the unselected
        s.route("POST signups/batches", r -> {
            JsonObject body = r.body.getAsJsonObject();
            boolean all = body.get("isAllSelected").getAsBoolean();
            boolean onlyNew = body.get("newStudents").getAsInt() == 1;
            JsonArray chosen = new JsonArray();
            for (JsonElement e : s.array("signUps")) {
                JsonObject signUp = e.getAsJsonObject();
                boolean picked = all ? !body.getAsJsonArray("unSelected").contains(signUp.get("id"))
                        && (!onlyNew || signUp.get("isNew").getAsInt() == 1)
                        : body.getAsJsonArray("selected").contains(signUp.get("id"));
                if (picked) chosen.add(signUp);
            }
            if (chosen.size() == 0) return error(400, "Select atleast one student");
            for (JsonElement id : body.getAsJsonArray("batchIds")) {
                JsonObject batch = RoutesBatchDetails.batch(s, id.getAsString());
                if (batch == null) return error(404, "Batch not found");
                for (JsonElement e : chosen) {
                    JsonObject signUp = e.getAsJsonObject();
                    if (userById(s, signUp.get("id").getAsInt()) == null) {
                        JsonObject user = new JsonObject();
                        user.add("id", signUp.get("id"));
                        user.addProperty("type", StandInServer.STUDENT);
                        user.add("name", signUp.get("name"));
                        user.add("mobile", signUp.get("unmaskedMobile"));
                        user.add("studentID", signUp.get("studentID"));
                        s.array("users").add(user);
                    }
                    JsonObject entry = new JsonObject();
                    entry.add("studentId", signUp.get("studentID"));
                    entry.addProperty("isStudentActive", 1);
                    entry.addProperty("signedUp", 1);
                    batch.getAsJsonArray("students").add(entry);
                    signUp.addProperty("isNew", 0);
                    signUp.addProperty("batchCount", signUp.get("batchCount").getAsInt() + 1);
                }
            }
            return ok(Routes.message("Students added to batch"));
        });
        s.route("GET users/{}/unmasked", r -> {
            int id = Integer.parseInt(r.path.split("/")[1]);
            for (JsonElement e : s.array("signUps")) {
                if (e.getAsJsonObject().get("id").getAsInt() != id) continue;
                JsonObject masked = new JsonObject();
                masked.add("mobile", e.getAsJsonObject().get("unmaskedMobile"));
                JsonObject answer = new JsonObject();
                answer.add("maskedData", masked);
                return ok(answer);
            }
            return error(404, "User not found");
        });
        s.route("PUT users/{}", r -> {
            int id = Integer.parseInt(r.path.split("/")[1]);
            JsonObject body = r.body.getAsJsonObject();
            boolean found = false;
            for (JsonElement e : s.array("signUps")) {
                if (e.getAsJsonObject().get("id").getAsInt() != id) continue;
                e.getAsJsonObject().add("name", body.get("name"));
                e.getAsJsonObject().add("unmaskedMobile", body.get("mobile"));
                found = true;
            }
            JsonObject user = userById(s, id);
            if (user != null) {
                user.add("name", body.get("name"));
                user.add("mobile", body.get("mobile"));
            }
            return found || user != null ? ok(Routes.message("Details updated")) : error(404, "User not found");
        });
        s.route("POST enquiries", r -> {
            JsonObject body = r.body.getAsJsonObject();
            if (!body.has("name") || body.get("name").getAsString().isEmpty()) return error(400, "Name cannot be empty");
            int id = 109;
            for (JsonElement e : s.array("enquiries")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            JsonObject enquiry = body.deepCopy();
            enquiry.addProperty("id", id + 1);
            enquiry.addProperty("status", "open");
            enquiry.add("tutorId", r.user.get("tutorID"));
            enquiry.add("activities", new JsonArray());
            s.array("enquiries").add(enquiry);
            return ok(Routes.message("Enquiry added"));
        });
    }

    private static JsonObject userById(StandInServer s, int id) {
        for (JsonElement e : s.array("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject enquiry(StandInServer s, StandInServer.Request r) {
        String id = r.path.split("/")[1];
        for (JsonElement e : s.array("enquiries")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
