/*
 * Runs findThumbnail on each given FileEntry, in argument order, on a background thread. Each
 * finished index is reported to the listener on the UI thread, followed by one completion call.
 */
package com.drasarix.browse.services

import android.content.Context
import android.os.AsyncTask
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.utils.findThumbnail

/** this AsyncTask retrieves thumbnails in order for a set of FileEntrys */

class ThumbnailRetriever(private val context: Context,
                         private val caller: ThumbnailsRetrieverListener) : AsyncTask<FileEntry, Int, Int>() {
    companion object {
        private val TAG = ThumbnailRetriever::class.java.name
    }

    override fun onPostExecute(result: Int) {
        caller.onAllThumbnailsRetrieved()
    }

    /**
     * After cancellation AsyncTask calls this instead of onPostExecute, so
     * onAllThumbnailsRetrieved is not sent.
     */
    override fun onCancelled() {
        super.onCancelled()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // The value is the entry's index in the array passed to execute, so the listener can
        // refresh just that entry.
        caller.onThumbnailsRetrieved(values[0]!!)
    }

    /**
     * Returns the entry count; three entries report indices 0, 1 and 2.
     */
    override fun doInBackground(vararg list: FileEntry): Int {
        for ((i, entry) in list.withIndex()) {
            try {
                // A failure for one entry is ignored, and its index is still published.
                entry.findThumbnail(context)
            } catch (e: Exception) {

            }

            /** the calls to publishProgress each time make for a progressive UI update */
            publishProgress(i)
        }
        return list.size
    }

    interface ThumbnailsRetrieverListener {
        fun onAllThumbnailsRetrieved()
        fun onThumbnailsRetrieved(idx: Int)
    }
}
