/*
 * Adapter that hands row creation to one of four renderers, chosen by browseType. All four share
 * the same files list, selection map and listener. Setting context forwards it to every renderer.
 * updateThumbnail re-binds a position at most once between calls to notifyDataSetChanged, which
 * clears that record. select toggles a row's checkbox and reports the new state to the listener.
 */
package com.drasarix.browse.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.Pointer
import com.drasarix.share.R

class FileListAdapter(private val files: ArrayList<FileEntry>,
                      selectedFiles: HashMap<String, FileEntry>,
                      private val selectListener: Pointer<BrowseFragment.FileSelectListener>,
                      isFolderSelect: Boolean
) : BaseAdapter() {
    var context: Context? = null
        set(value) {
            field = value
            filesList.context = value
            videosList.context = value
            imagesList.context = value
            appsList.context = value
        }

    var browseType = BrowseType.FILES
    private val filesList = FilesList(files, selectedFiles, selectListener, isFolderSelect)
    private val videosList = VideosList(files, selectedFiles, selectListener, isFolderSelect)
    private val imagesList = ImagesList(files, selectedFiles, selectListener, isFolderSelect)
    private val appsList = AppsList(files, selectedFiles, selectListener, isFolderSelect)
    /**
     * Positions already re-bound by updateThumbnail since the last data change.
     */
    private val hasThumbnails = HashSet<Int>()

    override fun getItem(position: Int): Any {
        return files[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return files.size
    }

    private fun getViewer(): ListBase {
        return when (browseType) {
            // Folder, file and audio rows share one renderer.
            BrowseType.FOLDERS, BrowseType.FILES, BrowseType.AUDIO -> filesList
            BrowseType.IMAGES -> imagesList
            BrowseType.VIDEOS -> videosList
            BrowseType.APPS -> appsList
        }
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        return getViewer().getView(position, view)
    }

    override fun notifyDataSetChanged() {
        // The new data may place different entries at the same positions, so every position may
        // receive a thumbnail again.
        hasThumbnails.clear()
        super.notifyDataSetChanged()
    }

    fun updateThumbnail(position: Int, view: View?, parent: ViewGroup) {
        // A second call for the same position does nothing until the next notifyDataSetChanged.
        if (!hasThumbnails.contains(position)) {
            hasThumbnails.add(position)
            getViewer().getView(position, view)
        }
    }

    fun select(position: Int, view: View?) {
        // Without a row view, there is no checkbox to toggle, so nothing is selected.
        if (view == null) {
            return
        }
        // Any exception from the lookup or the listener is caught, and the method returns quietly.
        try {
            val select = view.findViewById<CheckBox>(R.id.file_item_checkbox)
            select.isChecked = !select.isChecked
            selectListener.get()?.onSelect(files[position], select.isChecked)
        } catch (e: Exception) {}
    }
}
