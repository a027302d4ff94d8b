/*
 * Drives the send-side file browser end to end under Robolectric. A media index table and a
 * launcher app are registered, the app is started, and its send button is tapped to reach
 * BrowseActivity; tabs, rows and buttons are then used as a user would. The selection is a map
 * shared on BrowseActivity, emptied before each test and compared with ConnectedActivity's map
 * after sending. Helpers find the fragment of the current pager tab, pick whichever of list or
 * grid is visible and make its rows exist so they can be read and clicked. The review screen is
 * built by hand from the intent the browser started, and its result is handed back with
 * receiveResult.
 */
package com.drasarix.browse

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.widget.AbsListView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.drasarix.browse.breadcrumb.Navigation
import com.drasarix.browse.selected.SelectedFilesActivity
import com.drasarix.share.ConnectedActivity
import com.drasarix.share.Host
import com.drasarix.share.NearbyDiscoverActivity
import com.drasarix.share.Peer
import com.drasarix.share.R
import com.drasarix.share.TableProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Pick files to send, review the selection. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Robolectric's emulated external storage root; every media file is created under it.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    /** The selection lives for the process, as the app means it to; each test starts with none. */
    @org.junit.Before
    fun noSelection() = BrowseActivity.selectedFiles.clear()

    /** The phone's media index: one row per file, made on the emulated storage. */
    private fun mediaIndex(vararg files: Pair<String, Int>) {
        // Row ids start at 1; media_type takes the caller's number, and title is the file name
        // without its extension.
        val rows = files.mapIndexed { i, (path, type) ->
            val file = File(storage, path).apply { parentFile!!.mkdirs(); writeText("content of $path") }
            listOf(i + 1L, file.path, type, file.nameWithoutExtension)
        }
        // The rows are served under MediaStore's authority, so the app's media queries read them.
        TableProvider(listOf("_id", "_data", "media_type", "title"), rows).register(MediaStore.AUTHORITY)
    }

    private fun openSendBrowser(): BrowseActivity {
        // Media types follow MediaStore.Files: 0 for plain files, 1 images, 2 audio, 3 video.
        mediaIndex("Download/report.pdf" to 0, "Download/notes.txt" to 0, "Download/data.xyz" to 0,
                "DCIM/Camera/a.jpg" to 1, "DCIM/Camera/b.jpg" to 1, "Pictures/Screenshots/s.png" to 1,
                "Movies/v.mp4" to 3, "Music/song.mp3" to 2)
        // An installed launcher activity labelled Notes, whose source APK is a file on storage,
        // gives the Apps tab an entry.
        val app = File(storage, "apps/notes.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply {
                    packageName = "org.example.notes"; name = "org.example.notes.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes"; publicSourceDir = app.path; nonLocalizedLabel = "Notes" }
                } })
        return Host.tap(Peer.startApp(), R.id.button_send, BrowseActivity::class.java)
    }

    /**
     * The fragment is matched by title against the pager's current page title, so the order of
     * fragments in the manager does not matter.
     */
    private fun page(browse: BrowseActivity): MediaFragment {
        val pager = browse.findViewById<ViewPager>(R.id.container)
        return browse.supportFragmentManager.fragments.map { it as MediaFragment }
                .single { it.title == pager.adapter!!.getPageTitle(pager.currentItem) }
    }

    /**
     * Grid tabs hide files_list, so whichever of files_list or files_grid is visible is returned;
     * populateItems lays out its child views, so getChildAt and item clicks work.
     */
    private fun shown(fragment: MediaFragment): AbsListView {
        val root = fragment.view!!
        val list = root.findViewById<AbsListView>(R.id.files_list)
        val view = if (list.visibility == android.view.View.VISIBLE) list else root.findViewById(R.id.files_grid)
        shadowOf(view).populateItems()
        return view
    }

    /**
     * Names are read from the adapter, not from child views, so every item counts, including rows
     * not laid out.
     */
    private fun names(view: AbsListView) = (0 until view.adapter.count).map { (view.adapter.getItem(it) as com.drasarix.browse.models.FileEntry).name }

    private fun crumbs(fragment: MediaFragment) = Host.texts(fragment.view!!.findViewById<Navigation>(R.id.browse_breadcrumbs))

    @Test
    fun tabsListTheMediaIndexAndTheSelectionGoesToSending() {
        val browse = openSendBrowser()
        val tabs = browse.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Files", "Videos", "Apps", "Photos", "Music"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val send = browse.findViewById<Button>(R.id.btn_send)
        val selected = browse.findViewById<Button>(R.id.btn_selected)
        // Both buttons start disabled because the selection is empty.
        assertFalse(send.isEnabled || selected.isEnabled)

        // Files keeps documents only
        val files = shown(page(browse))
        // notes.txt comes before report.pdf by name, and data.xyz, with an unknown extension, is
        // not listed.
        assertEquals(listOf("notes.txt", "report.pdf"), names(files))

        val pager = browse.findViewById<ViewPager>(R.id.container)
        // Index 2 is the Apps tab, where the Notes entry appears beside Wi-Fi Share in name order.
        pager.currentItem = 2
        Host.idle()
        assertEquals(listOf("Notes", "Wi-Fi Share"), names(shown(page(browse))))

        // Photos enters the camera folder by itself; back goes up to the folders
        pager.currentItem = 3
        Host.idle()
        val photos = page(browse)
        // Compared as a set, because the two photos were written moments apart and the test does
        // not fix their newest-first order.
        assertEquals(setOf("a.jpg", "b.jpg"), names(shown(photos)).toSet())
        assertEquals(listOf("PHOTOS", "CAMERA"), crumbs(photos))
        browse.onBackPressed()
        Host.idle()
        // At its top level, Photos lists the folders that hold images.
        assertEquals(listOf("Camera", "Screenshots"), names(shown(photos)))
        assertEquals(listOf("PHOTOS"), crumbs(photos))
        // Item 1 is Screenshots.
        shadowOf(shown(photos)).performItemClick(1)
        // A folder of media already loaded is listed 100 ms later
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(listOf("s.png"), names(shown(photos)))

        pager.currentItem = 0
        Host.idle()
        val list = shown(page(browse))
        // Row 1 is report.pdf, after notes.txt, so ticking it makes a selection of one file.
        list.getChildAt(1).findViewById<CheckBox>(R.id.file_item_checkbox).performClick()
        assertEquals("Selected (1)", selected.text.toString())
        assertTrue(send.isEnabled && selected.isEnabled)

        // With no phone connected, send goes to discovery and hands over the selection by path.
        send.performClick()
        val report = File(storage, "Download/report.pdf")
        assertEquals(setOf(report.path), ConnectedActivity.selectedFiles.keys)
        assertEquals(NearbyDiscoverActivity::class.java.name, shadowOf(browse).nextStartedActivity.component!!.className)
        assertTrue(browse.isFinishing)
    }

    @Test
    fun theSelectionIsReviewedTrimmedSentOrDeleted() {
        val browse = openSendBrowser()
        val list = shown(page(browse))
        // Ticks rows 0 and 1, notes.txt and report.pdf.
        for (i in 0..1) list.getChildAt(i).findViewById<CheckBox>(R.id.file_item_checkbox).performClick()
        val selectedButton = browse.findViewById<Button>(R.id.btn_selected)
        assertEquals("Selected (2)", selectedButton.text.toString())

        // Unticking one, then back: the browser reopens with the new count
        selectedButton.performClick()
        // The review screen is started for a result; Robolectric does not launch started
        // activities, so it is built from that intent here.
        var request = shadowOf(browse).nextStartedActivityForResult
        var review = Robolectric.buildActivity(SelectedFilesActivity::class.java, request.intent).setup().get()
        val reviewList = review.findViewById<ListView>(R.id.selected_files_list)
        shadowOf(reviewList).populateItems()
        assertEquals(2, reviewList.adapter.count)
        // Unticking in the review changes the shared BrowseActivity selection at once, before any
        // result comes back.
        reviewList.getChildAt(0).findViewById<CheckBox>(R.id.file_item_checkbox).performClick()
        assertEquals(1, BrowseActivity.selectedFiles.size)
        shadowOf(browse).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val reopened = Host.follow(browse, BrowseActivity::class.java)
        assertEquals("Selected (1)", reopened.findViewById<TextView>(R.id.btn_selected).text.toString())

        // Send returns isSend; with no phone connected the browser opens NearbyDiscoverActivity with the selection
        reopened.findViewById<Button>(R.id.btn_selected).performClick()
        request = shadowOf(reopened).nextStartedActivityForResult
        review = Robolectric.buildActivity(SelectedFilesActivity::class.java, request.intent).setup().get()
        review.findViewById<Button>(R.id.btn_send).performClick()
        assertTrue(review.isFinishing)
        // The review's own result code and intent are handed back to the browser.
        shadowOf(reopened).receiveResult(request.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        assertEquals(NearbyDiscoverActivity::class.java.name, shadowOf(reopened).nextStartedActivity.component!!.className)
        // The selection is carried over to ConnectedActivity key for key.
        assertEquals(BrowseActivity.selectedFiles.keys, ConnectedActivity.selectedFiles.keys)

        // Delete clears it all
        review = Robolectric.buildActivity(SelectedFilesActivity::class.java).setup().get()
        review.findViewById<Button>(R.id.btn_delete).performClick()
        assertTrue(BrowseActivity.selectedFiles.isEmpty())
        // With the selection empty, both send and delete are disabled.
        assertFalse(review.findViewById<Button>(R.id.btn_send).isEnabled || review.findViewById<Button>(R.id.btn_delete).isEnabled)

        // Opened by Send more: a review left without sending keeps finishOnSend, and Send then returns to the caller
        val fromSendMore = Robolectric.buildActivity(BrowseActivity::class.java, Intent().putExtra("receivedFiles", false).putExtra("finishOnSend", true)).setup().get()
        Host.idle()
        shown(page(fromSendMore)).getChildAt(0).findViewById<CheckBox>(R.id.file_item_checkbox).performClick()
        fromSendMore.findViewById<Button>(R.id.btn_selected).performClick()
        shadowOf(fromSendMore).receiveResult(shadowOf(fromSendMore).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val kept = Host.follow(fromSendMore, BrowseActivity::class.java)
        kept.findViewById<Button>(R.id.btn_selected).performClick()
        request = shadowOf(kept).nextStartedActivityForResult
        // Empties the queue of started activities, so the null check below sees only what the send
        // result starts.
        shadowOf(kept).clearNextStartedActivities()
        review = Robolectric.buildActivity(SelectedFilesActivity::class.java, request.intent).setup().get()
        review.findViewById<Button>(R.id.btn_send).performClick()
        shadowOf(kept).receiveResult(request.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        assertTrue(kept.isFinishing)
        // No discovery screen is started here, unlike with the plain browser.
        assertNull(shadowOf(kept).nextStartedActivity)
        assertEquals(BrowseActivity.selectedFiles.keys, ConnectedActivity.selectedFiles.keys)
        // Emptied so the next browser starts with no selection.
        BrowseActivity.selectedFiles.clear()

        // Back with nothing left to go up clears the selection and closes
        val sendIntent = Intent().putExtra("receivedFiles", false)
        // The controller is kept so this activity can be paused after its tab changes, before the
        // next browser is built.
        val controller = Robolectric.buildActivity(BrowseActivity::class.java, sendIntent).setup()
        val again = controller.get()
        Host.idle()
        shown(page(again)).getChildAt(0).findViewById<CheckBox>(R.id.file_item_checkbox).performClick()
        again.onBackPressed()
        assertTrue(BrowseActivity.selectedFiles.isEmpty())
        assertTrue(again.isFinishing)

        // The next browser opens on the tab last used
        again.findViewById<ViewPager>(R.id.container).currentItem = 3
        controller.pause()
        val next = Robolectric.buildActivity(BrowseActivity::class.java, sendIntent).setup().get()
        assertEquals(3, next.findViewById<ViewPager>(R.id.container).currentItem)
    }
}
