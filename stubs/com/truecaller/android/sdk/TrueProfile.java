// Stand-in for the Truecaller SDK's profile (the SDK is not served from Maven Central): the
// phone number and name a one-tap sign-in would hand over. Nothing here signs anyone in.
package com.truecaller.android.sdk;

import java.io.Serializable;

public class TrueProfile implements Serializable {
    public String phoneNumber;
    public String firstName;
    public String lastName;
    public String email;
}
