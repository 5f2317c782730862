// Stand-in for the app's server: chat. Signed urls for attachments, and the files PUT to them
// (kept in memory, served back at the same url). The socket stores each message sent to a
// conversation and sends it to the conversation's members.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesChat {
    private RoutesChat() {
    }

    static void register(StandInServer s) {
        s.route("POST uploads/signed-urls", r -> {
            JsonObject body = r.body.getAsJsonObject();
            String type = body.has("fileType") ? body.get("fileType").getAsString() : "application/octet-stream";
            JsonArray urls = new JsonArray();
            for (int i = 0; i < body.get("count").getAsInt(); i++) {
                JsonObject file = new JsonObject();
                file.addProperty("key", UUID.randomUUID().toString());
                file.addProperty("contentType", type);
                file.addProperty("signature", UUID.randomUUID().toString());
                s.array("chatFiles").add(file);
                JsonObject url = new JsonObject();
                url.add("key", file.get("key"));
                url.addProperty("uploadSignedUrl", s.baseUrl() + "chat-files/" + file.get("key").getAsString()
                        + "?signature=" + file.get("signature").getAsString());
                urls.add(url);
            }
            return ok(data(urls));
        });
        s.route("PUT !chat-files/{}", r -> {
            JsonObject file = file(s, r.path);
            if (file == null || !file.get("signature").getAsString().equals(r.query.get("signature"))) {
                return error(403, "Bad signature");
            }
            file.addProperty("size", r.raw.length);
            file.addProperty("data", Base64.getEncoder().encodeToString(r.raw));
            return ok(new JsonObject());
        });
        s.route("GET !chat-files/{}", r -> {
            JsonObject file = file(s, r.path);
            if (file == null || !file.has("data")) return error(404, "No such file");
            return StandInServer.Reply.file(Base64.getDecoder().decode(file.get("data").getAsString()),
                    file.get("contentType").getAsString());
        });
        // ---- chat contacts ----
        // The people of the organisation other than the signed-in user, by name.
        s.route("GET chat/contacts", r -> {
            JsonArray contacts = new JsonArray();
            for (var e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("id").getAsInt() == r.user.get("id").getAsInt()) continue;
                JsonObject contact = new JsonObject();
                contact.add("userId", user.get("id"));
                contact.add("name", user.get("name"));
                if (user.has("imageUrl")) contact.add("imageUrl", user.get("imageUrl"));
                contacts.add(contact);
            }
            return ok(data(contacts));
        });
    
        // ---- chat window ----
        s.route("GET chat/conversation-check", r -> {
            JsonObject existing = oneToOne(s, r.user.get("id").getAsInt(), Integer.parseInt(r.query.get("participantId")));
            JsonObject detail = new JsonObject();
            detail.addProperty("isExisting", existing == null ? 0 : 1);
            if (existing != null) detail.add("conversationId", existing.get("conversationId"));
            return ok(data(detail));
        });
        s.route("GET chat/conversations/report/meta", r -> {
            JsonObject meta = new JsonObject();
            meta.addProperty("title", "Report this conversation");
            meta.add("reasons", s.state.get("chatReportReasons"));
            return ok(data(meta));
        });
        s.route("POST chat/conversations", r -> {
            JsonObject body = r.body.getAsJsonObject();
            int me = r.user.get("id").getAsInt();
            int other = body.getAsJsonArray("participantList").get(0).getAsInt();
            if (s.user(other) == null) return error(404, "No such user");
            JsonObject conversation = oneToOne(s, me, other);
            JsonObject detail = new JsonObject();
            detail.addProperty("isExisting", conversation == null ? 0 : 1);
            if (conversation == null) {
                conversation = new JsonObject();
                conversation.addProperty("conversationId", String.valueOf(30 + s.array("chatConversations").size()));
                conversation.addProperty("type", 1);
                if (body.has("conversationSource")) conversation.add("source", body.get("conversationSource"));
                JsonArray members = new JsonArray();
                members.add(me);
                members.add(other);
                conversation.add("members", members);
                conversation.add("unread", new JsonObject());
                s.array("chatConversations").add(conversation);
            }
            if (body.has("messageDetails")) {
                JsonObject details = body.getAsJsonObject("messageDetails");
                JsonObject message = new JsonObject();
                message.addProperty("message", details.get("message").getAsString());
                message.add("messageType", details.get("type"));
                if (details.has("attachmentUrl")) message.add("attachmentUrl", details.get("attachmentUrl"));
                store(s, conversation, me, message);
            }
            detail.add("conversationId", conversation.get("conversationId"));
            return ok(data(detail));
        });
        s.route("GET chat/conversations/{}/participants", r -> {
            JsonObject conversation = conversation(s, r.path.split("/")[2]);
            if (conversation == null || !isMember(conversation, r.user.get("id").getAsInt())) return error(404, "No such conversation");
            JsonArray list = new JsonArray();
            for (var member : conversation.getAsJsonArray("members")) {
                JsonObject user = s.user(member.getAsInt());
                JsonObject participant = new JsonObject();
                participant.add("id", user.get("id"));
                participant.add("name", user.get("name"));
                participant.add("userType", user.get("type"));
                list.add(participant);
            }
            JsonObject page = new JsonObject();
            page.add("participantList", list);
            return ok(data(page));
        });
        s.route("GET chat/conversations/{}/messages", r -> {
            JsonObject conversation = conversation(s, r.path.split("/")[2]);
            int me = r.user.get("id").getAsInt();
            if (conversation == null || !isMember(conversation, me)) return error(404, "No such conversation");
            java.util.List<JsonObject> older = new java.util.ArrayList<>();
            String cursor = r.query.get("lastMessageId");
            for (var e : s.array("chatMessages")) {
                JsonObject message = e.getAsJsonObject();
                if (!message.get("conversationId").equals(conversation.get("conversationId"))) continue;
                if (cursor != null && message.get("messageId").getAsString().equals(cursor)) break;
                if (!hidden(conversation, me, message)) older.add(message);
            }
            JsonArray page = new JsonArray();
            for (JsonObject message : older.subList(Math.max(0, older.size() - PAGE), older.size())) page.add(message);
            JsonObject answer = new JsonObject();
            answer.add("messages", page);
            answer.add("conversation", view(s, conversation, me));
            return ok(data(answer));
        });
        s.route("GET chat/conversations/{}/messages/between", r -> {
            JsonObject conversation = conversation(s, r.path.split("/")[2]);
            int me = r.user.get("id").getAsInt();
            if (conversation == null || !isMember(conversation, me)) return error(404, "No such conversation");
            JsonArray page = new JsonArray();
            boolean in = false;
            for (var e : s.array("chatMessages")) {
                JsonObject message = e.getAsJsonObject();
                if (!message.get("conversationId").equals(conversation.get("conversationId"))) continue;
                if (message.get("messageId").getAsString().equals(r.query.get("parentMessageId"))) in = true;
                if (in && !hidden(conversation, me, message)) page.add(message);
                if (message.get("messageId").getAsString().equals(r.query.get("childMessageId"))) break;
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", page);
            return ok(data(answer));
        });
        s.route("GET chat/conversations/{}", r -> {
            JsonObject conversation = conversation(s, r.path.split("/")[2]);
            int me = r.user.get("id").getAsInt();
            if (conversation == null || !isMember(conversation, me)) return error(404, "No such conversation");
            JsonArray list = new JsonArray();
            list.add(view(s, conversation, me));
            JsonObject answer = new JsonObject();
            answer.add("conversationList", list);
            return ok(data(answer));
        });
        s.route("PUT chat/conversations", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonObject conversation = conversation(s, body.get("_conversationId").getAsString());
            int me = r.user.get("id").getAsInt();
            if (conversation == null || !isMember(conversation, me)) return error(404, "No such conversation");
            if (body.has("deleteConversation")) {
                s.array("chatConversations").remove(conversation);
            } else if (body.has("clearConversation")) {
                JsonObject cleared = conversation.has("clearedAt") ? conversation.getAsJsonObject("clearedAt") : new JsonObject();
                cleared.addProperty(String.valueOf(me), s.array("chatMessages").size());
                conversation.add("clearedAt", cleared);
            } else if (body.has("replyStatus")) {
                conversation.add("replyOff", body.get("replyStatus"));
            }
            return ok(new JsonObject());
        });
        s.route("PUT chat/conversations/permissions", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonObject conversation = conversation(s, body.get("_conversationId").getAsString());
            int me = r.user.get("id").getAsInt();
            if (conversation == null || !isMember(conversation, me)) return error(404, "No such conversation");
            JsonArray muted = conversation.has("muted") ? conversation.getAsJsonArray("muted") : new JsonArray();
            muted.remove(new com.google.gson.JsonPrimitive(me));
            if (body.get("isMute").getAsInt() == 1) muted.add(me);
            conversation.add("muted", muted);
            return ok(new JsonObject());
        });
        s.route("POST chat/conversations/messages/delete", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonArray ids = body.getAsJsonArray("_messageIdList");
            JsonArray messages = s.array("chatMessages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                JsonObject message = messages.get(i).getAsJsonObject();
                if (message.get("conversationId").getAsString().equals(body.get("_conversationId").getAsString())
                        && ids.contains(message.get("messageId"))) messages.remove(i);
            }
            return ok(new JsonObject());
        });
        s.route("POST chat/conversations/leave", r -> {
            JsonObject conversation = conversation(s, r.body.getAsJsonObject().get("_conversationId").getAsString());
            if (conversation == null) return error(404, "No such conversation");
            conversation.getAsJsonArray("members").remove(r.user.get("id"));
            return ok(new JsonObject());
        });
        s.route("POST chat/conversations/report", r -> {
            JsonObject report = r.body.getAsJsonObject().deepCopy();
            report.add("reportedBy", r.user.get("id"));
            s.array("chatReports").add(report);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Thanks, the conversation is reported");
            return ok(answer);
        });
        registerChatList(s);
    }

    /** What the chat socket does with the events the app sends: messages, typing, statuses. */
    static void socket(StandInServer s) {
        s.socket.onEvent((userId, event, data, ack) -> {
            JsonObject conversation = conversation(s, data.get("conversationId").getAsString());
            if (conversation == null || !isMember(conversation, userId)) return;
            if (event.equals("message")) {
                JsonArray messages = s.array("chatMessages");
                JsonObject message = new JsonObject();
                message.addProperty("messageId", "m" + (messages.size() + 1));
                message.add("conversationId", conversation.get("conversationId"));
                message.addProperty("userId", userId);
                message.addProperty("name", s.user(userId).get("name").getAsString());
                message.add("message", data.get("message"));
                message.add("messageType", data.get("messageType"));
                if (data.has("attachmentUrl")) message.add("attachmentUrl", data.get("attachmentUrl"));
                message.addProperty("createdAt", java.time.Instant.now().toString());
                message.addProperty("status", 1);
                messages.add(message);
                conversation.add("lastMessage", message);
                JsonObject added = new JsonObject();
                added.addProperty("type", "add");
                added.add("conversationId", conversation.get("conversationId"));
                added.add("message", message);
                added.add("messageIdentifierKey", data.get("messageIdentifierKey"));
                for (var member : conversation.getAsJsonArray("members")) {
                    int id = member.getAsInt();
                    if (id != userId) {
                        JsonObject unread = conversation.getAsJsonObject("unread");
                        unread.addProperty(String.valueOf(id), unread.has(String.valueOf(id)) ? unread.get(String.valueOf(id)).getAsInt() + 1 : 1);
                    }
                    s.socket.send(id, "message", added, id == userId ? ack : null);
                }
            } else if (event.equals("status")) {
                for (var e : s.array("chatMessages")) {
                    JsonObject message = e.getAsJsonObject();
                    if (message.get("messageId").getAsString().equals(data.get("messageId").getAsString())) {
                        message.addProperty("status", data.get("status").getAsString().equals("seen") ? 3 : 2);
                    }
                }
                if (data.get("status").getAsString().equals("seen")) conversation.getAsJsonObject("unread").addProperty(String.valueOf(userId), 0);
                JsonObject status = data.deepCopy();
                status.add("type", data.get("status"));
                relay(s, conversation, userId, "message", status);
            } else if (event.equals("typing")) {
                JsonObject typing = data.deepCopy();
                typing.addProperty("userId", userId);
                relay(s, conversation, userId, "typing", typing);
            }
        });
    }

    /**
     * A conversation as the member userId sees it (the app's Conversation): a 1:1 takes the other
     * member's name and picture; the unread count, rights and last message are the member's.
     */
    static JsonObject view(StandInServer s, JsonObject conversation, int userId) {
        JsonObject v = new JsonObject();
        v.add("conversationId", conversation.get("conversationId"));
        int type = conversation.get("type").getAsInt();
        v.addProperty("conversationType", type);
        v.addProperty("conversationSource", conversation.has("source") ? conversation.get("source").getAsInt() : 2);
        JsonObject other = null;
        for (var member : conversation.getAsJsonArray("members")) {
            if (member.getAsInt() != userId) {
                other = s.user(member.getAsInt());
                break;
            }
        }
        if (type == 1 && other != null) {
            v.add("conversationName", other.get("name"));
            if (other.has("imageUrl")) v.add("conversationImage", other.get("imageUrl"));
            v.addProperty("isOnline", s.socket.isConnected(other.get("id").getAsInt()) ? 1 : 0);
        } else {
            v.add("conversationName", conversation.get("name"));
        }
        JsonObject unread = conversation.getAsJsonObject("unread");
        v.addProperty("unreadMessageCount", unread.has(String.valueOf(userId)) ? unread.get(String.valueOf(userId)).getAsInt() : 0);
        v.addProperty("turnOffReplyStatus", conversation.has("replyOff") ? conversation.get("replyOff").getAsInt() : 0);
        boolean admin = conversation.has("admin") ? conversation.get("admin").getAsInt() == userId
                : s.user(userId).get("type").getAsInt() == StandInServer.TUTOR;
        JsonObject permissions = new JsonObject();
        permissions.addProperty("isAdmin", admin ? 1 : 0);
        permissions.addProperty("canReply", 1);
        permissions.addProperty("canMute", 1);
        permissions.addProperty("isMute", conversation.has("muted") && conversation.getAsJsonArray("muted").contains(new com.google.gson.JsonPrimitive(userId)) ? 1 : 0);
        permissions.addProperty("canClearChat", 1);
        permissions.addProperty("canTurnOffReply", admin ? 1 : 0);
        permissions.addProperty("canDeleteChat", admin ? 1 : 0);
        permissions.addProperty("canPinChat", admin ? 1 : 0);
        permissions.addProperty("canLeave", type == 2 && !admin ? 1 : 0);
        permissions.addProperty("canDeleteMessage", admin ? 1 : -1);
        permissions.addProperty("canAddMembers", admin ? 1 : 0);
        permissions.addProperty("canDeleteMembers", admin ? 1 : 0);
        v.add("permissions", permissions);
        JsonObject last = null;
        for (var e : s.array("chatMessages")) {
            if (e.getAsJsonObject().get("conversationId").equals(conversation.get("conversationId"))) last = e.getAsJsonObject();
        }
        if (last != null) {
            JsonObject details = new JsonObject();
            details.add("lastMessageId", last.get("messageId"));
            details.add("lastMessage", last.get("message"));
            details.add("lastMessageCreatedBy", last.get("userId"));
            v.add("lastMessageDetails", details);
        }
        return v;
    }

    // ---- chat window ----
    /** Messages a page holds; older ones come with the cursor. */
    static final int PAGE = 20;

    private static JsonObject oneToOne(StandInServer s, int a, int b) {
        for (var e : s.array("chatConversations")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("type").getAsInt() == 1 && isMember(c, a) && isMember(c, b)) return c;
        }
        return null;
    }

    /** A message stored in a conversation and sent to its members, as the socket does for one sent there. */
    private static void store(StandInServer s, JsonObject conversation, int userId, JsonObject message) {
        JsonArray messages = s.array("chatMessages");
        message.addProperty("messageId", "m" + (messages.size() + 1));
        message.add("conversationId", conversation.get("conversationId"));
        message.addProperty("userId", userId);
        message.addProperty("name", s.user(userId).get("name").getAsString());
        message.addProperty("createdAt", java.time.Instant.now().toString());
        message.addProperty("status", 1);
        messages.add(message);
        JsonObject unread = conversation.getAsJsonObject("unread");
        for (var member : conversation.getAsJsonArray("members")) {
            String id = member.getAsString();
            if (member.getAsInt() != userId) unread.addProperty(id, unread.has(id) ? unread.get(id).getAsInt() + 1 : 1);
        }
    }

    /** A message the member cleared from their view (clearing keeps it for the others). */
    private static boolean hidden(JsonObject conversation, int userId, JsonObject message) {
        if (!conversation.has("clearedAt") || !conversation.getAsJsonObject("clearedAt").has(String.valueOf(userId))) return false;
        int upTo = conversation.getAsJsonObject("clearedAt").get(String.valueOf(userId)).getAsInt();
        return Integer.parseInt(message.get("messageId").getAsString().substring(1)) <= upTo;
    }

    private static void relay(StandInServer s, JsonObject conversation, int from, String event, JsonObject data) {
        for (var member : conversation.getAsJsonArray("members")) {
            if (member.getAsInt() != from) s.socket.send(member.getAsInt(), event, data, null);
        }
    }

    private static boolean isMember(JsonObject conversation, int userId) {
        for (var member : conversation.getAsJsonArray("members")) if (member.getAsInt() == userId) return true;
        return false;
    }

    private static JsonObject conversation(StandInServer s, String id) {
        for (var e : s.array("chatConversations")) {
            if (e.getAsJsonObject().get("conversationId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject file(StandInServer s, String path) {
        String key = path.substring(path.lastIndexOf('/') + 1);
        for (var e : s.array("chatFiles")) {
            if (e.getAsJsonObject().get("key").getAsString().equals(key)) return e.getAsJsonObject();
        }
        return null;
    }

    // chat list
    private static final String[] USER_TYPES = {"", "Students", "Parents", "Tutors"};

    /** The recipient picker's filters and users, groups made from it, and participants added to one. */
    static void registerChatList(StandInServer s) {
        s.route("GET chat/recipient-filters", r -> {
            String search = r.query.getOrDefault("search", "").toLowerCase();
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            JsonArray types = new JsonArray();
            for (int id = 1; id <= 3; id++) types.add(option(id, USER_TYPES[id]));
            JsonArray batches = new JsonArray();
            for (var e : s.array("batches")) {
                JsonObject batch = e.getAsJsonObject();
                if (batch.has("isArchived") && batch.get("isArchived").getAsInt() == 1) continue;
                if (!batch.get("name").getAsString().toLowerCase().contains(search)) continue;
                batches.add(option(batch.get("id").getAsInt(), batch.get("name").getAsString()));
            }
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(batches.size(), skip + FILTER_PAGE); i++) page.add(batches.get(i));
            JsonObject data = new JsonObject();
            data.add("userType", object("userTypeList", types));
            JsonObject batchData = object("batchesList", page);
            batchData.addProperty("hasMore", skip + FILTER_PAGE < batches.size());
            data.add("batchData", batchData);
            data.add("courseData", object("coursesList", new JsonArray()));
            return ok(data(data));
        });
        s.route("GET chat/recipients", r -> {
            int me = r.user.get("id").getAsInt();
            String search = r.query.getOrDefault("search", "").toLowerCase();
            java.util.Set<String> types = ids(r.query.get("userTypes"));
            java.util.Set<String> batchIds = ids(r.query.get("batchIds"));
            JsonObject conversation = r.query.containsKey("conversationId") ? conversation(s, r.query.get("conversationId")) : null;
            java.util.Set<String> batchStudents = new java.util.HashSet<>();
            for (var e : s.array("batches")) {
                JsonObject batch = e.getAsJsonObject();
                if (!batchIds.contains(batch.get("id").getAsString())) continue;
                for (var student : batch.getAsJsonArray("students")) batchStudents.add(student.getAsJsonObject().get("studentId").getAsString());
            }
            JsonArray users = new JsonArray();
            for (var e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                int id = user.get("id").getAsInt();
                int type = user.get("type").getAsInt();
                if (id == me || type < 1 || type > 3) continue;
                if (!types.isEmpty() && !types.contains(String.valueOf(type))) continue;
                if (!batchIds.isEmpty() && !(user.has("studentID") && batchStudents.contains(user.get("studentID").getAsString()))) continue;
                String name = user.get("name").getAsString();
                if (!name.toLowerCase().contains(search) && !user.get("mobile").getAsString().contains(search)) continue;
                JsonObject chatUser = new JsonObject();
                chatUser.addProperty("id", id);
                chatUser.addProperty("name", name);
                chatUser.addProperty("userType", type);
                chatUser.addProperty("subName", USER_TYPES[type].substring(0, USER_TYPES[type].length() - 1));
                if (user.has("imageUrl")) chatUser.add("imageUrl", user.get("imageUrl"));
                chatUser.addProperty("isAdded", conversation != null && isMember(conversation, id));
                for (var c : s.array("chatConversations")) {
                    JsonObject one = c.getAsJsonObject();
                    if (one.get("type").getAsInt() == 1 && isMember(one, me) && isMember(one, id)) chatUser.add("conversationId", one.get("conversationId"));
                }
                users.add(chatUser);
            }
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(users.size(), skip + limit); i++) page.add(users.get(i));
            JsonObject data = object("users", page);
            data.addProperty("totalCount", users.size());
            data.addProperty("maxRecipientAllowed", -1);
            return ok(data(data));
        });
        s.route("GET chat/conversations", r -> {
            int me = r.user.get("id").getAsInt();
            String category = r.query.getOrDefault("category", "all");
            String search = r.query.getOrDefault("search", "").toLowerCase();
            boolean studyGroups = "2".equals(r.query.get("type"));
            java.util.List<JsonObject> views = new java.util.ArrayList<>();
            for (var e : s.array("chatConversations")) {
                JsonObject conversation = e.getAsJsonObject();
                if (!isMember(conversation, me)) continue;
                if (r.query.containsKey("conversationId") && !conversation.get("conversationId").getAsString().equals(r.query.get("conversationId"))) continue;
                int type = conversation.get("type").getAsInt();
                int source = conversation.has("source") ? conversation.get("source").getAsInt() : 2;
                if (studyGroups != (source == 8)) continue;
                if (category.equals("groups") && type != 2) continue;
                if (category.equals("tutors") && !(type == 1 && withTutor(s, conversation, me))) continue;
                JsonObject view = view(s, conversation, me);
                if (!view.get("conversationName").getAsString().toLowerCase().contains(search)) continue;
                views.add(view);
            }
            // newest message first; conversations without messages after them
            views.sort(java.util.Comparator.comparing((JsonObject v) -> lastMessageTime(s, v.get("conversationId").getAsString())).reversed());
            int skip = Integer.parseInt(r.query.getOrDefault("skip", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            JsonArray page = new JsonArray();
            for (int i = skip; i < Math.min(views.size(), skip + limit); i++) page.add(views.get(i));
            JsonObject data = object("conversationList", page);
            data.addProperty("title", category.equals("groups") ? "Groups" : category.equals("tutors") ? "Tutors" : "Messages");
            if (category.equals("all") && s.user(me).get("type").getAsInt() == StandInServer.TUTOR) {
                JsonArray options = new JsonArray();
                options.add(sheetOption("Start a conversation", "start_a_conversation"));
                options.add(sheetOption("Create a group", "start_group_chat"));
                options.add(sheetOption("Send a broadcast", "broadcast"));
                data.add("bottomSheetOptions", options);
            }
            return ok(data(data));
        });
        s.route("GET chat/tutors", r -> {
            JsonArray tutors = new JsonArray();
            for (var e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("type").getAsInt() != StandInServer.TUTOR) continue;
                JsonObject tutor = new JsonObject();
                tutor.addProperty("id", user.get("id").getAsString());
                tutor.addProperty("tutorId", user.get("tutorID").getAsString());
                tutor.add("name", user.get("name"));
                if (user.has("imageUrl")) tutor.add("imageUrl", user.get("imageUrl"));
                tutors.add(tutor);
            }
            return ok(data(tutors));
        });
        s.route("POST chat/groups", r -> {
            JsonObject body = r.body.getAsJsonObject();
            String name = body.has("name") ? body.get("name").getAsString().trim() : "";
            if (name.isEmpty()) return error(400, "Enter a name for the group");
            JsonArray members = new JsonArray();
            members.add(r.user.get("id"));
            for (var id : body.getAsJsonArray("userIds")) if (!members.contains(id)) members.add(id);
            if (members.size() < 3) return error(400, "A group needs at least 3 participants");
            JsonObject group = new JsonObject();
            group.addProperty("conversationId", String.valueOf(nextId(s)));
            group.addProperty("type", 2);
            group.addProperty("name", name);
            group.add("members", members);
            JsonObject unread = new JsonObject();
            for (var id : members) unread.addProperty(id.getAsString(), 0);
            group.add("unread", unread);
            s.array("chatConversations").add(group);
            return ok(data(object("conversationId", group.get("conversationId"))));
        });
        s.route("POST chat/conversations/{}/participants", r -> {
            JsonObject conversation = conversation(s, r.path.split("/")[2]);
            if (conversation == null || !isMember(conversation, r.user.get("id").getAsInt())) return error(404, "No such conversation");
            JsonObject unread = conversation.getAsJsonObject("unread");
            for (var id : r.body.getAsJsonObject().getAsJsonArray("userIds")) {
                if (!conversation.getAsJsonArray("members").contains(id)) conversation.getAsJsonArray("members").add(id);
                if (!unread.has(id.getAsString())) unread.addProperty(id.getAsString(), 0);
            }
            return ok(new JsonObject());
        });
    }

    private static final int FILTER_PAGE = 20;

    private static boolean withTutor(StandInServer s, JsonObject conversation, int me) {
        for (var member : conversation.getAsJsonArray("members")) {
            if (member.getAsInt() != me && s.user(member.getAsInt()).get("type").getAsInt() == StandInServer.TUTOR) return true;
        }
        return false;
    }

    private static String lastMessageTime(StandInServer s, String conversationId) {
        String last = "";
        for (var e : s.array("chatMessages")) {
            JsonObject message = e.getAsJsonObject();
            if (message.get("conversationId").getAsString().equals(conversationId)) last = message.get("createdAt").getAsString();
        }
        return last;
    }

    /** An option of the chat list's create sheet: it opens the recipient picker in one mode. */
    private static JsonObject sheetOption(String text, String mode) {
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", "SCREEN_SELECT_RECIPIENT");
        deeplink.addProperty("paramOne", mode);
        JsonObject option = object("deeplink", deeplink);
        option.addProperty("text", text);
        return option;
    }

    /** New conversations take ids from 50 up. */
    private static int nextId(StandInServer s) {
        int next = 50;
        for (var e : s.array("chatConversations")) next = Math.max(next, Integer.parseInt(e.getAsJsonObject().get("conversationId").getAsString()) + 1);
        return next;
    }

    private static JsonObject option(int id, String name) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("name", name);
        return option;
    }

    private static JsonObject object(String key, com.google.gson.JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static java.util.Set<String> ids(String list) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (list != null) for (String id : list.split(",")) if (!id.isBlank()) ids.add(id.trim());
        return ids;
    }
}
