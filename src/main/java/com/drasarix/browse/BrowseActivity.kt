/*
 * Shows a tabbed file picker in one of two modes, received files or all files, chosen by the
 * "receivedFiles" extra, each backed by its own pager adapter. Fragments report check changes
 * through selectListener into the companion-level selectedFiles map, keyed by absolute path, so
 * the selection outlives any single instance of this activity. Sending hands that map to
 * ConnectedActivity, then opens ConnectedActivity when a connection exists and
 * NearbyDiscoverActivity otherwise, unless finishOnSend is set. The current tab for each mode is
 * saved to "browse" preferences on pause and read back through getTab on create.
 */
package com.drasarix.browse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.util.Log
import android.widget.Button
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.selected.SelectedFilesActivity
import com.drasarix.browse.tabs.AllBrowsePagerAdapter
import com.drasarix.browse.tabs.BrowsePagerAdapter
import com.drasarix.browse.tabs.ReceivedBrowsePagerAdapter
import com.drasarix.browse.utils.getMimeType
import com.drasarix.connect.ConnectionsManager
import com.drasarix.share.BaseShareActivity
import com.drasarix.share.ConnectedActivity
import com.drasarix.share.NearbyDiscoverActivity
import com.drasarix.share.R
import com.drasarix.share.util.FLog

class BrowseActivity : BaseShareActivity() {

    /**
     * When true, sending only finishes this screen, so control returns to the caller instead of
     * opening a connect screen.
     */
    private var isFinishOnSend = false
    /**
     * Defaults to received-files mode when the extra is absent; it also picks the preference key
     * the tab is stored under.
     */
    private var receivedFiles = true
    private var viewPager: ViewPager? = null
    private var pagerAdapter: BrowsePagerAdapter? = null

    override fun isRequireWiFi() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        receivedFiles = intent.getBooleanExtra("receivedFiles", true)
        isFinishOnSend = intent.getBooleanExtra("finishOnSend", false)
        pagerAdapter = if (receivedFiles) {
            ReceivedBrowsePagerAdapter(this, supportFragmentManager)
        }
        else {
            AllBrowsePagerAdapter(this, supportFragmentManager)
        }

        viewPager = findViewById<ViewPager>(R.id.container)
        viewPager!!.adapter = pagerAdapter
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        // getTab resets a saved index that is too large for this mode's adapter to the first tab.
        viewPager!!.currentItem = getTab(this, receivedFiles)

        val sendBtn = findViewById<Button>(R.id.btn_send)
        sendBtn.setOnClickListener {
            // The event holds the total count plus at most five names under keys "0" to "4",
            // because the break runs after index 4 is added; with 7 selected it holds
            // "selected"="7" and five names.
            val args = hashMapOf("selected" to selectedFiles.size.toString())
            for ((i, entry) in selectedFiles.values.withIndex()) {
                args[i.toString()] = entry.name
                if (i >= 4) {
                    break
                }
            }
            FLog.event("sendSelectedClick", args)
            // The selection is set on ConnectedActivity before either target screen starts,
            // including when the finishOnSend branch skips starting one.
            ConnectedActivity.selectedFiles = selectedFiles
            if (!isFinishOnSend) {
                if (ConnectionsManager.instance.isConnected()) {
                    val intent = Intent(this@BrowseActivity, ConnectedActivity::class.java)
                    startActivity(intent)
                }
                else {
                    val intent = Intent(this@BrowseActivity, NearbyDiscoverActivity::class.java)
                    startActivity(intent)
                }
            }
            // Runs in every case, so with finishOnSend the hand-off above is the only other
            // effect.
            finish()
        }

        val selectedBtn = findViewById<Button>(R.id.btn_selected)
        selectedBtn.setOnClickListener {
            val intent = Intent(this@BrowseActivity, SelectedFilesActivity::class.java)
            startActivityForResult(intent, SELECTED_FILES_REQUEST)
        }

        // The map is shared across instances, so buttons can start enabled with a selection
        // carried over from an earlier instance.
        updateSelectedOptions()
    }

    override fun onPause() {
        super.onPause()
        val pref = getSharedPreferences("browse", Context.MODE_PRIVATE).edit()
        val pager = viewPager
        // Nothing is saved if the pager was never set; each mode has its own key so the two modes
        // remember separate tabs.
        if (pager != null) {
            if (receivedFiles) {
                pref.putInt(kReceivedFilesTab, pager.currentItem)
            }
            else {
                pref.putInt(kAllFilesTab, pager.currentItem)
            }
            pref.apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECTED_FILES_REQUEST) {
            var send = false
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result with isSend true counts as a send; a cancel or missing data
                // relaunches instead.
                send = data?.getBooleanExtra("isSend", false) == true
            }
            if (send) {
                // As the Send button does: a phone is found first unless one is connected, and with
                // finishOnSend finishing returns to the caller
                if (!isFinishOnSend) {
                    val intent = Intent(this, if (ConnectionsManager.instance.isConnected()) ConnectedActivity::class.java else NearbyDiscoverActivity::class.java)
                    startActivity(intent)
                }
                finish()
            }
            else {
                // Relaunches in the same mode so the buttons reflect edits made in the
                // selected-files screen, with finishOnSend carried over.
                val intent = Intent(this, BrowseActivity::class.java)
                intent.putExtra("receivedFiles", receivedFiles)
                intent.putExtra("finishOnSend", isFinishOnSend)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // The adapter may consume the press; only otherwise is the shared selection cleared and
        // the screen closed, since selectedFiles would otherwise leak into the next browse.
        val isBackHandled = pagerAdapter!!.onBackPressed()
        if (!isBackHandled) {
            FLog.event("backBrowseClick", mapOf("selected" to selectedFiles.size.toString()))
            selectedFiles.clear()
            super.onBackPressed()
        }
    }

    /**
     * The label shows the count, and both buttons are enabled exactly when at least one file is
     * selected.
     */
    private fun updateSelectedOptions() {
        val sendBtn = findViewById<Button>(R.id.btn_send)
        val selectedBtn = findViewById<Button>(R.id.btn_selected)
        selectedBtn.text = resources.getString(R.string.btn_selected, selectedFiles.size)
        if (selectedFiles.isEmpty()) {
            sendBtn.isEnabled = false
            selectedBtn.isEnabled = false
        }
        else {
            sendBtn.isEnabled = true
            selectedBtn.isEnabled = true
        }
    }

    /**
     * Keyed by absolute path, so checking the same file twice keeps one entry and unchecking a
     * file not in the map changes nothing.
     */
    val selectListener: BrowseFragment.FileSelectListener = object : BrowseFragment.FileSelectListener {

        override fun onSelect(entry: FileEntry, isChecked: Boolean) {
            if (isChecked) {
                selectedFiles[entry.file.absolutePath] = entry
            }
            else {
                selectedFiles.remove(entry.file.absolutePath)
            }
            Log.d("Select", entry.file.absolutePath)
            FLog.event("selectFile", mapOf("name" to entry.name,
                "mimeType" to entry.file.getMimeType(),
                "size" to entry.file.length().toString()))
            updateSelectedOptions()
        }
    }

    companion object {
        private var SELECTED_FILES_REQUEST = 1
        /**
         * Lives in the companion, which is what keeps the selection across the relaunch in
         * onActivityResult.
         */
        internal val selectedFiles = HashMap<String, FileEntry>()
        private var kReceivedFilesTab = "receivedFilesTab"
        private var kAllFilesTab = "allFilesTab"

        /**
         * Example: a saved index of 3 with a page count of 2 returns 0; a missing preference
         * returns 0.
         */
        fun getTab(context: Context, receivedFiles: Boolean): Int {
            val pref = context.getSharedPreferences("browse", Context.MODE_PRIVATE)
            val pageCount = if (receivedFiles) ReceivedBrowsePagerAdapter.count else AllBrowsePagerAdapter.count
            var page = if (receivedFiles) pref.getInt(kReceivedFilesTab, 0) else pref.getInt(kAllFilesTab, 0)
            if (page >= pageCount) {
                page = 0
            }
            return page
        }

        /**
         * Only all-files mode preloads; in received-files mode nothing runs and the callback is
         * not invoked here.
         */
        fun preload(context: Context, receivedFiles: Boolean, tab: Int, callback: () -> Unit) {
            if (!receivedFiles) {
                AllBrowsePagerAdapter.preload(context, tab, callback)
            }
        }
    }

}
