// Stand-in for the app's server: a wallet's transaction history, narrowed to a period.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.ok;

final class RoutesWallet {
    private RoutesWallet() {
    }

    static void register(StandInServer s) {
        // each seeded transaction is "daysAgo" days old; a period keeps those no older than it
        s.route("GET wallet/transactions", r -> {
            int days = days(r.query.getOrDefault("filter", ""));
            JsonArray list = new JsonArray();
            for (JsonElement e : s.array("walletTransactions")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("userId").getAsInt() != r.user.get("id").getAsInt()) continue;
                int age = t.get("daysAgo").getAsInt();
                if (days == 1 ? age != 1 : days >= 0 && age > days) continue;
                list.add(t);
            }
            return ok(data(list));
        });
    }

    /** The days a period reaches back; yesterday is the one day 1, -1 is no period. */
    private static int days(String filter) {
        switch (filter) {
            case "today": return 0;
            case "yesterday": return 1;
            case "week": return 7;
            case "15days": return 15;
            case "month": return 30;
            case "3months": return 90;
            default: return -1;
        }
    }
}
