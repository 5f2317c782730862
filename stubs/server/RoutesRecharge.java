// Stand-in for the app's server: credit recharges (SMS, email and live-hours pricing and what is
// left, a paid recharge credited) and paying for them from the wallet.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.ok;

final class RoutesRecharge {
    private RoutesRecharge() {
    }

    static void register(StandInServer s) {
        s.route("GET recharge/header", r -> {
            JsonObject credits = credits(s, r.user);
            JsonObject header = new JsonObject();
            header.add("smsCount", credits.get("sms"));
            header.add("emailCount", credits.get("email"));
            header.addProperty("liveCreditCount", hours(credits));
            return ok(data(header));
        });
        s.route("GET recharge/{}/details", r -> {
            String type = r.path.split("/")[1];
            JsonObject pricing = s.state.getAsJsonObject("rechargePricing");
            if (!pricing.has(type)) return error(404, "Unknown recharge type");
            JsonObject details = pricing.getAsJsonObject(type).deepCopy();
            JsonObject credits = credits(s, r.user);
            if (type.equals("live")) {
                details.addProperty("durationLeft", hours(credits));
                details.add("negativeCredits", credits.get("negativeCredits"));
            } else {
                details.add("smsLeft", credits.get(type));
            }
            return ok(data(details));
        });
        s.route("POST recharge/{}", r -> {
            String type = r.path.split("/")[1];
            JsonObject pricing = s.state.getAsJsonObject("rechargePricing");
            if (!pricing.has(type)) return error(404, "Unknown recharge type");
            if (r.user.get("type").getAsInt() != StandInServer.TUTOR) return error(403, "Only tutors can recharge");
            JsonObject body = r.body.getAsJsonObject();
            JsonElement paymentId = body.get("paymentId");
            if (paymentId == null || paymentId.isJsonNull() || paymentId.getAsString().isEmpty()) {
                return error(402, "Payment not received");
            }
            long count = body.get("count").getAsLong();
            String minimum = type.equals("live") ? "minimumLive" : "minimumSMS";
            if (count < pricing.getAsJsonObject(type).get(minimum).getAsLong()) return error(400, "Below the minimum recharge");
            JsonObject payment = body.deepCopy();
            payment.addProperty("type", type);
            payment.add("userId", r.user.get("id"));
            s.array("rechargePayments").add(payment);
            credit(credits(s, r.user), type, count);
            return ok(Routes.message("Recharge successful"));
        });
        s.route("GET wallet/balance", r -> {
            JsonObject balance = new JsonObject();
            balance.add("availableCredits", wallet(s, r.user).get("balance"));
            return ok(data(balance));
        });
        s.route("POST wallet/orders", r -> {
            JsonObject order = new JsonObject();
            order.addProperty("orderId", "order_" + (s.array("walletOrders").size() + 1));
            order.add("amount", r.body.getAsJsonObject().get("amount"));
            order.addProperty("status", "PENDING");
            order.add("userId", r.user.get("id"));
            s.array("walletOrders").add(order);
            return ok(data(order));
        });
        s.route("GET wallet/orders/{}", r -> {
            String orderId = r.path.split("/")[2];
            for (JsonElement o : s.array("walletOrders")) {
                JsonObject order = o.getAsJsonObject();
                if (!order.get("orderId").getAsString().equals(orderId)) continue;
                // checked after the checkout with no payment captured: the order has failed
                if (order.get("status").getAsString().equals("PENDING")) order.addProperty("status", "FAILURE");
                return ok(data(order));
            }
            return error(404, "Order not found");
        });
        s.route("POST wallet/pay", r -> {
            JsonObject body = r.body.getAsJsonObject();
            JsonObject wallet = wallet(s, r.user);
            double rupees = body.get("amount").getAsLong() / 100.0;
            if (wallet.get("balance").getAsDouble() < rupees) return error(400, "Insufficient wallet balance");
            wallet.addProperty("balance", wallet.get("balance").getAsDouble() - rupees);
            int typeId = body.get("typeId").getAsInt();
            credit(credits(s, r.user), typeId == 3 ? "email" : typeId == 5 ? "live" : "sms", body.get("count").getAsLong());
            return ok(Routes.message("Recharge successful"));
        });
    }

    /** The user's credits; a user without a row starts with none. */
    private static JsonObject credits(StandInServer s, JsonObject user) {
        for (JsonElement c : s.array("rechargeCredits")) {
            if (c.getAsJsonObject().get("userId").getAsInt() == user.get("id").getAsInt()) return c.getAsJsonObject();
        }
        JsonObject credits = new JsonObject();
        credits.add("userId", user.get("id"));
        credits.addProperty("sms", 0);
        credits.addProperty("email", 0);
        credits.addProperty("liveMinutes", 0);
        credits.addProperty("negativeCredits", 0);
        s.array("rechargeCredits").add(credits);
        return credits;
    }

    private static void credit(JsonObject credits, String type, long count) {
        if (type.equals("live")) credits.addProperty("liveMinutes", credits.get("liveMinutes").getAsLong() + count * 60);
        else credits.addProperty(type, credits.get(type).getAsLong() + count);
    }

    private static String hours(JsonObject credits) {
        long minutes = credits.get("liveMinutes").getAsLong();
        return (minutes / 60) + " hrs " + (minutes % 60) + " mins";
    }

    private static JsonObject wallet(StandInServer s, JsonObject user) {
        for (JsonElement w : s.array("wallets")) {
            if (w.getAsJsonObject().get("userId").getAsInt() == user.get("id").getAsInt()) return w.getAsJsonObject();
        }
        JsonObject wallet = new JsonObject();
        wallet.add("userId", user.get("id"));
        wallet.addProperty("balance", 0);
        s.array("wallets").add(wallet);
        return wallet;
    }
}
