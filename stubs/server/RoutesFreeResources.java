// Stand-in for the app's server: the organisation's free resources (videos, study-material folders,
// tests and test folders) with their tags, as the free resources hub and its screens read and change them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesFreeResources {
    private RoutesFreeResources() {
    }

    static void register(StandInServer s) {
        // one list per type: videos, folders, tests, test-folders, or the tags; "tags" narrows a
        // list to items holding one of the ids "1,2", "folderId" to one folder's items
        s.route("GET free-resources/{}", r -> {
            String type = r.path.split("/")[1];
            if (type.equals("tags")) return ok(data(s.array("freeTags")));
            JsonArray items = s.array(stateKey(type));
            String tags = r.query.get("tags");
            String folderId = r.query.get("folderId");
            JsonArray listed = new JsonArray();
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                if (tags != null && !hasTag(item, tags)) continue;
                if (folderId != null && (!item.has("folderId") || !item.get("folderId").getAsString().equals(folderId))) continue;
                JsonObject line = item.deepCopy();
                if (!line.has("title")) line.add("title", item.get("name"));
                listed.add(line);
            }
            return ok(data(listed));
        });
        s.route("GET free-resources/videos/{}/status", r -> {
            JsonObject video = find(s.array("freeVideos"), r.path.split("/")[2]);
            if (video == null) return error(404, "No such video");
            JsonObject status = new JsonObject();
            status.addProperty("videoStatus", video.get("videoStatus").getAsInt());
            JsonObject answer = new JsonObject();
            answer.add("youtubeKey", video.get("youtubeKey"));
            answer.add("resourceStatusData", status);
            answer.add("message", video.get("message"));
            return ok(answer);
        });
        s.route("POST free-resources/folders", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can add folders");
            JsonObject folder = r.body.getAsJsonObject().deepCopy();
            folder.addProperty("id", nextId(s.array("freeFolders")));
            if (!folder.has("tags")) folder.add("tags", new JsonArray());
            folder.add("attachments", new JsonArray());
            s.array("freeFolders").add(folder);
            return ok(Routes.message("Folder created"));
        });
        s.route("PUT free-resources/folders/{}", r -> {
            JsonObject folder = find(s.array("freeFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            for (String key : r.body.getAsJsonObject().keySet()) folder.add(key, r.body.getAsJsonObject().get(key));
            return ok(Routes.message("Folder updated"));
        });
        s.route("POST free-resources/test-folders", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can add folders");
            JsonObject folder = r.body.getAsJsonObject().deepCopy();
            folder.addProperty("id", String.valueOf(nextId(s.array("freeTestFolders"))));
            s.array("freeTestFolders").add(folder);
            return ok(Routes.message("Folder created"));
        });
        s.route("PUT free-resources/test-folders/{}", r -> {
            JsonObject folder = find(s.array("freeTestFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            for (String key : r.body.getAsJsonObject().keySet()) folder.add(key, r.body.getAsJsonObject().get(key));
            return ok(Routes.message("Folder updated"));
        });
        // a test imported into a free test folder, with its schedule and attempt limit (-1 unlimited)
        s.route("POST free-resources/tests", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can import tests");
            JsonObject test = r.body.getAsJsonObject().deepCopy();
            test.addProperty("id", nextId(s.array("freeTests")));
            test.add("title", test.get("name"));
            s.array("freeTests").add(test);
            return ok(Routes.message("Test imported"));
        });
        s.route("PUT free-resources/tests/{}", r -> {
            JsonObject test = find(s.array("freeTests"), r.path.split("/")[2]);
            if (test == null) return error(404, "No such test");
            for (String key : r.body.getAsJsonObject().keySet()) test.add(key, r.body.getAsJsonObject().get(key));
            return ok(Routes.message("Test updated"));
        });
        folderDetail(s);
    }

    // ---- folder detail ----
    /** A folder's files: read, a file PUT to its upload url, attached, removed; the folder deleted. */
    private static void folderDetail(StandInServer s) {
        s.route("GET free-resources/folders/{}", r -> {
            JsonObject folder = find(s.array("freeFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            JsonObject detail = folder.deepCopy();
            for (JsonElement e : detail.getAsJsonArray("attachments")) {
                JsonObject attachment = e.getAsJsonObject();
                attachment.add("fileName", attachment.get("name"));
            }
            return ok(data(detail));
        });
        s.route("PUT !free-resources/folders/{}/files/{}", r -> {
            if (find(s.array("freeFolders"), r.path.split("/")[2]) == null) return error(404, "No such folder");
            JsonObject file = new JsonObject();
            file.addProperty("path", r.path);
            file.addProperty("data", java.util.Base64.getEncoder().encodeToString(r.raw));
            s.array("freeFolderFiles").add(file);
            return ok(new JsonObject());
        });
        s.route("GET !free-resources/folders/{}/files/{}", r -> {
            for (JsonElement e : s.array("freeFolderFiles")) {
                JsonObject file = e.getAsJsonObject();
                if (file.get("path").getAsString().equals(r.path)) {
                    return StandInServer.Reply.file(java.util.Base64.getDecoder().decode(file.get("data").getAsString()),
                            "application/octet-stream");
                }
            }
            return error(404, "No such file");
        });
        s.route("POST free-resources/folders/{}/attachments", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can change folders");
            JsonObject folder = find(s.array("freeFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            JsonObject body = r.body.getAsJsonObject();
            String url = body.get("url").getAsString();
            boolean uploaded = false;
            for (JsonElement e : s.array("freeFolderFiles")) {
                uploaded |= url.endsWith("/" + e.getAsJsonObject().get("path").getAsString());
            }
            if (!uploaded) return error(400, "The file was not uploaded");
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", nextId(folder.getAsJsonArray("attachments")));
            attachment.add("name", body.get("fileName"));
            attachment.addProperty("url", url);
            attachment.add("format", body.get("format"));
            folder.getAsJsonArray("attachments").add(attachment);
            return ok(Routes.message("Attachment added"));
        });
        s.route("DELETE free-resources/folders/{}/attachments/{}", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can change folders");
            JsonObject folder = find(s.array("freeFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            JsonObject attachment = find(folder.getAsJsonArray("attachments"), r.path.split("/")[4]);
            if (attachment == null) return error(404, "No such attachment");
            folder.getAsJsonArray("attachments").remove(attachment);
            return ok(Routes.message("Attachment removed"));
        });
        s.route("DELETE free-resources/folders/{}", r -> {
            if (!r.user.has("tutorID")) return error(403, "Only a tutor can delete folders");
            JsonObject folder = find(s.array("freeFolders"), r.path.split("/")[2]);
            if (folder == null) return error(404, "No such folder");
            s.array("freeFolders").remove(folder);
            return ok(Routes.message("Folder deleted"));
        });
    }

    private static String stateKey(String type) {
        switch (type) {
            case "videos": return "freeVideos";
            case "folders": return "freeFolders";
            case "tests": return "freeTests";
            case "test-folders": return "freeTestFolders";
            default: throw new IllegalArgumentException("no list " + type);
        }
    }

    private static boolean hasTag(JsonObject item, String tags) {
        if (!item.has("tags")) return false;
        for (String id : tags.split(",")) {
            for (JsonElement tag : item.getAsJsonArray("tags")) if (tag.getAsString().equals(id)) return true;
        }
        return false;
    }

    static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static int nextId(JsonArray items) {
        int max = 29;
        for (JsonElement e : items) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }
}
