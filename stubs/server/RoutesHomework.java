// Stand-in for the app's server: homework review. A tutor reads a homework of their batch and its
// students' submissions, sets a submission's status and remarks, edits or deletes the homework,
// and uploads remark files (the bytes are kept in memory and get a URL).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Locale;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesHomework {
    private static final String[][] STATUSES = {
            {"submitted", "Submitted", "#009AE0"}, {"approved", "Approved", "#2EB54A"},
            {"rejected", "Rejected", "#FF4058"}, {"pending", "Pending", "#FFA000"},
            {"not submitted", "Not submitted", "#9E9E9E"}};

    private RoutesHomework() {
    }

    static void register(StandInServer s) {
        s.route("GET homework/{}", r -> {
            JsonObject homework = homework(s, r.path.split("/")[1]);
            if (homework == null) return error(404, "Homework not found");
            JsonObject batch = batch(s, homework.get("batchId").getAsInt());
            String code = r.query.get("batchCode");
            if (code != null && !code.equals(batch.get("batchCode").getAsString())) return error(404, "Homework not found");
            return ok(data(detail(s, homework, batch)));
        });
        s.route("PUT homework/{}", r -> {
            JsonObject homework = homework(s, r.path.split("/")[1]);
            if (homework == null) return error(404, "Homework not found");
            if (!isOwner(s, homework, r.user)) return error(403, "Only the batch's tutor can change this homework");
            JsonObject body = r.body.getAsJsonObject();
            for (String key : new String[]{"topic", "notes"}) if (body.has(key)) homework.add(key, body.get(key));
            return ok(Routes.message("Homework updated"));
        });
        s.route("DELETE homework/{}", r -> {
            JsonObject homework = homework(s, r.path.split("/")[1]);
            if (homework == null) return error(404, "Homework not found");
            if (!isOwner(s, homework, r.user)) return error(403, "Only the batch's tutor can delete this homework");
            s.array("homework").remove(homework);
            JsonArray submissions = s.array("homeworkSubmissions");
            for (int i = submissions.size() - 1; i >= 0; i--) {
                if (submissions.get(i).getAsJsonObject().get("homeworkId").equals(homework.get("id"))) submissions.remove(i);
            }
            return ok(Routes.message("Homework deleted"));
        });
        s.route("GET homework/{}/students", r -> {
            JsonObject homework = homework(s, r.path.split("/")[1]);
            if (homework == null) return error(404, "Homework not found");
            String query = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            String status = r.query.get("status");
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            JsonArray matching = new JsonArray();
            for (JsonElement e : s.array("homeworkSubmissions")) {
                JsonObject submission = e.getAsJsonObject();
                if (!submission.get("homeworkId").equals(homework.get("id"))) continue;
                JsonObject row = submission(s, submission, homework);
                if (!row.get("studentName").getAsString().toLowerCase(Locale.ROOT).contains(query)) continue;
                if (status != null && !status.isEmpty() && !status.equals(submission.get("status").getAsString())) continue;
                matching.add(row);
            }
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(matching.size(), skip + limit); i++) page.add(matching.get(i));
            JsonObject answer = new JsonObject();
            answer.add("students", page);
            answer.addProperty("totalStudents", matching.size());
            return ok(data(answer));
        });
        s.route("GET homework/{}/students/{}", r -> {
            String[] parts = r.path.split("/");
            JsonObject homework = homework(s, parts[1]);
            JsonObject submission = homework == null ? null : submission(s, homework, parts[3]);
            if (submission == null) return error(404, "Homework not found");
            return ok(data(submission(s, submission, homework)));
        });
        s.route("PUT homework/{}/students/{}/status", r -> {
            String[] parts = r.path.split("/");
            JsonObject homework = homework(s, parts[1]);
            JsonObject submission = homework == null ? null : submission(s, homework, parts[3]);
            if (submission == null) return error(404, "Homework not found");
            if (!isOwner(s, homework, r.user)) return error(403, "Only the batch's tutor can review this homework");
            JsonObject body = r.body.getAsJsonObject();
            if (status(body.get("status").getAsString()) == null) return error(400, "Unknown status");
            submission.add("status", body.get("status"));
            if (body.has("remarks")) submission.add("tutorRemarks", body.get("remarks"));
            if (body.has("remarkAttachments")) {
                JsonArray attachments = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("remarkAttachments")) {
                    JsonObject sent = e.getAsJsonObject();
                    JsonObject attachment = new JsonObject();
                    attachment.addProperty("id", sent.has("id") ? sent.get("id").getAsInt() : s.array("attachmentIds").size() + 1000);
                    if (!sent.has("id")) s.array("attachmentIds").add(attachment.get("id"));
                    attachment.add("url", sent.get("attachment"));
                    attachment.add("fileName", sent.get("filename"));
                    attachments.add(attachment);
                }
                submission.add("remarksAttachments", attachments);
            }
            if (body.has("sendSMS") && body.get("sendSMS").getAsBoolean()) {
                JsonObject sms = new JsonObject();
                sms.add("studentId", submission.get("studentId"));
                sms.addProperty("text", "Your homework \"" + homework.get("topic").getAsString() + "\" is " + body.get("status").getAsString());
                s.array("sms").add(sms);
                System.out.println("SMS stand-in: " + sms.get("text").getAsString());
            }
            return ok(Routes.message("Status saved"));
        });
        s.route("POST upload", r -> {
            JsonObject body = r.body.getAsJsonObject();
            byte[] bytes = Base64.getDecoder().decode(body.get("data").getAsString());
            JsonArray uploads = s.array("uploads");
            JsonObject upload = new JsonObject();
            upload.addProperty("id", uploads.size() + 1);
            upload.add("filename", body.get("filename"));
            upload.addProperty("size", bytes.length);
            upload.addProperty("data", Base64.getEncoder().encodeToString(bytes));
            upload.addProperty("url", s.baseUrl() + "uploads/" + upload.get("id").getAsInt() + "/" + body.get("filename").getAsString());
            uploads.add(upload);
            JsonObject answer = new JsonObject();
            answer.add("url", upload.get("url"));
            return ok(data(answer));
        });
    }

    private static JsonObject homework(StandInServer s, String id) {
        for (JsonElement e : s.array("homework")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject submission(StandInServer s, JsonObject homework, String id) {
        for (JsonElement e : s.array("homeworkSubmissions")) {
            JsonObject submission = e.getAsJsonObject();
            if (submission.get("id").getAsString().equals(id) && submission.get("homeworkId").equals(homework.get("id"))) return submission;
        }
        return null;
    }

    private static JsonObject batch(StandInServer s, int id) {
        for (JsonElement e : s.array("batches")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean isOwner(StandInServer s, JsonObject homework, JsonObject user) {
        return batch(s, homework.get("batchId").getAsInt()).get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    private static String[] status(String key) {
        for (String[] status : STATUSES) if (status[0].equals(key)) return status;
        return null;
    }

    /** The homework as the tutor's screen reads it, with its students counted and its filters. */
    private static JsonObject detail(StandInServer s, JsonObject homework, JsonObject batch) {
        JsonObject detail = homework.deepCopy();
        detail.add("tutorName", s.user(batch.get("ownerId").getAsInt()).get("name"));
        boolean open = homework.get("submissionDate").getAsLong() > System.currentTimeMillis();
        detail.addProperty("status", open ? "Open" : "Closed");
        int students = 0;
        for (JsonElement e : s.array("homeworkSubmissions")) {
            if (e.getAsJsonObject().get("homeworkId").equals(homework.get("id"))) students++;
        }
        detail.addProperty("totalStudents", students);
        JsonArray filters = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("name", "All");
        filters.add(all);
        for (String[] status : STATUSES) {
            JsonObject filter = new JsonObject();
            filter.addProperty("key", status[0]);
            filter.addProperty("name", status[1]);
            filters.add(filter);
        }
        detail.add("filters", filters);
        return detail;
    }

    /** A student's submission with their name and how its status shows. */
    private static JsonObject submission(StandInServer s, JsonObject submission, JsonObject homework) {
        JsonObject row = submission.deepCopy();
        for (JsonElement u : s.state.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("studentID") && user.get("studentID").equals(submission.get("studentId"))) {
                row.add("studentName", user.get("name"));
                if (user.has("imageUrl")) row.add("imageUrl", user.get("imageUrl"));
            }
        }
        String[] status = status(submission.get("status").getAsString());
        row.addProperty("statusValueToShow", status[1]);
        row.addProperty("statusColor", status[2]);
        row.add("submissionDate", homework.get("submissionDate"));
        row.addProperty("showOnPendingState", 0);
        return row;
    }
}
