// Stand-in for the app's server: a purchased course's batch detail and its orders, the user's
// shipping addresses, and a course's faculties with their rights, as the store's batch screens use them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesOnlineBatch {
    private static final int PAGE_SIZE = 20;

    private RoutesOnlineBatch() {
    }

    static void register(StandInServer s) {
        addresses(s);
        faculties(s);
        courses(s);
    }

    /** The signed-in user's addresses; one marked default (isDefault 1) clears the others' mark. */
    private static void addresses(StandInServer s) {
        s.route("GET addresses", r -> {
            JsonArray mine = new JsonArray();
            for (JsonElement e : s.array("obatchAddresses")) {
                if (ownedBy(e.getAsJsonObject(), r.user)) mine.add(e);
            }
            return ok(data(mine));
        });
        s.route("POST addresses", r -> {
            JsonObject body = r.body.getAsJsonObject();
            String missing = missingField(body);
            if (missing != null) return error(400, "Please fill " + missing);
            JsonObject address = body.deepCopy();
            address.addProperty("id", nextId(s.array("obatchAddresses")));
            address.add("userId", r.user.get("id"));
            s.array("obatchAddresses").add(address);
            keepOneDefault(s, address, r.user);
            return ok(saved("Address added", address));
        });
        s.route("PUT addresses/{}", r -> {
            JsonObject address = find(s.array("obatchAddresses"), r.path.split("/")[1]);
            if (address == null || !ownedBy(address, r.user)) return error(404, "No such address");
            JsonObject body = r.body.getAsJsonObject();
            for (String key : body.keySet()) address.add(key, body.get(key));
            keepOneDefault(s, address, r.user);
            return ok(saved("Address updated", address));
        });
        s.route("DELETE addresses/{}", r -> {
            JsonObject address = find(s.array("obatchAddresses"), r.path.split("/")[1]);
            if (address == null || !ownedBy(address, r.user)) return error(404, "No such address");
            s.array("obatchAddresses").remove(address);
            return ok(Routes.message("Address deleted"));
        });
    }

    /** A course's faculties (paged, searched by name), the tutors suggested, and changes by its owner. */
    private static void faculties(StandInServer s) {
        s.route("GET courses/{}/faculties", r -> {
            int courseId = Integer.parseInt(r.path.split("/")[1]);
            if (course(s, courseId) == null) return error(404, "No such course");
            String search = r.query.get("search");
            int page = r.query.containsKey("page") ? Integer.parseInt(r.query.get("page")) : 1;
            JsonArray all = new JsonArray();
            JsonArray names = new JsonArray();
            for (JsonElement e : s.array("obatchFaculties")) {
                JsonObject faculty = e.getAsJsonObject();
                if (faculty.get("courseId").getAsInt() != courseId) continue;
                names.add(faculty.get("mobile"));
                if (search != null && !faculty.get("name").getAsString().toLowerCase().contains(search.toLowerCase())) continue;
                all.add(faculty);
            }
            JsonArray pageRows = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) pageRows.add(all.get(i));
            JsonArray recommended = new JsonArray();
            for (JsonElement e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (!user.has("tutorID") || names.contains(user.get("mobile"))) continue;
                JsonObject tutor = new JsonObject();
                tutor.add("name", user.get("name"));
                tutor.add("mobile", user.get("mobile"));
                tutor.add("email", user.get("email"));
                recommended.add(tutor);
            }
            JsonObject faculties = new JsonObject();
            faculties.addProperty("text", "Faculties of this course");
            faculties.add("list", pageRows);
            JsonObject answer = new JsonObject();
            answer.add("faculties", faculties);
            answer.add("facultyPermission", s.state.get("obatchFacultyPermission"));
            answer.add("recommendedFaculties", recommended);
            return ok(data(answer));
        });
        s.route("POST courses/{}/faculties", r -> {
            JsonObject course = course(s, Integer.parseInt(r.path.split("/")[1]));
            if (course == null) return error(404, "No such course");
            if (!isOwner(course, r.user)) return error(403, "Only the course's owner can change its faculties");
            for (JsonElement e : r.body.getAsJsonObject().getAsJsonArray("contacts")) {
                JsonObject contact = e.getAsJsonObject();
                JsonObject faculty = new JsonObject();
                faculty.addProperty("id", nextId(s.array("obatchFaculties")));
                faculty.add("courseId", course.get("id"));
                faculty.add("name", contact.get("name"));
                faculty.add("mobile", contact.get("mobile"));
                faculty.addProperty("image", "");
                s.array("obatchFaculties").add(faculty);
            }
            return ok(Routes.message("Faculty added"));
        });
        // status 0 removes the faculty from the course
        s.route("PUT courses/{}/faculties", r -> {
            JsonObject course = course(s, Integer.parseInt(r.path.split("/")[1]));
            if (course == null) return error(404, "No such course");
            if (!isOwner(course, r.user)) return error(403, "Only the course's owner can change its faculties");
            for (JsonElement e : r.body.getAsJsonObject().getAsJsonArray("faculties")) {
                JsonObject change = e.getAsJsonObject();
                JsonObject faculty = find(s.array("obatchFaculties"), change.get("id").getAsString());
                if (faculty == null) return error(404, "No such faculty");
                if (change.get("status").getAsInt() == 0) s.array("obatchFaculties").remove(faculty);
            }
            return ok(Routes.message("Faculty removed"));
        });
    }

    /** A purchased course's batch detail, an order for it and the order's payment check. */
    private static void courses(StandInServer s) {
        s.route("GET courses/{}/batch-detail", r -> {
            JsonObject course = course(s, Integer.parseInt(r.path.split("/")[1]));
            if (course == null) return error(404, "No such course");
            return ok(data(course));
        });
        s.route("POST courses/{}/orders", r -> {
            JsonObject course = course(s, Integer.parseInt(r.path.split("/")[1]));
            if (course == null) return error(404, "No such course");
            JsonObject order = r.body.getAsJsonObject().deepCopy();
            order.addProperty("orderId", "order_obatch_" + (s.array("obatchOrders").size() + 1));
            order.addProperty("orderType", 1);
            order.add("courseId", course.get("id"));
            order.add("userId", r.user.get("id"));
            order.addProperty("status", "created");
            s.array("obatchOrders").add(order);
            return ok(data(order));
        });
        s.route("POST courses/{}/orders/{}/verify", r -> {
            String orderId = r.path.split("/")[3];
            for (JsonElement e : s.array("obatchOrders")) {
                JsonObject order = e.getAsJsonObject();
                if (!order.get("orderId").getAsString().equals(orderId)) continue;
                JsonObject body = r.body.getAsJsonObject();
                if (!body.has("paymentId") || body.get("paymentId").isJsonNull()) {
                    order.addProperty("status", "failed");
                    return error(402, "The payment was not completed");
                }
                order.addProperty("status", "paid");
                return ok(Routes.message("Course purchased"));
            }
            return error(404, "No such order");
        });
    }

    private static String missingField(JsonObject address) {
        for (String key : new String[]{"address1", "address2", "city", "state", "mobile"}) {
            if (!address.has(key) || address.get(key).isJsonNull() || address.get(key).getAsString().isEmpty()) return key;
        }
        return null;
    }

    private static void keepOneDefault(StandInServer s, JsonObject address, JsonObject user) {
        if (!address.has("isDefault") || address.get("isDefault").getAsInt() != 1) return;
        for (JsonElement e : s.array("obatchAddresses")) {
            JsonObject other = e.getAsJsonObject();
            if (other != address && ownedBy(other, user)) other.addProperty("isDefault", 0);
        }
    }

    private static JsonObject saved(String message, JsonObject address) {
        JsonObject answer = Routes.message(message);
        answer.add("address", address);
        return answer;
    }

    private static boolean ownedBy(JsonObject item, JsonObject user) {
        return item.get("userId").getAsInt() == user.get("id").getAsInt();
    }

    private static boolean isOwner(JsonObject course, JsonObject user) {
        return course.get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    private static JsonObject course(StandInServer s, int id) {
        return find(s.array("obatchCourses"), String.valueOf(id));
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static int nextId(JsonArray items) {
        int max = 549;
        for (JsonElement e : items) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }
}
