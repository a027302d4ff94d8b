/* Stand-in for Google Play services Nearby Connections (play-services-nearby is not served): see InProcessConnections. */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.InProcessConnections;

public final class Nearby {
    public static final Api CONNECTIONS_API = new Api("Nearby.CONNECTIONS_API");
    public static final Connections Connections = new InProcessConnections();

    private Nearby() {
    }
}
