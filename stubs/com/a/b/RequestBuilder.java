// Stand-in for the HTTP client library: a request being built. Headers and options are
// accepted and ignored, since the request is never sent.
package com.a.b;

public final class RequestBuilder {

    RequestBuilder() {
    }

    /** Sets a header. */
    public RequestBuilder b(String name, String value) {
        return this;
    }

    /** Sets an option. */
    public RequestBuilder b(Object option) {
        return this;
    }

    /** Runs the request as a string. */
    public PendingResult a() {
        return new PendingResult();
    }
}
