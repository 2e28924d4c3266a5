// Stands in for Google Play services (common api): connect/disconnect do nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {
    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
