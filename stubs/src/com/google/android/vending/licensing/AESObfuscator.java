// Stand-in for the Play licensing library (not available here): the obfuscator of a policy's
// stored responses. This stand-in stores none.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
