/* Stand-in for Google Play services Nearby Connections (play-services-nearby is not served): see InProcessConnections. */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface Connections {
    interface StartAdvertisingResult extends Result {
    }

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options);

    void stopAdvertising(GoogleApiClient client);

    PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options);

    void stopDiscovery(GoogleApiClient client);

    PendingResult<Status> requestConnection(GoogleApiClient client, String name, String endpointId,
            ConnectionLifecycleCallback callback);

    PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId, PayloadCallback callback);

    PendingResult<Status> rejectConnection(GoogleApiClient client, String endpointId);

    PendingResult<Status> sendPayload(GoogleApiClient client, List<String> endpointIds, Payload payload);

    PendingResult<Status> cancelPayload(GoogleApiClient client, long payloadId);

    void disconnectFromEndpoint(GoogleApiClient client, String endpointId);

    void stopAllEndpoints(GoogleApiClient client);
}
