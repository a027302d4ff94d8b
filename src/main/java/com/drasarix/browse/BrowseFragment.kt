/*
 * Lists one folder of external storage as a browse page, navigating through the DirectoryEntry
 * stack inherited from the base fragment. initRoot pushes the starting folder from the
 * ARG_DIRECTORY_PATH argument, and getContent starts an asynchronous DirectoryLister for the top
 * of the stack. setFileList takes a finished listing, sorts it and refreshes the view.
 * currentSelection links the two steps: it is set when a listing is requested and checked when one
 * arrives.
 */
package com.drasarix.browse

import android.os.Environment
import com.drasarix.browse.adapter.BrowseType
import com.drasarix.browse.models.DirectoryEntry
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.FileList
import com.drasarix.browse.services.DirectoryLister
import com.drasarix.browse.utils.isProtected
import java.io.File

class BrowseFragment : BrowseBaseFragment() {

    interface FileSelectListener {
        fun onSelect(entry: FileEntry, isChecked: Boolean)
    }

    /**
     * Lazy, so the argument is read on first use, after newInstance has set it.
     */
    private val directoryPath : String by lazy {
        arguments.getString(ARG_DIRECTORY_PATH)
    }

    override fun initRoot() {
        val file = getFile(directoryPath)
        if (file.exists() && file.isDirectory) {
            stack.push(DirectoryEntry(file, title))
        }
        else {
            // Fall back to the whole external storage
            stack.push(DirectoryEntry(getFile("::"), "All"))
        }
    }

    /**
     * A "::" prefix means a path under the external storage root, with "::" alone being the root
     * itself, so "::Download/x" gives root/Download/x; any other value is passed as a public
     * directory type.
     */
    private fun getFile(argDirectory: String): File {
        return if (argDirectory.substring(0..1) == "::") {
            val path = argDirectory.substring(2)
            if (path.isEmpty()) {
                Environment.getExternalStorageDirectory()
            }
            else {
                val root = Environment.getExternalStorageDirectory()
                File(root, path)
            }
        }
        else {
            Environment.getExternalStoragePublicDirectory(argDirectory)
        }
    }

    override fun getContent() {
        val last = stack.peek() as DirectoryEntry
        // Re-listing is skipped when the top folder is already the one shown.
        if (currentSelection != last.file.absolutePath) {
            currentSelection = last.file.absolutePath
            val dir = last.file
            // Protected or non-directory entries start no listing, yet still become
            // currentSelection, and show an empty list.
            if (dir.isDirectory && !dir.isProtected()) {
                DirectoryLister(this).execute(dir)
            }
            else {
                setFileList(FileList(ArrayList()), dir)
            }
        }
    }

    /**
     * Sorts first so the list swap and the refresh below use the new order. A late listing of a
     * folder no longer shown is dropped.
     */
    @Synchronized
    fun setFileList(list: FileList, directory: File) {
        if (directory.absolutePath != currentSelection) return
        list.sort(browseType)

        files.clear()
        files.addAll(list.children)
        // Reset because they referred to positions in the replaced list.
        firstIndex = -1
        lastIndex = -1
        setEmpty(files.isEmpty())
        retrieveThumbnails()
        switchView(browseType)
        listAdapter.notifyDataSetChanged()
    }

    /**
     * The currentSelection check in getContent means only a real change of top folder triggers a
     * new listing.
     */
    override fun onFolderChange() {
        getContent()
    }

    companion object {

        var ARG_DIRECTORY_PATH = "ARG_DIRECTORY_PATH"
            private set

        /**
         * The title, select-only flag and browse type go through createBundle; the directory path
         * is added here under its own key.
         */
        fun newInstance(title: String, isSelectOnly: Boolean, directoryPath: String, browseType: BrowseType): BrowseFragment {
            val frag = BrowseFragment()
            val bundle = createBundle(title, isSelectOnly, browseType)
            bundle.putString(ARG_DIRECTORY_PATH, directoryPath)
            frag.arguments = bundle
            return frag
        }
    }
}
