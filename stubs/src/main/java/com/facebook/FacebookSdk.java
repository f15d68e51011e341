// Stand-in for the Facebook SDK: not served; tells which activity results belong to Facebook.
package com.facebook;

public final class FacebookSdk {

    /** Facebook's request codes are CALLBACK_REQUEST_CODE_OFFSET .. +99; login uses the first. */
    public static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private FacebookSdk() {}

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }
}
