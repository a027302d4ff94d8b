package com.drasarix.share

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ListView
import com.drasarix.profile.Profile
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The other phone: a second GoogleApiClient on the same Nearby medium, driven through the public Nearby calls. */
class Peer(val hash: String = "ABCDEFGH", val name: String = "Bob") {
    val client: GoogleApiClient = GoogleApiClient.Builder(Host.app).addApi(Nearby.CONNECTIONS_API).build()
    /** Accepts (true), refuses (false) or does not answer (null) a connection request. */
    var accept: Boolean? = true
    var appId: String? = null
    var connected = false
    var disconnected = false
    val received = ArrayList<Payload>()
    val completed = ArrayList<Long>()

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) { received.add(payload) }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            if (update.status == PayloadTransferUpdate.Status.SUCCESS) completed.add(update.payloadId)
        }
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            if (accept == true) Nearby.Connections.acceptConnection(client, endpointId, payloads)
            else if (accept == false) Nearby.Connections.rejectConnection(client, endpointId)
        }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            connected = result.status.isSuccess
            appId = endpointId
        }
        override fun onDisconnected(endpointId: String) { disconnected = true; connected = false }
    }

    fun advertise() {
        Nearby.Connections.startAdvertising(client, hash + name, "com.drasarix.share.SERVICE_ID", lifecycle, AdvertisingOptions(Strategy.P2P_STAR))
        Host.idle()
    }

    /** Finds the app's phone and asks it to connect, as a peer that opened its discover screen first. */
    fun connectToApp() {
        var appEndpoint: String? = null
        Nearby.Connections.startDiscovery(client, "com.drasarix.share.SERVICE_ID", object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { appEndpoint = endpointId }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions(Strategy.P2P_STAR))
        Host.idle()
        Nearby.Connections.requestConnection(client, hash + name, appEndpoint!!, lifecycle)
        Host.idle()
    }

    fun sendBytes(bytes: ByteArray): Payload {
        val payload = Payload.fromBytes(bytes)
        Nearby.Connections.sendPayload(client, listOf(appId!!), payload)
        return payload
    }

    fun sendFile(file: File): Payload {
        val payload = Payload.fromFile(file)
        Nearby.Connections.sendPayload(client, listOf(appId!!), payload)
        return payload
    }

    /** Sends a file the way the app does: a header (name, MIME type, length), then the file once the header is through. */
    fun sendWithHeader(file: File, name: String, mimeType: String) {
        sendBytes("$name\n$mimeType\n${file.length()}".toByteArray())
        Host.idle()
        sendFile(file)
    }

    companion object {
        fun file(name: String, content: String): File =
                File(Host.app.cacheDir, name).apply { parentFile!!.mkdirs(); writeText(content) }

        fun png(name: String, color: Int): File = File(Host.app.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /** The app started with a profile (with a photo) and its permissions granted: advertising and discovering. */
        fun startApp(): MainActivity {
            Host.boot()
            Profile.instance.save("Alice", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
            val main = Host.launchMain()
            Host.answerPermissions(main)
            return main
        }

        /** The app finds [peer] in NearbyDiscoverActivity and taps it; returns the discover screen. */
        fun tapPeer(peer: Peer): NearbyDiscoverActivity {
            val discover = Robolectric.buildActivity(NearbyDiscoverActivity::class.java).setup().get()
            peer.advertise()
            val list = discover.findViewById<ListView>(R.id.device_list)
            shadowOf(list).populateItems()
            shadowOf(list).performItemClick(0)
            Host.idle()
            return discover
        }

        /** Start, find and connect to [peer]; returns the ConnectedActivity the app opens. */
        fun connect(peer: Peer): ConnectedActivity {
            startApp()
            val discover = tapPeer(peer)
            return Host.follow(discover, ConnectedActivity::class.java)
        }
    }
}
