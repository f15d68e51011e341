// Stand-in for App Center Analytics: not served; records nothing.
package com.microsoft.appcenter.analytics;

import java.util.Map;

public final class Analytics {

    private Analytics() {}

    public static void trackEvent(String name, Map<String, String> properties) {
    }
}
