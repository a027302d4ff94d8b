/*
 * Lists every app, or every media-store item of one type, in one view regardless of directory. The
 * lister's callback fills allFiles and groups media entries by parent folder into folders and
 * folderEntries. listContents then rebuilds the shared files list from those maps. It shows folder
 * rows, a flat list or one folder's files, depending on whether the stack holds more than its root
 * entry. currentSelection guards listContents: it returns early when the selection already matches
 * the target, which is "" for the root or a folder path.
 */
package com.drasarix.browse

import android.os.Handler
import com.drasarix.browse.adapter.BrowseType
import com.drasarix.browse.models.DirectoryEntry
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.FileList
import com.drasarix.browse.services.ApkLister
import com.drasarix.browse.services.MediaStoreLister
import com.drasarix.browse.utils.DocumentType
import com.drasarix.browse.utils.getDocumentType
import java.io.File

/**
 * Instances of this class list all media and other content
 * irrespective of the directory
 */
class MediaFragment : BrowseBaseFragment(),
    ApkLister.ActionListener, MediaStoreLister.ActionListener {
    /** Contains all files for current browse type */
    private var allFiles: ArrayList<FileEntry>? = null
    /** Contains all folders of all files */
    private val folders = HashMap<String, ArrayList<FileEntry>>()
    /** Contains the entries of the folders, by folder path */
    private val folderEntries = HashMap<String, FileEntry>()
    /** Media store type passed to the media store lister */
    private val mediaStoreType by lazy { arguments!!.getInt(ARG_MEDIA_STORE_TYPE) }

    override fun initRoot() {
        // The root is a DirectoryEntry for an empty path, so a stack size of 1 means the root view
        // and anything larger means a folder was entered.
        stack.push(DirectoryEntry(File(""), title))
    }

    /**
     * Called when the media content needs to be loaded
     */
    override fun getContent() {
        // Data loaded earlier is reused: the list is rebuilt after a 100 ms delay instead of
        // starting a lister again.
        if (allFiles != null) {
            // have data here already
            // wait a bit before listing contents
            Handler().postDelayed({
                listContents()
                refreshBreadcrumbs()
            }, 100)
        } else if (browseType == BrowseType.APPS) {
            // Results arrive asynchronously through onApkLoaded or onMediaLoaded.
            ApkLister(this, context!!).execute(0)
        } else {
            MediaStoreLister(this, context!!, mediaStoreType).execute(0)
        }
    }

    /**
     * Apps list has been loaded
     */
    @Synchronized
    override fun onApkLoaded(files: ArrayList<FileEntry>) {
        allFiles = files
        // Apps are never grouped, so folderEntries stays empty and listContents shows allFiles
        // flat at the root.
        folderEntries.clear()
        folders.clear()
        refreshBreadcrumbs()
        listContents()
    }

    /**
     * Media list has been loaded
     */
    @Synchronized
    override fun onMediaLoaded(files: ArrayList<FileEntry>) {
        val allFiles = ArrayList<FileEntry>()
        folderEntries.clear()
        folders.clear()

        for (entry in files) {
            // In FILES mode, entries of DocumentType OTHER are dropped, and kept entries skip
            // folder grouping.
            if (browseType == BrowseType.FILES && entry.file.getDocumentType() == DocumentType.OTHER) {
                continue
            }

            allFiles.add(entry)

            if (browseType == BrowseType.FILES) {
                continue
            }

            // enter folders
            val parent = File(entry.file.parent!!)
            // Folder entries accumulate their children: two files of 10 and 30 bytes in the same
            // parent add 40 to that entry's size and 2 to its contentCount.
            val parentEntry = folderEntries.getOrElse(parent.absolutePath) { null }
                ?: FileEntry(parent)
            parentEntry.size += entry.size
            parentEntry.contentCount++
            folders.getOrElse(parent.absolutePath) { null }?.add(entry) ?: run {
                folders[parent.absolutePath] = arrayListOf(entry)
            }
            // Storing the entry again is needed the first time, when it was just created and is
            // not yet in the map.
            folderEntries[parent.absolutePath] = parentEntry
        }

        // The field is replaced only after grouping finishes, so listContents never sees a
        // half-built list.
        this.allFiles = allFiles

        if (browseType == BrowseType.IMAGES) {
            gotoCameraFolder()
        }
        refreshBreadcrumbs()
        listContents()
    }

    /**
     * If camera folder exists, enter that automatically
     */
    private fun gotoCameraFolder() {
        // Skipped when there is at most one folder, since the root then lists files flat anyway.
        // Also skipped when a folder is already open, so the camera folder is pushed at most once.
        if (folderEntries.size <= 1 || stack.size > 1) {
            return
        }
        // prevent doing this multiple times
        var camera = ""
        // The last match wins, and because HashMap iteration order is unspecified, the choice
        // among several matches is arbitrary.
        for ((key, value) in folderEntries) {
            if (key.contains("DCIM/Camera")) {
                camera = key
            }
        }
        if (camera.isBlank()) {
            for ((key, value) in folderEntries) {
                // Fallback: any path containing "camera" in any letter case.
                if (key.toLowerCase().contains("camera")) {
                    camera = key
                }
            }
        }
        if (camera.isNotBlank()) {
            val entry = folderEntries[camera]!!
            // The pushed folder makes stack.size exceed 1, so the following listContents shows
            // that folder's files.
            stack.add(DirectoryEntry(entry.file, entry.name))
        }
    }

    /**
     * Stack has been changed
     */
    override fun onFolderChange() {
        listContents()
    }

    /**
     * Fills the "files" list with items to display
     */
    private fun listContents() {
        val allFiles = allFiles ?: return
        var isFiles = true
        // The previous value is kept so a "_REFRESH" marker can trigger a scroll reset at the end.
        // That marker also never matches "" or a path, so it bypasses both early returns.
        val prevSelection = currentSelection
        if (stack.size > 1) {
            val last = stack.peek()
            if (currentSelection == last.file.absolutePath) {
                return
            } else {
                val folderFiles = folders.getOrElse(last.file.absolutePath) { null }
                    ?: return
                currentSelection = last.file.absolutePath
                files.clear()
                files.addAll(folderFiles)
            }
        } else {
            if (currentSelection == "") {
                return
            }
            currentSelection = ""
            files.clear()
            // Folder rows appear only with two or more folders. If every image sits in one folder,
            // that folder's files are listed directly.
            if (folderEntries.size > 1) {
                for ((_, folder) in folderEntries) {
                    files.add(folder)
                }
                isFiles = false
            } else {
                files.addAll(allFiles)
            }
        }

        val list = FileList(files)
        if (isFiles) {
            list.sort(browseType)
        } else {
            // Folder rows use the FOLDERS ordering, and file rows use the current browse type.
            list.sort(BrowseType.FOLDERS)
        }

        firstIndex = -1
        lastIndex = -1
        setEmpty(files.isEmpty())

        retrieveThumbnails()
        if (isFiles) {
            switchView(browseType)
        } else {
            switchView(BrowseType.FOLDERS)
        }
        listAdapter.notifyDataSetChanged()

        if (prevSelection == "_REFRESH") {
            resetScroll()
        }
    }

    companion object {
        val ARG_MEDIA_STORE_TYPE = "ARG_MEDIA_STORE_TYPE"

        fun newInstance(title: String, isSelectOnly: Boolean,
                        mediaStoreType: Int, browseType: BrowseType): MediaFragment {
            val frag = MediaFragment()
            val bundle = createBundle(title, isSelectOnly, browseType)
            bundle.putInt(ARG_MEDIA_STORE_TYPE, mediaStoreType)
            frag.arguments = bundle
            return frag
        }
    }
}
