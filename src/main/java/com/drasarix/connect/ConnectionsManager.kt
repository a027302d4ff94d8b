/*
 * A singleton manages peer-to-peer links over Google Nearby Connections. Setting a context builds
 * and connects a GoogleApiClient, and its connect callback moves the state to SEARCHING, which
 * starts both advertising this user's name and discovering peers under one service id. Found or
 * initiating peers are stored in EndpointCollection, keyed by a hash taken from the advertised
 * name, and incoming requests are accepted only while no link exists. A successful connection
 * switches the state to CONNECTED, which stops discovery and advertising; a disconnect switches
 * back to SEARCHING, which tears links down and restarts both. Payloads from established endpoints
 * go to TransferManager, and failures go to the optional listener and to Crashlytics.
 */
package com.drasarix.connect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Connections
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.drasarix.comm.TransferManager
import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.endpoints.EndpointCollection
import com.drasarix.profile.Profile

/**
 * A wrapper for GoogleApiClient / Nearby
 */
class ConnectionsManager private constructor(): GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Holds the one instance; the constructor is private, so the companion's instance is the only
     * way to reach it.
     */
    private object Holder { val instance = ConnectionsManager() }

    companion object {
        /**
         * Discovery ignores endpoints whose serviceId differs from this value, and advertising
         * publishes the same value, so both sides must share it.
         */
        private var serviceId = "com.drasarix.share.SERVICE_ID"
        /**
         * Used for both the advertising and the discovery options.
         */
        private val strategy = Strategy.P2P_STAR

        val instance: ConnectionsManager by lazy { Holder.instance }

        /**
         * Read on each access, so advertising and connection requests use the profile name current
         * at call time.
         */
        private val myFullName get() = Profile.instance.fullName
    }

    interface Listener {
        fun onNearbyConnected()
        fun onNearbySuspended()
        /**
         * Returning true marks the failure as handled; false, or having no listener, makes
         * onConnectionFailed log it.
         */
        fun onNearbyFailed(result: ConnectionResult): Boolean
        fun onEndpointFound(endpoint: Endpoint)
        fun onEndpointLost(endpoint: Endpoint)
        fun onEndpointDisconnected(endpoint: Endpoint)
        fun onEndpointConnected(endpoint: Endpoint)
        fun onEndpointConnectFailed(endpoint: Endpoint)
        /**
         * Gets a retry callback to run once the failure is resolved; the returned Boolean decides
         * whether startDiscovering logs the failure.
         */
        fun resolveFailure(status: Status, callback: () -> Unit): Boolean
    }

    var listener: Listener? = null

    /**
     * Only the first non-null context builds and connects the client, and that context stays bound
     * to it; later contexts are only stored and call verifyState to restart missing advertising or
     * discovery. Setting null only clears the field.
     */
    var context: Context? = null
        set(value) {
            field = value
            value?.let { context ->
                if (googleApiClient == null) {
                    googleApiClient = GoogleApiClient.Builder(context)
                            .addApi(Nearby.CONNECTIONS_API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build()
                    // Connecting is asynchronous; the result arrives later in onConnected or
                    // onConnectionFailed.
                    googleApiClient!!.connect()
                } else {
                    verifyState()
                }
            }
        }

    /**
     * Keeps the last client connection failure for callers to inspect.
     */
    var failedResult: ConnectionResult? = null

    enum class State { UNKNOWN, SEARCHING, CONNECTED }

    /**
     * Only a real change calls onStateChanged; assigning the current value just logs. The field is
     * set before onStateChanged runs, so a nested assignment to SEARCHING inside it, as in
     * disconnectFromAllEndpoints, hits the "Same" branch and does not recurse.
     */
    var state: State = State.UNKNOWN
        private set(value) {
            if (field == value) {
                Log.w("state", "Same")
            } else {
                val old = field
                field = value
                onStateChanged(old, value)
            }
        }

    /**
     * Null until the first non-null context is set.
     */
    private var googleApiClient: GoogleApiClient? = null

    /**
     * Set before the advertising request and cleared on final failure or stop; verifyState reads
     * it.
     */
    private var isAdvertising = false

    /**
     * Counts advertising requests since the last switch to SEARCHING, which resets it; it caps the
     * Bluetooth-restart retries.
     */
    private var advertisingAttempts = 0

    /**
     * The endpoint of the one outgoing request in flight; connect refuses new requests while it is
     * set.
     */
    private var isConnecting: Endpoint? = null

    internal var isDiscovering = false

    /**
     * Counts discovery retries made after resolved failures; nothing in this class resets it.
     */
    internal var resolveAttempts = 0

    override fun onConnectionFailed(result: ConnectionResult) {
        failedResult = result
        // `!= true` means a null listener also leads to logging.
        if (listener?.onNearbyFailed(result) != true) {
            Crashlytics.logException(ConnectionException("Nearby: ${toDebugString(Status(result.errorCode))}"))
            Log.w("Init", "onConnectionFailed(${toDebugString(Status(result.errorCode))})")
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // Moving to SEARCHING starts discovery and advertising through onStateChanged before the
        // listener hears of it.
        state = State.SEARCHING
        listener?.onNearbyConnected()
    }

    override fun onConnectionSuspended(reason: Int) {
        // UNKNOWN triggers no action in onStateChanged, so the advertising and discovery flags
        // keep their values.
        state = State.UNKNOWN
        listener?.onNearbySuspended()
    }

    //#region Discovery

    private val endpointDiscoveryCallback = object: EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            Log.d("Endpoint", "onEndpointFound(endpointId=%s, serviceId=%s, endpointName=%s)".format(endpointId, info.serviceId, info.endpointName))
            // Endpoints from another service are ignored.
            if (serviceId == info.serviceId) {
                val data = info.endpointName
                val hash = Endpoint.getHash(data)
                val name = Endpoint.getName(data)
                // Lookup is by the hash in the advertised name, so a peer that reappears under a
                // new endpointId reuses its Endpoint object.
                var endpoint = EndpointCollection.instance[hash]
                if (endpoint == null) {
                    endpoint = Endpoint(endpointId, hash, name)
                    EndpointCollection.instance.add(endpoint)
                } else {
                    endpoint.update(name)
                }
                // Maps the current Nearby id to the endpoint so later callbacks can find it
                // through getById.
                EndpointCollection.instance.setEndpointId(endpoint, endpointId)

                endpoint.status = Endpoint.Status.Available
                listener?.onEndpointFound(endpoint)
            }
        }

        override fun onEndpointLost(endpointId: String) {
            Log.d("Endpoint", "onEndpointLost(endpointId=%s)".format(endpointId))
            // A lost endpoint stays in the collection, only marked Unavailable; unknown ids are
            // ignored.
            val endpoint = EndpointCollection.instance.getById(endpointId)
            if (endpoint != null) {
                endpoint.status = Endpoint.Status.Unavailable
                listener?.onEndpointLost(endpoint)
            }
        }
    }

    protected fun startDiscovering() {
        isDiscovering = true
        // The collection is reset at every discovery start, including retries.
        EndpointCollection.instance.reset()
        Nearby.Connections.startDiscovery(
                googleApiClient,
                serviceId,
                endpointDiscoveryCallback,
                DiscoveryOptions(strategy)
        ).setResultCallback(object : ResultCallback<Status> {
            override fun onResult(status: Status) {
                if (!status.isSuccess) {
                    // Clearing the flag lets verifyState start discovery again later.
                    isDiscovering = false
                    val result = listener?.resolveFailure(status) {
                        // Retry discovery a limited number of times after the failure is resolved
                        if (resolveAttempts <= 3) {
                            // The check runs before the increment, so retries happen at counts 0
                            // to 3: up to four retries in total, after which the count is 4.
                            resolveAttempts++
                            startDiscovering()
                        }
                    }
                    // A null listener gives a null result, so the failure is logged only after
                    // retries pass 3.
                    if (result == false || resolveAttempts > 3) {
                        Crashlytics.logException(ConnectionException("Discover: ${toDebugString(status)}"))
                        Log.w("Discovery", "Discovering failed. Received status %s.".format(toDebugString(status)))
                    }
                }
            }
        })
    }

    private fun stopDiscovering() {
        isDiscovering = false
        Nearby.Connections.stopDiscovery(googleApiClient)
    }

    //#endregion

    //#region Advertising

    private fun restartBluetooth(): Boolean {
        // Turns the adapter off and straight on again, returning true once both calls are issued;
        // a missing context or BluetoothManager, or any exception, gives false.
        try {
            val adapter: BluetoothAdapter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                val bManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
                adapter = bManager.adapter
            } else {
                adapter = BluetoothAdapter.getDefaultAdapter()
            }
            adapter.disable()
            adapter.enable()
            return true
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return false
    }

    private fun startAdvertising() {
        isAdvertising = true
        // Counted on every call, retries included.
        advertisingAttempts++
        Nearby.Connections.startAdvertising(
                googleApiClient,
                myFullName,
                serviceId,
                connectionLifecycleCallback,
                AdvertisingOptions(strategy)
        ).setResultCallback(object: ResultCallback<Connections.StartAdvertisingResult> {
            override fun onResult(result: Connections.StartAdvertisingResult) {
                if (!result.status.isSuccess) {
                    // Retries only for status code 8007 and only after a successful Bluetooth
                    // restart. Since the first call makes the count 1, failures at counts 1 and 2
                    // retry and a failure at count 3 is logged, so at most three requests go out
                    // per SEARCHING cycle.
                    if (advertisingAttempts < 3 && result.status.statusCode == 8007 && restartBluetooth()) {
                        startAdvertising()
                    } else {
                        Crashlytics.logException(ConnectionException("Advertise: ${toDebugString(result.status)}"))
                        isAdvertising = false
                        Log.w("Advertise", "Advertising failed. Received status %s.".format(toDebugString(result.status)))
                    }
                }
            }
        })
    }

    protected fun stopAdvertising() {
        isAdvertising = false
        Nearby.Connections.stopAdvertising(googleApiClient)
    }

    //#endregion

    private fun verifyState() {
        // Only SEARCHING restarts anything, and only the activities whose flags are false.
        when (state) {
            State.SEARCHING -> {
                if(!isAdvertising) startAdvertising()
                if(!isDiscovering) startDiscovering()
            }
            State.CONNECTED -> { }
            else -> { }
        }
    }

    private fun onStateChanged(old: State, value: State) {
        when(value) {
            State.SEARCHING -> {
                // Existing links are dropped before a fresh search starts.
                disconnectFromAllEndpoints()
                Nearby.Connections.stopAllEndpoints(googleApiClient)
                startDiscovering()
                // Reset before startAdvertising so its own increment makes the first request count
                // 1.
                advertisingAttempts = 0
                startAdvertising()
            }
            State.CONNECTED -> {
                // While linked, neither discovery nor advertising runs.
                stopDiscovering()
                stopAdvertising()
            }
            State.UNKNOWN -> { }
        }
    }

    //#region Connect

    private val pendingConnections = hashSetOf<String>()

    /**
     * Ids with a successful connection result; a non-empty set is what isConnected means.
     */
    private val establishedConnections = hashSetOf<String>()

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        // Registers or updates the endpoint just as discovery does, then accepts only while no
        // link exists, so at most one connection is kept.
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            Log.d("Connection", "onConnectionInitiated(endpointId=%s, endpointName=%s)".format(endpointId, connectionInfo.endpointName))
            val data = connectionInfo.endpointName
            val hash = Endpoint.getHash(data)
            val name = Endpoint.getName(data)
            var endpoint = EndpointCollection.instance[hash]
            if (endpoint == null) {
                endpoint = Endpoint(endpointId, hash, name)
                EndpointCollection.instance.add(endpoint)
            } else {
                endpoint.update(name)
            }
            EndpointCollection.instance.setEndpointId(endpoint, endpointId)

            if (isConnected()) {
                // Can't handle more than one connection yet
                rejectConnection(endpoint)
            } else {
                pendingConnections.add(endpointId)
                acceptConnection(endpoint)
            }
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            Log.d("Connection", "onConnectionResponse(endpointId=%s, result=%s)".format(endpointId, result))
            val endpoint = EndpointCollection.instance.getById(endpointId) ?: return

            // Cleared whatever the outcome, so connect works again.
            isConnecting = null

            if (!result.status.isSuccess) {
                Crashlytics.logException(ConnectionException("Connection Result: ${toDebugString(result.status)}"))
                Log.w("Connection", "Connection failed. Received status %s.".format(toDebugString(result.status)))
                pendingConnections.remove(endpointId)
                listener?.onEndpointConnectFailed(endpoint)
            } else {
                pendingConnections.remove(endpointId)
                establishedConnections.add(endpoint.id)
                // Switching to CONNECTED stops discovery and advertising.
                state = ConnectionsManager.State.CONNECTED
                listener?.onEndpointConnected(endpoint)
            }
        }

        override fun onDisconnected(endpointId: String) {
            val endpoint = EndpointCollection.instance.getById(endpointId) ?: return
            // Clears the outgoing request only when it belongs to the endpoint that dropped.
            if (isConnecting == endpoint) isConnecting = null
            Log.d("Connection", "disconnectedFromEndpoint(endpoint=$endpoint)")
            establishedConnections.remove(endpoint.id)
            endpoint.status = Endpoint.Status.Available
            // If the state is already SEARCHING, the setter only logs, so discovery and
            // advertising are not restarted here.
            state = ConnectionsManager.State.SEARCHING
            listener?.onEndpointDisconnected(endpoint)
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            Log.d("Payload", "onPayloadReceived(endpointId=%s, payload=%s)".format(endpointId, payload))
            val endpoint = EndpointCollection.instance.getById(endpointId) ?: return
            // Payloads from ids not in the established set are dropped, including any that arrive
            // between accept and result.
            if (establishedConnections.contains(endpointId)) {
                TransferManager.instance.onPayloadReceived(endpoint, payload)
            }

        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            Log.d("Payload", "onPayloadTransferUpdate(endpointId=%s, update=%s)".format(endpointId, update))
            val endpoint = EndpointCollection.instance.getById(endpointId) ?: return
            // Transfer updates follow the same rule as received payloads.
            if (establishedConnections.contains(endpointId)) {
                TransferManager.instance.onPayloadTransferUpdate(endpoint, update)
            }
        }
    }

    fun disconnect(endpoint: Endpoint) {
        Nearby.Connections.disconnectFromEndpoint(googleApiClient, endpoint.id)
        // Nearby tells only the other side, so searching starts again here once the last link is gone
        if (establishedConnections.remove(endpoint.id) && establishedConnections.isEmpty()) {
            state = ConnectionsManager.State.SEARCHING
            listener?.onEndpointDisconnected(endpoint)
        }
    }

    fun disconnectFromAllEndpoints() {
        for (endpointId in establishedConnections) {
            // Ids missing from the collection get no Nearby call but are still cleared below.
            val endpoint = EndpointCollection.instance.getById(endpointId) ?: continue
            Nearby.Connections.disconnectFromEndpoint(googleApiClient, endpoint.id)
        }
        // A request still pending is dropped too, so the next tap connects to the phone tapped
        isConnecting?.let { Nearby.Connections.disconnectFromEndpoint(googleApiClient, it.id) }
        isConnecting = null
        if (establishedConnections.isNotEmpty()) {
            // Read before the clear, because connectedEndpoint looks up ids from the set.
            val endpoint = connectedEndpoint
            establishedConnections.clear()
            // Nearby tells only the other side, so searching starts again here
            state = ConnectionsManager.State.SEARCHING
            if (endpoint != null) listener?.onEndpointDisconnected(endpoint)
        }
    }

    fun cancel(payloadId: Long) {
        // Cancels the payload with this id through the shared client.
        Nearby.Connections.cancelPayload(googleApiClient, payloadId)
    }

    fun connect(endpoint: Endpoint) {
        // One outstanding request and no existing link are both needed before a new request goes
        // out.
        if (isConnecting != null) {
            Log.w("Connect", "Already connecting, so ignoring this endpoint: $endpoint")
            return
        } else if (isConnected()) {
            Log.w("Connect", "Already connected, so ignoring this endpoint: $endpoint")
            return
        } else {
            Log.d("Connect", "Sending a connection request to endpoint $endpoint")
            isConnecting = endpoint
            // Ask to connect.
            Nearby.Connections.requestConnection(
                    googleApiClient,
                    myFullName,
                    endpoint.id,
                    connectionLifecycleCallback
            ).setResultCallback(object: ResultCallback<Status> {
                override fun onResult(status: Status) {
                    if (!status.isSuccess) {
                        Crashlytics.logException(ConnectionException("Connect: ${toDebugString(status)}"))
                        Log.w("Connect", "requestConnection failed. %s".format(toDebugString(status)))
                        isConnecting = null
                        listener?.onEndpointConnectFailed(endpoint)
                    }
                }
            })
        }
    }

    fun isConnected() = !establishedConnections.isEmpty()

    /**
     * Returns the endpoint for the first id in the set's iteration order; it gives null when the
     * set is empty or when that first id is unknown to the collection, without trying other ids.
     */
    val connectedEndpoint: Endpoint? get() {
        for (endpointId in establishedConnections) {
            return EndpointCollection.instance.getById(endpointId)
        }
        return null
    }

    protected fun acceptConnection(endpoint: Endpoint) {
        // payloadCallback is registered here, so payloads for this link reach the callback above.
        Nearby.Connections.acceptConnection(googleApiClient, endpoint.id, payloadCallback)
                .setResultCallback(object : ResultCallback<Status> {
                    override fun onResult(status: Status) {
                        if (!status.isSuccess) {
                            Crashlytics.logException(ConnectionException("Accept: ${toDebugString(status)}"))
                            // A failed accept frees connect only if this endpoint was the pending
                            // outgoing request.
                            if (isConnecting == endpoint) isConnecting = null
                            Log.w("Connection", "acceptConnection failed. %s".format(toDebugString(status)))
                        }
                    }
                })
    }

    protected fun rejectConnection(endpoint: Endpoint) {
        // Used when a link already exists; a failure is only logged.
        Nearby.Connections.rejectConnection(googleApiClient, endpoint.id)
                .setResultCallback(object : ResultCallback<Status> {
                    override fun onResult(status: Status) {
                        if (!status.isSuccess) {
                            Crashlytics.logException(ConnectionException("Reject: ${toDebugString(status)}"))
                            Log.w("Connection", "rejectConnection failed. %s".format(toDebugString(status)))
                        }
                    }
                })
    }

    //#endregion

    fun send(payload: Payload, endpoint: Endpoint, callback: ((Status) -> Unit)? = null) {
        // Wraps the single endpoint's id in a list.
        send(payload, arrayListOf(endpoint.id), callback)
    }

    fun send(payload: Payload, endpoints: ArrayList<String>, callback: ((Status) -> Unit)? = null) {
        // The list is copied before it is passed to Nearby.
        Nearby.Connections.sendPayload(googleApiClient, ArrayList(endpoints), payload)
                .setResultCallback(object : ResultCallback<Status> {
                    override fun onResult(status: Status) {
                        // The caller's callback runs for success and failure alike, before
                        // failures are logged.
                        callback?.invoke(status)

                        if (!status.isSuccess) {
                            Crashlytics.logException(ConnectionException("Send: ${toDebugString(status)}"))
                            Log.w("Send", "sendUnreliablePayload failed. %s".format(toDebugString(status)))
                        }

                    }
                })
    }

}
