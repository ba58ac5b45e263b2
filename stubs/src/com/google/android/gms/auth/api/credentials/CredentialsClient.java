// Stands in for the Play services credentials store: one saved credential, kept in memory for the
// process; request fails when none is saved and delete when that one is not; save always succeeds.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.tasks.Task;

import java.util.Objects;

public class CredentialsClient {
    private static Credential sSaved;

    CredentialsClient() {
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        synchronized (CredentialsClient.class) {
            if (sSaved == null || !request.passwordLoginSupported) {
                return new Task<>(null, new Exception("No saved credential"));
            }
            return new Task<>(new CredentialRequestResponse(sSaved), null);
        }
    }

    public Task<Void> save(Credential credential) {
        synchronized (CredentialsClient.class) {
            sSaved = credential;
        }
        return new Task<>(null, null);
    }

    public Task<Void> delete(Credential credential) {
        synchronized (CredentialsClient.class) {
            if (sSaved == null || !Objects.equals(sSaved.getId(), credential.getId())) {
                return new Task<>(null, new Exception("No such saved credential"));
            }
            sSaved = null;
        }
        return new Task<>(null, null);
    }
}
