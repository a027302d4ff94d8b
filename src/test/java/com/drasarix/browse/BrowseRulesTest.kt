/*
 * Checks the helpers behind the file browser under Robolectric, with native graphics so real
 * bitmaps can be created and decoded. It covers list sorting, type and icon lookup from file
 * names, short size strings, the thumbnail cache, sampled decoding and the breadcrumb bar. Each
 * test makes its own files in a temporary folder through the entry helper and compares the results
 * with literal values, so the assertions spell out how those helpers behave.
 */
package com.drasarix.browse

import android.graphics.Bitmap
import android.widget.TextView
import com.drasarix.browse.adapter.BrowseType
import com.drasarix.browse.breadcrumb.Item
import com.drasarix.browse.breadcrumb.Navigation
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.FileList
import com.drasarix.browse.utils.DocumentType
import com.drasarix.browse.utils.FileType
import com.drasarix.browse.utils.ThumbnailCache
import com.drasarix.browse.utils.decodeSampledBitmap
import com.drasarix.browse.utils.getDocumentType
import com.drasarix.browse.utils.getType
import com.drasarix.browse.utils.icon
import com.drasarix.browse.utils.toShortString
import com.drasarix.share.Host
import com.drasarix.share.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The rules that picking, browsing and viewing files rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseRulesTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * A text file's content is its own name, so it is never empty; the timestamp is set only when
     * positive, so the default leaves the file system's own time.
     */
    private fun entry(name: String, modified: Long = 0L, folder: Boolean = false): FileEntry {
        val file = File(dir.root, name)
        if (folder) file.mkdir() else file.writeText(name)
        if (modified > 0) file.setLastModified(modified)
        return FileEntry(file)
    }

    /**
     * Wraps the entries in a FileList, sorts it in place for the given browse type and returns the
     * child names in their new order.
     */
    private fun sorted(type: BrowseType, vararg entries: FileEntry) =
            FileList(arrayListOf(*entries)).apply { sort(type) }.children.map { it.name }

    @Test
    fun listsSortFoldersFirstThenByNameOrNewestFirst() {
        // The timestamps differ, so the newest-first order (b, c, A) differs from the name order
        // (A, b, c), and the two sorts can be told apart.
        val b = entry("b.txt", 3_000_000L)
        val a = entry("A.txt", 1_000_000L)
        val z = entry("zeta", folder = true)
        val c = entry("c.txt", 2_000_000L)
        assertEquals(listOf("zeta", "A.txt", "b.txt", "c.txt"), sorted(BrowseType.FILES, b, a, z, c))
        // Images sort newest first: b at 3,000,000 ms, then c at 2,000,000, then A at 1,000,000,
        // with the folder still leading.
        assertEquals(listOf("zeta", "b.txt", "c.txt", "A.txt"), sorted(BrowseType.IMAGES, b, a, z, c))
        assertEquals(listOf("zeta", "A.txt", "b.txt", "c.txt"), sorted(BrowseType.APPS, c, b, a, z))
        // Only the image and app browse types are laid out as grids.
        assertEquals(listOf(BrowseType.IMAGES, BrowseType.APPS), BrowseType.values().filter { it.isGrid })
    }

    @Test
    fun typesAndIconsComeFromTheName() {
        // The extension is matched regardless of case, as a.PDF shows; csv counts as a spreadsheet
        // apart from Excel, and an unknown extension gives OTHER.
        assertEquals(listOf(DocumentType.PDF, DocumentType.EXCEL, DocumentType.SPREADSHEET, DocumentType.OTHER),
                listOf("a.PDF", "b.xlsx", "c.csv", "d.bin").map { File(it).getDocumentType() })
        assertEquals(listOf(FileType.AUDIO, FileType.VIDEO, FileType.IMAGE, FileType.TEXT, FileType.OTHER),
                listOf("a.mp3", "b.mp4", "c.png", "d.txt", "e.bin").map { File(it).getType() })
        // A file's icon follows its type, while a folder's icon depends on the folder's name:
        // "Music Videos" gets the video folder icon, "songs" the music one, and "misc" the plain
        // folder.
        assertEquals(R.drawable.ic_file_acrobat, entry("manual.pdf").icon)
        assertEquals(R.drawable.ic_file_video, entry("clip.mp4").icon)
        assertEquals(R.drawable.ic_folder_video, entry("Music Videos", folder = true).icon)
        assertEquals(R.drawable.ic_folder_music, entry("songs", folder = true).icon)
        assertEquals(R.drawable.ic_folder, entry("misc", folder = true).icon)
    }

    @Test
    fun sizesAreShortWithThreeDigits() {
        // Sizes step by 1000, not 1024, and keep three significant digits: 1536 gives 1.536K,
        // shown as 1.54K; 12345 gives 12.3K; 2,500,000,000 gives 2.50G. Values under 1000 stay
        // plain, but zero prints as 0.00.
        assertEquals(listOf("0.00", "999", "1.54K", "12.3K", "1.00M", "2.50G"),
                listOf(0L, 999L, 1536L, 12345L, 1_000_000L, 2_500_000_000L).map { it.toShortString() })
    }

    @Test
    fun thumbnailCacheDropsTheLeastRecentlyUsedPastItsLimit() {
        val cache = ThumbnailCache()
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // A null entry records a path with no thumbnail, and it survives the trim below.
        cache["none"] = null
        for (i in 0 until 128) {
            cache["p$i"] = bitmap
            // Each put lands on a later millisecond, so the access order between entries is
            // unambiguous.
            Thread.sleep(1)
        }
        Thread.sleep(1)
        // Reading p0 refreshes its access, moving it from oldest to newest.
        cache["p0"]
        cache["p128"] = bitmap
        // 129 bitmaps: trimmed to 96, oldest access first; p0 was just read
        assertEquals(bitmap, cache["p0"])
        // 129 minus 96 leaves 33 evictions; with p0 spared, p1 through p33 are the oldest and go,
        // and p34 through p128 plus p0 make up the 96.
        assertTrue((1..33).all { cache["p$it"] == null && !cache.has("p$it") })
        assertTrue((34..128).all { cache["p$it"] === bitmap })
        assertTrue(cache.hasNoThumbnail("none"))
        assertNull(cache["none"])
    }

    @Test
    fun bitmapsAreDecodedNearTheRequestedSize() {
        val file = File(dir.root, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An 800×600 PNG asked for at 200×150 comes back at exactly that size.
        val small = decodeSampledBitmap(file.path, 200, 150, false)!!
        assertEquals(200 to 150, small.width to small.height)
        // With the last argument true and a square 400×400 target, the 800×600 image comes back
        // 400×300: the width matches and the 4:3 aspect ratio is kept.
        val filled = decodeSampledBitmap(file.path, 400, 400, true)!!
        assertEquals(400 to 300, filled.width to filled.height)
    }

    @Test
    fun breadcrumbsStackUpAndReportTaps() {
        val bar = Navigation(Host.app, Robolectric.buildAttributeSet().build())
        val tapped = ArrayList<Item>()
        bar.listener = object : Navigation.BreadcrumbClickListener {
            override fun onClick(item: Item) { tapped.add(item) }
        }
        bar.addItem(Item("Photos", 0))
        bar.addItem(Item("Trip", 1))
        // Crumb titles are displayed in uppercase, while the Item keeps its title as given, as the
        // tap check shows.
        assertEquals(listOf("PHOTOS", "TRIP"), Host.texts(bar))
        // Taps the text view of the first crumb inside the bar's parent_view container.
        bar.findViewById<android.view.ViewGroup>(R.id.parent_view).getChildAt(0).findViewById<TextView>(R.id.breadcrumb_item_text).performClick()
        assertEquals("Photos", tapped.single().title)
        bar.removeLast()
        assertEquals(listOf("PHOTOS"), Host.texts(bar))
        // Removing the last crumb when only the root remains must throw IllegalStateException; the
        // empty catch is the passing path.
        try {
            bar.removeLast()
            throw AssertionError("the root crumb must stay")
        } catch (e: IllegalStateException) {
        }
    }
}
