// Stand-in for the HTTP client library (used for the licence server): entry point of the
// request chain. No network access; every request is refused (see PendingResult).
package com.a.b;

import android.content.Context;

public final class q {

    private q() {
    }

    public static q a(Context context) {
        return new q();
    }

    /** Starts a request for url. */
    public RequestBuilder b(String url) {
        return new RequestBuilder();
    }
}
