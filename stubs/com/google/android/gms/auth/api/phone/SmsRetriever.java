// Stand-in for Google Play services' SMS Retriever (not served from Maven Central): starting it
// succeeds, but no SMS is ever read; the app's SMS broadcast (INTENT_FILTER_SMS) still works.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public class SmsRetriever {
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
