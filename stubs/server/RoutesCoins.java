// Stand-in for the app's server: a tutor's coins (balance, redeem settings, history by pages),
// redeeming coins for SMS credits, and how coins are earned.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class RoutesCoins {
    private RoutesCoins() {
    }

    static final int PAGE_SIZE = 10;

    static void register(StandInServer s) {
        s.route("GET coins/history", r -> {
            JsonObject account = account(s, r.user);
            JsonArray history = account == null ? new JsonArray() : account.getAsJsonArray("history");
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(history.size(), page * PAGE_SIZE); i++) items.add(history.get(i));
            JsonObject settings = s.state.getAsJsonObject("coinSettings");
            JsonObject answer = new JsonObject();
            answer.addProperty("coinBalance", account == null ? "0" : account.get("balance").getAsString());
            answer.add("minCoinsToRedeem", settings.get("minCoinsToRedeem"));
            answer.add("smsCoinRatio", settings.get("smsCoinRatio"));
            answer.add("history", items);
            return ok(data(answer));
        });
        s.route("POST coins/redeem", r -> {
            JsonObject account = account(s, r.user);
            int coins = r.body.getAsJsonObject().get("coins").getAsInt();
            JsonObject settings = s.state.getAsJsonObject("coinSettings");
            if (coins < settings.get("minCoinsToRedeem").getAsInt()) return error(400, "Too few coins to redeem");
            if (account == null || coins > account.get("balance").getAsInt()) return error(400, "Not enough coins");
            // the ratio is "coins/sms", and SMS = coins / sms × the coins redeemed, as the app counts them
            String[] ratio = settings.get("smsCoinRatio").getAsString().split("/");
            int sms = Integer.parseInt(ratio[0]) * coins / Integer.parseInt(ratio[1]);
            account.addProperty("balance", account.get("balance").getAsInt() - coins);
            account.addProperty("smsCredits", account.get("smsCredits").getAsInt() + sms);
            JsonArray history = account.getAsJsonArray("history");
            JsonObject entry = new JsonObject();
            entry.addProperty("id", nextId(history));
            entry.addProperty("title", "Redeemed for " + sms + " SMS");
            entry.addProperty("coins", coins);
            entry.addProperty("type", "debit");
            entry.addProperty("date", LocalDate.now().toString());
            JsonArray newest = new JsonArray();
            newest.add(entry);
            newest.addAll(history);
            account.add("history", newest);
            return ok(Routes.message(sms + " SMS credited"));
        });
        s.route("GET coins/info", r -> ok(data(s.state.get("coinInfo"))));
    }

    /** The signed-in user's coins, or null when they have none. */
    static JsonObject account(StandInServer s, JsonObject user) {
        for (JsonElement a : s.array("coins")) {
            if (a.getAsJsonObject().get("userId").getAsInt() == user.get("id").getAsInt()) return a.getAsJsonObject();
        }
        return null;
    }
}
