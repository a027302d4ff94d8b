/*
 * Shows the files held in BrowseActivity's shared selectedFiles map, which is keyed by absolute
 * path, and lets the user uncheck entries, clear them all, or send them. FileListAdapter gets both
 * a one-time list of the map's entries and the live map, together with selectListener, which
 * writes checkbox changes back into that map. Every change to the map is followed by
 * updateSelectedOptions, so the Send and Delete buttons stay enabled only while something is
 * selected. Send passes the map to ConnectedActivity and ends the screen with a RESULT_OK intent
 * flagged isSend.
 */
package com.drasarix.browse.selected

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import com.drasarix.browse.BrowseActivity.Companion.selectedFiles
import com.drasarix.browse.BrowseFragment
import com.drasarix.browse.adapter.FileListAdapter
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.Pointer
import com.drasarix.share.BaseShareActivity
import com.drasarix.share.ConnectedActivity
import com.drasarix.share.R
import com.drasarix.share.util.FLog
import java.io.File
import java.io.IOException
import java.util.ArrayList

class SelectedFilesActivity: BaseShareActivity() {
    /**
     * Tells BaseShareActivity that this screen does not need Wi-Fi; what the base class does with
     * that answer is decided there.
     */
    override fun isRequireWiFi(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_files)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val selectedFileList = findViewById<ListView>(R.id.selected_files_list)

        // The rows are a snapshot of the map's values taken once here, so later check, uncheck or
        // clear actions change only the map and never this list.
        val fileList: ArrayList<FileEntry> = ArrayList()
        for ((path, fileEntry) in selectedFiles) {
            fileList.add(fileEntry)
        }

        // The listener reaches the adapter through a Pointer that is filled in before the adapter
        // is built.
        val selectListenerPointer = Pointer<BrowseFragment.FileSelectListener>()
        selectListenerPointer.set(this.selectListener)
        val adapter = FileListAdapter(fileList, selectedFiles, selectListenerPointer, true)
        adapter.context = this
        selectedFileList.adapter = adapter
        selectedFileList.onItemClickListener = onListItemClickListener

        val btnSend = findViewById<Button>(R.id.btn_send)
        btnSend.setOnClickListener{
            // The event records the selection count and at most five file names keyed "0" to "4";
            // for example, with seven files it writes indexes 0 through 4 and breaks after index
            // 4.
            FLog.event("sendSelectedClick", hashMapOf("selected" to "${selectedFiles.size}", "selectedActivity" to "True").also {
                // log at most the first five file names
                for ((index, entry) in selectedFiles.values.withIndex()) {
                    it[index.toString()] = entry.name
                    if (index >= 4) {
                        break
                    }
                }
            })
            // The selection is handed to ConnectedActivity before finishing, and the caller reads
            // the isSend extra from the result intent.
            ConnectedActivity.selectedFiles = selectedFiles
            val result = Intent()
            result.putExtra("isSend", true)
            setResult(Activity.RESULT_OK, result)
            finish()
        }

        val btnDelete = findViewById<Button>(R.id.btn_delete)
        btnDelete.setOnClickListener{
            clearSelection()
        }
        // Sets the starting button state, because the shared map may already be empty when the
        // screen opens.
        updateSelectedOptions()

    }



    /**
     * Empties the shared map itself, so the selection is also gone for the other screens that read
     * it, and then disables the buttons and asks the list to redraw.
     */
    private fun clearSelection() {
        selectedFiles.clear()

        updateSelectedOptions()

        val selectedFileList = findViewById<ListView>(R.id.selected_files_list)
        // If the list holds some other adapter, the cast yields null and the redraw is skipped.
        val adapter = selectedFileList.adapter as? FileListAdapter
        adapter?.let {
            it.notifyDataSetChanged()
        }
    }

    /**
     * Because keys are absolute paths, checking the same file twice overwrites one entry instead
     * of adding a duplicate, and unchecking a path that is not present does nothing.
     */
    val selectListener = object: BrowseFragment.FileSelectListener {
        override fun onSelect(entry: FileEntry, isChecked: Boolean) {
            if (isChecked) {
                selectedFiles[entry.file.absolutePath] = entry
            } else {
                selectedFiles.remove(entry.file.absolutePath)
            }
            updateSelectedOptions()
        }
    }

    private val onListItemClickListener = object: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val adapter = parent?.adapter as? FileListAdapter ?: return
            adapter.getItem(position)
        }
    }


    /**
     * Writes numbered copies next to the source file, named base-index.extension (photo.jpg gives
     * photo-0.jpg, photo-1.jpg and so on). Only the first file passed to execute is used, and the
     * result is the copies argument.
     */
    inner class CopyFileTask(private val copies:Int):  AsyncTask<File, Int, Long>() {
        override fun doInBackground(vararg file: File):  Long {
            val buf = ByteArray(8192)
            val fileToCopy = file[0]

            for (i in 0..copies) {
                try {
                    val fin = fileToCopy.inputStream()
                    val fileToWrite = File(fileToCopy.parentFile.absolutePath,
                            fileToCopy.nameWithoutExtension+"-"+i+"."+fileToCopy.extension)
                    val fout = fileToWrite.outputStream()
                    while(true) {
                        val read = fin.read(buf)
                        if (read == -1)
                            break
                        fout.write(buf, 0, read)
                    }
                    fin.close()
                    fout.flush()
                    fout.close()

                    // Progress is a percentage of copies; for example, with copies = 50, index 20
                    // publishes 20*100/50 = 40.
                    if ((i % 10) == 0) { //only update progress every 10 copies
                        publishProgress(i*100/copies)
                    }
                }
                catch (e: IOException) {
                    // A failed copy is only logged, and the loop goes on with the next index.
                    Log.d("Copy", "ERROR")
                }
            }

            return copies.toLong()
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            // A null progress value is shown as 0%.
            Toast.makeText(this@SelectedFilesActivity, "Copying "+(progress[0]?: 0)+"%", Toast.LENGTH_SHORT).show()
        }

        override fun onPostExecute(result: Long?) {
            Toast.makeText(this@SelectedFilesActivity, "Copying complete", Toast.LENGTH_SHORT).show()
        }
    }



    private fun copyFiles(copies: Int){
        for ((path, fileEntry) in selectedFiles) {
            val fileToCopy = fileEntry.file
            if (!fileToCopy.exists()) {
                continue
            }
            val copyTask = CopyFileTask(copies)
            copyTask.execute(fileToCopy)
        }
    }

    private fun deleteFiles() {
        for ((path, fileEntry) in selectedFiles) {
            val fileToDelete = fileEntry.file

            try {
                if (fileToDelete.exists()) {
                    fileToDelete.delete()
                }

                MediaScannerConnection.scanFile(this, arrayOf(fileToDelete.parentFile.absolutePath), null
                ) { scannedPath, uri ->
                    Log.i("ExternalStorage", "Scanned $scannedPath:")
                    Log.i("ExternalStorage", "-> uri=$uri")
                }
            }
            catch (e: Exception) {
                Log.e("Delete", path)
            }
        }

        selectedFiles.clear()
        finish()
    }

    /**
     * Both buttons follow the same rule: they are enabled exactly when the map holds at least one
     * entry.
     */
    private fun updateSelectedOptions(){
        val btnSend = findViewById<Button>(R.id.btn_send)
        val btnDel = findViewById<Button>(R.id.btn_delete)

        if (selectedFiles.isEmpty()) {
            btnSend.isEnabled = false
            btnDel.isEnabled = false
        } else {
            btnSend.isEnabled = true
            btnDel.isEnabled = true
        }
    }


}
