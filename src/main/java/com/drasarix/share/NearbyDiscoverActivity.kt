/*
 * Shows the nearby devices found so far, lets the user tap a discovered one to connect, and covers
 * each wait with a modal progress dialog. Only one dialog is tracked at a time: showProgress
 * dismisses the previous one before showing the next. The Discover button's enabled state marks
 * whether the discovery popup is up. The connection callbacks inherited from BaseShareActivity
 * switch between the popup, the device list and ConnectedActivity.
 */
package com.drasarix.share

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView

import com.crashlytics.android.Crashlytics
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.endpoints.EndpointCollection
import com.drasarix.profile.Profile
import com.drasarix.share.util.FLog

class NearbyDiscoverActivity : BaseShareActivity() {

    /**
     * The dialog now on screen, or null; only showProgress and hideProgress change it.
     */
    private var progressDialog: ProgressDialog? = null
    private var hasStoppedDiscovering = false
    private val listAdapter = DeviceListAdapter()
    /**
     * The row position is used directly as an EndpointCollection index, so the adapter's rows must
     * follow the collection's order. Taps on endpoints that are not in the discovered state do
     * nothing.
     */
    private val onListItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val endpoint = EndpointCollection.instance.get(position)
        if (endpoint.status.isDiscovered) {
            // Stored before connecting so onConnected can check that the endpoint that connected
            // is the one the user tapped.
            ConnectedActivity.sendEndpointId = endpoint.id
            ConnectionsManager.instance.connect(endpoint)
            FLog.event("connectClick")
            val progress = ProgressDialog(this@NearbyDiscoverActivity)
            progress.setTitle(getString(R.string.title_connecting_popup, endpoint.name))
            progress.setMessage(getString(R.string.message_connecting_popup))
            progress.setCancelable(false)
            // This Cancel drops every connection, not only this endpoint. The dialog cannot be
            // dismissed by back or by touching outside it, so only this button or a connect
            // callback closes it.
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ ->
                FLog.event("cancelConnectClick")
                ConnectionsManager.instance.disconnectFromAllEndpoints()
            }
            showProgress(progress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby_discover)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Throws at startup if the profile has no name.
        title = Profile.instance.name!!
        findViewById<Button>(R.id.btn_discover).setOnClickListener {
            hasStoppedDiscovering = false
            startDiscoveringPopup()
        }

        listAdapter.context = this
        val listView = findViewById<ListView>(R.id.device_list)
        listView.adapter = listAdapter
        listView.onItemClickListener = onListItemClickListener
    }

    /**
     * The disabled button acts as a guard: if the popup is already showing, it returns false
     * without stacking a second dialog. This matters because onResume and onDisconnected can both
     * call it.
     */
    private fun startDiscoveringPopup(): Boolean {
        val discoverBtn = findViewById<Button>(R.id.btn_discover)
        if (!discoverBtn.isEnabled) {
            return false
        }

        discoverBtn.isEnabled = false
        val progress = ProgressDialog(this)
        progress.setTitle(getString(R.string.title_discover_popup))
        progress.setMessage(getString(R.string.message_discover_popup))
        progress.setCancelable(false)
        progress.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel") { _, _ ->
            FLog.event("cancelDiscoveryClick", mapOf("devices" to EndpointCollection.instance.size.toString()))
            stopDiscoveringPopup()
        }
        // Invite and Share leave the popup open only until the dialog's own button handling
        // dismisses it; the Discover button stays disabled until stopDiscoveringPopup runs.
        progress.setButton(DialogInterface.BUTTON_POSITIVE, "Invite") { _, _ -> invite() }
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Share") { _, _ -> share() }
        showProgress(progress)
        return true
    }

    private fun stopDiscoveringPopup() {
        hideProgress()
        findViewById<Button>(R.id.btn_discover).isEnabled = true
    }

    override fun onResume() {
        super.onResume()

        // With one or more discovered endpoints the list is shown bare; with zero, the discovery
        // popup covers it.
        val discoveredCount = getDiscoveredCount()
        FLog.event("discoverActivity")
        if (discoveredCount > 0) {
            stopDiscoveringPopup()
        } else {
            startDiscoveringPopup()
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Counts only endpoints whose status is discovered, not every entry. An exception while
     * reading one entry is logged and skipped, so with three entries where the second throws and
     * only the third is discovered, the result is 1.
     */
    private fun getDiscoveredCount(): Int {
        var discoveredCount = 0
        (0 until EndpointCollection.instance.size).forEach { index ->
            try {
                val endpoint = EndpointCollection.instance.get(index)
                if (endpoint.status.isDiscovered) {
                    discoveredCount++
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
        return discoveredCount
    }

    override fun onPause() {
        super.onPause()
        if (getDiscoveredCount() == 0) {
            FLog.event("noPeers")
        }
        // Closing the popup here keeps the dialog from outliving the visible screen and re-enables
        // the button, so the next onResume can show it again.
        stopDiscoveringPopup()
    }

    fun showProgress(progress: ProgressDialog) {
        hideProgress()
        progress.show()
        progressDialog = progress
    }

    fun hideProgress() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            progressDialog = null
        }
    }

    override fun onDisconnected() {
        super.onDisconnected()
        startDiscoveringPopup()
        listAdapter.notifyDataSetChanged()
    }

    override fun onConnected() {
        super.onConnected()
        FLog.event("connectedForSending")
        hideProgress()
        // If another endpoint connected, the screen stays here with its progress dialog already
        // hidden.
        if (ConnectedActivity.sendEndpointId == ConnectionsManager.instance.connectedEndpoint?.id) {
            val intent = Intent(this, ConnectedActivity::class.java)
            startActivity(intent)
            // Finishing removes this screen, so back from ConnectedActivity does not return to
            // discovery.
            finish()
        }
    }

    override fun onEndpointConnectFailed(endpoint: Endpoint) {
        super.onEndpointConnectFailed(endpoint)
        hideProgress()
        toast("Failed to connect")
    }

    override fun onEndpointFound(endpoint: Endpoint) {
        super.onEndpointFound(endpoint)
        FLog.event("discovered", mapOf("devices" to EndpointCollection.instance.size.toString()))
        // Both found and lost endpoints close the popup, even when the loss leaves nothing
        // discovered.
        stopDiscoveringPopup()
        listAdapter.notifyDataSetChanged()
    }

    override fun onEndpointLost(endpoint: Endpoint) {
        super.onEndpointLost(endpoint)
        FLog.event("discovered", mapOf("devices" to EndpointCollection.instance.size.toString()))
        stopDiscoveringPopup()
        listAdapter.notifyDataSetChanged()
    }
}
