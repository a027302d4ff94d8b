/*
 * Covers what happens from launch to the first screen, and the logging calls. Each test calls
 * Host.boot first. The app's singletons outlive each test, and the tests run in name order, so the
 * ones with no profile run before the one that saves a profile. The order is install tracking,
 * permission answers, a required permission refused, a complete profile, then logging.
 */
package com.drasarix.share

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.drasarix.browse.services.MediaStoreLister
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.EndpointCollection
import com.drasarix.invite.InviteActivity
import com.drasarix.profile.Profile
import com.drasarix.profile.ProfileActivity
import com.drasarix.share.util.FLog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

/** Start, logging. The app's singletons last for the JVM, so the tests with no profile run first. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartTest {
    /**
     * Each test needs the instant AsyncTask executor and the ANDROID_ID value before the app
     * starts.
     */
    @Before
    fun boot() = Host.boot()

    @Test
    fun a_installIsTrackedOnceWithAndroidIdAndAppId() {
        // The HTTP server handles requests on its own threads, so the list they add to is
        // synchronized.
        val queries = Collections.synchronizedList(ArrayList<String>())
        // Port 0 lets the system pick a free port, which is then read back for the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            queries.add(exchange.requestURI.query)
            // The declared length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        System.setProperty("trackInstall.baseUrl", "http://127.0.0.1:${server.address.port}/track")
        try {
            val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
            Host.idle()
            // A second pause and resume must not report the install again; the single query below
            // proves it.
            controller.pause().resume()
            Host.idle()
        } finally {
            server.stop(0)
        }
        // The android_id is the value Host.boot wrote to the secure settings.
        assertEquals(listOf("event=install&android_id=5a1e0c3d9b7f2e61&app_id=com.drasarix.share"), queries)
        assertEquals("true", File(Host.app.filesDir, "installTrack").readText())
    }

    @Test
    fun b_freshStartAsksEachPermissionInTurnAndOpensTheProfile() {
        val main = Host.launchMain()
        val root = File(Environment.getExternalStorageDirectory(), "wifiShare")
        for (folder in listOf("Videos", "Photos", "Files", "Apps", "Music"))
            // The five media folders must exist right after launch, before any permission is
            // answered.
            assertTrue(folder, File(root, folder).isDirectory)
        // Optional permissions denied once are not asked again
        val asked = Host.answerPermissions(main) { it != Manifest.permission.READ_CONTACTS && it != Manifest.permission.GET_ACCOUNTS }
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        // With no profile saved, the app opens ProfileActivity once the permissions are answered,
        // and sending stays disabled.
        assertEquals(ProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(main.findViewById<TextView>(R.id.button_send).isEnabled)
        assertFalse(main.findViewById<TextView>(R.id.button_files).isEnabled)
    }

    @Test
    fun c_requiredPermissionDeniedTwiceLeavesOnlyTheGrantSnackbar() {
        val main = Host.launchMain()
        // Refusing read storage gets it asked a second time, and then no further request follows.
        val asked = Host.answerPermissions(main) { it != Manifest.permission.READ_EXTERNAL_STORAGE }
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), asked)
        val texts = Host.texts(main.window.decorView)
        assertTrue(texts.toString(), "Permission to read device storage is required to send files." in texts)
        // The Grant action is matched regardless of case.
        assertTrue(texts.toString(), texts.any { it.equals("Grant", ignoreCase = true) })
        assertFalse(main.findViewById<TextView>(R.id.button_send).isEnabled)
        // Without storage access, no activity starts, not even the profile screen.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun d_completeProfileStartsServicesPreloadsAndInvitesOnceAWeek() {
        // Saving a name with a null photo makes the profile complete, so the photo view falls back
        // to ic_alien_head.
        Profile.instance.save("Alice", null)
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        Host.answerPermissions(main)
        assertEquals("Alice", main.findViewById<TextView>(R.id.profile_name).text.toString())
        val photo = main.findViewById<ImageView>(R.id.profile_photo)
        assertEquals(R.drawable.ic_alien_head, shadowOf(photo.drawable).createdFromResId)
        assertTrue(main.findViewById<TextView>(R.id.button_send).isEnabled)
        assertTrue(main.findViewById<TextView>(R.id.button_files).isEnabled)
        assertEquals(ConnectionsManager.State.SEARCHING, ConnectionsManager.instance.state)
        // The media lister cache must be filled at start with exactly the keys 0, 1, 2 and 3.
        assertEquals(setOf(0, 1, 2, 3), MediaStoreLister.cache.keys)
        assertTrue(EndpointCollection.instance.isLoaded)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Host.texts(dialog.window!!.decorView).contains(main.getString(R.string.title_invite_share)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(InviteActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Within the week no dialog; a week later it comes back
        val shown = ShadowDialog.getShownDialogs().size
        // Resuming within the week must not add a shown dialog.
        controller.pause().resume()
        Host.idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        val prefs = main.getSharedPreferences("main", Context.MODE_PRIVATE)
        // Setting lastInvite 8 days back (691,200,000 ms) puts it past a week, so the next resume
        // shows one more dialog.
        prefs.edit().putLong("lastInvite", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit()
        controller.pause().resume()
        Host.idle()
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun e_loggingReachesTheStandIns() {
        // FLog.event goes to both Answers and FirebaseAnalytics, with item_category=event;
        // FLog.fail puts its reason under the Reason key, with item_category=fail.
        FLog.event("sendClick", mapOf("selected" to "2"))
        FLog.fail("permission", "Permission denied")
        Crashlytics.logException(IllegalStateException("boom"))
        val answers = ShadowLog.getLogsForTag("Answers").map { it.msg }
        assertTrue(answers.toString(), "logCustom sendClick{selected=2}" in answers)
        assertTrue(answers.toString(), "logCustom permission{Reason=Permission denied}" in answers)
        val analytics = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(analytics.toString(), analytics.any { it.startsWith("logEvent sendClick") && "item_category=event" in it })
        assertTrue(analytics.toString(), analytics.any { it.startsWith("logEvent permission") && "item_category=fail" in it })
        // The Crashlytics log must hold the exception itself as the entry's throwable.
        assertEquals("boom", ShadowLog.getLogsForTag("Crashlytics").single().throwable.message)
    }
}
