/*
 * Base pager adapter for the browse tabs. Subclasses supply titles, the select-only flag and the
 * fragment for each position, building them through the protected factories here as MediaFragment
 * or BrowseFragment instances. It tracks the page the pager currently shows and forwards back
 * presses to it.
 */
package com.drasarix.browse.tabs

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.MediaFragment
import com.drasarix.browse.adapter.BrowseType

abstract class BrowsePagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * Updated on each setPrimaryItem call, and null when the shown fragment does not implement
     * FragmentBackButtonListener.
     */
    var currentFragment: FragmentBackButtonListener? = null

    abstract fun getTitle(position: Int): String
    abstract fun isSelectOnly(): Boolean

    override fun setPrimaryItem(container: ViewGroup?, position: Int, obj: Any?) {
        super.setPrimaryItem(container, position, obj)
        currentFragment = if (obj is FragmentBackButtonListener) obj else null
    }

    override fun getPageTitle(position: Int): CharSequence {
        return getTitle(position)
    }

    protected fun getMediaFragment(type: Int, title: String, browseType: BrowseType): Fragment {
        // isSelectOnly is read when the fragment is created, so the flag is fixed for that
        // fragment.
        return MediaFragment.newInstance(title, isSelectOnly(), type, browseType)
    }

    protected fun getApkFragment(title: String): Fragment {
        return MediaFragment.newInstance(title, isSelectOnly(), -1, BrowseType.APPS)
    }

    protected fun getBrowseFragment(directory: String, title: String, browseType: BrowseType): Fragment {
        return BrowseFragment.newInstance(title, isSelectOnly(), directory, browseType)
    }

    fun onBackPressed(): Boolean {
        return if (currentFragment != null) {
            currentFragment!!.onBackPressed()
        } else {
            // False tells the caller the back press was not consumed, so it should handle it
            // itself.
            false
        }
    }

    interface FragmentBackButtonListener {
        fun onBackPressed(): Boolean
    }
}
