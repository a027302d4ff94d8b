/*
 * Holds the entry list, the path-keyed selection map, the listener holder and the folder-select
 * flag that the row builders share. It derives a LayoutInflater from whatever non-null context is
 * assigned.
 */
package com.drasarix.browse.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.Pointer

abstract class ListBase(
    protected val files: ArrayList<FileEntry>,
    protected val selectedFiles: HashMap<String, FileEntry>,
    protected val selectListener: Pointer<BrowseFragment.FileSelectListener>,
    protected val isFolderSelect: Boolean
) {
    var context: Context? = null
        set(value) {
            field=value
            // Clearing the context keeps the previous inflater
            if (value != null) {
                inflater = value.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }
        }
    protected var inflater: LayoutInflater?=null

    /**
     * The subclasses shown here reuse convertView when it is given, otherwise they inflate a new
     * row, and then bind files[position] into it.
     */
    abstract fun getView(position: Int, convertView: View?): View
}
