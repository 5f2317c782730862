// Stand-in for the Freshchat support-chat SDK (not served from Maven Central): remembers the push
// token it was given and forgets it when the user is reset; opening the conversations is only
// logged, with their tags; no chat service is reached.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

public class Freshchat {
    private static final Freshchat INSTANCE = new Freshchat();
    private String pushToken;

    public static Freshchat getInstance(Context context) {
        return INSTANCE;
    }

    public static void resetUser(Context context) {
        INSTANCE.pushToken = null;
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    public static void showConversations(Context context, ConversationOptions options) {
        Log.i("Freshchat", "conversations shown, tags " + options.getTags());
    }
}
