// Stand-in for the app's server: the endpoints, grouped by the area of the app that calls them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.StandInServer.data;
import static server.StandInServer.error;
import static server.StandInServer.nextId;
import static server.StandInServer.ok;

final class Routes {
    private Routes() {
    }

    static void register(StandInServer s) {
        session(s);
        login(s);
        RoutesVideoPlayer.register(s);
        RoutesHomework.register(s);
        RoutesBatchTimings.register(s);
        RoutesAnnouncements.register(s);
        RoutesBatchDetails.register(s);
        RoutesRecharge.register(s);
        RoutesCoins.register(s);
        RoutesEvents.register(s);
        RoutesAllBatches.register(s);
        RoutesGrading.register(s);
        RoutesWallet.register(s);
        RoutesCounsellingDocuments.register(s);
        RoutesPromoGame.register(s);
        RoutesHome.register(s);
        RoutesFreeResources.register(s);
        RoutesTools.register(s);
        RoutesCoupons.register(s);
        RoutesProfiles.register(s);
        RoutesUserProfile.register(s);
        RoutesChat.register(s);
        RoutesFees.register(s);
        RoutesNotifications.register(s);
        RoutesOffline.register(s);
        RoutesLeaderboard.register(s);
        RoutesStudentParent.register(s);
        RoutesOnlineBatch.register(s);
        RoutesLiveRoom.register(s);
        RoutesCreateTest.register(s);
        RoutesTestStats.register(s);
        RoutesStore.register(s);
        RoutesStudentBatch.register(s);
        RoutesLive.register(s);
    }

    /** Login: the organisation's login settings, OTPs sent (printed, as the SMS) and checked. */
    private static void login(StandInServer s) {
        s.route("GET !org/settings", r -> ok(data(s.state.get("orgSettings"))));
        s.route("POST !otp/generate", r -> {
            JsonObject request = r.body.getAsJsonObject();
            JsonArray otps = s.array("otps");
            JsonObject otp = new JsonObject();
            otp.addProperty("sessionId", otps.size() + 1);
            otp.add("contact", request.get("contact"));
            otp.addProperty("code", String.format("%04d", new java.util.Random().nextInt(10000)));
            otps.add(otp);
            System.out.println("SMS stand-in: OTP " + otp.get("code").getAsString() + " for " + request.get("contact").getAsString());
            JsonObject answer = new JsonObject();
            answer.add("sessionId", otp.get("sessionId"));
            answer.addProperty("isManualOtp", 1);
            return ok(data(answer));
        });
        s.route("POST !otp/verify", r -> {
            JsonObject request = r.body.getAsJsonObject();
            String contact = request.get("contact").getAsString();
            JsonObject issued = null;
            for (JsonElement o : s.array("otps")) {
                JsonObject otp = o.getAsJsonObject();
                if (otp.get("sessionId").getAsLong() == request.get("sessionId").getAsLong()) issued = otp;
            }
            if (issued == null || !issued.get("contact").getAsString().equals(contact)
                    || !issued.get("code").getAsString().equals(request.get("otp").getAsString())) {
                return error(400, "The OTP is wrong, please try again");
            }
            JsonObject user = userByContact(s, contact);
            JsonObject answer = new JsonObject();
            if (user == null) {
                answer.addProperty("isNewUser", 1);
                return ok(answer);
            }
            JsonObject all = allUserData(s, user);
            JsonObject tokens = s.session(user.get("id").getAsInt());
            for (String key : tokens.keySet()) all.add(key, tokens.get(key));
            return ok(data(all));
        });
        // Sign-up: a contact that proved an OTP (its session and code) and has no account becomes a
        // user of the type asked (student by default), signed in at once.
        s.route("POST !signup", r -> {
            JsonObject request = r.body.getAsJsonObject();
            String mobile = request.has("mobile") && !request.get("mobile").isJsonNull() ? request.get("mobile").getAsString() : "";
            String email = request.has("email") && !request.get("email").isJsonNull() ? request.get("email").getAsString() : "";
            JsonObject issued = null;
            for (JsonElement o : s.array("otps")) {
                JsonObject otp = o.getAsJsonObject();
                if (otp.get("sessionId").getAsLong() == request.get("sessionId").getAsLong()) issued = otp;
            }
            if (issued == null || !issued.get("code").getAsString().equals(request.get("otpToken").getAsString())
                    || !(issued.get("contact").getAsString().equals(mobile) || issued.get("contact").getAsString().equalsIgnoreCase(email))) {
                return error(400, "Please verify your contact first");
            }
            if (request.get("name").getAsString().isBlank()) return error(400, "Please enter your name");
            String contact = issued.get("contact").getAsString();
            if (userByContact(s, contact) != null) return error(409, "An account already exists for " + contact);
            JsonArray users = s.state.getAsJsonArray("users");
            int id = nextId(users);
            int type = request.get("type").getAsInt();
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("type", type);
            user.add("name", request.get("name"));
            if (!email.isEmpty()) user.addProperty("email", email);
            if (!mobile.isEmpty()) user.addProperty("mobile", request.get("countryCode").getAsString() + mobile);
            user.addProperty(type == StandInServer.TUTOR ? "tutorID" : type == StandInServer.PARENT ? "parentID" : "studentID", 1000 + id);
            users.add(user);
            JsonObject all = allUserData(s, user);
            JsonObject tokens = s.session(id);
            for (String key : tokens.keySet()) all.add(key, tokens.get(key));
            return ok(data(all));
        });
    }

    /** The user whose email is the contact, or whose mobile ends with its digits. */
    static JsonObject userByContact(StandInServer s, String contact) {
        for (JsonElement u : s.state.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (contact.contains("@") ? user.has("email") && user.get("email").getAsString().equalsIgnoreCase(contact)
                    : user.has("mobile") && user.get("mobile").getAsString().endsWith(contact)) return user;
        }
        return null;
    }

    /** Start-up: token refresh, organisation, user, fee settings, lead, blocked apps, device. */
    private static void session(StandInServer s) {
        s.route("POST !auth/refresh", r -> {
            Integer userId = s.refreshUser(r.body.getAsJsonObject().get("refreshToken").getAsString());
            if (userId == null) return error(401, "Invalid refresh token");
            JsonObject token = new JsonObject();
            long now = System.currentTimeMillis();
            token.addProperty("token", StandInServer.token(userId, now));
            token.addProperty("tokenExpiryTime", now + StandInServer.TOKEN_TTL_MILLIS);
            JsonObject body = new JsonObject();
            body.add("authToken", token);
            return ok(body);
        });
        s.route("GET org/details", r -> {
            JsonObject details = new JsonObject();
            details.add("organizationDetails", s.state.get("org"));
            return ok(data(details));
        });
        s.route("GET user/details", r -> {
            JsonObject response = new JsonObject();
            response.add("responseData", allUserData(s, r.user));
            return ok(data(response));
        });
        s.route("GET fee/settings", r -> {
            JsonObject body = new JsonObject();
            body.add("feeSettings", s.state.get("feeSettings"));
            return ok(body);
        });
        s.route("POST lead", r -> {
            JsonObject lead = r.body.getAsJsonObject().deepCopy();
            JsonArray leads = s.array("leads");
            lead.addProperty("id", leads.size() + 1);
            lead.addProperty("userId", r.user.get("id").getAsInt());
            lead.addProperty("lead_link", s.baseUrl() + "lead/" + (leads.size() + 1));
            leads.add(lead);
            return ok(data(lead));
        });
        s.route("GET blocked-packages", r -> {
            JsonObject lists = new JsonObject();
            lists.add("blockedPackages", s.state.get("blockedPackages"));
            lists.add("cmsBlockedPackages", s.state.get("cmsBlockedPackages"));
            return ok(data(lists));
        });
        s.route("POST device-token", r -> {
            r.user.add("device", r.body);
            return ok(message("Device registered"));
        });
        s.route("POST deeplink/track", r -> {
            s.array("deeplinks").add(r.body);
            return ok(message("Tracked"));
        });
        s.route("POST content/sync", r -> {
            for (JsonElement item : r.body.getAsJsonArray()) s.array("contentProgress").add(item);
            return ok(message("Synced"));
        });
    }

    /** The signed-in user as the app reads them: the user, then what their type brings. */
    static JsonObject allUserData(StandInServer s, JsonObject user) {
        JsonObject all = new JsonObject();
        JsonObject base = new JsonObject();
        for (String key : new String[]{"id", "name", "email", "mobile", "type", "imageUrl"}) {
            if (user.has(key)) base.add(key, user.get(key));
        }
        all.add("user", base);
        for (String key : new String[]{"tutorID", "studentID", "parentID", "premiumStatus", "premiumType", "premiumExpiry"}) {
            if (user.has(key)) all.add(key, user.get(key));
        }
        if (user.has("children")) {
            JsonArray children = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("children")) {
                for (JsonElement u : s.state.getAsJsonArray("users")) {
                    JsonObject child = u.getAsJsonObject();
                    if (child.has("studentID") && child.get("studentID").getAsInt() == id.getAsInt()) {
                        JsonObject student = new JsonObject();
                        student.add("studentId", child.get("studentID"));
                        student.add("name", child.get("name"));
                        children.add(student);
                    }
                }
            }
            all.add("children", children);
        }
        return all;
    }

    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }
}
