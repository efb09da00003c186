// Stand-in for the HTTP client library: the completion callback of a request.
package com.a.a.b;

public interface g<T> {

    /** Exactly one of e and result is meaningful: e is non-null on failure. */
    void a(Exception e, T result);
}
