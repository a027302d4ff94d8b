/*
 * Shows one image file from the viewer's shared list as a pager page, decoding it to fit the image
 * view's measured width and height. The index travels in the fragment arguments set by newInstance
 * and is resolved lazily into the entry, so the shared list must still hold that index when the
 * view is built. The view event is logged whether or not the decode succeeds.
 */
package com.drasarix.browse.viewer

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.drasarix.browse.utils.decodeSampledBitmap
import com.drasarix.browse.utils.getDimensions
import com.drasarix.share.R
import com.drasarix.share.util.FLog

class PhotoViewerFragment : Fragment() {

    /**
     * Resolved on first access, so the arguments must already be set, as newInstance does, or the
     * non-null assertion throws.
     */
    private val entry by lazy { FileViewerActivity.files[arguments!!.getInt(ARG_FILE_INDEX)]}

    companion object {
        val ARG_FILE_INDEX = "ARG_FILE_INDEX"
        fun newInstance(fileIndex: Int): PhotoViewerFragment {
            val frag = PhotoViewerFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_FILE_INDEX, fileIndex)
            frag.arguments = bundle
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_file_viewer, container, false)
        val imageView = rootView.findViewById<ImageView>(R.id.file_viewer_image)

        // Decode the image once the view's size is known
        imageView.getDimensions {width, height ->
            try {
                val absolutePath = entry.file.absolutePath
                val bitmap = decodeSampledBitmap(absolutePath, width, height, true)
                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                // Any decode failure is only logged, so a bad file gives a page without the bitmap
                // instead of a crash.
                Log.e("bitmap", e.toString())
            }
        }

        FLog.event("ViewImage", mapOf("name" to entry.name))
        return rootView
    }
}
