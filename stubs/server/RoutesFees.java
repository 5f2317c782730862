// Stand-in for the app's server: fee management — the fee settings saved, the tutors' fee-structure
// templates (listed, created, edited, deleted), the EMI schemes on offer, and the tutor's students
// for a fee record.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesFees {
    private RoutesFees() {
    }

    static void register(StandInServer s) {
        hub(s);
        s.route("PUT fee/settings", r -> {
            JsonObject settings = s.state.getAsJsonObject("feeSettings");
            JsonObject request = r.body.getAsJsonObject();
            for (String key : new String[]{"billingDetails", "tax", "address", "gstNumber"}) {
                if (request.has(key)) settings.add(key, request.get(key));
            }
            JsonObject body = new JsonObject();
            body.add("feeSettings", settings);
            return ok(body);
        });

        s.route("GET fee/structures", r -> {
            int tutorId = tutorId(r);
            JsonArray structures = new JsonArray();
            for (JsonElement e : s.array("feeStructures")) {
                if (e.getAsJsonObject().get("tutorId").getAsInt() == tutorId) structures.add(e);
            }
            JsonObject body = new JsonObject();
            body.add("structures", structures);
            return ok(body);
        });
        s.route("POST fee/structures", r -> {
            JsonObject structure = r.body.getAsJsonObject().deepCopy();
            int id = 30;
            for (JsonElement e : s.array("feeStructures")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            structure.addProperty("id", id);
            structure.addProperty("tutorId", tutorId(r));
            s.array("feeStructures").add(structure);
            return ok(structure);
        });
        s.route("PUT fee/structures/{}", r -> {
            JsonObject structure = structure(s, r);
            if (structure == null) return error(404, "Fee structure not found");
            JsonObject request = r.body.getAsJsonObject();
            for (String key : new String[]{"name", "amount", "instalments"}) {
                if (request.has(key)) structure.add(key, request.get(key));
            }
            return ok(structure);
        });
        s.route("DELETE fee/structures/{}", r -> {
            JsonObject structure = structure(s, r);
            if (structure == null) return error(404, "Fee structure not found");
            s.array("feeStructures").remove(structure);
            JsonObject body = new JsonObject();
            body.addProperty("message", "Fee structure deleted");
            return ok(body);
        });

        s.route("GET ezcredit/schemes", r -> {
            JsonObject body = new JsonObject();
            body.add("schemes", s.array("ezCreditSchemes"));
            return ok(body);
        });

        // the active students of the signed-in tutor's active batches (of the batches "[3,7]" names, if
        // given), each once, narrowed by name and paged
        s.route("GET fee/students", r -> {
            String query = r.query.getOrDefault("q", "").toLowerCase();
            String batchIds = r.query.get("batchIds");
            int offset = Integer.parseInt(r.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
            List<Integer> seen = new ArrayList<>();
            List<JsonObject> listed = new ArrayList<>();
            for (JsonElement b : s.array("batches")) {
                JsonObject batch = b.getAsJsonObject();
                if (batch.get("ownerId").getAsInt() != r.user.get("id").getAsInt()) continue;
                if (batch.has("isArchived") && batch.get("isArchived").getAsInt() == 1) continue;
                if (batchIds != null && !batchIds.replaceAll("[\\[\\]]", "").matches("(.*,)?" + batch.get("batchId").getAsInt() + "(,.*)?")) continue;
                for (JsonElement e : batch.getAsJsonArray("students")) {
                    JsonObject entry = e.getAsJsonObject();
                    int studentId = entry.get("studentId").getAsInt();
                    if (entry.get("isStudentActive").getAsInt() != 1 || seen.contains(studentId)) continue;
                    JsonObject student = RoutesBatchDetails.student(s, entry);
                    if (!student.get("name").getAsString().toLowerCase().contains(query)) continue;
                    seen.add(studentId);
                    listed.add(student);
                }
            }
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(offset + limit, listed.size()); i++) page.add(listed.get(i));
            return ok(data(page));
        });
    }

    /** The tutors of the organisation, with their premium status (0 unless a test sets it). */
    private static void hub(StandInServer s) {
        s.route("GET fee/tutors", r -> {
            JsonArray tutors = new JsonArray();
            for (JsonElement u : s.array("users")) {
                JsonObject user = u.getAsJsonObject();
                if (!user.has("tutorID")) continue;
                JsonObject tutor = new JsonObject();
                tutor.add("tutorId", user.get("tutorID"));
                tutor.add("name", user.get("name"));
                tutor.addProperty("premiumStatus", user.has("premiumStatus") ? user.get("premiumStatus").getAsInt() : 0);
                tutors.add(tutor);
            }
            JsonObject list = new JsonObject();
            list.add("tutorsList", tutors);
            return ok(data(list));
        });

        // a tutor's fees (the query's tutorId, else one's own), or a student's own: paid ones have a
        // paid date; unpaid ones are due by now, upcoming ones later
        s.route("GET fee/transactions", r -> {
            String status = r.query.getOrDefault("status", "unpaid");
            String now = java.time.Instant.now().toString();
            JsonArray listed = new JsonArray();
            for (JsonElement e : s.array("feeTransactions")) {
                JsonObject fee = e.getAsJsonObject();
                boolean mine = r.user.has("studentID")
                        ? fee.get("studentId").getAsInt() == r.user.get("studentID").getAsInt()
                        : fee.get("tutorId").getAsInt() == tutorId(r);
                if (!mine) continue;
                String feeStatus = fee.has("paidDate") ? "paid"
                        : fee.get("dueDate").getAsString().compareTo(now) <= 0 ? "unpaid" : "upcoming";
                if (feeStatus.equals(status)) listed.add(fee);
            }
            return ok(data(listed));
        });

        // a fee record: one fee due now from each student named
        s.route("POST fee/records", r -> {
            JsonObject request = r.body.getAsJsonObject();
            JsonArray fees = s.array("feeTransactions");
            int id = 30;
            for (JsonElement e : fees) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            for (JsonElement studentId : request.getAsJsonArray("studentIds")) {
                JsonObject entry = new JsonObject();
                entry.add("studentId", studentId);
                JsonObject fee = new JsonObject();
                fee.addProperty("id", id++);
                fee.addProperty("tutorId", tutorId(r));
                fee.add("studentId", studentId);
                fee.add("studentName", RoutesBatchDetails.student(s, entry).get("name"));
                fee.add("amount", request.get("amount"));
                fee.addProperty("dueDate", java.time.Instant.now().toString());
                fees.add(fee);
            }
            JsonObject body = new JsonObject();
            body.addProperty("message", "Fee record created");
            return ok(body);
        });
    }

    /** The tutor whose fees are asked for: the query's tutorId, else the signed-in tutor. */
    private static int tutorId(StandInServer.Request r) {
        if (r.query.containsKey("tutorId")) return Integer.parseInt(r.query.get("tutorId"));
        return r.user.has("tutorID") ? r.user.get("tutorID").getAsInt() : -1;
    }

    private static JsonObject structure(StandInServer s, StandInServer.Request r) {
        int id = Integer.parseInt(r.path.split("/")[2]);
        for (JsonElement e : s.array("feeStructures")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }
}
