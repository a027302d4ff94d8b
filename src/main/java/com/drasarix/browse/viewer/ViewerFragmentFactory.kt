/*
 * Chooses the viewer page for an index in the shared file list by the file's type: videos get the
 * video player and every other type gets the photo viewer, with the index passed on so the
 * fragment reads the same entry.
 */
package com.drasarix.browse.viewer

import android.support.v4.app.Fragment
import com.drasarix.browse.utils.FileType
import com.drasarix.browse.utils.getType

class ViewerFragmentFactory {

    companion object {
        fun create(position: Int) : Fragment {
            val entry = FileViewerActivity.files[position]
            val type = entry.file.getType()

            val fragment = when(type) {
                FileType.IMAGE -> PhotoViewerFragment.newInstance(position)
                FileType.VIDEO -> VideoViewerFragment.newInstance(position)
                else -> PhotoViewerFragment.newInstance(position)
            }
            return fragment
        }
    }
}
