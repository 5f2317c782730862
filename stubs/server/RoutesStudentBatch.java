// Stand-in for the app's server: a student's side of a batch. The batch's homework with the
// signed-in student's status, one homework as the student sees it, the student's submission (a
// first one and a resubmission), and the onboarding survey with its dependent options and answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesStudentBatch {
    private RoutesStudentBatch() {
    }

    static void register(StandInServer s) {
        s.route("GET student/batches/{}/homework", r -> {
            JsonObject batch = RoutesBatchDetails.batch(s, r.path.split("/")[2]);
            if (batch == null) return error(404, "Batch not found");
            JsonArray items = new JsonArray();
            for (JsonElement e : s.array("homework")) {
                JsonObject homework = e.getAsJsonObject();
                if (!homework.get("batchId").equals(batch.get("batchId"))) continue;
                JsonObject submission = submission(s, homework, r.user);
                JsonObject item = new JsonObject();
                item.add("id", homework.get("id"));
                item.add("title", homework.get("topic"));
                item.addProperty("subtitle", submission == null ? "" : submission.get("status").getAsString());
                items.add(item);
            }
            return ok(data(items));
        });
        s.route("GET student/homework/{}", r -> {
            JsonObject homework = homework(s, r.path.split("/")[2]);
            if (homework == null) return error(404, "Homework not found");
            JsonObject submission = submission(s, homework, r.user);
            if (submission == null) return error(403, "This homework is not for you");
            return ok(data(detail(s, homework, submission)));
        });
        StandInServer.Handler submit = r -> {
            JsonObject homework = homework(s, r.path.split("/")[2]);
            if (homework == null) return error(404, "Homework not found");
            JsonObject submission = submission(s, homework, r.user);
            if (submission == null) return error(403, "This homework is not for you");
            if (!canSubmit(homework, submission)) return error(400, "This homework can't be submitted any more");
            JsonObject body = r.body.getAsJsonObject();
            JsonArray answers = submission.getAsJsonArray("answers");
            if (body.has("deletedIds")) {
                for (JsonElement id : body.getAsJsonArray("deletedIds")) {
                    for (int i = answers.size() - 1; i >= 0; i--) {
                        if (answers.get(i).getAsJsonObject().get("id").equals(id)) answers.remove(i);
                    }
                }
            }
            for (JsonElement e : body.getAsJsonArray("attachments")) {
                JsonObject answer = e.getAsJsonObject().deepCopy();
                answer.addProperty("id", s.array("attachmentIds").size() + 1000);
                s.array("attachmentIds").add(answer.get("id"));
                answers.add(answer);
            }
            if (answers.isEmpty()) return error(400, "Add at least one answer");
            submission.addProperty("status", "submitted");
            submission.addProperty("submittedOn", System.currentTimeMillis());
            return ok(Routes.message("Homework submitted"));
        };
        s.route("POST student/homework/{}/submission", submit);
        s.route("PUT student/homework/{}/submission", submit);

        s.route("GET surveys/{}", r -> {
            JsonObject survey = survey(s, r.path.split("/")[1]);
            if (survey == null) return error(404, "Survey not found");
            JsonObject shown = survey.deepCopy();
            shown.remove("dependentOptions");
            return ok(data(shown));
        });
        s.route("GET surveys/{}/options", r -> {
            JsonObject survey = survey(s, r.path.split("/")[1]);
            if (survey == null) return error(404, "Survey not found");
            JsonObject dependent = survey.getAsJsonObject("dependentOptions");
            String optionId = r.query.get("optionId");
            if (dependent == null || !dependent.has(optionId)) return error(404, "No options follow this choice");
            return ok(data(dependent.getAsJsonObject(optionId)));
        });
        s.route("POST surveys/{}/answers", r -> {
            JsonObject survey = survey(s, r.path.split("/")[1]);
            if (survey == null) return error(404, "Survey not found");
            JsonArray answers = r.body.getAsJsonObject().getAsJsonArray("answers");
            for (JsonElement q : survey.getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject();
                if (question.get("isRequired").getAsBoolean() && !answered(answers, question.get("id").getAsString())) {
                    return error(400, "Please answer: " + question.get("title").getAsString());
                }
            }
            JsonObject stored = new JsonObject();
            stored.add("surveyId", survey.get("id"));
            stored.add("userId", r.user.get("id"));
            stored.add("answers", answers);
            s.array("studentSurveyAnswers").add(stored);
            return ok(Routes.message("Thank you for your answers"));
        });
    }

    private static JsonObject homework(StandInServer s, String id) {
        for (JsonElement e : s.array("homework")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The signed-in student's copy of the homework (a parent's: their first child's), or null. */
    private static JsonObject submission(StandInServer s, JsonObject homework, JsonObject user) {
        JsonElement studentId = user.has("studentID") ? user.get("studentID")
                : user.has("children") ? user.getAsJsonArray("children").get(0) : null;
        for (JsonElement e : s.array("homeworkSubmissions")) {
            JsonObject submission = e.getAsJsonObject();
            if (submission.get("homeworkId").equals(homework.get("id")) && submission.get("studentId").equals(studentId)) return submission;
        }
        return null;
    }

    private static boolean canSubmit(JsonObject homework, JsonObject submission) {
        String status = submission.get("status").getAsString();
        return (status.equals("pending") || status.equals("submitted"))
                && homework.get("submissionDate").getAsLong() > System.currentTimeMillis();
    }

    /** The homework as the student's screen reads it: the tutor's side, then the student's copy. */
    private static JsonObject detail(StandInServer s, JsonObject homework, JsonObject submission) {
        JsonObject detail = submission.deepCopy();
        for (String key : new String[]{"topic", "notes", "submissionDate", "attachments"}) detail.add(key, homework.get(key));
        JsonObject batch = RoutesBatchDetails.batch(s, homework.get("batchId").getAsString());
        JsonObject owner = s.user(batch.get("ownerId").getAsInt());
        detail.add("tutorName", owner.get("name"));
        detail.add("batchOwnerUserId", owner.get("id"));
        String status = submission.get("status").getAsString();
        detail.addProperty("statusValueToShow", status.substring(0, 1).toUpperCase() + status.substring(1));
        detail.addProperty("statusColor", status.equals("pending") ? "#FFA000" : "#009AE0");
        detail.addProperty("canSubmit", canSubmit(homework, submission));
        return detail;
    }

    private static JsonObject survey(StandInServer s, String id) {
        for (JsonElement e : s.array("studentSurveys")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean answered(JsonArray answers, String questionId) {
        for (JsonElement e : answers) {
            JsonObject answer = e.getAsJsonObject();
            if (!answer.get("questionId").getAsString().equals(questionId)) continue;
            if (answer.getAsJsonArray("optionIds").size() > 0) return true;
            if (answer.has("text") && !answer.get("text").getAsString().isBlank()) return true;
        }
        return false;
    }
}
