/*
 * Supplies the five tabs of a select-only browser over device content, with positions 0 to 4
 * mapped to files, videos, apps, photos and music. getItem builds each tab's fragment through the
 * base class factories. The companion preload starts the matching MediaStoreLister or ApkLister
 * for the same position, so content can start loading before the tab is shown. The position
 * mapping is repeated in getItem, preload and getTitle, so reordering tabs means changing all
 * three together.
 */
package com.drasarix.browse.tabs

import android.content.Context
import android.provider.MediaStore.Files.FileColumns
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.drasarix.browse.adapter.BrowseType
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.services.ApkLister
import com.drasarix.browse.services.MediaStoreLister

import java.util.ArrayList

class AllBrowsePagerAdapter(context: Context, fm: FragmentManager) : BrowsePagerAdapter(context, fm) {
    /**
     * Returned by isSelectOnly, so every fragment this adapter builds is created with select-only
     * true.
     */
    private val selectOnly = true

    override fun isSelectOnly(): Boolean {
        return selectOnly
    }

    /**
     * The first argument is a media type, not the position. It must match what preload passes for
     * the same tab.
     */
    override fun getItem(position: Int): Fragment {
        val title = getTitle(position)
        return when (position) {
            0 -> getMediaFragment(FileColumns.MEDIA_TYPE_NONE, title, BrowseType.FILES)
            1 -> getMediaFragment(FileColumns.MEDIA_TYPE_VIDEO, title, BrowseType.VIDEOS)
            // Apps has no media type, so the base class factory passes -1 together with
            // BrowseType.APPS.
            2 -> getApkFragment(title)
            3 -> getMediaFragment(FileColumns.MEDIA_TYPE_IMAGE, title, BrowseType.IMAGES)
            4 -> getMediaFragment(FileColumns.MEDIA_TYPE_AUDIO, title, BrowseType.AUDIO)
            else -> throw Exception("Unknown tab")
        }
    }

    override fun getCount(): Int {
        return Companion.count
    }

    override fun getTitle(position: Int): String {
        when (position) {
            0 -> return "Files"
            1 -> return "Videos"
            2 -> return "Apps"
            3 -> return "Photos"
            4 -> return "Music"
        }

        // Unknown positions get an empty title, while getItem throws for them.
        return ""
    }

    companion object {
        /**
         * Kept in the companion so count can be read without an adapter instance.
         */
        private val tabCount = 5
        val count: Int
            get() = tabCount

        // Starts loading the given tab's content and calls back once it is loaded
        fun preload(context: Context, position: Int, callback: () -> Unit) {
            val mediaListener = object : MediaStoreLister.ActionListener {
                override fun onMediaLoaded(files: ArrayList<FileEntry>) {
                    // The loaded list is discarded, and preload only signals completion.
                    callback()
                }
            }
            val apkListener = object : ApkLister.ActionListener {
                override fun onApkLoaded(files: java.util.ArrayList<FileEntry>) {
                    callback()
                }
            }
            // A position outside 0 to 4 starts no task, so the callback is never invoked.
            when (position) {
                0 -> MediaStoreLister(mediaListener, context, FileColumns.MEDIA_TYPE_NONE).execute(-1)
                1 -> MediaStoreLister(mediaListener, context, FileColumns.MEDIA_TYPE_VIDEO).execute(-1)
                2 -> ApkLister(apkListener, context).execute(-1)
                3 -> MediaStoreLister(mediaListener, context, FileColumns.MEDIA_TYPE_IMAGE).execute(-1)
                4 -> MediaStoreLister(mediaListener, context, FileColumns.MEDIA_TYPE_AUDIO).execute(-1)
            }
        }
    }
}
