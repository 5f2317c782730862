// Stand-in for the app's server: the organisation's coupons (codes unique, limits, status,
// the students and courses they are for, how often they were used), the store courses and
// students a coupon can be given to, and their filters.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

public final class RoutesCoupons {
    /** When set, a coupon's students are answered only once it opens, as over a slow network. */
    public static volatile java.util.concurrent.CountDownLatch studentsGate;

    private RoutesCoupons() {
    }

    static void register(StandInServer s) {
        s.route("GET coupons", r -> {
            JsonArray list = new JsonArray();
            JsonArray all = s.array("coupons");
            for (int i = all.size() - 1; i >= 0; i--) list.add(listed(s, all.get(i).getAsJsonObject(), r.user));
            return ok(data(list));
        });
        // one segment: the lists a coupon is made from, or one coupon by its code
        s.route("GET coupons/{}", r -> {
            String part = r.path.split("/")[1];
            switch (part) {
                case "check": {
                    JsonObject taken = coupon(s, r.query.getOrDefault("code", ""));
                    return ok(answer(taken == null ? null : listed(s, taken, r.user)));
                }
                case "courses": return ok(courses(s, r));
                case "eligible-students": return ok(eligibleStudents(s, r));
                case "filters": return ok(data(filters(s, Integer.parseInt(r.query.getOrDefault("type", "1")))));
                default: {
                    JsonObject coupon = coupon(s, part);
                    return coupon == null ? error(404, "Coupon not found") : ok(answer(listed(s, coupon, r.user)));
                }
            }
        });
        s.route("POST coupons", r -> {
            JsonObject body = r.body.getAsJsonObject();
            String code = text(body, "code");
            if (code.length() < 5 || !code.matches("[A-Za-z0-9]+")) return error(400, "Coupon code atleast 5 char");
            if (coupon(s, code) != null) return error(409, "Coupon code not available");
            JsonObject coupon = body.deepCopy();
            coupon.addProperty("code", code.toUpperCase());
            coupon.addProperty("ownerId", r.user.get("id").getAsInt());
            coupon.addProperty("redeemed", 0);
            if (!coupon.has("active")) coupon.addProperty("active", true);
            coupon.add("students", selectedStudents(s, new JsonArray(), body.get("appliedFiltersUsers")));
            coupon.add("courses", selectedCourses(body.get("appliedFiltersCourses")));
            history(coupon, "Created by " + r.user.get("name").getAsString());
            s.array("coupons").add(coupon);
            return ok(answer(listed(s, coupon, r.user)));
        });
        s.route("PUT coupons/{}", r -> {
            JsonObject coupon = coupon(s, r.path.split("/")[1]);
            if (coupon == null) return error(404, "Coupon not found");
            if (!owns(coupon, r.user)) return error(403, "Coupon created by other tutor");
            JsonObject body = r.body.getAsJsonObject();
            for (String key : body.keySet()) {
                if (key.equals("code") || key.equals("couponType")) continue;
                if (key.equals("appliedFiltersUsers") || key.equals("appliedFiltersCourses")) continue;
                coupon.add(key, body.get(key));
            }
            if (body.has("appliedFiltersUsers") && !body.get("appliedFiltersUsers").isJsonNull())
                coupon.add("students", selectedStudents(s, coupon.getAsJsonArray("students"), body.get("appliedFiltersUsers")));
            if (body.has("appliedFiltersCourses") && !body.get("appliedFiltersCourses").isJsonNull())
                coupon.add("courses", selectedCourses(body.get("appliedFiltersCourses")));
            history(coupon, "Edited by " + r.user.get("name").getAsString());
            return ok(answer(listed(s, coupon, r.user)));
        });
        s.route("PATCH coupons/{}", r -> {
            JsonObject coupon = coupon(s, r.path.split("/")[1]);
            if (coupon == null) return error(404, "Coupon not found");
            if (!owns(coupon, r.user)) return error(403, "Coupon created by other tutor");
            JsonObject body = r.body.getAsJsonObject();
            for (String key : new String[]{"active", "minimumCartValueAllowed", "totalLimit", "userLimit"}) {
                if (!body.has(key)) continue;
                coupon.add(key, body.get(key));
                history(coupon, key.equals("active") ? (body.get(key).getAsBoolean() ? "Made active" : "Made inactive")
                        : "Changed " + key + " to " + body.get(key).getAsString());
            }
            return ok(result(false));
        });
        s.route("DELETE coupons/{}", r -> {
            JsonObject coupon = coupon(s, r.path.split("/")[1]);
            if (coupon == null) return error(404, "Coupon not found");
            if (!owns(coupon, r.user)) return error(403, "Coupon created by other tutor");
            if (status(coupon).equals("ACTIVE")) return error(400, "Cannot delete coupon");
            s.array("coupons").remove(coupon);
            return ok(result(true));
        });
        s.route("PUT coupons/{}/selection", r -> {
            JsonObject coupon = coupon(s, r.path.split("/")[1]);
            if (coupon == null) return error(404, "Coupon not found");
            if (!owns(coupon, r.user)) return error(403, "Coupon created by other tutor");
            JsonObject body = r.body.getAsJsonObject();
            if (body.has("appliedFiltersUsers"))
                coupon.add("students", selectedStudents(s, coupon.getAsJsonArray("students"), body.get("appliedFiltersUsers")));
            if (body.has("appliedFiltersCourses")) coupon.add("courses", selectedCourses(body.get("appliedFiltersCourses")));
            return ok(answer(listed(s, coupon, r.user)));
        });
        // two segments: a coupon's details, students, history, usages or courses
        s.route("GET coupons/{}/{}", r -> {
            String[] parts = r.path.split("/");
            JsonObject coupon = coupon(s, parts[1]);
            if (coupon == null) return error(404, "Coupon not found");
            switch (parts[2]) {
                case "details": return ok(data(details(s, coupon)));
                case "students": {
                    java.util.concurrent.CountDownLatch gate = studentsGate;
                    if (gate != null) {
                        try {
                            gate.await(30, java.util.concurrent.TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return ok(couponStudents(s, coupon, r));
                }
                case "history": return ok(data(coupon.has("history") ? coupon.get("history") : new JsonArray()));
                case "usages": return ok(data(coupon.has("usages") ? coupon.get("usages") : new JsonArray()));
                case "courses": {
                    JsonArray names = new JsonArray();
                    for (JsonElement c : s.array("couponCourses")) {
                        if (forCourse(coupon, c.getAsJsonObject())) names.add(c.getAsJsonObject().get("name").getAsString());
                    }
                    return ok(data(names));
                }
                default: return error(404, "Not found");
            }
        });
    }

    /** The coupon holding a code, whatever its case. */
    private static JsonObject coupon(StandInServer s, String code) {
        for (JsonElement e : s.array("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private static boolean owns(JsonObject coupon, JsonObject user) {
        return coupon.get("ownerId").getAsInt() == user.get("id").getAsInt();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long number(JsonObject o, String key, long otherwise) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : otherwise;
    }

    private static void history(JsonObject coupon, String line) {
        if (!coupon.has("history")) coupon.add("history", new JsonArray());
        JsonArray history = coupon.getAsJsonArray("history");
        JsonArray newest = new JsonArray();
        newest.add(line);
        newest.addAll(history);
        coupon.add("history", newest);
    }

    /** ACTIVE, INACTIVE, COMING SOON, EXPIRED or EXHAUSTED, as the coupon stands now. */
    static String status(JsonObject coupon) {
        long now = System.currentTimeMillis();
        long start = Long.parseLong(text(coupon, "startDateTime").isEmpty() ? "0" : text(coupon, "startDateTime"));
        long end = Long.parseLong(text(coupon, "endDateTime").isEmpty() ? "-1" : text(coupon, "endDateTime"));
        long limit = number(coupon, "totalLimit", -1);
        if (coupon.has("active") && !coupon.get("active").getAsBoolean()) return "INACTIVE";
        if (end != -1 && end < now) return "EXPIRED";
        if (limit != -1 && number(coupon, "redeemed", 0) >= limit) return "EXHAUSTED";
        if (start > now + 60_000) return "COMING SOON";
        return "ACTIVE";
    }

    /** The coupon as the app reads it back, with whether this user may change it. */
    private static JsonObject listed(StandInServer s, JsonObject coupon, JsonObject user) {
        JsonObject c = coupon.deepCopy();
        for (String key : new String[]{"history", "usages", "students", "courses", "appliedFiltersUsers", "appliedFiltersCourses"}) c.remove(key);
        c.addProperty("isEditable", owns(coupon, user));
        c.addProperty("status", status(coupon));
        return c;
    }

    private static JsonObject answer(JsonObject coupon) {
        JsonObject response = new JsonObject();
        response.add("coupon", coupon);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return body;
    }

    private static JsonObject result(boolean deleted) {
        JsonObject result = new JsonObject();
        result.addProperty("result", true);
        result.addProperty("deleted", deleted);
        return data(result);
    }

    private static JsonObject label(String key, String text, String color, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, text);
        if (color != null) o.addProperty("color", color);
        o.addProperty("value", value);
        return o;
    }

    private static String whole(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String limit(JsonObject coupon, String key) {
        long value = number(coupon, key, -1);
        return value == -1 ? "No limit" : String.valueOf(value);
    }

    /** The details screen: labels, status badge, dates and six count rows in a fixed order. */
    private static JsonObject details(StandInServer s, JsonObject coupon) {
        JsonObject d = new JsonObject();
        boolean flat = "FLAT".equals(text(coupon, "discountType"));
        double amount = coupon.get("amount").getAsDouble();
        String currency = s.state.getAsJsonObject("org").has("currencySymbol")
                ? s.state.getAsJsonObject("org").get("currencySymbol").getAsString() : "\u20B9";
        d.addProperty("name", text(coupon, "name"));
        d.addProperty("title", flat ? currency + whole(amount) + " off" : whole(amount) + "% off");
        d.addProperty("subtitle", "On orders of " + currency + whole(coupon.get("minimumCartValueAllowed").getAsDouble()) + " or more");
        d.addProperty("discount", amount);
        boolean isPrivate = "PRIVATE".equals(text(coupon, "couponType"));
        d.add("couponType", label("text", isPrivate ? "Private coupon" : "Public coupon", "#1E88E5", isPrivate ? "Private" : "Public"));
        String status = status(coupon);
        String color = status.equals("ACTIVE") ? "#52B062" : status.equals("COMING SOON") ? "#FB8C00" : "#9E9E9E";
        String shown = status.charAt(0) + status.substring(1).toLowerCase();
        d.add("status", label("text", shown, color, status));
        d.add("couponCode", label("label", "Code", null, text(coupon, "code")));
        d.addProperty("startDate", text(coupon, "startDateTime"));
        d.addProperty("endDate", text(coupon, "endDateTime").isEmpty() ? "-1" : text(coupon, "endDateTime"));
        JsonArray counts = new JsonArray();
        counts.add(label("label", "Usage till date", null, String.valueOf(number(coupon, "redeemed", 0))));
        counts.add(label("label", "Students", null, isPrivate ? String.valueOf(coupon.getAsJsonArray("students").size()) : "All"));
        boolean allCourses = !coupon.has("applicableToAllCourses") || coupon.get("applicableToAllCourses").getAsBoolean();
        counts.add(label("label", "Courses", null, allCourses ? "All" : String.valueOf(coupon.getAsJsonArray("courses").size())));
        counts.add(label("label", "Minimum order value", null, whole(coupon.get("minimumCartValueAllowed").getAsDouble())));
        counts.add(label("label", "Coupon usage limit", null, limit(coupon, "totalLimit")));
        counts.add(label("label", "Usage per student", null, limit(coupon, "userLimit")));
        d.add("counts", counts);
        return d;
    }

    private static boolean forCourse(JsonObject coupon, JsonObject course) {
        if (!coupon.has("applicableToAllCourses") || coupon.get("applicableToAllCourses").getAsBoolean()) return true;
        for (JsonElement id : coupon.getAsJsonArray("courses")) if (id.getAsInt() == course.get("id").getAsInt()) return true;
        return false;
    }

    /** The course ids ticked by the logged selection events (CHECK / UNCHECK). */
    private static JsonArray selectedCourses(JsonElement events) {
        Set<String> ids = replay(new LinkedHashSet<>(), events, null);
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(Integer.parseInt(id));
        return list;
    }

    /** The student ids after the logged events: CHECK / UNCHECK, SELECT_ALL / DESELECT_ALL. */
    private static JsonArray selectedStudents(StandInServer s, JsonArray current, JsonElement events) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement id : current) ids.add(id.getAsString());
        List<String> everyone = new ArrayList<>();
        for (JsonObject student : students(s)) everyone.add(student.get("studentID").getAsString());
        ids = replay(ids, events, everyone);
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(id);
        return list;
    }

    private static Set<String> replay(Set<String> ids, JsonElement events, List<String> everyone) {
        if (events == null || !events.isJsonArray()) return ids;
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            String name = text(event, "event"), value = text(event, "data");
            if (name.equals("CHECK")) ids.add(value);
            if (name.equals("UNCHECK")) ids.remove(value);
            if (name.equals("SELECT_ALL") && everyone != null) ids.addAll(everyone);
            if (name.equals("DESELECT_ALL")) ids.clear();
        }
        return ids;
    }

    private static List<JsonObject> students(StandInServer s) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement u : s.state.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("studentID")) list.add(user);
        }
        return list;
    }

    /** A student row: the student, and the batches and courses they are in. */
    private static JsonObject studentRow(StandInServer s, JsonObject user) {
        JsonObject student = new JsonObject();
        student.addProperty("id", user.get("studentID").getAsString());
        student.add("name", user.get("name"));
        if (user.has("mobile")) student.add("mobile", user.get("mobile"));
        JsonArray batches = new JsonArray();
        for (JsonElement b : s.array("batches")) {
            JsonObject batch = b.getAsJsonObject();
            if (!batch.has("students")) continue;
            for (JsonElement st : batch.getAsJsonArray("students")) {
                if (st.getAsJsonObject().get("studentId").getAsInt() == user.get("studentID").getAsInt()) {
                    JsonObject named = new JsonObject();
                    named.add("name", batch.get("name"));
                    batches.add(named);
                }
            }
        }
        JsonObject row = new JsonObject();
        row.add("student", student);
        row.add("batches", batches);
        row.add("courses", new JsonArray());
        return row;
    }

    private static JsonArray page(List<JsonObject> rows, StandInServer.Request r) {
        int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) list.add(rows.get(i));
        return list;
    }

    /** The students a coupon is for: all of them for a public coupon, the chosen ones otherwise. */
    private static JsonObject couponStudents(StandInServer s, JsonObject coupon, StandInServer.Request r) {
        boolean isPrivate = "PRIVATE".equals(text(coupon, "couponType"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject user : students(s)) {
            boolean chosen = false;
            for (JsonElement id : coupon.getAsJsonArray("students")) chosen |= id.getAsString().equals(user.get("studentID").getAsString());
            if (!isPrivate || chosen) rows.add(studentRow(s, user));
        }
        JsonObject couponData = new JsonObject();
        couponData.addProperty("totalCount", rows.size());
        couponData.add("users", page(rows, r));
        JsonObject d = new JsonObject();
        d.add("couponData", couponData);
        return data(d);
    }

    /** The organisation's students by name search, and by batch when a batchId filter "[id,...]" is set. */
    private static JsonObject eligibleStudents(StandInServer s, StandInServer.Request r) {
        String q = r.query.getOrDefault("q", "").toLowerCase();
        String batchFilter = r.query.getOrDefault("batchId", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject user : students(s)) {
            if (!user.get("name").getAsString().toLowerCase().contains(q)) continue;
            if (!batchFilter.isEmpty() && !inBatches(s, user, batchFilter)) continue;
            rows.add(studentRow(s, user));
        }
        JsonObject selection = new JsonObject();
        selection.addProperty("totalCount", rows.size());
        selection.add("users", page(rows, r));
        JsonObject body = new JsonObject();
        body.add("selectionList", selection);
        return body;
    }

    private static boolean inBatches(StandInServer s, JsonObject user, String filter) {
        for (String id : filter.replace("[", "").replace("]", "").split(",")) {
            for (JsonElement b : s.array("batches")) {
                JsonObject batch = b.getAsJsonObject();
                if (!batch.get("id").getAsString().equals(id.trim()) || !batch.has("students")) continue;
                for (JsonElement st : batch.getAsJsonArray("students")) {
                    if (st.getAsJsonObject().get("studentId").getAsInt() == user.get("studentID").getAsInt()) return true;
                }
            }
        }
        return false;
    }

    /** Store courses by name search and a priceRange "[min,max]" on the price after discount. */
    private static JsonObject courses(StandInServer s, StandInServer.Request r) {
        String q = r.query.getOrDefault("q", "").toLowerCase();
        double min = 0, max = Double.MAX_VALUE;
        String range = r.query.getOrDefault("priceRange", "");
        if (!range.isEmpty()) {
            String[] bounds = range.replace("[", "").replace("]", "").split(",");
            min = Double.parseDouble(bounds[0]);
            max = Double.parseDouble(bounds[1]);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement c : s.array("couponCourses")) {
            JsonObject course = c.getAsJsonObject();
            double price = course.get("price").getAsDouble() - course.get("discount").getAsDouble();
            if (course.get("name").getAsString().toLowerCase().contains(q) && price >= min && price <= max) rows.add(course);
        }
        JsonObject courseList = new JsonObject();
        courseList.add("courses", page(rows, r));
        JsonObject body = new JsonObject();
        body.add("courseList", courseList);
        return body;
    }

    /** The filters of the course list (1) or the student list (2). */
    private static JsonObject filters(StandInServer s, int type) {
        JsonArray filters = new JsonArray();
        if (type == 1) {
            filters.add(JsonParser.parseString("{\"key\":\"priceRange\",\"title\":\"PRICE RANGE\",\"type\":\"range\","
                    + "\"minValue\":0,\"maxValue\":50000,\"options\":[{\"id\":\"0,50000\",\"name\":\"0,50000\"}]}"));
        } else {
            JsonObject batches = new JsonObject();
            batches.addProperty("key", "batchId");
            batches.addProperty("title", "BATCHES");
            batches.addProperty("type", "list");
            JsonArray options = new JsonArray();
            for (JsonElement b : s.array("batches")) {
                JsonObject option = new JsonObject();
                option.addProperty("id", b.getAsJsonObject().get("id").getAsString());
                option.add("name", b.getAsJsonObject().get("name"));
                options.add(option);
            }
            batches.add("options", options);
            filters.add(batches);
        }
        JsonObject d = new JsonObject();
        d.add("filters", filters);
        return d;
    }
}
