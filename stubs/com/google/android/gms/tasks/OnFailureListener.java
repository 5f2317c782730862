// Stand-in for Google Play services' OnFailureListener (not served from Maven Central).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
