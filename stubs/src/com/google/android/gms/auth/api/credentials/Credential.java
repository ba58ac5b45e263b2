// Stands in for the Play services saved credential: an id with its password.
package com.google.android.gms.auth.api.credentials;

/**
 * Immutable id and password pair, made only through Builder, which leaves the password null unless
 * set.
 */
public class Credential {
    private final String mId;
    private final String mPassword;

    private Credential(String id, String password) {
        mId = id;
        mPassword = password;
    }

    public String getId() {
        return mId;
    }

    public String getPassword() {
        return mPassword;
    }

    public static class Builder {
        private final String mId;
        private String mPassword;

        public Builder(String id) {
            mId = id;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(mId, mPassword);
        }
    }
}
