// Stand-in for the app's server: the auth tokens it gives for the live video SDK's rooms (the
// stand-in SDK in stubs/live/hms reads them). A token is a JWT whose claims name the room, the
// peer's role and the user; the signature is not checked by the stand-in SDK.
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

final class RoomTokens {
    private RoomTokens() {
    }

    /** A token to join room {@code roomId} as {@code role} ("tutor" or "student") for user {@code userId}. */
    static String issue(String roomId, String role, String userId) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("room_id", roomId);
        claims.addProperty("role", role);
        claims.addProperty("user_id", userId);
        claims.addProperty("type", "app");
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        claims.addProperty("jti", UUID.randomUUID().toString());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
    }
}
