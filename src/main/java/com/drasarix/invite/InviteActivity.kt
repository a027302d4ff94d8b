/*
 * Lets the user pick contacts and texts each picked one an invite by SMS. ContactsLoader fills the
 * list through onContactsLoaded at start and on each search change, while the set of selected
 * contact ids is kept apart from the list so choices outlast reloads. The send button checks the
 * SEND_SMS permission, then sendSMSs sends one message per selected contact, each with its own
 * sent receiver. A shared count of messages in flight drops as each sent broadcast comes back, and
 * at zero finishSendingSMSs either keeps the screen open or closes it, as a remote config flag
 * decides.
 */
package com.drasarix.invite

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.SmsManager
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasarix.share.R
import com.drasarix.share.util.FLog

/**
 * Also acts as the loader's listener, so ContactsLoader results are delivered back into this
 * activity.
 */
class InviteActivity : AppCompatActivity(), ContactsLoader.ActionListener {

    var listView: ListView? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Messages sent but not yet reported by their sent broadcast; reset in sendSMSs, raised per
     * message and lowered in onSentSMS.
     */
    var smsInProgress = 0

    val list = ArrayList<ContactItem>()
    val adapter = ContactsListAdapter(list, this)

    /**
     * Ids of chosen contacts, kept apart from list so a search that replaces the list keeps them.
     */
    val selected = HashSet<Long>()
    var contactsFirstTime: Boolean = true

    /**
     * Refills the existing list object in place, since the adapter was built over that same
     * object, then updates the empty notice and refreshes the adapter.
     */
    override fun onContactsLoaded(contacts: ArrayList<ContactItem>) {
        list.clear()
        list.addAll(contacts)
        // On the first load, preselect the first two contacts
        if (contactsFirstTime) {
            // With five contacts i reaches 2 after the second id and the loop stops; with one
            // contact only that one is chosen, and with none nothing is.
            var i = 0
            for (contact in list) {
                selected.add(contact.id)
                if (++i >= 2) {
                    break
                }
            }
            updateSelectedOptions()
            // Cleared so later searches never add to the selection.
            contactsFirstTime = false
        }

        val empty = findViewById<TextView>(R.id.invites_empty)
        if (list.isEmpty()) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
        }

        adapter.notifyDataSetChanged()
    }

    fun isSelected(id: Long) = selected.contains(id)

    private val onListItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> onSelectChanged(position, null) }

    /**
     * A bad position or a missing list view is logged and the change is dropped, leaving selected
     * untouched.
     */
    fun onSelectChanged(position: Int, isChecked: Boolean?) {
        val contact: ContactItem
        try {
            contact = list[position]
        } catch (e: Exception) {
            Crashlytics.logException(e)
            return
        }

        val view: View
        try {
            val lv = listView!!
            // Child views cover only the visible rows, so the index is offset: position 12 with
            // first visible row 10 gives child 2.
            view = lv.getChildAt(position - lv.firstVisiblePosition)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            return
        }

        // A null isChecked means a list click, which toggles the current state
        val checked: Boolean
        if (isChecked != null) {
            checked = isChecked
        } else {
            if (!selected.contains(contact.id)) {
                checked = true
            } else {
                checked = false
            }
        }

        if (!checked) {
            selected.remove(contact.id)
        } else {
            selected.add(contact.id)
        }

        // Only list clicks push the new state to the row view; when a state is passed in, the row
        // is left as it is.
        if (isChecked == null) {
            adapter.setSelected(position, view, checked)
        }

        updateSelectedOptions()
    }

    private fun sendSMS(phoneNumber: String, message: String) {
        // Counted before sending, so the receiver's later decrement has a matching increment even
        // when sending throws.
        smsInProgress++

        // Each message has its own action, so its sent broadcast reaches only its own receiver
        val SENT = "SMS_SENT" + System.nanoTime()
        val DELIVERED = "SMS_DELIVERED"

        val sentPI = PendingIntent.getBroadcast(this, 0,
                Intent(SENT), 0)

        val deliveredPI = PendingIntent.getBroadcast(this, 0,
                Intent(DELIVERED), 0)

        //---when the SMS has been sent---
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (resultCode) {
                    Activity.RESULT_OK -> Toast.makeText(baseContext, "SMS sent",
                            Toast.LENGTH_SHORT).show()
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> Toast.makeText(baseContext, "Generic failure",
                            Toast.LENGTH_SHORT).show()
                    SmsManager.RESULT_ERROR_NO_SERVICE -> Toast.makeText(baseContext, "No service",
                            Toast.LENGTH_SHORT).show()
                    SmsManager.RESULT_ERROR_NULL_PDU -> Toast.makeText(baseContext, "Null PDU",
                            Toast.LENGTH_SHORT).show()
                    SmsManager.RESULT_ERROR_RADIO_OFF -> Toast.makeText(baseContext, "Radio off",
                            Toast.LENGTH_SHORT).show()
                }
                // Each receiver serves one message and removes itself, then lowers the in-flight
                // count.
                unregisterReceiver(this)
                onSentSMS()
            }
        }, IntentFilter(SENT))

        try {
            val sms = SmsManager.getDefault()
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            // Reported as a failed message, as the radio would
            sentPI.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        }
    }

    /**
     * When the last reply arrives, say the third of three, the count goes from 1 to 0 and sending
     * is finished.
     */
    private fun onSentSMS() {
        smsInProgress--
        if (smsInProgress == 0) {
            finishSendingSMSs()
        }
    }

    private fun sendSMSs() {
        smsInProgress = 0
        val message = resources.getString(R.string.share_sms)
        var count = 0
        for (contact in list) {
            if (selected.contains(contact.id)) {
                // Ids are removed as messages go out, so after a send the selection is empty for
                // the next round.
                selected.remove(contact.id)

                val phone = contact.phone
                sendSMS(phone, message)
                count++
            }
        }

        // With nothing selected there is no dialog and no event; canceling the dialog calls
        // finishSendingSMSs at once without waiting for replies.
        if (count != 0) {
            showProgress("Sending SMSs", "", true, true,
                    DialogInterface.OnCancelListener {
                        finishSendingSMSs()
                    })
            FLog.event("inviteSMS", mapOf("count" to count.toString()))
        }
    }

    /**
     * The remote config value decides the outcome: exactly "true" keeps the screen and refreshes
     * rows, which now show as unselected; any other value closes the activity.
     */
    private fun finishSendingSMSs() {
        val inviteMore = FirebaseRemoteConfig.getInstance().getString(INVITE_MORE)
        try {
            // The same value is recorded as an analytics user property; a failure there is only
            // logged and does not stop the rest.
            FirebaseAnalytics.getInstance(this).setUserProperty(INVITE_MORE, inviteMore)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        if (inviteMore == "true") {
            adapter.notifyDataSetChanged()
            hideProgress()
        } else {
            finish()
        }
    }

    /**
     * Only one dialog is kept, since any earlier one is dismissed first; spinner false switches to
     * a horizontal bar.
     */
    fun showProgress(
            title: String,
            message: String,
            spinner: Boolean, cancelable: Boolean,
            cancelListener: DialogInterface.OnCancelListener?) {
        hideProgress()

        val progress = ProgressDialog(this)
        progress.setTitle(title)
        progress.setMessage(message)
        progress.setCancelable(cancelable)
        if (!spinner) {
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }
        progress.setOnCancelListener(cancelListener)
        progress.show()
        progressDialog = progress
    }

    /**
     * Does nothing when no dialog is held; clearing the field keeps a later call from dismissing
     * the same dialog again.
     */
    fun hideProgress() {
        val p = this.progressDialog
        if (p != null) {
            if (p.isShowing) {
                p.dismiss()
            }
            this.progressDialog = null
        }
    }

    /**
     * With the permission already held it sends at once; otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkPermissionAndSendSMSMessage() {
        val permission = Manifest.permission.SEND_SMS

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits until the user taps Grant on a snackbar
            // that stays until acted on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                val snackBar = Snackbar.make(findViewById(android.R.id.content), "Permission required to send SMS", Snackbar.LENGTH_INDEFINITE)
                snackBar.setAction("Grant") { _ ->
                    ActivityCompat.requestPermissions(this,
                            arrayOf(permission),
                            SEND_SMS_PERMISSION_REQUEST)
                }
                snackBar.show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission), SEND_SMS_PERMISSION_REQUEST)
            }
        } else {
            sendSMSs()
        }
    }

    /**
     * Request code that ties the permission answer back to this screen.
     */
    val SEND_SMS_PERMISSION_REQUEST = 1

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == SEND_SMS_PERMISSION_REQUEST) {
            // An empty result array counts as a denial, the same as a refused permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSMSs()
            } else {
                Toast.makeText(this, "Permission required to send SMS. Try again!", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val listView = findViewById<ListView>(R.id.invites_list)
        // adapter already received this activity when the field was built; the context is set
        // again here once the activity is created.
        adapter.context = this
        listView.adapter = adapter

        listView.onItemClickListener = onListItemClickListener

        this.listView = listView

        // Sets the button text and state before any contacts load, while nothing is selected yet.
        updateSelectedOptions()

        val sendInvites = findViewById<Button>(R.id.btn_send_invites)
        sendInvites.setOnClickListener {
            checkPermissionAndSendSMSMessage()
        }

        val search = findViewById<SearchView>(R.id.invites_search)
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                search(newText ?: "")
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        // An empty query starts the first load, whose result triggers the one-time preselection.
        search("")
    }

    private fun search(name: String) {
        // A new loader runs for each query change; its results come back through onContactsLoaded.
        ContactsLoader(this, this).execute(name)
    }

    private fun updateSelectedOptions() {
        val btn = findViewById<Button>(R.id.btn_send_invites)
        // The count fills the button text format, so two selected contacts put 2 into the string.
        btn.text = resources.getString(R.string.btn_send_invites, selected.size)
        // Logs an event on every selection change and on the first load as well.
        FLog.event("invitesSelected", mapOf("size" to selected.size.toString()))

        // Sending stays disabled until at least one contact is selected.
        btn.isEnabled = selected.isNotEmpty()
    }

    companion object {
        /**
         * Key shared by the remote config lookup and the analytics user property.
         */
        private val INVITE_MORE = "inviteMore"
    }
}
