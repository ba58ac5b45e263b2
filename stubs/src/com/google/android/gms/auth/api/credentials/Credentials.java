// Stands in for the Play services entry point to the credentials store: gives a client of the
// in-memory store.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient();
    }
}
