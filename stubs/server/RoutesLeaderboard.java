// Stand-in for the app's server: the ranks on a test, by batch or across the institute.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static server.StandInServer.data;
import static server.StandInServer.ok;

final class RoutesLeaderboard {
    private RoutesLeaderboard() {
    }

    static void register(StandInServer s) {
        s.route("GET leaderboards/tests/{}", r -> {
            int testId = Integer.parseInt(r.path.split("/")[2]);
            int batchTestId = Integer.parseInt(r.query.getOrDefault("batchTestId", "-1"));
            String ids = r.query.getOrDefault("batchIds", "");
            Set<String> batchIds = ids.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(ids.split(",")));
            JsonArray rows = new JsonArray();
            JsonArray batches = new JsonArray();
            Set<Integer> seen = new HashSet<>();
            for (JsonElement e : s.state.getAsJsonArray("leaderboards")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("testId").getAsInt() != testId) continue;
                int batchId = row.get("batchId").getAsInt();
                if (seen.add(batchId)) batches.add(batch(s, batchId));
                if (batchTestId != -1 && row.get("batchTestId").getAsInt() != batchTestId) continue;
                if (!batchIds.isEmpty() && !batchIds.contains(String.valueOf(batchId))) continue;
                rows.add(row);
            }
            return ok(data(page(rows, batches, "https://valmera.example/leaderboards/tests/" + testId)));
        });
        s.route("GET leaderboards/courses/{}/contents/{}", r -> {
            int contentId = Integer.parseInt(r.path.split("/")[4]);
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.state.getAsJsonArray("leaderboards")) {
                JsonObject row = e.getAsJsonObject();
                if (row.has("contentId") && row.get("contentId").getAsInt() == contentId) rows.add(row);
            }
            return ok(data(page(rows, new JsonArray(), null)));
        });
    }

    private static JsonObject page(JsonArray rows, JsonArray batches, String shareLink) {
        JsonObject page = new JsonObject();
        page.add("leaderboards", rows);
        page.add("batches", batches);
        if (shareLink != null) page.addProperty("shareLink", shareLink);
        page.addProperty("hasMore", false);
        return page;
    }

    private static JsonObject batch(StandInServer s, int batchId) {
        JsonObject nameId = new JsonObject();
        nameId.addProperty("id", batchId);
        for (JsonElement e : s.state.getAsJsonArray("batches")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("id").getAsInt() == batchId) nameId.add("name", b.get("name"));
        }
        return nameId;
    }
}
