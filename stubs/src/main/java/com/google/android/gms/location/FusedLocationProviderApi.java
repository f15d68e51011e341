// Stand-in for Google Play services location: not served; the last fix is the device's last known location (null if none).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    /** The newest of the GPS / network last known locations of the client's context, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        Context context = client == null ? null : client.getContext();
        if (context == null) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (RuntimeException e) {
                // no permission or no such provider: no fix from it
            }
        }
        return best;
    }
}
