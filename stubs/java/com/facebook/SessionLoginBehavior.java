// Stand-in for the Facebook SDK's SessionLoginBehavior: kept on the OpenRequest only, the
// stand-in Session logs in the same way for each value.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
    SSO_ONLY,
    SUPPRESS_SSO
}
