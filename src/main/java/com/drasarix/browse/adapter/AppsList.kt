/*
 * Binds one row of the app layout to the entry at a position in the shared files list. The name is
 * always shown. The meta line shows the size, plus the content count for directories. The checkbox
 * mirrors whether selectedFiles holds the entry's absolute path. The image is the entry's
 * thumbnail when one exists and its icon otherwise.
 */
package com.drasarix.browse.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.Pointer
import com.drasarix.browse.utils.icon
import com.drasarix.browse.utils.thumbnail
import com.drasarix.browse.utils.toShortString
import com.drasarix.share.R

class AppsList(files: ArrayList<FileEntry>,
    selectedFiles: HashMap<String, FileEntry>,
    selectListener: Pointer<BrowseFragment.FileSelectListener>,
    isFolderSelect: Boolean
) : ListBase(files, selectedFiles, selectListener, isFolderSelect) {
    private fun createView() : View {
        return inflater!!.inflate(R.layout.file_item_app, null)
    }

    override fun getView(position: Int, convertView: View?) : View {
        // A recycled view is reused as is, so every field below is reassigned to avoid showing
        // stale values.
        val view = convertView ?: createView()
        val file = files[position]
        val select = view.findViewById<CheckBox>(R.id.file_item_checkbox)
        val name = view.findViewById<TextView>(R.id.file_item_name)
        val meta = view.findViewById<TextView>(R.id.file_item_meta)
        val thumbnail = view.findViewById<ImageView>(R.id.file_item_thumbnail)
        name.text = file.name
        if (file.file.isDirectory) {
            // Directories append their content count in parentheses, for example " (3)" after the
            // size for three children.
            meta.text = "${file.size.toShortString()}B (${file.contentCount})"
        } else {
            meta.text = "${file.size.toShortString()}B"
        }

        // The listener is attached before isChecked is assigned, so the assignment below calls
        // onSelect whenever it changes the state. It reads files[position] when it fires, not the
        // entry captured here.
        select.setOnCheckedChangeListener { buttonView, isChecked ->
            selectListener.get()?.onSelect(files[position], isChecked)
        }
        select.isChecked = selectedFiles.containsKey(file.file.absolutePath)
        // Directories get no checkbox unless folder selection is enabled.
        if (!isFolderSelect && file.file.isDirectory) {
            select.visibility = View.GONE
        } else {
            select.visibility = View.VISIBLE
        }

        val thumbnailBitmap = file.thumbnail
        if (thumbnailBitmap != null) {
            thumbnail.setImageBitmap(thumbnailBitmap)
            // Thumbnails are cropped to fill the frame, while fallback icons are fitted whole.
            thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            thumbnail.setImageResource(file.icon)
            thumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        return view
    }
}
