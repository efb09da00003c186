// Stand-in for the root-check library: reports whether root is available by running `id` in
// bash (via com.solvirel.core.RootProbe) and looking for uid=0(root).
package com.c.a;

import com.solvirel.core.RootProbe;

public final class a_2 {

    private a_2() {
    }

    /** True iff `id` reports uid=0(root). */
    public static boolean a() {
        return RootProbe.collectIdTokens().contains("uid=0(root)");
    }
}
