// Stand-in for Google Play services' SmsRetrieverClient (not served from Maven Central).
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    public Task<Void> startSmsRetriever() {
        return Task.done(null);
    }
}
