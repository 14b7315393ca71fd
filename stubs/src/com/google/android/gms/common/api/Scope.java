// Stand-in for Google Play services (not available here): an OAuth scope a client asks for,
// which this stand-in doesn't need.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
