// Stand-in for the Truecaller SDK's verification callback (the SDK is not served from Maven
// Central); no verification service calls it here.
package com.truecaller.android.sdk.clients;

public interface VerificationCallback {
    void onRequestSuccess(int requestCode, Object extras);

    void onRequestFailure(int requestCode, Exception e);
}
