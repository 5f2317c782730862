// Stand-in for the app's server: the live room's sessions (attend, join with the live video
// service's token, start, end, leave), their shared metadata, polls with answers, results and
// leaderboard, hand raises, chat count, recording, and the survey after a live class. A session is
// one of roomSessions or of the live classes (liveSessions) a tutor made; its room state lives on it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.Routes.message;
import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesLiveRoom {
    private RoutesLiveRoom() {
    }

    static void register(StandInServer s) {
        s.route("GET live-sessions/{}", r -> withSession(s, r, session -> ok(data(described(session)))));
        s.route("GET live-sessions/{}/v3", r -> withSession(s, r, session -> ok(data(described(session)))));
        s.route("POST live-sessions/{}/attend", r -> withSession(s, r, session -> {
            if ("ended".equalsIgnoreCase(text(session, "status"))) return error(400, "This live class has ended");
            participant(s, session, r.user, true);
            return ok(data(described(session)));
        }));
        s.route("POST live-sessions/{}/join", r -> withSession(s, r, session -> join(s, r, session, false)));
        s.route("POST live-sessions/{}/join-v3", r -> withSession(s, r, session -> join(s, r, session, true)));
        s.route("POST live-sessions/{}/start", r -> withSession(s, r, session -> {
            if (!owner(session, r.user)) return error(403, "Only the tutor of this class can start it");
            if ("ended".equalsIgnoreCase(text(session, "status"))) return error(400, "This live class has ended");
            session.addProperty("status", "live");
            session.addProperty("startedAt", System.currentTimeMillis());
            return ok(message("Session started successfully"));
        }));
        s.route("POST live-sessions/{}/end", r -> withSession(s, r, session -> {
            if (!owner(session, r.user)) return error(403, "Only the tutor of this class can end it");
            session.addProperty("status", "ended");
            long started = session.has("startedAt") ? session.get("startedAt").getAsLong() : System.currentTimeMillis();
            JsonObject ended = new JsonObject();
            ended.add("sessionId", session.get("id"));
            ended.addProperty("duration", (System.currentTimeMillis() - started) / 1000);
            ended.addProperty("studentCount", students(s, session));
            JsonObject answer = data(ended);
            answer.addProperty("message", "Live class ended successfully");
            return ok(answer);
        }));
        s.route("POST live-sessions/{}/leave", r -> withSession(s, r, session -> {
            participant(s, session, r.user, false);
            return ok(message("You left the session"));
        }));
        s.route("GET live-sessions/{}/metadata", r -> withSession(s, r, session -> ok(data(metadata(session)))));
        s.route("POST live-sessions/{}/metadata", r -> withSession(s, r, session -> {
            if (!owner(session, r.user)) return error(403, "Only the tutor of this class can change it");
            JsonObject meta = metadata(session);
            for (String key : r.body.getAsJsonObject().keySet()) meta.add(key, r.body.getAsJsonObject().get(key).deepCopy());
            return ok(data(meta));
        }));
        // A poll: {question, optionList[{index, text}], duration (seconds), correctOption}.
        s.route("POST live-sessions/{}/polls", r -> withSession(s, r, session -> {
            if (!owner(session, r.user)) return error(403, "Only the tutor of this class can create a poll");
            JsonObject body = r.body.getAsJsonObject();
            JsonArray options = body.getAsJsonArray("optionList");
            if (options == null || options.size() < 2) return error(400, "A poll needs at least two options");
            for (JsonElement e : s.array("roomPolls")) e.getAsJsonObject().addProperty("status", "closed");
            JsonObject poll = body.deepCopy();
            poll.addProperty("pollId", String.valueOf(nextId(s.array("roomPolls"), "id", 420)));
            poll.addProperty("id", Integer.parseInt(poll.get("pollId").getAsString()));
            poll.addProperty("sessionId", session.get("id").getAsString());
            poll.addProperty("status", "open");
            poll.addProperty("createdAt", System.currentTimeMillis());
            s.array("roomPolls").add(poll);
            return ok(data(poll));
        }));
        s.route("GET live-sessions/{}/polls/active", r -> withSession(s, r, session -> {
            for (JsonElement e : s.array("roomPolls")) {
                JsonObject poll = e.getAsJsonObject();
                if (same(poll, "sessionId", session) && "open".equals(text(poll, "status")) && !expired(poll)) {
                    JsonObject shown = poll.deepCopy();
                    shown.addProperty("answered", answer(s, poll, r.user) != null);
                    return ok(data(shown));
                }
            }
            return ok(data(com.google.gson.JsonNull.INSTANCE));
        }));
        s.route("POST live-sessions/{}/polls/{}/answers", r -> withSession(s, r, session -> {
            JsonObject poll = poll(s, session, r.path.split("/")[3]);
            if (poll == null) return error(404, "Poll not found");
            if (!"open".equals(text(poll, "status")) || expired(poll)) return error(400, "Time over for this poll");
            if (answer(s, poll, r.user) != null) return error(400, "You have already answered this poll");
            String option = r.body.getAsJsonObject().has("option") ? text(r.body.getAsJsonObject(), "option")
                    : text(r.body.getAsJsonObject(), "optionIndex");
            if (option.isEmpty()) return error(400, "Choose an option");
            JsonObject answer = new JsonObject();
            answer.add("pollId", poll.get("id"));
            answer.add("userId", r.user.get("id"));
            answer.addProperty("option", option);
            answer.addProperty("answeredAt", System.currentTimeMillis());
            s.array("roomPollAnswers").add(answer);
            return ok(data(results(s, poll)));
        }));
        s.route("GET live-sessions/{}/polls/leaderboard", r -> withSession(s, r, session -> ok(data(leaderboard(s, session)))));
        s.route("POST live-sessions/{}/hand-raises", r -> withSession(s, r, session -> {
            JsonObject body = r.body.getAsJsonObject();
            String state = text(body, "state");
            boolean tutor = owner(session, r.user);
            if (!tutor && "HR_REQ".equals(state) && !metadata(session).get("hr").getAsBoolean()) {
                return error(400, "Tutor has disabled the handraise");
            }
            String userId = tutor && body.has("userId") ? text(body, "userId") : r.user.get("id").getAsString();
            JsonObject raise = null;
            for (JsonElement e : s.array("roomHandRaises")) {
                JsonObject o = e.getAsJsonObject();
                if (same(o, "sessionId", session) && userId.equals(text(o, "userId"))) raise = o;
            }
            if (raise == null) {
                raise = new JsonObject();
                raise.add("sessionId", session.get("id"));
                raise.addProperty("userId", userId);
                JsonObject user = s.user(Integer.parseInt(userId));
                raise.addProperty("name", user == null ? "" : text(user, "name"));
                s.array("roomHandRaises").add(raise);
            }
            raise.addProperty("state", state);
            raise.addProperty("updatedAt", System.currentTimeMillis());
            return ok(data(handRaises(s, session)));
        }));
        s.route("GET live-sessions/{}/hand-raises", r -> withSession(s, r, session -> ok(data(handRaises(s, session)))));
        s.route("GET live-sessions/{}/chat-count", r -> withSession(s, r, session -> {
            long readAt = 0;
            JsonObject read = chatRead(s, session, r.user);
            if (read != null) readAt = read.get("readAt").getAsLong();
            int count = 0;
            for (JsonElement e : s.array("roomChatMessages")) {
                JsonObject m = e.getAsJsonObject();
                if (same(m, "sessionId", session) && m.get("sentAt").getAsLong() > readAt) count++;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", count);
            return ok(data(answer));
        }));
        s.route("POST live-sessions/{}/chat-count/reset", r -> withSession(s, r, session -> {
            JsonObject read = chatRead(s, session, r.user);
            if (read == null) {
                read = new JsonObject();
                read.add("sessionId", session.get("id"));
                read.add("userId", r.user.get("id"));
                s.array("roomChatReads").add(read);
            }
            read.addProperty("readAt", System.currentTimeMillis());
            JsonObject answer = new JsonObject();
            answer.addProperty("count", 0);
            return ok(data(answer));
        }));
        s.route("GET live-sessions/{}/recording", r -> withSession(s, r, session -> ok(data(recording(session)))));
        s.route("POST live-sessions/{}/recording", r -> withSession(s, r, session -> {
            if (!owner(session, r.user)) return error(403, "Only the tutor of this class can record it");
            session.addProperty("recording", r.body.getAsJsonObject().get("recording").getAsBoolean());
            return ok(data(recording(session)));
        }));
        s.route("GET live-sessions/{}/course", r -> withSession(s, r, session -> {
            JsonObject answer = new JsonObject();
            answer.add("course", course(s, session));
            return ok(data(answer));
        }));
        s.route("GET live-sessions/{}/survey", r -> {
            if (session(s, r.path.split("/")[1]) == null) return error(404, "Session not found");
            return ok(s.state.getAsJsonObject("roomSurvey"));
        });
        s.route("POST live-sessions/{}/survey", r -> {
            JsonObject session = session(s, r.path.split("/")[1]);
            if (session == null) return error(404, "Session not found");
            JsonObject answer = r.body.getAsJsonObject().deepCopy();
            answer.add("sessionId", session.get("id"));
            answer.add("userId", r.user.get("id"));
            s.array("roomSurveyAnswers").add(answer);
            return ok(message("Thank you for your feedback"));
        });
    }

    interface SessionReply {
        StandInServer.Reply reply(JsonObject session);
    }

    private static StandInServer.Reply withSession(StandInServer s, StandInServer.Request r, SessionReply reply) {
        JsonObject session = session(s, r.path.split("/")[1]);
        return session == null ? error(404, "Session not found") : reply.reply(session);
    }

    /** The session as the room reads it: the class's fields, its room and its state. */
    private static JsonObject described(JsonObject session) {
        JsonObject answer = session.deepCopy();
        answer.addProperty("roomId", roomId(session));
        answer.addProperty("shareLink", "live-sessions/" + session.get("id").getAsString() + "/watch");
        if (!answer.has("entityId") && session.has("batchId")) answer.add("entityId", session.get("batchId"));
        // The planned length in seconds: from the class's times, else an hour.
        long duration = 3600;
        if (session.has("endTime") && session.has("scheduleTime")) {
            duration = Math.max(0, (session.get("endTime").getAsLong() - session.get("scheduleTime").getAsLong()) / 1000);
            answer.add("expectedEndTime", session.get("endTime"));
        }
        answer.addProperty("expectedDuration", duration);
        answer.add("metadata", metadata(session).deepCopy());
        return answer;
    }

    private static String roomId(JsonObject session) {
        return "room-" + session.get("id").getAsString();
    }

    /** The answer to a join: the room, a token naming the user and role, and the room's settings. */
    private static StandInServer.Reply join(StandInServer s, StandInServer.Request r, JsonObject session, boolean v3) {
        if ("ended".equalsIgnoreCase(text(session, "status"))) return error(400, "This live class has ended");
        boolean tutor = owner(session, r.user);
        if (!tutor) participant(s, session, r.user, true);
        JsonObject meta = metadata(session);
        JsonObject hms = new JsonObject();
        hms.addProperty("roomId", roomId(session));
        hms.addProperty("token", RoomTokens.issue(roomId(session), tutor ? "tutor" : "student", r.user.get("id").getAsString()));
        hms.addProperty("hlsUrl", "live".equalsIgnoreCase(text(session, "status")) ? "stream://" + roomId(session) : "");
        hms.addProperty("streamKey", "key-" + session.get("id").getAsString());
        hms.addProperty("meetingUrl", "");
        hms.addProperty("rejoinDelay", 3000);
        hms.addProperty("seekbar", false);
        hms.addProperty("screenMirroring", false);
        hms.addProperty("echoCancellation", true);
        hms.addProperty("doubleStudentCount", false);
        hms.addProperty("hideStudentCount", false);
        hms.addProperty("hybridSession", false);
        hms.addProperty("zeroLag", false);
        hms.addProperty("allowHandraise", meta.get("hr").getAsBoolean());
        hms.addProperty("dualVideos", false);
        hms.addProperty("entityType", session.has("type") ? session.get("type").getAsString() : "3");
        JsonObject metadata = new JsonObject();
        metadata.add("session", meta.deepCopy());
        JsonObject peer = new JsonObject();
        peer.addProperty("pcSession", meta.get("pc").getAsBoolean());
        metadata.add("peer", peer);
        hms.add("metadata", metadata);
        if (!v3) return ok(data(hms));
        JsonObject answer = new JsonObject();
        answer.add("hms", hms);
        answer.add("metadata", hms.remove("metadata"));
        answer.addProperty("title", text(session, "title"));
        answer.add("entityType", hms.get("entityType"));
        answer.addProperty("dualVideos", false);
        return ok(data(answer));
    }

    private static boolean owner(JsonObject session, JsonObject user) {
        return session.get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    /** The room's shared state, made with hand raise, chat, mic and camera on and nobody blocked. */
    private static JsonObject metadata(JsonObject session) {
        if (!session.has("metadata")) {
            JsonObject meta = new JsonObject();
            meta.addProperty("hr", true);
            meta.addProperty("chat", true);
            meta.addProperty("pc", false);
            meta.addProperty("mic", true);
            meta.addProperty("cam", true);
            meta.addProperty("noChats", false);
            meta.addProperty("screenshare", false);
            meta.add("blocked", new JsonArray());
            session.add("metadata", meta);
        }
        return session.getAsJsonObject("metadata");
    }

    private static JsonObject recording(JsonObject session) {
        JsonObject answer = new JsonObject();
        answer.addProperty("recording", session.has("recording") && session.get("recording").getAsBoolean());
        return answer;
    }

    /** Marks the user in (or out of) the session's room. */
    private static void participant(StandInServer s, JsonObject session, JsonObject user, boolean in) {
        JsonObject found = null;
        for (JsonElement e : s.array("roomParticipants")) {
            JsonObject o = e.getAsJsonObject();
            if (same(o, "sessionId", session) && o.get("userId").getAsInt() == user.get("id").getAsInt()) found = o;
        }
        if (found == null) {
            found = new JsonObject();
            found.add("sessionId", session.get("id"));
            found.add("userId", user.get("id"));
            found.addProperty("name", text(user, "name"));
            s.array("roomParticipants").add(found);
        }
        found.addProperty("inRoom", in);
    }

    private static int students(StandInServer s, JsonObject session) {
        int count = 0;
        for (JsonElement e : s.array("roomParticipants")) {
            if (same(e.getAsJsonObject(), "sessionId", session)) count++;
        }
        return count;
    }

    private static JsonObject poll(StandInServer s, JsonObject session, String pollId) {
        for (JsonElement e : s.array("roomPolls")) {
            JsonObject poll = e.getAsJsonObject();
            if (same(poll, "sessionId", session) && text(poll, "pollId").equals(pollId)) return poll;
        }
        return null;
    }

    /** A poll with a duration (seconds) closes that long after it was made. */
    private static boolean expired(JsonObject poll) {
        if (!poll.has("duration") || poll.get("duration").getAsLong() <= 0) return false;
        return System.currentTimeMillis() > poll.get("createdAt").getAsLong() + poll.get("duration").getAsLong() * 1000;
    }

    private static JsonObject answer(StandInServer s, JsonObject poll, JsonObject user) {
        for (JsonElement e : s.array("roomPollAnswers")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("pollId").getAsInt() == poll.get("id").getAsInt() && a.get("userId").getAsInt() == user.get("id").getAsInt()) return a;
        }
        return null;
    }

    /** Each option's share of the answers: {type POLL_RESULT, pollId, total, options[{index, text, percent, selection}]}. */
    private static JsonObject results(StandInServer s, JsonObject poll) {
        JsonObject counts = new JsonObject();
        int total = 0;
        for (JsonElement e : s.array("roomPollAnswers")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("pollId").getAsInt() != poll.get("id").getAsInt()) continue;
            String option = text(a, "option");
            counts.addProperty(option, (counts.has(option) ? counts.get(option).getAsInt() : 0) + 1);
            total++;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "POLL_RESULT");
        answer.addProperty("pollId", text(poll, "pollId"));
        answer.addProperty("total", total);
        JsonArray options = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("optionList")) {
            JsonObject option = e.getAsJsonObject();
            String index = option.has("index") ? text(option, "index") : String.valueOf((char) ('A' + options.size()));
            int count = counts.has(index) ? counts.get(index).getAsInt() : 0;
            JsonObject result = new JsonObject();
            result.addProperty("index", index);
            result.addProperty("text", text(option, "text"));
            result.addProperty("selection", count);
            result.addProperty("percent", total == 0 ? 0f : count * 100f / total);
            options.add(result);
        }
        answer.add("options", options);
        return answer;
    }

    /** Students by correct answers (where a poll names its correct option), then by answers given. */
    private static JsonArray leaderboard(StandInServer s, JsonObject session) {
        java.util.Map<Integer, int[]> scores = new java.util.LinkedHashMap<>();
        for (JsonElement pe : s.array("roomPolls")) {
            JsonObject poll = pe.getAsJsonObject();
            if (!same(poll, "sessionId", session)) continue;
            for (JsonElement ae : s.array("roomPollAnswers")) {
                JsonObject a = ae.getAsJsonObject();
                if (a.get("pollId").getAsInt() != poll.get("id").getAsInt()) continue;
                int[] score = scores.computeIfAbsent(a.get("userId").getAsInt(), k -> new int[2]);
                score[1]++;
                if (text(a, "option").equals(text(poll, "correctOption"))) score[0]++;
            }
        }
        java.util.List<java.util.Map.Entry<Integer, int[]>> sorted = new java.util.ArrayList<>(scores.entrySet());
        sorted.sort((x, y) -> x.getValue()[0] != y.getValue()[0] ? y.getValue()[0] - x.getValue()[0] : y.getValue()[1] - x.getValue()[1]);
        JsonArray board = new JsonArray();
        int rank = 1;
        for (java.util.Map.Entry<Integer, int[]> e : sorted) {
            JsonObject row = new JsonObject();
            JsonObject user = s.user(e.getKey());
            row.addProperty("rank", rank++);
            row.addProperty("userId", String.valueOf(e.getKey()));
            row.addProperty("name", user == null ? "" : text(user, "name"));
            row.addProperty("score", e.getValue()[0]);
            row.addProperty("answered", e.getValue()[1]);
            board.add(row);
        }
        return board;
    }

    private static JsonArray handRaises(StandInServer s, JsonObject session) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.array("roomHandRaises")) {
            if (same(e.getAsJsonObject(), "sessionId", session)) list.add(e.deepCopy());
        }
        return list;
    }

    private static JsonObject chatRead(StandInServer s, JsonObject session, JsonObject user) {
        for (JsonElement e : s.array("roomChatReads")) {
            JsonObject o = e.getAsJsonObject();
            if (same(o, "sessionId", session) && o.get("userId").getAsInt() == user.get("id").getAsInt()) return o;
        }
        return null;
    }

    /** The store course the class is for, when it names one. */
    private static JsonElement course(StandInServer s, JsonObject session) {
        JsonArray ids = session.has("courseIds") ? session.getAsJsonArray("courseIds") : new JsonArray();
        for (JsonElement id : ids) {
            for (JsonElement e : s.array("storeCourses")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("id").getAsInt() == id.getAsInt()) {
                    JsonObject course = new JsonObject();
                    course.add("id", c.get("id"));
                    course.add("name", c.get("name"));
                    course.addProperty("description", text(c, "courseDescription"));
                    course.addProperty("imageUrl", text(c, "imageUrl"));
                    return course;
                }
            }
        }
        return com.google.gson.JsonNull.INSTANCE;
    }

    private static boolean same(JsonObject o, String key, JsonObject session) {
        return o.has(key) && o.get(key).getAsString().equals(session.get("id").getAsString());
    }

    private static int nextId(JsonArray list, String key, int first) {
        int id = first - 1;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().has(key)) id = Math.max(id, e.getAsJsonObject().get(key).getAsInt());
        }
        return id + 1;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject session(StandInServer s, String id) {
        for (String list : new String[]{"roomSessions", "liveSessions"}) {
            for (JsonElement e : s.array(list)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
            }
        }
        return null;
    }
}
