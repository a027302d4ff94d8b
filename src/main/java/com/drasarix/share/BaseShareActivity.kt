/*
 * Base activity for the sharing screens. While it is resumed, it is the listener of the
 * ConnectionsManager and TransferManager singletons, and onPause clears that again. Connect,
 * disconnect and progress callbacks are posted to a Handler, which shows toasts and calls the
 * overridable hooks onConnected, onDisconnected and updateProgress. Play services failures are
 * resolved through a dialog or an activity result that runs a stored callback. It also offers a
 * weekly invite-or-share prompt, timed through the "main" preferences, and a share chooser whose
 * intent is tailored to each installed app.
 */
package com.drasarix.share

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import com.drasarix.comm.TransferManager
import com.drasarix.comm.TransferPayload
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.invite.InviteActivity
import com.drasarix.share.util.FLog

import java.io.File

abstract class BaseShareActivity : AppCompatActivity(), TransferManager.SendReceiveListener, ConnectionsManager.Listener {

    /**
     * Both default to true, and subclasses may override them. isApprovalRequired decides whether
     * updateProgress shows the receive dialog.
     */
    open fun isRequireWiFi() = true
    open fun isApprovalRequired() = true

    /**
     * Set only by onResume and onPause, and read by subclasses through isActivityResumed.
     */
    private var resumed: Boolean = false
    private fun setActivityResumed(isActivityResumed: Boolean) {
        this.resumed = isActivityResumed
    }

    protected fun isActivityResumed() = resumed

    override fun onResume() {
        super.onResume()
        setActivityResumed(true)
        // Registering here and clearing in onPause hands the singletons' callbacks to whichever
        // activity resumed last.
        ConnectionsManager.instance.listener = this
        TransferManager.instance.listener = this
    }

    override fun onPause() {
        super.onPause()
        setActivityResumed(false)
        ConnectionsManager.instance.listener = null
        TransferManager.instance.listener = null
    }

    /**
     * Holds the last toast so that a new message cancels it instead of queueing behind it.
     */
    private var toastObj: Toast? = null
    fun toast(message: String) {
        toastObj?.cancel()
        toastObj = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toastObj!!.show()
    }

    /**
     * Set by resolveFailure and run at most once, when the resolution activity returns RESULT_OK.
     */
    var resolutionCallback: (() -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Requests.RESOLUTION.value && resultCode == Activity.RESULT_OK) {
            // Inside apply, this is the callback. The field is cleared before the call, so the
            // callback may store a new one without it being wiped.
            resolutionCallback?.apply {
                resolutionCallback = null
                this.invoke()
            }
        }
    }

    /**
     * Created with the activity, so handleMessage runs on the activity's thread, whatever thread
     * the manager callbacks arrive on.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg != null) {
                val what = msg.what
                // what carries one of the MessageFunctions codes, and other codes are ignored.
                if (what == MessageFunctions.endpointConnected.value) {
                    toast(getString(R.string.handshake_connected))
                    onConnected()
                } else if (what == MessageFunctions.endpointDisconnected.value) {
                    toast(getString(R.string.wifi_direct_disconnect))
                    onDisconnected()
                } else if (what == MessageFunctions.progress.value) {
                    updateProgress()
                }
            }
        }
    }

    open fun onDisconnected() {

    }

    open fun onConnected() {
        // Requires connectedEndpoint to be set by the time the connected message is handled, or
        // the !! throws.
        TransferManager.instance.sendProfile(ConnectionsManager.instance.connectedEndpoint!!)
    }

    open fun updateProgress() {
        // The receive dialog is created and then updated on every progress message.
        if (isApprovalRequired()) {
            //prompt
            ReceiveDialog.instance.create(this)
            ReceiveDialog.instance.update(this)
        }
    }

    open fun updateSendProgress(bundleId: Int) {

    }

    /**
     * The endpoint and payload are not passed on, and updateProgress reads the state it needs
     * itself.
     */
    override fun onProgress(endpoint: Endpoint, payload: TransferPayload) {
        val msg = handler.obtainMessage(MessageFunctions.progress.value)
        handler.sendMessage(msg)
    }

    override fun onEndpointFound(endpoint: Endpoint) {

    }

    override fun onEndpointConnectFailed(endpoint: Endpoint) {

    }

    override fun onEndpointDisconnected(endpoint: Endpoint) {
        val msg = handler.obtainMessage(MessageFunctions.endpointDisconnected.value)
        handler.sendMessage(msg)
    }

    override fun onEndpointConnected(endpoint: Endpoint) {
        val msg = handler.obtainMessage(MessageFunctions.endpointConnected.value)
        handler.sendMessage(msg)
    }

    override fun onEndpointLost(endpoint: Endpoint) {

    }

    override fun onNearbyConnected() {

    }

    override fun onNearbySuspended() {

    }

    override fun onNearbyFailed(result: ConnectionResult): Boolean {
        // Only an outdated Play services version is handled here. The platform error dialog is
        // shown, and true tells the caller the failure was dealt with.
        if (result.errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, result.errorCode, 474)
                    .show()
            return true
        }
        return false
    }

    enum class MessageFunctions(val value: Int) {
        endpointConnected(3), endpointDisconnected(5), progress(8)
    }

    enum class Requests(val value: Int) {
        RESOLUTION(11)
    }

    /**
     * Returns true when a resolution activity was started, and the callback then runs from
     * onActivityResult. Otherwise it returns false, and for status code 8025 it also shows a
     * toast.
     */
    override fun resolveFailure(status: Status, callback: () -> Unit): Boolean {
        return if (status.hasResolution()) {
            resolutionCallback = callback
            status.startResolutionForResult(this, Requests.RESOLUTION.value)
            true
        } else {
            if(status.statusCode == 8025) {
                toast("Please turn on location services")
            }
            false
        }
    }

    companion object {
        private val kLastInvite = "lastInvite"
        /**
         * One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000.
         */
        private val WEEK: Long = 1000L * 60L * 60L * 24L * 7L
    }

    protected fun autoInvite() {
        val pref = this.getSharedPreferences("main", Context.MODE_PRIVATE)
        val time = System.currentTimeMillis()
        val prev = pref.getLong(kLastInvite, 0L)
        // With no stored time, prev is 0, so the first call always prompts.
        if (time - prev > WEEK) {
            //dialog
            FLog.event("inviteAuto")
            inviteOrShare()
        }
    }

    protected fun inviteOrShare() {
        // The time is saved before the dialog is shown, so autoInvite waits another week even if
        // the user dismisses it without choosing.
        val pref = this.getSharedPreferences("main", Context.MODE_PRIVATE).edit()
        val time = System.currentTimeMillis()
        pref.putLong(kLastInvite, time)
        pref.apply()
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.msg_invite_share)
        builder.setTitle(R.string.title_invite_share)
        builder.setPositiveButton(R.string.btn_dialog_invite, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                FLog.event("inviteInvite")
                this@BaseShareActivity.invite()
            }
        })
        builder.setNegativeButton(R.string.btn_dialog_share, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                FLog.event("inviteShare")
                //share
                this@BaseShareActivity.share()
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    protected fun invite() {
        val intent = Intent(this, InviteActivity::class.java)
        startActivity(intent)
    }

    /**
     * Builds a chooser around an email intent and adds one LabeledIntent for each app that accepts
     * plain-text ACTION_SEND. Each gets content that depends on its package name.
     */
    protected fun share() {
        val emailIntent = Intent()
        emailIntent.action = Intent.ACTION_SEND
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
        emailIntent.type = "message/rfc822"
        val pm = this.getPackageManager()
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        val openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.share_chooser))
        val resInfo = pm.queryIntentActivities(sendIntent, 0)
        val intentList = ArrayList<LabeledIntent>()
        for (i in resInfo.indices) {
            // Repackage each matching activity in a LabeledIntent
            val ri = resInfo.get(i)
            val packageName = ri.activityInfo.packageName
            // Email apps are not added to the list, and instead the email intent is pinned to that
            // package.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName)
            } else if (packageName.contains("bluetooth") || packageName.contains("wifi")) {
                // Packages whose names contain "bluetooth" or "wifi" are sent the app's own
                // installed APK file from sourceDir, not text.
                val filePath = applicationContext.applicationInfo.sourceDir
                val intent = Intent()
                intent.setComponent(ComponentName(packageName, ri.activityInfo.name))
                intent.action = Intent.ACTION_SEND
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                intentList.add(LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon))
            } else {
                val intent = Intent()
                intent.setComponent(ComponentName(packageName, ri.activityInfo.name))
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                // The first matching name wins, and Gmail gets HTML-formatted text with a subject
                // and the message/rfc822 type.
                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_twitter))
                } else if (packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_facebook))
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_sms))
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(resources.getString(R.string.share_text)))
                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_subject))
                    intent.type = "message/rfc822"
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_text))
                }
                intentList.add(LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon))
            }
        }
        // convert intentList to array
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        // EXTRA_INITIAL_INTENTS shows the labeled intents alongside the chooser's own targets for
        // the email intent.
        startActivity(openInChooser)
    }

}
