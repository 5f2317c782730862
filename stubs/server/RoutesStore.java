// Stand-in for the app's server: the course store — categories and their sub-categories, the courses
// of a category (search, category ids, filters, pages), a course's detail with the user's purchase,
// its bundle courses and prices, orders and their payment, the users a course is recommended to,
// and the values of the store's filters. A payment counts only with a gateway's payment id ("pay_...").
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesStore {
    private static int nextId = 540;

    private RoutesStore() {
    }

    static void register(StandInServer s) {
        s.route("GET store/categories", r -> {
            int tab = Integer.parseInt(r.query.getOrDefault("tabCategoryId", "-1"));
            return ok(data(tab == -1 ? s.array("storeCategories").deepCopy() : subCategories(s, tab)));
        });
        s.route("GET store/categories/{}/sub-categories", r -> ok(data(subCategories(s, segment(r, 2)))));
        s.route("POST store/categories/{}/sub-categories", r -> {
            int categoryId = segment(r, 2);
            if (find(s, "storeCategories", categoryId) == null) return error(404, "Category not found");
            String name = r.body.getAsJsonObject().get("name").getAsString().trim();
            if (name.isEmpty()) return error(400, "Enter a name");
            for (JsonElement e : subCategories(s, categoryId)) {
                if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) return error(409, "Sub-category already exists");
            }
            JsonObject sub = new JsonObject();
            sub.addProperty("id", nextId++);
            sub.addProperty("categoryId", categoryId);
            sub.addProperty("name", name);
            s.array("storeSubCategories").add(sub);
            JsonArray added = new JsonArray();
            added.add(nameId(sub));
            return ok(data(added));
        });
        s.route("GET store/courses", r -> {
            String q = r.query.getOrDefault("q", "");
            q = q == null ? "" : q.toLowerCase();
            Set<Integer> categories = ids(r.query.get("categoryId"));
            if (categories.isEmpty() && r.query.containsKey("tabCategoryId")) categories = ids(r.query.get("tabCategoryId"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.array("storeCourses")) {
                JsonObject course = e.getAsJsonObject();
                boolean inCategory = categories.isEmpty() || categories.contains(-1);
                for (JsonElement c : course.getAsJsonArray("categoryIds")) inCategory |= categories.contains(c.getAsInt());
                if (inCategory && course.get("name").getAsString().toLowerCase().contains(q)) rows.add(listed(s, course, r.user));
            }
            JsonObject courseList = new JsonObject();
            courseList.add("courses", page(rows, r));
            courseList.addProperty("totalCount", rows.size());
            JsonObject body = new JsonObject();
            body.add("courseList", courseList);
            return ok(body);
        });
        s.route("GET store/courses/{}", r -> {
            JsonObject course = find(s, "storeCourses", segment(r, 2));
            return course == null ? error(404, "Course not found") : ok(data(listed(s, course, r.user)));
        });
        s.route("POST store/courses/{}/verify", r -> {
            int courseId = segment(r, 2);
            if (find(s, "storeCourses", courseId) == null) return error(404, "Course not found");
            if (!paid(r.body.getAsJsonObject())) return error(400, "Payment not received");
            purchase(s, r.user, courseId);
            return ok(Routes.message("Course purchased"));
        });
        s.route("GET store/courses/{}/categories", r -> {
            JsonObject course = find(s, "storeCourses", segment(r, 2));
            if (course == null) return error(404, "Course not found");
            JsonArray list = new JsonArray();
            for (JsonElement c : course.getAsJsonArray("categoryIds")) {
                JsonObject category = find(s, "storeCategories", c.getAsInt());
                if (category == null) continue;
                JsonObject row = nameId(category);
                JsonArray subCat = new JsonArray();
                for (JsonElement sub : subCategories(s, c.getAsInt())) {
                    for (JsonElement id : course.getAsJsonArray("categoryIds")) {
                        if (id.getAsInt() == sub.getAsJsonObject().get("id").getAsInt()) subCat.add(sub);
                    }
                }
                row.add("subCat", subCat);
                list.add(row);
            }
            return ok(data(list));
        });
        s.route("PUT store/courses/{}/categories", r -> {
            JsonObject course = find(s, "storeCourses", segment(r, 2));
            if (course == null) return error(404, "Course not found");
            JsonArray ids = new JsonArray();
            for (JsonElement c : r.body.getAsJsonObject().getAsJsonArray("categories")) {
                JsonObject category = c.getAsJsonObject();
                ids.add(category.get("id").getAsInt());
                if (category.has("subCat")) for (JsonElement sub : category.getAsJsonArray("subCat")) ids.add(sub.getAsJsonObject().get("id").getAsInt());
            }
            if (ids.size() == 0) return error(400, "Select atleast one category");
            course.add("categoryIds", ids);
            return ok(Routes.message("Categories updated"));
        });
        s.route("GET store/courses/{}/bundles", r -> {
            JsonObject course = find(s, "storeCourses", segment(r, 2));
            if (course == null) return error(404, "Course not found");
            JsonArray courses = new JsonArray();
            for (JsonElement id : course.getAsJsonArray("bundleIds")) {
                JsonObject bundled = find(s, "storeCourses", id.getAsInt());
                JsonObject row = nameId(bundled);
                row.addProperty("price", (long) (bundled.get("price").getAsDouble() - bundled.get("discount").getAsDouble()));
                courses.add(row);
            }
            JsonObject bundle = new JsonObject();
            bundle.add("courses", courses);
            return ok(data(bundle));
        });
        s.route("GET store/courses/{}/coupons", r -> {
            JsonObject course = find(s, "storeCourses", segment(r, 2));
            if (course == null) return error(404, "Course not found");
            double price = course.get("price").getAsDouble(), discount = course.get("discount").getAsDouble();
            for (int id : ids(r.query.get("courseIds"))) {
                JsonObject bundled = find(s, "storeCourses", id);
                if (bundled == null) continue;
                price += bundled.get("price").getAsDouble();
                discount += bundled.get("discount").getAsDouble();
            }
            JsonArray rows = new JsonArray();
            rows.add(priceRow("Course price", price));
            rows.add(priceRow("Discount", -discount));
            rows.add(priceRow("Total", price - discount));
            JsonObject coupon = new JsonObject();
            coupon.add("priceDetails", rows);
            JsonArray coupons = new JsonArray();
            coupons.add(coupon);
            JsonObject button = new JsonObject();
            button.addProperty("text", "Pay " + amount(price - discount));
            button.addProperty("value", Math.round((price - discount) * 100));
            JsonObject label = new JsonObject();
            label.add("submitButton", button);
            JsonObject body = new JsonObject();
            body.add("couponsList", coupons);
            body.add("label", label);
            return ok(data(body));
        });
        s.route("GET store/state", r -> {
            for (JsonElement e : s.array("storeSavedStates")) {
                JsonObject saved = e.getAsJsonObject();
                if (saved.get("userId").getAsInt() == r.user.get("id").getAsInt()) return ok(data(saved.get("state")));
            }
            return ok(new JsonObject());
        });
        s.route("POST store/orders", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonArray courseIds = body.getAsJsonArray("courseIds");
            if (courseIds == null || courseIds.size() == 0) return error(400, "Select a course");
            for (JsonElement id : courseIds) if (find(s, "storeCourses", id.getAsInt()) == null) return error(404, "Course not found");
            JsonObject order = new JsonObject();
            order.addProperty("orderId", "order_" + nextId++);
            order.addProperty("userId", r.user.get("id").getAsInt());
            order.add("courseIds", courseIds.deepCopy());
            order.addProperty("status", "created");
            s.array("storeOrders").add(order);
            JsonObject answer = new JsonObject();
            answer.addProperty("orderId", order.get("orderId").getAsString());
            return ok(data(answer));
        });
        s.route("POST store/orders/{}/verify", r -> {
            String orderId = r.path.split("/")[2];
            for (JsonElement e : s.array("storeOrders")) {
                JsonObject order = e.getAsJsonObject();
                if (!order.get("orderId").getAsString().equals(orderId)) continue;
                if (!paid(r.body.getAsJsonObject())) {
                    order.addProperty("status", "failed");
                    return error(400, "Payment not received");
                }
                order.addProperty("status", "paid");
                for (JsonElement id : order.getAsJsonArray("courseIds")) purchase(s, r.user, id.getAsInt());
                return ok(Routes.message("Order paid"));
            }
            return error(404, "Order not found");
        });
        s.route("GET store/courses/{}/recommend-users", r -> {
            if (find(s, "storeCourses", segment(r, 2)) == null) return error(404, "Course not found");
            String q = r.query.getOrDefault("q", "");
            q = q == null ? "" : q.toLowerCase();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("type").getAsInt() != StandInServer.STUDENT || !user.get("name").getAsString().toLowerCase().contains(q)) continue;
                JsonObject row = nameId(user);
                if (user.has("mobile")) row.add("mobile", user.get("mobile"));
                rows.add(row);
            }
            JsonObject body = new JsonObject();
            body.add("list", page(rows, r));
            body.addProperty("count", rows.size());
            return ok(data(body));
        });
        s.route("GET store/filters", r -> {
            String type = r.query.getOrDefault("type", "1");
            JsonArray filters = new JsonArray();
            for (JsonElement e : s.array("storeFilters")) {
                if (e.getAsJsonObject().get("listType").getAsString().equals(type)) filters.add(e);
            }
            JsonObject body = new JsonObject();
            body.add("filters", filters);
            return ok(data(body));
        });
        s.route("GET store/filters/{}/values", r -> {
            int typeId = segment(r, 2);
            String q = r.query.getOrDefault("q", "");
            q = q == null ? "" : q.toLowerCase();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.array("storeFilterValues")) {
                JsonObject value = e.getAsJsonObject();
                if (value.get("typeId").getAsInt() == typeId && value.get("name").getAsString().toLowerCase().contains(q)) rows.add(nameId(value));
            }
            return ok(data(page(rows, r)));
        });
    }

    private static int segment(StandInServer.Request r, int index) {
        return Integer.parseInt(r.path.split("/")[index]);
    }

    /** Ids sent as "[3,7]", "3,7" or "3". */
    private static Set<Integer> ids(String text) {
        Set<Integer> ids = new HashSet<>();
        if (text == null) return ids;
        for (String part : text.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) ids.add(Integer.parseInt(part.trim()));
        }
        return ids;
    }

    private static JsonObject find(StandInServer s, String array, int id) {
        for (JsonElement e : s.array(array)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray subCategories(StandInServer s, int categoryId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.array("storeSubCategories")) {
            if (e.getAsJsonObject().get("categoryId").getAsInt() == categoryId) list.add(nameId(e.getAsJsonObject()));
        }
        return list;
    }

    private static JsonObject nameId(JsonObject o) {
        JsonObject row = new JsonObject();
        row.add("id", o.get("id"));
        row.add("name", o.get("name"));
        return row;
    }

    /** The course as the user sees it: bought or not, and the amount to pay in paise. */
    private static JsonObject listed(StandInServer s, JsonObject course, JsonObject user) {
        JsonObject row = course.deepCopy();
        row.remove("categoryIds");
        row.remove("bundleIds");
        boolean bought = false;
        for (JsonElement e : s.array("storePurchases")) {
            JsonObject p = e.getAsJsonObject();
            bought |= p.get("userId").getAsInt() == user.get("id").getAsInt() && p.get("courseId").getAsInt() == course.get("id").getAsInt();
        }
        row.addProperty("isPurchased", bought ? 1 : 0);
        row.addProperty("totalPayableAmount", Math.round((course.get("price").getAsDouble() - course.get("discount").getAsDouble()) * 100));
        return row;
    }

    private static boolean paid(JsonObject body) {
        return body.has("paymentId") && !body.get("paymentId").isJsonNull() && body.get("paymentId").getAsString().startsWith("pay_");
    }

    private static void purchase(StandInServer s, JsonObject user, int courseId) {
        JsonObject p = new JsonObject();
        p.addProperty("userId", user.get("id").getAsInt());
        p.addProperty("courseId", courseId);
        s.array("storePurchases").add(p);
    }

    private static JsonObject priceRow(String text, double value) {
        JsonObject row = new JsonObject();
        row.addProperty("text", text);
        row.addProperty("value", amount(value));
        return row;
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static JsonArray page(List<JsonObject> rows, StandInServer.Request r) {
        int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) list.add(rows.get(i));
        return list;
    }
}
