// Stands in for the Play services credential request: whether a password credential may answer it.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static class Builder {
        private boolean mPasswordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            mPasswordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(mPasswordLoginSupported);
        }
    }
}
