// Stands in for the Play services answer to a credential request: the saved credential.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequestResponse {
    private final Credential mCredential;

    CredentialRequestResponse(Credential credential) {
        mCredential = credential;
    }

    public Credential getCredential() {
        return mCredential;
    }
}
