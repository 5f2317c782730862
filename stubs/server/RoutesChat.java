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
                : s.user(userId).get("type").getAsInt() == 1;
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
}
