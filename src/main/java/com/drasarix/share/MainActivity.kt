/*
 * Runs the app's main screen. It wires the five tap targets to browsing, profile, invite and share
 * actions, and sets up Crashlytics, Analytics and Remote Config once in onCreate. Each onResume
 * tracks the install, loads known endpoints and walks the permission list, asking for at most one
 * permission per pass. Only when every permission passes and the profile is complete does it show
 * the profile, give ConnectionsManager a context, enable send/receive, preload browse tabs and
 * auto-invite. The permission result callback re-enters that walk, using requestedPermission and
 * the denial counts to decide what to do next.
 */
package com.drasarix.share

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.drasarix.browse.BrowseActivity
import com.drasarix.browse.tabs.AllBrowsePagerAdapter
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.EndpointCollection
import com.drasarix.connect.endpoints.EndpointLoader
import com.drasarix.profile.Profile
import com.drasarix.profile.ProfileActivity
import com.drasarix.share.util.FLog
import com.drasarix.share.util.TrackInstall
import io.fabric.sdk.android.Fabric

/**
 * Below API 16 the storage-read entry is an empty string, and the permission walk skips empty
 * entries.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MainActivity : BaseShareActivity() {

    /**
     * Makes sure ProfileActivity is launched at most once per resume, even though permission
     * results re-run the check several times.
     */
    private var isProfileIncompleteLaunched = false

    companion object {
        /**
         * Every single-permission request uses this code, and onRequestPermissionsResult ignores
         * any other code.
         */
        private var PERMISSION_REQUEST = 1
        private val _READ_EXTERNAL_STORAGE = if (Build.VERSION.SDK_INT < 16) "" else Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * Checked in this order, and the walk stops at the first one not yet satisfied, so the
         * user sees one request at a time.
         */
        private val permissions = arrayOf(
                _READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        private val permissionsStrings = mapOf(
                _READ_EXTERNAL_STORAGE to "Permission to read device storage is required to send files.",
                Manifest.permission.WRITE_EXTERNAL_STORAGE to "Permission to write to device storage is required to save received files.",
                Manifest.permission.READ_CONTACTS to "Permission to read contacts is required to send invites.",
                Manifest.permission.GET_ACCOUNTS to "Permission to get account name is required to set device name.",
                Manifest.permission.ACCESS_COARSE_LOCATION to "Permission to get device location to find nearby devices.")

        /**
         * Required permissions are re-checked on every pass; optional ones count as passing once
         * they have been requested in this process.
         */
        private val permissionsRequired = setOf(
                _READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION)

        /**
         * Lives in the companion, so it survives activity recreation for the life of the process.
         */
        private val permissionRequested = HashSet<String>()    // Set of permissions already requested
    }

    var requestedPermission: String? = null                // Permission requested in current flow
    /**
     * Per-instance counts, so a recreated activity starts again from zero denials.
     */
    private var deniedPermissions = HashMap<String, Int>()          // Map of permissions denied and number of times

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val send = findViewById<View>(R.id.button_send)
        send.setOnClickListener(onSendClick)

        val files = findViewById<View>(R.id.button_files)
        files.setOnClickListener(onFilesClick)

        val invite = findViewById<View>(R.id.button_invite)
        invite.setOnClickListener(onInviteClick)

        val share = findViewById<View>(R.id.button_share)
        share.setOnClickListener(onShareClick)

        val profile = findViewById<View>(R.id.layout_profile)
        profile.setOnClickListener(onProfileClick)

        Fabric.with(this, Crashlytics())

        FirebaseAnalytics.getInstance(this)

        // Remote config
        val remoteConfigs = FirebaseRemoteConfig.getInstance()
        // A failure here is only logged, and the activity carries on.
        try {
            val configSettings = FirebaseRemoteConfigSettings.Builder()
            configSettings.setDeveloperModeEnabled(false)
            remoteConfigs.setConfigSettings(configSettings.build())
            remoteConfigs.setDefaults(R.xml.remote_config_defaults)
            // The fetch is asynchronous; fetched values are activated only on success, otherwise
            // the XML defaults stay in effect.
            remoteConfigs.fetch().addOnCompleteListener(object: OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        remoteConfigs.activateFetched()
                    }
                }
            })
        } catch(ex: Exception) {
            Log.d("test", ex.toString())
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun onResume() {
        super.onResume()

        // Cleared so that a still-incomplete profile reopens ProfileActivity after the user comes
        // back.
        isProfileIncompleteLaunched = false

        // Check and track install
        if (!TrackInstall.isTrackedNow) {
            val trackInstall = TrackInstall("com.drasarix.share", this)
            trackInstall.execute(0)
        }

        // Load known endpoints
        if (!EndpointCollection.instance.isLoaded) {
            EndpointLoader().execute(0)
        }

        // Check permissions and start services
        checkAndroidPermissions()
    }

    // Preloads the current tab first, then every tab in order, one after another
    private fun preloadBrowser() {
        // Index -1 stands for the current tab. With count 3, tabs load as current, then 0, 1, 2;
        // at index 3 the chain stops.
        var index = -1
        val count = AllBrowsePagerAdapter.count

        fun preload() {
            // The chain also stops as soon as the activity is no longer resumed.
            if (index < count && isActivityResumed()) {
                val tab = if (index == -1) BrowseActivity.getTab(this, false) else index

                Log.d("Preload", index.toString())

                // Incremented before the async preload starts, so the completion callback
                // continues with the next tab. Each load begins only after the previous one
                // reports back.
                index++
                BrowseActivity.preload(this, false, tab, {
                    preload()
                })
            }
        }

        preload()
    }

    private val onInviteClick = object : View.OnClickListener {
        override fun onClick(view: View) {
            FLog.event("inviteMain")
            invite()
        }
    }

    private val onShareClick = object : View.OnClickListener {
        override fun onClick(view: View) {
            FLog.event("shareMain")
            share()
        }
    }

    private val onProfileClick = object : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(this@MainActivity, ProfileActivity::class.java)
            startActivity(intent)
        }
    }

    private val onSendClick = object : View.OnClickListener {
        override fun onClick(view: View) {
            FLog.event("sendClick")
            val intent = Intent(this@MainActivity, BrowseActivity::class.java)
            // Both buttons open BrowseActivity; this extra chooses between sending and the
            // received-files view.
            intent.putExtra("receivedFiles", false)
            startActivity(intent)
        }
    }

    private val onFilesClick = object : View.OnClickListener {
        override fun onClick(v: View?) {
            FLog.event("receivedClick")
            val intent = Intent(this@MainActivity, BrowseActivity::class.java)
            intent.putExtra("receivedFiles", true)
            startActivity(intent)
        }
    }

    private fun fillProfile() {
        // Show profile name and photo
        val nameView = findViewById<TextView>(R.id.profile_name)
        nameView.text = Profile.instance.name
        val image = Profile.instance.image
        val photoView = findViewById<ImageView>(R.id.profile_photo)
        if (image != null) {
            photoView.setImageBitmap(image)
        } else {
            // Fallback picture when the profile has no image.
            photoView.setImageResource(R.drawable.ic_alien_head)
        }
    }

    // Check permission and start connection services when ok
    private fun checkAndroidPermissions() {
        // Any recorded denial turns send/receive off before the walk; they are re-enabled only if
        // every check passes.
        if (deniedPermissions.isNotEmpty()) {
            enableButtons(false)
        }
        for (permission in permissions) {
            // A false result may mean a system dialog or snackbar is now showing; the result
            // callback calls this method again to continue.
            if (permission.isNotEmpty() && !checkAndroidPermission(permission)) {
                enableButtons(false)
                return
            }
        }
        // All permissions granted

        // First check if profile is complete
        if (!Profile.instance.isComplete()) {
            // A check re-run by a permission result in the same resume does not open a second
            // profile screen.
            if (!isProfileIncompleteLaunched) {
                isProfileIncompleteLaunched = true
                // Start profile activity
                val intent = Intent(this, ProfileActivity::class.java)
                startActivity(intent)
            }
        } else {
            // Update Profile Details
            fillProfile()

            // Initialize Connections Manager
            ConnectionsManager.instance.context = applicationContext

            // All done >> allow send/receive
            enableButtons(true)

            // Start preloading browser caches
            preloadBrowser()

            // Auto invite contacts
            autoInvite()
        }
    }

    /**
     * Only send and received-files are toggled; invite, share and profile stay usable without
     * permissions.
     */
    private fun enableButtons(onOff: Boolean) {
        val send = findViewById<View>(R.id.button_send)
        send.setEnabled(onOff)

        val receive = findViewById<View>(R.id.button_files)
        receive.setEnabled(onOff)
    }

    private fun requestAndroidPermission(permission: String) {
        // Saved so the result callback knows which permission a denial belongs to.
        requestedPermission = permission
        ActivityCompat.requestPermissions(this@MainActivity, arrayOf<String>(permission), PERMISSION_REQUEST)
    }

    /**
     * Returns true when this permission should not block the main screen. An optional permission
     * requested earlier passes without asking the system again. A required one denied twice only
     * shows a snackbar. Otherwise the permission is either explained with a snackbar or requested
     * directly.
     */
    private fun checkAndroidPermission(permission: String): Boolean {
        var result = true
        // Don't check optional permissions that are already requested
        if (permissionRequested.contains(permission) && !permissionsRequired.contains(permission)) {
            result = true
        } else if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            val denied = deniedPermissions[permission] ?: 0
            // For example, a required permission with denied = 2 gets a snackbar whose Grant
            // action re-requests it, while denied = 1 falls through and may be requested
            // automatically again.
            if (permissionsRequired.contains(permission) && denied > 1) {
                // Requesting a required permissions and repeated multiple denials
                result = false
                val view = findViewById<View>(android.R.id.content)
                val snackBar = Snackbar.make(view, permissionsStrings[permission] ?: "Require permission", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Grant") {
                            requestAndroidPermission(permission)
                        }
                snackBar.show()
                FLog.fail("permission", "Permission denied", mapOf("permission" to permission))
            } else {
                // Request Permission
                permissionRequested.add(permission)
                // When the system says a rationale is due, the user must tap Grant before any
                // dialog appears.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, permission)) {
                    // Explain why permission is required
                    result = false
                    val view = findViewById<View>(android.R.id.content)
                    val snackBar = Snackbar.make(view, permissionsStrings[permission] ?: "Require permission", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Grant") {
                                requestAndroidPermission(permission)
                            }
                    snackBar.show()
                    FLog.fail("permission", "Permission denied", mapOf("permission" to permission))
                } else {
                    // Request permission
                    requestedPermission = permission
                    requestAndroidPermission(permission)
                    result = false
                }
            }
        } else {
            // Remove from denied
            deniedPermissions.remove(permission)
            Log.d("Permission", "Granted")
            result = true
        }

        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST) {
            // Only the first result is read because each request carries exactly one permission.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                if (isActivityResumed()) {
                    checkAndroidPermissions()
                }
            } else {
                // Permission Denied
                val permission = requestedPermission ?: return
                val denied = deniedPermissions[permission] ?: 0
                // The second denial of a required permission moves it onto the snackbar-only path
                // on the next check.
                deniedPermissions[permission] = denied + 1
                // Re-checking only while resumed; otherwise onResume performs the check when the
                // activity returns.
                if (isActivityResumed()) {
                    checkAndroidPermissions()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
