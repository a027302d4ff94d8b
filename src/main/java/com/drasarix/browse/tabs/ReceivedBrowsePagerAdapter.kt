/*
 * Supplies five tabs that browse the app's received folders, each a BrowseFragment rooted at a
 * subfolder of ShareApplication.appFolder, with selection disabled. Its tab order differs from
 * AllBrowsePagerAdapter, with Photos at position 2 and Apps at 3, so positions are not
 * interchangeable between the two adapters.
 */
package com.drasarix.browse.tabs

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.drasarix.browse.adapter.BrowseType
import com.drasarix.share.ShareApplication

class ReceivedBrowsePagerAdapter(context: Context, fm: FragmentManager) : BrowsePagerAdapter(context, fm) {
    /**
     * Returned by isSelectOnly, so every fragment built here is created with select-only false.
     */
    private val selectOnly = false

    override fun isSelectOnly(): Boolean {
        return selectOnly
    }

    override fun getItem(position: Int): Fragment {
        val title = getTitle(position)
        return when (position) {
            // appFolder is read each time a tab fragment is created.
            0 -> getBrowseFragment("::" + ShareApplication.appFolder + "/Files", title, BrowseType.FILES)
            1 -> getBrowseFragment("::" + ShareApplication.appFolder + "/Videos", title, BrowseType.VIDEOS)
            2 -> getBrowseFragment("::" + ShareApplication.appFolder + "/Photos", title, BrowseType.IMAGES)
            3 -> getBrowseFragment("::" + ShareApplication.appFolder + "/Apps", title, BrowseType.APPS)
            4 -> getBrowseFragment("::" + ShareApplication.appFolder + "/Music", title, BrowseType.AUDIO)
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
            2 -> return "Photos"
            3 -> return "Apps"
            4 -> return "Music"
        }

        // Unknown positions get an empty title, while getItem throws for them.
        return ""
    }

    companion object {
        private val tabCount = 5
        val count: Int
            get() = tabCount
    }

}
