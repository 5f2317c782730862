// Stand-in for the app's server: live classes — the tutor's live settings, what a new class for a
// batch or courses starts from, the sessions (made, read back, changed, cancelled, a running one
// ended), the sessions that clash with a time, free times suggested, the courses a class can be
// for, the courses' global folders and the tutors a class can be assigned to. Going live needs
// live-class credits (rechargeCredits' liveMinutes); without them the answer asks for a recharge.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import server.StandInServer.Reply;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

/**
 * Each route is registered on the StandInServer and reads or changes the JSON it keeps in state,
 * so a change shows in later answers: sessions sit in liveSessions, and each batch class also gets
 * a row in batchLiveClasses, which a delete removes again. A create numbers the class one above
 * the largest id present, or 322 when there is none. Course, folder and assignee lists come back
 * ten to a page, with hasMore set when more follow.
 */
final class RoutesLive {
    private static final int BATCH = 3;
    private static final int PAGE = 10;
    private static final long HOUR = 60 * 60 * 1000L;

    private RoutesLive() {
    }

    static void register(StandInServer s) {
        s.route("GET live/settings", r -> ok(data(s.state.get("liveSettings"))));
        s.route("GET live/data", r -> ok(data(liveData(s, r))));
        s.route("GET live/sessions/{}", r -> {
            JsonObject session = session(s, r.path.split("/")[2]);
            return session == null ? error(404, "Live class not found") : ok(data(described(s, session, r.user, false)));
        });
        s.route("GET live/services/sessions/{}", r -> {
            JsonObject session = session(s, r.path.split("/")[3]);
            return session == null ? error(404, "Live class not found") : ok(data(described(s, session, r.user, true)));
        });
        s.route("POST live/sessions", r -> create(s, r));
        s.route("POST live/services/sessions", r -> {
            JsonObject body = r.body.getAsJsonObject();
            return body.has("sessionId") ? update(s, r, body.get("sessionId").getAsString()) : create(s, r);
        });
        s.route("PUT live/sessions/{}", r -> update(s, r, r.path.split("/")[2]));
        s.route("DELETE live/sessions/{}", r -> {
            JsonObject session = session(s, r.path.split("/")[2]);
            if (session == null) return error(404, "Live class not found");
            s.array("liveSessions").remove(session);
            JsonArray tab = s.array("batchLiveClasses");
            for (int i = tab.size() - 1; i >= 0; i--) {
                JsonElement id = tab.get(i).getAsJsonObject().get("sessionId");
                if (id != null && id.getAsInt() == session.get("id").getAsInt()) tab.remove(i);
            }
            return ok(new JsonObject());
        });
        s.route("POST live/sessions/force-end", r -> {
            for (JsonElement e : s.array("liveSessions")) {
                JsonObject session = e.getAsJsonObject();
                if (owned(session, r.user) && "live".equals(text(session, "status"))) session.addProperty("status", "ended");
            }
            return ok(new JsonObject());
        });
        s.route("POST live/sessions/conflicts", r -> ok(data(conflicts(s, r.body.getAsJsonObject()))));
        s.route("POST live/slot-suggestions", r -> ok(data(suggestions(s, r.body.getAsJsonObject()))));
        s.route("GET live/assignees", r -> {
            JsonArray all = new JsonArray();
            for (JsonElement e : s.state.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("type").getAsInt() == StandInServer.TUTOR) all.add(assignee(user));
            }
            return ok(data(page(all, "assignees", Integer.parseInt(r.query.getOrDefault("page", "1")))));
        });
        s.route("GET live/courses", r -> ok(data(courses(s, r))));
        s.route("GET live/folders", r -> ok(data(folders(s, r))));
    }

    /** A new class's starting point: the batch's or course's students, and the limits of course classes. */
    private static JsonObject liveData(StandInServer s, StandInServer.Request r) {
        int entityId = Integer.parseInt(r.query.getOrDefault("entityId", "-1"));
        int type = Integer.parseInt(r.query.getOrDefault("type", "-1"));
        JsonObject answer = new JsonObject();
        answer.addProperty("rechargeMessage", "");
        if (type == BATCH) {
            answer.addProperty("maxStudents", batchStudents(s, entityId));
        } else {
            answer.addProperty("maxStudents", subscribers(s, entityId));
            answer.addProperty("isglobalFolderEnabled", 1);
            answer.addProperty("isLiveClassShareEnabled", 1);
            answer.addProperty("isLiveClassShareable", 0);
            answer.addProperty("maxDemoTime", "10");
            answer.addProperty("maxSessionSpan", 8 * HOUR);
            answer.add("defaultAssignee", assignee(r.user));
            answer.add("currentUser", assignee(r.user));
        }
        return answer;
    }

    private static Reply create(StandInServer s, StandInServer.Request r) {
        JsonObject body = r.body.getAsJsonObject();
        boolean scheduled = body.get("isScheduled").getAsInt() == 1;
        if (!scheduled) {
            for (JsonElement e : s.array("liveSessions")) {
                JsonObject running = e.getAsJsonObject();
                if (owned(running, r.user) && "live".equals(text(running, "status"))) {
                    JsonObject prompt = new JsonObject();
                    prompt.addProperty("message", "A live class is already running");
                    prompt.addProperty("headingText", "A live class is already running");
                    prompt.addProperty("alertString", "End \"" + text(running, "title") + "\" to go live with this class.");
                    prompt.addProperty("buttonText", "End that class");
                    return new Reply(409, prompt);
                }
            }
        }
        if (liveMinutes(s, r.user) <= 0) return answer(null, false);
        JsonObject session = new JsonObject();
        int id = 321;
        for (JsonElement e : s.array("liveSessions")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        session.addProperty("id", id + 1);
        session.addProperty("ownerId", r.user.get("id").getAsInt());
        session.addProperty("type", body.get("type").getAsInt());
        session.addProperty("entityId", body.get("entityId").getAsInt());
        apply(session, body);
        if (!scheduled) session.addProperty("scheduleTime", System.currentTimeMillis());
        // a class is live once its tutor starts it in the room (live-sessions/{id}/start)
        session.addProperty("status", "scheduled");
        s.array("liveSessions").add(session);
        if (session.get("type").getAsInt() == BATCH) {
            JsonObject listed = new JsonObject();
            listed.addProperty("batchId", session.get("entityId").getAsInt());
            listed.addProperty("sessionId", session.get("id").getAsInt());
            listed.addProperty("title", text(session, "title"));
            listed.addProperty("subtitle", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(session.get("scheduleTime").getAsLong())));
            s.array("batchLiveClasses").add(listed);
        }
        return answer(session, true);
    }

    private static Reply update(StandInServer s, StandInServer.Request r, String id) {
        JsonObject session = session(s, id);
        if (session == null) return error(404, "Live class not found");
        if (!owned(session, r.user)) return error(403, "Only the tutor who made this class can change it");
        apply(session, r.body.getAsJsonObject());
        return answer(session, true);
    }

    /** Takes what a create or an update says: title, times, courses and the class's switches. */
    private static void apply(JsonObject session, JsonObject body) {
        for (String key : new String[]{"title", "scheduleTime", "endTime", "courseIds", "isWeb", "showVideoOnWeb", "whiteboardAccess",
                "assigneeId", "parentFolderId", "shareEntityId"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) session.add(key, body.get(key).deepCopy());
        }
        session.addProperty("isScheduled", body.get("isScheduled").getAsInt());
    }

    /** The answer to a create or update, in the older form (data) and the services' form (session). */
    private static Reply answer(JsonObject session, boolean eligible) {
        JsonObject made = new JsonObject();
        made.addProperty("isLiveClassEliglible", eligible ? 1 : 0);
        made.addProperty("showRechargeButton", eligible ? 0 : 1);
        JsonObject answer = new JsonObject();
        if (session != null) {
            made.addProperty("title", text(session, "title"));
            made.addProperty("sessionId", session.get("id").getAsInt());
            answer.addProperty("message", "Live class saved");
        } else answer.addProperty("message", "Your live class credits are over. Recharge to go live.");
        JsonObject services = made.deepCopy();
        if (session != null) services.addProperty("liveSessionId", session.get("id").getAsInt());
        answer.add("data", made);
        answer.add("session", services);
        return ok(answer);
    }

    /** A session as the edit screen reads it back; the services' form names the type and gives the end time. */
    private static JsonObject described(StandInServer s, JsonObject session, JsonObject user, boolean services) {
        JsonObject d = new JsonObject();
        int type = session.get("type").getAsInt();
        boolean scheduled = session.get("isScheduled").getAsInt() == 1;
        d.addProperty("title", text(session, "title"));
        d.addProperty("isScheduled", scheduled);
        d.addProperty("isSchedule", scheduled ? 1 : 0);
        d.addProperty("scheduleTime", Instant.ofEpochMilli(session.get("scheduleTime").getAsLong()).toString());
        d.addProperty("isWeb", flag(session, "isWeb"));
        d.addProperty("showVideoOnWeb", flag(session, "showVideoOnWeb"));
        d.addProperty("canAttendFromWeb", flag(session, "isWeb") == 1);
        d.addProperty("showRecordingOnWeb", flag(session, "showVideoOnWeb") == 1);
        d.addProperty("entityId", session.get("entityId").getAsInt());
        JsonArray courses = new JsonArray();
        int students = type == BATCH ? batchStudents(s, session.get("entityId").getAsInt()) : 0;
        if (session.has("courseIds")) for (JsonElement id : session.getAsJsonArray("courseIds")) {
            JsonObject course = course(s, id.getAsInt());
            if (course == null) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", course.get("id").getAsInt());
            c.addProperty("name", text(course, "name"));
            c.addProperty("subscribers", subscribers(s, course.get("id").getAsInt()));
            students += subscribers(s, course.get("id").getAsInt());
            courses.add(c);
        }
        d.add("courses", courses);
        d.addProperty("expectedStudents", students);
        d.add("defaultAssignee", assignee(s.user(session.has("assigneeId") ? session.get("assigneeId").getAsInt() : session.get("ownerId").getAsInt())));
        d.add("currentUser", assignee(user));
        if (services) {
            d.addProperty("type", type == BATCH ? "batch" : "multiple courses");
            if (session.has("endTime")) d.addProperty("expectedEndTime", Instant.ofEpochMilli(session.get("endTime").getAsLong()).toString());
            d.addProperty("isglobalFolderEnabled", 1);
            d.addProperty("maxSessionSpan", 8 * HOUR);
        } else d.addProperty("type", type);
        return d;
    }

    /** The courses' sessions other than the one named that overlap the time asked about, one line each. */
    private static JsonObject conflicts(StandInServer s, JsonObject body) {
        long start = body.get("startTime").getAsLong(), end = body.get("endTime").getAsLong();
        Set<Integer> courseIds = ids(body.getAsJsonArray("courseIds"));
        JsonArray clashes = new JsonArray();
        for (JsonElement e : s.array("liveSessions")) {
            JsonObject session = e.getAsJsonObject();
            if (session.get("id").getAsInt() == body.get("sessionId").getAsInt() || !session.has("courseIds")) continue;
            Set<Integer> shared = ids(session.getAsJsonArray("courseIds"));
            shared.retainAll(courseIds);
            long from = session.get("scheduleTime").getAsLong();
            long to = session.has("endTime") ? session.get("endTime").getAsLong() : from + HOUR;
            if (!shared.isEmpty() && from < end && start < to) clashes.add(text(session, "title") + " · " + time(from) + " - " + time(to));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("headingText", "This time clashes with other classes");
        answer.addProperty("subHeadingText", "Students of these courses already have a class then.");
        answer.addProperty("leftButtonText", "Change time");
        answer.addProperty("rightButtonText", "Schedule anyway");
        answer.add("sessionList", clashes);
        return answer;
    }

    /** The next three hours from the time asked about that none of the courses' sessions takes. */
    private static JsonObject suggestions(StandInServer s, JsonObject body) {
        long time = body.get("time").getAsLong();
        JsonObject check = new JsonObject();
        check.add("courseIds", body.get("courseIds"));
        check.addProperty("sessionId", -1);
        JsonArray slots = new JsonArray();
        for (long slot = time; slots.size() < 3; slot += HOUR) {
            check.addProperty("startTime", slot);
            check.addProperty("endTime", slot + HOUR);
            if (conflicts(s, check).getAsJsonArray("sessionList").isEmpty()) slots.add(time(slot) + " - " + time(slot + HOUR));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("title", "Suggested times");
        answer.addProperty("description", "These times are free for the students of every course picked.");
        answer.add("slots", slots);
        return answer;
    }

    /** The organisation's courses: those picked first and ticked, whatever the search, then the search's matches. */
    private static JsonObject courses(StandInServer s, StandInServer.Request r) {
        List<Integer> selected = new ArrayList<>();
        for (String id : r.query.getOrDefault("selectedIds", "").split(",")) if (!id.isEmpty()) selected.add(Integer.parseInt(id));
        String query = r.query.getOrDefault("q", "").toLowerCase();
        JsonArray picked = new JsonArray(), rest = new JsonArray();
        for (JsonElement e : s.array("couponCourses")) {
            JsonObject course = e.getAsJsonObject();
            int id = course.get("id").getAsInt();
            // the picked courses lead every page's list, whatever the search
            if (!selected.contains(id) && !text(course, "name").toLowerCase().contains(query)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("courseId", id);
            c.addProperty("name", text(course, "name"));
            c.addProperty("subscribers", subscribers(s, id));
            c.addProperty("isSelected", selected.contains(id) ? 1 : 0);
            (selected.contains(id) ? picked : rest).add(c);
        }
        picked.addAll(rest);
        return page(picked, "courses", Integer.parseInt(r.query.getOrDefault("page", "1")));
    }

    /** One level of the courses' folders under the parent; a search looks through that level. */
    private static JsonObject folders(StandInServer s, StandInServer.Request r) {
        Set<Integer> courseIds = new HashSet<>();
        for (String id : r.query.getOrDefault("courseIds", "").split(",")) if (!id.isEmpty()) courseIds.add(Integer.parseInt(id));
        int parent = Integer.parseInt(r.query.getOrDefault("parentFolderId", "0"));
        String query = r.query.getOrDefault("q", "").toLowerCase();
        JsonArray level = new JsonArray();
        for (JsonElement e : s.array("liveFolders")) {
            JsonObject folder = e.getAsJsonObject();
            if (!courseIds.contains(folder.get("courseId").getAsInt()) || folder.get("parentId").getAsInt() != parent) continue;
            if (!text(folder, "folderName").toLowerCase().contains(query)) continue;
            JsonObject f = new JsonObject();
            f.addProperty("folderId", folder.get("folderId").getAsInt());
            f.addProperty("folderName", text(folder, "folderName"));
            boolean sub = false;
            for (JsonElement c : s.array("liveFolders")) sub |= c.getAsJsonObject().get("parentId").getAsInt() == folder.get("folderId").getAsInt();
            f.addProperty("hasSubFolders", sub);
            level.add(f);
        }
        JsonObject answer = page(level, "folderDetailsResult", Integer.parseInt(r.query.getOrDefault("page", "1")));
        answer.addProperty("folderCount", level.size());
        return answer;
    }

    private static JsonObject page(JsonArray all, String name, int page) {
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) items.add(all.get(i));
        JsonObject answer = new JsonObject();
        answer.add(name, items);
        answer.addProperty("hasMore", all.size() > page * PAGE);
        return answer;
    }

    private static JsonObject session(StandInServer s, String id) {
        for (JsonElement e : s.array("liveSessions")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject course(StandInServer s, int id) {
        for (JsonElement e : s.array("couponCourses")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static int subscribers(StandInServer s, int courseId) {
        JsonElement count = s.state.getAsJsonObject("liveCourseStudents").get(String.valueOf(courseId));
        return count == null ? 0 : count.getAsInt();
    }

    private static int batchStudents(StandInServer s, int batchId) {
        int count = 0;
        for (JsonElement e : s.array("batches")) {
            JsonObject batch = e.getAsJsonObject();
            if (batch.get("id").getAsInt() != batchId) continue;
            for (JsonElement student : batch.getAsJsonArray("students")) count += student.getAsJsonObject().get("isStudentActive").getAsInt();
        }
        return count;
    }

    private static long liveMinutes(StandInServer s, JsonObject user) {
        for (JsonElement e : s.array("rechargeCredits")) {
            JsonObject credits = e.getAsJsonObject();
            if (credits.get("userId").getAsInt() == user.get("id").getAsInt()) return credits.get("liveMinutes").getAsLong();
        }
        return 0;
    }

    private static JsonObject assignee(JsonObject user) {
        JsonObject a = new JsonObject();
        a.addProperty("userId", user.get("id").getAsInt());
        a.addProperty("name", text(user, "name"));
        return a;
    }

    private static boolean owned(JsonObject session, JsonObject user) {
        return session.get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    private static int flag(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static Set<Integer> ids(JsonArray array) {
        Set<Integer> ids = new HashSet<>();
        if (array != null) for (JsonElement e : array) ids.add(e.getAsInt());
        return ids;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(new Date(millis));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
