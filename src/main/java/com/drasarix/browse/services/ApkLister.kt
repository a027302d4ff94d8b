/*
 * Builds a list of FileEntry items for the package files behind every launcher activity, on a
 * background thread. The list is kept in a companion cache shared by every ApkLister. Before a
 * rescan, the listener gets the cached list through onProgressUpdate; after it, the fresh list
 * arrives in onPostExecute. Passing -1 as the first parameter returns an existing cache without
 * rescanning.
 */
package com.drasarix.browse.services

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import com.crashlytics.android.Crashlytics
import com.drasarix.browse.models.FileEntry
import java.io.File

class ApkLister(private val caller: ActionListener, private val context: Context) :
        AsyncTask<Int, Int, ArrayList<FileEntry>>() {

    companion object {
        /**
         * Shared by all instances, so it outlives each task; it is written only in doInBackground
         * and read on the UI thread in the callbacks.
         */
        private var cache: ArrayList<FileEntry>? = null
    }

    /**
     * Reports the shared cache, not result; doInBackground assigns the returned list to the cache
     * first, so both hold the same list.
     */
    override fun onPostExecute(result: ArrayList<FileEntry>?) {
        if (cache != null) caller.onApkLoaded(cache!!)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        if (cache != null) caller.onApkLoaded(cache!!)
    }

    /**
     * Adds one entry per resolved launcher activity, so a package with two launcher activities
     * appears twice. An exception ends the loop and is logged, and the entries gathered so far are
     * returned.
     */
    private fun getApks() : ArrayList<FileEntry> {
        val entries = ArrayList<FileEntry>()

        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        try {
            val pkgAppsList = context.packageManager.queryIntentActivities(mainIntent, 0)
            for (info in pkgAppsList) {
                val applicationInfo = info.activityInfo.applicationInfo
                val file = File(applicationInfo.publicSourceDir)
                val entry = FileEntry(file, applicationInfo.loadLabel(context.packageManager).toString())
                entry.appInfo = applicationInfo
                entry.size = file.length()
                entries.add(entry)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        return entries
    }

    private fun getSaved(): ArrayList<FileEntry>? {
        return null
    }

    private fun save() {

    }

    override fun doInBackground(vararg params: Int?): ArrayList<FileEntry>? {
        if (cache != null) {
            // With -1 the existing cache is the result and no scan runs; any other value first
            // shows the cached list, then rescans.
            if (params[0] == -1) return cache
            publishProgress()
        } else {
            cache = getSaved()
            // The callback skips delivery if the cache is still null here.
            publishProgress()
        }
        cache = getApks()
        save()
        return cache
    }

    interface ActionListener {
        fun onApkLoaded(files: ArrayList<FileEntry>)
    }
}
