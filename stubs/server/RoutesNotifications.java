// Stand-in for the app's server: broadcasts, interest categories, feedback questions and the
// notification centre (received, sent and scheduled notifications).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesNotifications {
    private static final int PAGE_SIZE = 10;

    private RoutesNotifications() {
    }

    static void register(StandInServer s) {
        broadcasts(s);
        categories(s);
        feedback(s);
        notifications(s);
        landingScreens(s);
    }

    /** A broadcast goes to the users chosen, or with isAllSelected to every student but those left out. */
    private static void broadcasts(StandInServer s) {
        s.route("POST chat/broadcast", r -> {
            JsonObject body = r.body.getAsJsonObject();
            Set<Integer> recipients = new LinkedHashSet<>();
            if (body.get("isAllSelected").getAsBoolean()) {
                Set<Integer> left = ids(body.getAsJsonArray("unselectedUserIds"));
                for (JsonElement u : s.array("users")) {
                    JsonObject user = u.getAsJsonObject();
                    int id = user.get("id").getAsInt();
                    if (user.get("type").getAsInt() == StandInServer.STUDENT && !left.contains(id)) recipients.add(id);
                }
            } else {
                recipients.addAll(ids(body.getAsJsonArray("userIds")));
                recipients.addAll(ids(body.getAsJsonArray("selectedUserIds")));
            }
            if (recipients.isEmpty()) return error(400, "Select recipients");
            JsonArray broadcasts = s.array("broadcasts");
            JsonObject broadcast = new JsonObject();
            broadcast.addProperty("id", 30 + broadcasts.size());
            broadcast.add("senderId", r.user.get("id"));
            broadcast.add("message", body.get("message"));
            broadcast.add("format", body.get("format"));
            JsonArray to = new JsonArray();
            recipients.forEach(to::add);
            broadcast.add("recipientIds", to);
            broadcasts.add(broadcast);
            return ok(Routes.message("Broadcast sent"));
        });
    }

    /** The top-level categories, or the sub-categories of the parents named; a choice is kept per user. */
    private static void categories(StandInServer s) {
        s.route("GET chat/categories", r -> {
            String parentIds = r.query.get("parentIds");
            Set<Integer> parents = new LinkedHashSet<>();
            if (parentIds != null && !parentIds.isEmpty()) {
                for (String id : parentIds.split(",")) parents.add(Integer.parseInt(id.trim()));
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : s.array("chatCategories")) {
                JsonObject c = e.getAsJsonObject();
                boolean top = !c.has("parentId");
                if (parents.isEmpty() ? top : !top && parents.contains(c.get("parentId").getAsInt())) list.add(c);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("heading", parents.isEmpty() ? "What are you interested in?" : "Pick the topics you like");
            answer.add("categories", list);
            return ok(data(answer));
        });
        s.route("POST chat/categories", r -> {
            JsonArray chosen = r.body.getAsJsonObject().getAsJsonArray("categoryIds");
            JsonArray selections = s.array("categorySelections");
            for (int i = selections.size() - 1; i >= 0; i--) {
                if (selections.get(i).getAsJsonObject().get("userId").equals(r.user.get("id"))) selections.remove(i);
            }
            JsonObject selection = new JsonObject();
            selection.add("userId", r.user.get("id"));
            selection.add("categoryIds", chosen);
            selections.add(selection);
            JsonObject answer = new JsonObject();
            answer.add("message", JsonNull.INSTANCE);
            return ok(data(answer));
        });
    }

    /** The first pending question the user has not answered, or the question asked for by id. */
    private static void feedback(StandInServer s) {
        s.route("GET feedback/question", r -> {
            String id = r.query.get("id");
            for (JsonElement e : s.array("feedbackQuestions")) {
                JsonObject q = e.getAsJsonObject();
                if (id != null ? q.get("id").getAsString().equals(id)
                        : q.get("pending").getAsBoolean() && !answered(s, r.user, q.get("id").getAsInt())) {
                    return ok(data(q));
                }
            }
            return ok(data(JsonNull.INSTANCE));
        });
        s.route("POST feedback/answer", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.add("userId", r.user.get("id"));
            answer.add("feedbackId", body.get("feedbackId"));
            answer.add("optionIds", body.get("optionIds"));
            s.array("feedbackAnswers").add(answer);
            return ok(Routes.message("Thank you for your feedback"));
        });
    }

    private static boolean answered(StandInServer s, JsonObject user, int questionId) {
        for (JsonElement e : s.array("feedbackAnswers")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("userId").equals(user.get("id")) && a.get("feedbackId").getAsInt() == questionId) return true;
        }
        return false;
    }

    /**
     * Each notification is "received" by one user (userId, isRead) or "sent"/"scheduled" by one
     * (senderId). A page holds ten, newest first as seeded; the counts go with every page.
     */
    private static void notifications(StandInServer s) {
        s.route("GET notifications", r -> {
            String box = r.query.getOrDefault("type", "received").toLowerCase();
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            JsonArray mine = new JsonArray();
            int unread = 0;
            int scheduled = 0;
            for (JsonElement e : s.array("notifications")) {
                JsonObject n = e.getAsJsonObject();
                if (received(n, r.user) && n.get("isRead").getAsInt() == 0) unread++;
                if (sentBy(n, r.user) && n.get("box").getAsString().equals("scheduled")) scheduled++;
                if (n.get("box").getAsString().equals(box) && (received(n, r.user) || sentBy(n, r.user))) mine.add(n);
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) list.add(mine.get(i));
            JsonObject answer = new JsonObject();
            answer.add("notifications", list);
            answer.addProperty("unreadCount", unread);
            answer.addProperty("scheduledCount", scheduled);
            answer.addProperty("hasMore", mine.size() > page * PAGE_SIZE);
            return ok(answer);
        });
        s.route("PUT notifications/{}/read", r -> {
            JsonObject n = find(s, r.path.split("/")[1]);
            if (n == null || !received(n, r.user)) return error(404, "Notification not found");
            n.addProperty("isRead", 1);
            return ok(Routes.message("Marked read"));
        });
        s.route("POST notifications/read-all", r -> {
            for (JsonElement e : s.array("notifications")) {
                if (received(e.getAsJsonObject(), r.user)) e.getAsJsonObject().addProperty("isRead", 1);
            }
            return ok(Routes.message("All marked read"));
        });
        s.route("POST notifications", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonArray all = s.array("notifications");
            JsonObject n = new JsonObject();
            n.addProperty("_id", "n" + (30 + all.size()));
            n.addProperty("box", "sent");
            n.add("senderId", r.user.get("id"));
            n.add("type", body.get("type"));
            n.add("message", body.get("message"));
            n.addProperty("recipients", recipients(s, body));
            n.add("tutorName", r.user.get("name"));
            String now = Instant.now().toString();
            n.addProperty("createdAt", now);
            n.addProperty("notificationDate", now);
            all.add(n);
            return ok(data(n));
        });
        s.route("GET notifications/recipients", r -> {
            JsonArray batches = new JsonArray();
            for (JsonElement e : s.array("batches")) {
                JsonObject b = e.getAsJsonObject();
                if (b.get("ownerId").equals(r.user.get("id")) && !b.has("isArchived")) batches.add(recipient(b));
            }
            JsonArray courses = new JsonArray();
            for (JsonElement e : s.array("couponCourses")) courses.add(recipient(e.getAsJsonObject()));
            JsonObject answer = new JsonObject();
            answer.add("appDownloads", s.state.get("notificationAppDownloads"));
            answer.add("batchData", batches);
            answer.add("courseData", courses);
            JsonObject responseData = new JsonObject();
            responseData.add("responseData", answer);
            return ok(data(responseData));
        });
        s.route("PUT notifications/{}", r -> {
            JsonObject n = find(s, r.path.split("/")[1]);
            if (n == null || !sentBy(n, r.user)) return error(404, "Notification not found");
            JsonObject body = r.body.getAsJsonObject();
            n.add("type", body.get("type"));
            n.add("message", body.get("message"));
            return ok(data(n));
        });
        s.route("DELETE notifications/{}", r -> {
            JsonObject n = find(s, r.path.split("/")[1]);
            if (n == null || !sentBy(n, r.user)) return error(404, "Notification not found");
            s.array("notifications").remove(n);
            return ok(Routes.message("Notification deleted"));
        });
    }

    /** The screens a notification can open; the count of notifications the user has sent. */
    private static void landingScreens(StandInServer s) {
        s.route("GET notifications/landing-screens", r -> {
            int sent = 0;
            for (JsonElement e : s.array("notifications")) {
                if (sentBy(e.getAsJsonObject(), r.user)) sent++;
            }
            JsonObject answer = new JsonObject();
            answer.add("landingPages", s.state.get("landingScreens"));
            answer.addProperty("totalNotificationsSent", sent);
            return ok(answer);
        });
    }

    private static JsonObject recipient(JsonObject item) {
        JsonObject recipient = new JsonObject();
        recipient.add("name", item.get("name"));
        recipient.add("value", item.get("id"));
        return recipient;
    }

    /** Who a new notification goes to: the names of the batches it names, else all students. */
    private static String recipients(StandInServer s, JsonObject body) {
        if (!body.has("batches") || body.getAsJsonArray("batches").size() == 0) return "All students";
        StringBuilder names = new StringBuilder();
        for (JsonElement e : s.array("batches")) {
            if (!body.getAsJsonArray("batches").contains(e.getAsJsonObject().get("id"))) continue;
            names.append(names.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get("name").getAsString());
        }
        return names.toString();
    }

    private static boolean received(JsonObject n, JsonObject user) {
        return n.get("box").getAsString().equals("received") && n.get("userId").equals(user.get("id"));
    }

    private static boolean sentBy(JsonObject n, JsonObject user) {
        return n.has("senderId") && n.get("senderId").equals(user.get("id"));
    }

    private static JsonObject find(StandInServer s, String id) {
        for (JsonElement e : s.array("notifications")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static Set<Integer> ids(JsonArray array) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (array != null) for (JsonElement e : array) ids.add(e.getAsInt());
        return ids;
    }
}
