/*
 * Sends a one-time install ping on a background thread and remembers that it was sent.
 * doInBackground first asks isTracked, which checks the in-memory flag and then the private
 * INSTALL_FILENAME file. Only if neither says true does it build a URL from the Android ID and
 * appId, open an HTTP connection and log part of the reply. Once the connection has been opened,
 * saveTracked records the ping even if reading failed. The task returns 1 when a request was made
 * and 0 otherwise.
 */
package com.drasarix.share.util

import android.content.Context
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class TrackInstall(private val appId: String, private val context: Context) : AsyncTask<Int, Void, Int>() {
    companion object {
        /**
         * Shared by every instance in the process and set only inside this class, so once any task
         * records tracking, later tasks return early without reading the file.
         */
        var isTrackedNow = false
            private set
        val INSTALL_FILENAME = "installTrack"
    }

    protected override fun doInBackground(vararg params: Int?): Int {
        if (isTracked()) {
            return 0
        }

        val androidId = getAndroidId(context)
        val urlString = getInstallTrackUrl(androidId)
        val url: URL
        try {
            url = URL(urlString)
        } catch (e: MalformedURLException) {
            return 0
        }

        val urlConnection: HttpURLConnection
        try {
            urlConnection = url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            FLog.fail("installTrack", "Connection Error")
            return 0
        }

        try {
            // read returns -1 at end of stream, hence the r > 0 check; only the first chunk read,
            // at most 10000 bytes, reaches the log.
            val input = BufferedInputStream(urlConnection.getInputStream())
            val b = ByteArray(10000)
            val r = input.read(b)
            if (r > 0) {
                val s = kotlin.text.String(b, 0, r)
                Log.d("TRACK", s)
            }
        } catch (e: IOException) {
            FLog.fail("installTrack", "Read Fail")
        }

        // Runs whether or not reading failed, because the IOException above is caught.
        urlConnection.disconnect()

        FLog.event("installTrack")
        saveTracked()
        return 1
    }

    override fun onPostExecute(result: Int) {

    }

    override fun onCancelled() {
        super.onCancelled()
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
    }

    /**
     * For example, androidId "abc" and appId "x" give base +
     * "?event=install&android_id=abc&app_id=x"; both values are concatenated without URL encoding.
     */
    private fun getInstallTrackUrl(androidId: String): String {
        // The base comes from the trackInstall.baseUrl setting, so runs and tests can point it at this machine.
        return System.getProperty("trackInstall.baseUrl", "https://imo.im/imosdk/") + "?event=install&android_id=" + androidId + "&app_id=" + appId
    }

    fun saveTracked() {
        // The flag is set before the file is opened, so even when writing fails this process will
        // not ping again, though a new process will.
        isTrackedNow = true
        val outputStream: FileOutputStream
        try {
            outputStream = context.openFileOutput(INSTALL_FILENAME, Context.MODE_PRIVATE)
        } catch (e: FileNotFoundException) {
            return
        }

        try {
            outputStream.write("true".toByteArray())
        } catch (e: IOException) {
        }

        try {
            outputStream.close()
        } catch (e: IOException) {
        }

    }

    fun isTracked(): Boolean {
        if (isTrackedNow) {
            return true
        }

        val fis: FileInputStream

        try {
            fis = context.openFileInput(INSTALL_FILENAME)
        } catch (e: FileNotFoundException) {
            return false
        }

        var tracked = false
        try {
            // Only the first read is used, which is enough for the "true" that saveTracked writes.
            val b = ByteArray(1000)
            val r = fis.read(b)
            if (r > 0) {
                val s = kotlin.text.String(b, 0, r)
                // parseBoolean accepts "true" in any letter case; any other content, including
                // added whitespace, yields false.
                tracked = java.lang.Boolean.parseBoolean(s)
            }
        } catch (e: IOException) {
        } catch (e: NumberFormatException) {
        }

        try {
            fis.close()
        } catch (e: IOException) {
        }

        isTrackedNow = tracked
        return tracked
    }
}
