/*
 * Checks the received-files browser and the file viewer under Robolectric with native graphics.
 * Files are placed under wifiShare on the emulated storage, in Photos, Music, Videos and Files
 * subfolders, before the app is started and its files button tapped. Each tab is a BrowseFragment
 * found by page title, and its visible list or grid is populated so rows can be read and clicked.
 * Opening a file either starts FileViewerActivity, which the tests build from the started intent,
 * or starts a chooser that they inspect; the media player shadow is given one playable and one
 * failing video.
 */
package com.drasarix.browse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.drasarix.browse.breadcrumb.Navigation
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.viewer.FileViewerActivity
import com.drasarix.share.Host
import com.drasarix.share.Peer
import com.drasarix.share.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Browse received files, view photos and videos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceivedFilesTest {
    /**
     * The root of received files on the emulated storage, with one subfolder per category.
     */
    private val share get() = File(Environment.getExternalStorageDirectory(), "wifiShare")

    /**
     * Writes a real PNG of the given size, creating parent folders first, and returns the file.
     */
    private fun image(file: File, width: Int, height: Int) = file.apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun openReceived(): BrowseActivity {
        return Host.tap(Peer.startApp(), R.id.button_files, BrowseActivity::class.java)
    }

    /**
     * Switches the pager to the tab and idles so its fragment exists, then returns the fragment
     * whose title matches that page.
     */
    private fun page(browse: BrowseActivity, tab: Int): BrowseFragment {
        val pager = browse.findViewById<ViewPager>(R.id.container)
        pager.currentItem = tab
        Host.idle()
        return browse.supportFragmentManager.fragments.map { it as BrowseFragment }
                .single { it.title == pager.adapter!!.getPageTitle(tab) }
    }

    /**
     * Returns whichever of files_list or files_grid is visible, with its child views laid out so
     * rows can be read and clicked.
     */
    private fun shown(fragment: BrowseFragment): AbsListView {
        val root = fragment.view!!
        val list = root.findViewById<AbsListView>(R.id.files_list)
        val view = if (list.visibility == View.VISIBLE) list else root.findViewById(R.id.files_grid)
        shadowOf(view).populateItems()
        return view
    }

    /**
     * Names come from the adapter, so every item counts, not only the rows laid out.
     */
    private fun names(view: AbsListView) = (0 until view.adapter.count).map { (view.adapter.getItem(it) as FileEntry).name }

    @Test
    fun receivedFoldersAreListedFoldersFirstAndOpenWithBreadcrumbs() {
        Host.boot()
        image(File(share, "Photos/trip/one.png"), 40, 30)
        image(File(share, "Photos/trip/two.png"), 40, 30)
        image(File(share, "Photos/b.png"), 40, 30)
        // A name starting with a dot, expected to be left out of the listing.
        image(File(share, "Photos/.hidden.png"), 4, 4)
        // 1536 bytes of text, so its size column should read 1.54KB.
        File(share, "Music/tune.mp3").apply { parentFile!!.mkdirs(); writeText("x".repeat(1536)) }
        val browse = openReceived()

        val files = page(browse, 0)
        // Nothing was received into Files, so its empty-state text is visible.
        assertEquals(View.VISIBLE, files.view!!.findViewById<TextView>(R.id.files_empty).visibility)

        val music = shown(page(browse, 4))
        // 1536 divided by 1000 is 1.536, kept to three digits as 1.54K, with B appended.
        assertEquals("1.54KB", music.getChildAt(0).findViewById<TextView>(R.id.file_item_meta).text.toString())

        val photosPage = page(browse, 2)
        val photos = shown(photosPage)
        // The folder comes first, then files, and the hidden file is absent.
        assertEquals(listOf("trip", "b.png"), names(photos))
        shadowOf(photos).performItemClick(0)
        Host.idle()
        // Compared as a set, since the two images were written moments apart.
        assertEquals(setOf("one.png", "two.png"), names(shown(photosPage)).toSet())
        val crumbs = photosPage.view!!.findViewById<Navigation>(R.id.browse_breadcrumbs)
        assertEquals(listOf("PHOTOS", "TRIP"), Host.texts(crumbs))
        // Tapping the root crumb returns to the top level of Photos.
        crumbs.findViewById<android.view.ViewGroup>(R.id.parent_view).getChildAt(0).performClick()
        Host.idle()
        assertEquals(listOf("trip", "b.png"), names(shown(photosPage)))
        // Entering trip again and pressing back must also return to the top level.
        shadowOf(shown(photosPage)).performItemClick(0)
        Host.idle()
        browse.onBackPressed()
        Host.idle()
        assertEquals(listOf("trip", "b.png"), names(shown(photosPage)))

        // A long press opens a file too
        val grid = shown(photosPage)
        // Position 1 is b.png, and the viewer receives that position as ARG_POSITION.
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(1), 1, 1)
        val viewer = shadowOf(browse).nextStartedActivity
        assertEquals(FileViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(1, viewer.getIntExtra(FileViewerActivity.ARG_POSITION, -1))
    }

    @Test
    fun photosAreShownFullScreenAtViewSizeVideosPlayAndOthersGoToAChooser() {
        Host.boot()
        // Large enough that it has to be decoded smaller to fit the view.
        image(File(share, "Photos/big.png"), 1600, 1200)
        image(File(share, "Photos/small.png"), 40, 30)
        val video = File(share, "Videos/clip.mp4").apply { parentFile!!.mkdirs(); writeText("not really a video") }
        // The player shadow gives clip.mp4 a duration of 5000 ms with no preparation delay, so it
        // can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app, Uri.fromFile(video)), ShadowMediaPlayer.MediaInfo(5000, 0))
        val broken = File(share, "Videos/broken.mp4").apply { writeText("no") }
        // broken.mp4 throws on load, which should send it to a chooser instead of the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app, Uri.fromFile(broken)), java.io.IOException("cannot play"))
        File(share, "Files/readme.txt").apply { parentFile!!.mkdirs(); writeText("hello") }
        val browse = openReceived()

        val photos = shown(page(browse, 2))
        assertEquals(listOf("big.png", "small.png"), names(photos).sorted())
        val big = names(photos).indexOf("big.png")
        shadowOf(photos).performItemClick(big)
        // The viewer is built from the intent the click started, and it hides its action bar for
        // full screen.
        val viewer = Robolectric.buildActivity(FileViewerActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        Host.idle()
        assertFalse(viewer.supportActionBar!!.isShowing)
        val pager = viewer.findViewById<ViewPager>(R.id.container)
        // The viewer pages over both photos and opens at the one clicked.
        assertEquals(2 to big, pager.adapter!!.count to pager.currentItem)
        val shownImage = pager.findViewById<ImageView>(R.id.file_viewer_image)
        val decoded = (shownImage.drawable as BitmapDrawable).bitmap
        // The decoded bitmap must fit inside the view yet keep at least half the view's width, so
        // it is neither full size nor reduced too far.
        assertTrue("${decoded.width}x${decoded.height} in ${shownImage.width}x${shownImage.height}",
                decoded.width <= shownImage.width && decoded.height <= shownImage.height && decoded.width >= shownImage.width / 2)

        val videos = shown(page(browse, 1))
        shadowOf(videos).performItemClick(names(videos).indexOf("clip.mp4"))
        val player = Robolectric.buildActivity(FileViewerActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        Host.idle()
        val videoView = player.findViewById<VideoView>(R.id.file_viewer_video)
        // Playback starts at once on the clip's path.
        assertEquals(video.path, shadowOf(videoView).videoPath)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        player.findViewById<ImageButton>(R.id.file_viewer_video_pause_btn).performClick()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).currentVideoState)
        // Paused stays paused when swiped away and back, until Play
        val videoPager = player.findViewById<ViewPager>(R.id.container)
        // The Videos folder holds two files, so 1 minus the current index is the other page;
        // swiping there and back must not resume playback.
        videoPager.currentItem = 1 - videoPager.currentItem
        videoPager.currentItem = 1 - videoPager.currentItem
        Host.idle()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).currentVideoState)
        player.findViewById<ImageButton>(R.id.file_viewer_video_play_btn).performClick()
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        val controls = player.findViewById<View>(R.id.file_viewer_controls)
        val now = SystemClock.uptimeMillis()
        // Two touches a second apart toggle the controls: the first hides them and the second
        // shows them again.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(View.GONE, controls.visibility)
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(View.VISIBLE, controls.visibility)

        shadowOf(videos).performItemClick(names(videos).indexOf("broken.mp4"))
        // The video that fails to load falls back to a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browse).nextStartedActivity.action)
        // Row 0 of Files is readme.txt, which opens through an "Open with" chooser around a VIEW
        // intent with type text/plain and the file's URI.
        shadowOf(shown(page(browse, 0))).performItemClick(0)
        val chooser = shadowOf(browse).nextStartedActivity
        assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "text/plain", open.action to open.type)
        assertNotNull(open.data)
    }
}
