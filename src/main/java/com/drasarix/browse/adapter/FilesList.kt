/*
 * Binds each FileEntry into a file_item row that shows the name, size text, a selection checkbox
 * and either a thumbnail or an icon. It takes the entry list, the selection map and the listener
 * holder from ListBase. ListBase must have a non-null context before any new row is inflated.
 * Toggling a row's checkbox passes the entry and its new state to the listener behind
 * selectListener. selectedFiles is keyed by absolute path and decides which boxes start checked.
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

class FilesList(
    files: ArrayList<FileEntry>,
    selectedFiles: HashMap<String, FileEntry>,
    selectListener: Pointer<BrowseFragment.FileSelectListener>,
    isFolderSelect: Boolean
): ListBase(files, selectedFiles, selectListener, isFolderSelect) {
    /**
     * This throws if no non-null context was ever assigned, because inflater is only filled by the
     * context setter in ListBase.
     */
    private fun createListView(): View {
        return inflater!!.inflate(
            R.layout.file_item,
            null
        )
    }

    override fun getView(position: Int, convertView: View?): View {
        val v = convertView ?: createListView()

        val file = files[position]
        val select=v.findViewById<CheckBox>(R.id.file_item_checkbox)
        val nameView=v.findViewById<TextView>(R.id.file_item_name)
        val metaView=v.findViewById<TextView>(R.id.file_item_meta)
        val thumbnail=v.findViewById<ImageView>(R.id.file_item_thumbnail)

        nameView.text=file.name
        // Directories also show contentCount in brackets. A folder holding 12 entries reads as its
        // short size text followed by "B (12)"; a plain file stops after the "B".
        if (file.file.isDirectory) {
            metaView.text = "${file.size.toShortString()}B (${file.contentCount})"
        }else{
            metaView.text = "${file.size.toShortString()}B"
        }

        select.setOnCheckedChangeListener { _, isChecked ->
            selectListener.get()?.onSelect(files[position],isChecked)
        }

        val path=file.file.absolutePath
        select.isChecked=selectedFiles.containsKey(path)

        select.visibility=if (isFolderSelect||!file.file.isDirectory) View.VISIBLE else View.GONE

        if (file.thumbnail!=null){
            val imageBitmap = file.thumbnail!!
            thumbnail.setImageBitmap(imageBitmap)
            thumbnail.scaleType=ImageView.ScaleType.CENTER_CROP
        }else{
            thumbnail.setImageResource(file.icon)
            thumbnail.scaleType=ImageView.ScaleType.FIT_CENTER
        }

        return v
    }
}
