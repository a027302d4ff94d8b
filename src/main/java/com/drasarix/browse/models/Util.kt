/*
 * Opens a FileEntry. Images and videos go to FileViewerActivity with a list to page through.
 * Anything else, and any video that MediaPlayer cannot create, goes to a system chooser for
 * ACTION_VIEW. openFile tries the viewer first and falls back to the external path only when the
 * viewer path returns false.
 */
package com.drasarix.browse.models

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import com.drasarix.browse.utils.FileType
import com.drasarix.browse.utils.getMimeType
import com.drasarix.browse.utils.getType
import com.drasarix.browse.viewer.FileViewerActivity
import com.drasarix.share.util.FLog

private fun openFileInExternal(entry: FileEntry, context: Context, position: Int, list: ArrayList<FileEntry>): Boolean {
    FLog.event("OpenFile", mapOf("name" to entry.name))

    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    // The chooser lets the user pick any app that handles this data and MIME type.
    val uri = Uri.fromFile(entry.file)
    val mimeType = entry.file.getMimeType()
    intent.setDataAndType(uri, mimeType)
    context.startActivity(Intent.createChooser(intent, "Open with"))
    return true
}

private fun openFileInViewer(entry: FileEntry, context: Context, position: Int, list: ArrayList<FileEntry>): Boolean {
    if (FileType.IMAGE == entry.file.getType() || FileType.VIDEO == entry.file.getType()) {
        if (FileType.VIDEO == entry.file.getType()) {
            try {
                // Make sure the video can be played before opening it in the viewer
                val mp = MediaPlayer.create(context, Uri.fromFile(entry.file))
                // MediaPlayer.create returns null when the file can't be prepared, so release then
                // throws, and the catch returns false to send the file to the external chooser.
                mp.release()
            } catch (e: Exception) {
                return false
            }
        }

        // files is a shared list the viewer reads; it is replaced before starting so that
        // ARG_POSITION indexes into this list.
        FileViewerActivity.files.clear()
        FileViewerActivity.files.addAll(list)

        val intent = Intent(context, FileViewerActivity::class.java)
        intent.putExtra(FileViewerActivity.ARG_POSITION, position)
        context.startActivity(intent)
        return true
    }
    return false
}

fun openFile(entry: FileEntry, context: Context, position: Int = 0, filesList:  ArrayList<FileEntry>? = null) {
    // Without a list, a one-item list holding entry is used, and position defaults to 0 so it
    // points at that entry.
    val executed = openFileInViewer(entry, context, position, filesList ?: arrayListOf(entry))
    if (!executed) {
        openFileInExternal(entry, context, position, filesList ?: arrayListOf(entry))
    }
}
