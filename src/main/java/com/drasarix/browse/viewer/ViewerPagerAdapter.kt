/*
 * Serves a state-saving fragment pager from the shared FileViewerActivity.files list. Page count
 * and titles come from that list, and ViewerFragmentFactory builds each page from its position.
 */
package com.drasarix.browse.viewer

class ViewerPagerAdapter(
  fm: android.support.v4.app.FragmentManager
) : android.support.v4.app.FragmentStatePagerAdapter(
  fm
) {

  override fun getItem(position: Int): android.support.v4.app.Fragment {
    return ViewerFragmentFactory.create(position)
  }

  override fun getCount(): Int {
    return FileViewerActivity.files.size
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return FileViewerActivity.files[position].name
  }
}
