// Stand-in for Google Play services (not available here): an API a client is built with,
// which this stand-in doesn't need.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
