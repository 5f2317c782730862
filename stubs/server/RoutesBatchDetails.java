// Stand-in for the app's server: a batch's details, its tabs' order, its students and what each
// of its tabs lists (announcements, tests, homework, attendance, resources, study material, live).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class RoutesBatchDetails {
    private RoutesBatchDetails() {
    }

    /** Each tab's list path and the state key that holds its items. */
    private static final String[][] TAB_LISTS = {
            {"announcements", "notices"}, {"tests", "batchTests"}, {"homework", "homework"},
            {"attendance", "batchAttendance"}, {"resources", "batchResources"},
            {"studymaterial", "batchStudyMaterial"}, {"live", "batchLiveClasses"}};

    static void register(StandInServer s) {
        s.route("GET batches", r -> {
            JsonObject batch = batch(s, r.query.get("batchCode"));
            if (batch == null) return error(404, "Batch not found");
            JsonArray list = new JsonArray();
            list.add(batchDetails(s, batch));
            return ok(data(list));
        });
        s.route("GET batches/{}/tabs", r -> {
            if (batch(s, segment(r, 1)) == null) return error(404, "Batch not found");
            JsonObject tabs = new JsonObject();
            tabs.add("tabs", s.array("batchTabs"));
            return ok(data(tabs));
        });
        s.route("GET batches/{}/students", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            int wanted = Integer.parseInt(r.query.getOrDefault("active", "1"));
            String query = r.query.getOrDefault("q", "").toLowerCase();
            JsonArray students = new JsonArray();
            int active = 0, inactive = 0;
            for (JsonElement e : batch.getAsJsonArray("students")) {
                JsonObject student = student(s, e.getAsJsonObject());
                if (!student.get("name").getAsString().toLowerCase().contains(query)) continue;
                int isActive = student.get("isStudentActive").getAsInt();
                if (isActive == 1) active++; else inactive++;
                if (isActive == wanted) students.add(student);
            }
            JsonObject answer = new JsonObject();
            answer.add("students", students);
            answer.addProperty("activeCount", active);
            answer.addProperty("inactiveCount", inactive);
            return ok(data(answer));
        });
        for (String[] tab : TAB_LISTS) {
            s.route("GET batches/{}/" + tab[0], r -> {
                JsonObject batch = batch(s, segment(r, 1));
                if (batch == null) return error(404, "Batch not found");
                JsonArray items = new JsonArray();
                for (JsonElement e : s.array(tab[1])) {
                    // an online course's notices have no batch
                    if (e.getAsJsonObject().has("batchId") && e.getAsJsonObject().get("batchId").getAsInt() == batch.get("batchId").getAsInt()) items.add(e);
                }
                return ok(data(items));
            });
        }
        s.route("POST batches/{}/announcements", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            JsonArray notices = s.array("notices");
            JsonObject notice = new JsonObject();
            notice.addProperty("id", nextId(notices));
            notice.add("batchId", batch.get("batchId"));
            notice.add("description", r.body.getAsJsonObject().get("description"));
            notice.addProperty("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            notice.add("tutorName", r.user.get("name"));
            notice.add("createdByUser", r.user.get("id"));
            notice.add("attachments", new JsonArray());
            notices.add(notice);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Announcement sent");
            return ok(answer);
        });
        s.route("GET batches/{}/requests", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            JsonArray students = new JsonArray();
            if (!batch.has("requests")) batch.add("requests", new JsonArray());
            for (JsonElement e : batch.getAsJsonArray("requests")) {
                students.add(student(s, e.getAsJsonObject()));
            }
            JsonObject answer = new JsonObject();
            answer.add("students", students);
            return ok(data(answer));
        });
        s.route("POST batches/{}/requests/{}/{}", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            int studentId = Integer.parseInt(segment(r, 3));
            JsonArray requests = batch.has("requests") ? batch.getAsJsonArray("requests") : new JsonArray();
            for (int i = 0; i < requests.size(); i++) {
                JsonObject request = requests.get(i).getAsJsonObject();
                if (request.get("studentId").getAsInt() != studentId) continue;
                requests.remove(i);
                if (segment(r, 4).equals("accept")) {
                    request.addProperty("isStudentActive", 1);
                    batch.getAsJsonArray("students").add(request);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("message", "Request answered");
                return ok(answer);
            }
            return error(404, "No such request");
        });
        s.route("POST batches/{}/students", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            JsonObject body = r.body.getAsJsonObject();
            JsonArray users = s.array("users");
            int userId = 0, studentId = 200;
            for (JsonElement u : users) {
                userId = Math.max(userId, u.getAsJsonObject().get("id").getAsInt());
                if (u.getAsJsonObject().has("studentID")) studentId = Math.max(studentId, u.getAsJsonObject().get("studentID").getAsInt());
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", userId + 1);
            user.addProperty("type", StandInServer.STUDENT);
            user.add("name", body.get("name"));
            user.add("mobile", body.get("mobile"));
            user.addProperty("studentID", studentId + 1);
            users.add(user);
            JsonObject entry = new JsonObject();
            entry.addProperty("studentId", studentId + 1);
            entry.addProperty("isStudentActive", 1);
            entry.addProperty("signedUp", 0);
            batch.getAsJsonArray("students").add(entry);
            JsonArray added = new JsonArray();
            added.add(student(s, entry));
            JsonObject answer = new JsonObject();
            answer.add("students", added);
            return ok(data(answer));
        });
        s.route("GET batches/{}/resources/status", r -> {
            JsonObject batch = batch(s, segment(r, 1));
            if (batch == null) return error(404, "Batch not found");
            String key = r.query.get("key");
            JsonObject status = new JsonObject();
            JsonObject answer = new JsonObject();
            for (JsonElement e : s.array("batchResources")) {
                JsonObject resource = e.getAsJsonObject();
                if (resource.has("youtubeKey") && resource.get("youtubeKey").getAsString().equals(key)
                        && (!resource.has("videoStatus") || resource.get("videoStatus").getAsInt() == 1)) {
                    status.addProperty("videoStatus", 1);
                    answer.addProperty("youtubeKey", key);
                }
            }
            if (!status.has("videoStatus")) {
                status.addProperty("videoStatus", 0);
                answer.addProperty("message", "This video is no longer available");
            }
            answer.add("resourceStatusData", status);
            return ok(answer);
        });
    }

    private static String segment(StandInServer.Request r, int index) {
        return r.path.split("/")[index];
    }

    /** The batch with this code, or with this id. */
    static JsonObject batch(StandInServer s, String codeOrId) {
        for (JsonElement e : s.array("batches")) {
            JsonObject batch = e.getAsJsonObject();
            if (batch.get("batchCode").getAsString().equals(codeOrId)
                    || batch.get("batchId").getAsString().equals(codeOrId)) return batch;
        }
        return null;
    }

    /** The batch as the app reads it: its owner's name and premium status, its students named. */
    private static JsonObject batchDetails(StandInServer s, JsonObject batch) {
        JsonObject details = batch.deepCopy();
        JsonObject owner = s.user(batch.get("ownerId").getAsInt());
        details.add("ownerName", owner.get("name"));
        details.addProperty("ownerPremiumStatus", owner.has("premiumStatus") ? owner.get("premiumStatus").getAsInt() : 0);
        JsonArray students = new JsonArray();
        int active = 0;
        for (JsonElement e : batch.getAsJsonArray("students")) {
            JsonObject student = student(s, e.getAsJsonObject());
            if (student.get("isStudentActive").getAsInt() == 1) active++;
            students.add(student);
        }
        details.add("students", students);
        details.addProperty("currentStudentsCount", active);
        JsonArray timings = new JsonArray();
        for (JsonElement t : s.array("batchTimings")) {
            if (t.getAsJsonObject().get("batchId").getAsInt() == batch.get("id").getAsInt()) timings.add(t);
        }
        details.add("batchTimings", timings);
        return details;
    }

    /** A batch's student entry with the student's name from the users. */
    static JsonObject student(StandInServer s, JsonObject entry) {
        JsonObject student = entry.deepCopy();
        for (JsonElement u : s.array("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("studentID") && user.get("studentID").getAsInt() == entry.get("studentId").getAsInt()) {
                student.add("name", user.get("name"));
            }
        }
        return student;
    }
}
