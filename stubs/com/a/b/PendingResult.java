// Stand-in for the HTTP client library: the result of a request. The licence server stand-in
// always refuses: the callback gets an exception and no body, synchronously.
package com.a.b;

import com.a.a.b.g;

import java.io.IOException;

public final class PendingResult {

    PendingResult() {
    }

    /** Delivers the result to callback at once: always a refusal. */
    public void a(g<String> callback) {
        callback.a(new IOException("licence server refused the request"), null);
    }
}
