/*
 * Holds a mutable list of FileEntry and sorts it in place with a comparator chosen per browse
 * type. Sorter puts directories before plain files, then orders by name, modification time or
 * size, scaled by the direction's sign. The NAME_IMO field also moves entries named imo, in any
 * case, ahead of the others.
 */
package com.drasarix.browse.models

import com.drasarix.browse.adapter.BrowseType
import java.util.Collections
import java.util.Locale

class FileList(val children: ArrayList<FileEntry>) {
    var isExcludeFromMedia: Boolean = false

    fun add(fileEntry: FileEntry) {
        children.add(fileEntry)
    }

    fun sort(browseType: BrowseType) {
        val sorter = when(browseType) {
            BrowseType.AUDIO,
            BrowseType.FOLDERS,
            BrowseType.FILES -> Sorter(true, SortField.NAME, SortDirection.ASCENDING)
            BrowseType.IMAGES,
            BrowseType.VIDEOS -> Sorter(true, SortField.MODIFIED, SortDirection.DESCENDING)
            BrowseType.APPS -> Sorter(true, SortField.NAME_IMO, SortDirection.ASCENDING)
        }

        // Collections.sort is stable, so entries that compare equal keep their previous order.
        Collections.sort(children, sorter)
    }

    enum class SortField {
        NAME,
        MODIFIED,
        SIZE,
        NAME_IMO,
        ;
    }

    /**
     * value is multiplied into each comparison result, so -1 reverses the order.
     */
    enum class SortDirection(val value: Int) {
        ASCENDING(1),
        DESCENDING(-1),
    }

    inner class Sorter(private val dirsOnTop: Boolean,
                       private val sortField: SortField,
                       private val dir: SortDirection) : Comparator<FileEntry> {

        override fun compare(file1: FileEntry, file2: FileEntry): Int {
            // The directory-first split ignores the direction, so directories lead even in
            // descending sorts.
            if (dirsOnTop) {
                if (file1.file.isDirectory && file2.file.isFile) {
                    return -1
                }

                if (file2.file.isDirectory && file1.file.isFile) {
                    return 1
                }
            }

            return when (sortField) {
                SortField.NAME -> dir.value * file1.name.compareTo(file2.name, true)
                SortField.MODIFIED -> dir.value * file1.lastModified.compareTo(file2.lastModified)
                SortField.SIZE -> dir.value * file1.size.compareTo(file2.size)
                // When names differ and one is imo, that entry goes first regardless of alphabet,
                // e.g. imo vs alpha gives -1 so imo precedes alpha in ascending order; two imo
                // names compare equal and x stays 0.
                SortField.NAME_IMO -> {
                    var x = file1.name.compareTo(file2.name, true)
                    if (x != 0) {
                        if (file1.name.lowercase(Locale.getDefault()) == "imo") x = -1;
                        if (file2.name.lowercase(Locale.getDefault()) == "imo") x = 1;
                    };
                    dir.value * x
                }
            }
        }
    }
}
