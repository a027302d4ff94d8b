/*
 * Shows the transfers with the connected peer as a list with the newest entry first, sends the
 * files queued in the companion map each time the screen resumes, and lets the user open completed
 * received files or abort transfers still in progress. updateProgress merges new payloads from
 * TransferManager into progressList and keeps progressIndexes mapping each payload id to its row.
 * It then either refreshes the whole adapter or updates only the rows on screen. Thumbnails load
 * in runs: retrieveThumbnails starts one ThumbnailRetriever for the visible rows that need one,
 * and no further run starts until onAllThumbnailsRetrieved clears the field. Back and up both ask
 * before sending a disconnect message, and losing the connection finishes the activity.
 */
package com.drasarix.share

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.nearby.connection.Payload
import com.drasarix.browse.BrowseActivity
import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.models.openFile
import com.drasarix.browse.services.ThumbnailRetriever
import com.drasarix.browse.utils.getAppInfo
import com.drasarix.browse.utils.hasNoThumbnail
import com.drasarix.browse.utils.thumbnail
import com.drasarix.browse.utils.getMimeType
import com.drasarix.comm.TransferManager
import com.drasarix.comm.TransferPayload
import com.drasarix.connect.ConnectionsManager

import java.io.File

class ConnectedActivity : BaseShareActivity(), ThumbnailRetriever.ThumbnailsRetrieverListener {
    companion object {
        /**
         * Files picked elsewhere, keyed by path; living in the companion lets the map outlive this
         * activity, and sendSelectedFiles empties it before sending so each path goes out only
         * once.
         */
        var selectedFiles = HashMap<String, FileEntry>()
        var sendEndpointId: String = ""
    }

    /**
     * Non-null while a thumbnail run is in flight; this is the guard that keeps retrieveThumbnails
     * from starting a second run.
     */
    private var thumbnailRetriever: ThumbnailRetriever? = null
    /**
     * Rows of the list; updateProgress inserts at index 0, so the newest payload is at the top.
     */
    private val progressList = ArrayList<TransferPayload>()
    private val listAdapter = ProgressListAdapter(progressList)
    /**
     * Payload id to row in progressList; it is rebuilt in full on every insert, since an insert at
     * 0 shifts every other row down by one.
     */
    private val progressIndexes = HashMap<Long, Int>()
    /**
     * The first visible row when the current thumbnail run started.
     */
    private var firstIndex = -1
    /**
     * The row of each entry in the current thumbnail run, in run order; onThumbnailsRetrieved looks
     * its callback index up here, since rows left out of the run are not counted.
     */
    private val thumbnailRows = ArrayList<Int>()
    private var lastIndex = -1
    /**
     * Enabled state last given to the send-more button, so the view is touched only when
     * TransferManager.isBusy changes.
     */
    private var isSendMoreEnabled = true

    override fun isApprovalRequired(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // onResume then calls sendSelectedFiles, which sends whatever has been put in
        // selectedFiles.
        findViewById<View>(R.id.btn_send_more).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val intent = Intent(this@ConnectedActivity, BrowseActivity::class.java)
                intent.putExtra("receivedFiles", false)
                intent.putExtra("finishOnSend", true)
                startActivity(intent)
            }
        })
        val listView = findViewById<ListView>(R.id.progress_list)
        listAdapter.context = this
        listView.adapter = listAdapter
        listView.onItemClickListener = onListItemClickListener
        listView.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Every scroll callback tries a run; while one is in flight the guard makes this a
                // no-op.
                retrieveThumbnails()
            }
        })
    }

    private val onListItemClickListener = object: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val payload = progressList[position]
            // A completed received row opens its file, any in-progress row, sent or received,
            // offers to abort, and other rows do nothing.
            if (payload.isReceive && payload.status == TransferPayload.Status.COMPLETED) {
                openReceivedFile(position)
            }
            else if (payload.status.isInProgress) {
                cancelFile(payload)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                disconnect()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun disconnect() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(getString(R.string.title_disconnect))
        alert.setMessage(getString(R.string.msg_disconnect))
        // The positive button only dismisses; disconnecting is on the negative button.
        alert.setPositiveButton("No",  { _, _ -> })
        alert.setNegativeButton(getString(R.string.btn_disconnect), { _, _ ->
            // Notify the peer first, then drop all connections once the message is sent
            val bytes = "DISCONNECT\n".toByteArray()
            val payload = Payload.fromBytes(bytes)
            val endpoint = ConnectionsManager.instance.connectedEndpoint
            // With no connected endpoint nothing is sent and the connections are left as they are.
            if (endpoint != null) {
                ConnectionsManager.instance.send(payload, endpoint, {
                    ConnectionsManager.instance.disconnectFromAllEndpoints()
                })
            }
        })
        alert.show()
    }

    override fun onBackPressed() {
        disconnect()
    }

    override fun onResume() {
        super.onResume()
        // The screen is never left open without a connection; otherwise the title becomes the
        // peer's name and queued files are sent.
        if (ConnectionsManager.instance.isConnected()) {
            title = ConnectionsManager.instance.connectedEndpoint!!.name
            sendSelectedFiles()
        }
        else {
            finish()
        }
    }

    override fun onDisconnected() {
        super.onDisconnected()
        finish()
    }

    private fun sendSelectedFiles() {
        if (selectedFiles.isEmpty()) {
            updateProgress()
            return
        }

        // Keys are copied before clearing, so the loop works on a snapshot and the shared map is
        // already empty when sending starts.
        val paths = ArrayList<String>(selectedFiles.keys)
        selectedFiles.clear()
        val endpoint = ConnectionsManager.instance.connectedEndpoint
        // With no endpoint the cleared paths are dropped without being sent, and updateProgress is
        // not called.
        if (endpoint != null) {
            for (path in paths) {
                val file = File(path)
                // Directories and missing paths are skipped.
                if (file.isFile) {
                    var mimeType = file.getMimeType()
                    var payload: TransferPayload?
                    val fileEntry = FileEntry(file)
                    fileEntry.getAppInfo(this)
                    // For an APK mime type ".apk" is appended, e.g. an entry named "Notes" is sent
                    // as "Notes.apk".
                    var fileName = if (mimeType == "application/vnd.android.package-archive") { fileEntry.name.plus(".apk") } else { fileEntry.name }
                    payload = TransferPayload(fileName, mimeType, file.length(), endpoint, false)
                    payload.file = file
                    TransferManager.instance.send(payload)
                }
            }
            updateProgress()
        }
    }

    /**
     * Synchronized on the activity so two callers cannot both see a null retriever and start two
     * runs.
     */
    @Synchronized
    private fun retrieveThumbnails() {
        if (thumbnailRetriever == null) {
            val listView = findViewById<ListView>(R.id.progress_list)
            val visibleList = ArrayList<FileEntry>()
            thumbnailRows.clear()
            // E.g. with rows 3 to 7 visible and only rows 4 and 6 needing a thumbnail, visibleList
            // gets two entries and thumbnailRows becomes [4, 6].
            for (i in listView.firstVisiblePosition..listView.lastVisiblePosition) {
                val payload = progressList[i]
                val fileEntry = payload.fileEntry
                if (fileEntry != null) {
                    // Rows whose thumbnail is already cached are left out, as ReceiveDialog does, or each
                    // refresh of their rows would start another run from the next scroll callback.
                    if (!fileEntry.hasNoThumbnail && fileEntry.thumbnail == null) {
                        // Sent files qualify at any status, received files only once COMPLETED.
                        if (!payload.isReceive || payload.status == TransferPayload.Status.COMPLETED) {
                            visibleList.add(fileEntry)
                            thumbnailRows.add(i)
                        }
                    }
                }
            }
            firstIndex = listView.firstVisiblePosition
            lastIndex = listView.lastVisiblePosition
            thumbnailRetriever = ThumbnailRetriever(this, this)
            thumbnailRetriever!!.execute(*visibleList.toTypedArray())
        }
    }

    override fun onThumbnailsRetrieved(idx: Int) {
        val listView = findViewById<ListView>(R.id.progress_list)
        val adapter = listView.adapter as ProgressListAdapter
        // With thumbnailRows [4, 6], idx 1 maps to row 6; the list may have scrolled since the run
        // began, so only a row still on screen is refreshed.
        val i = thumbnailRows[idx]
        if (listView.firstVisiblePosition <= i && i <= listView.lastVisiblePosition) {
            // Child views are counted from the first visible row, e.g. row 6 with row 3 first
            // visible is child 3.
            val view = listView.getChildAt(i - listView.firstVisiblePosition)
            adapter.updateThumbnail(i, view, listView)
        }
    }

    override fun onAllThumbnailsRetrieved() {
        // Clears the guard, so the next scroll or progress update can start a new run.
        thumbnailRetriever = null
    }

    override fun updateProgress() {
        super.updateProgress()
        try {
            val sendMoreBtn = findViewById<View>(R.id.btn_send_more)
            // Equal values mean the state changed: busy while enabled disables the button, and
            // idle while disabled enables it.
            if (TransferManager.instance.isBusy == isSendMoreEnabled) {
                sendMoreBtn.isEnabled = !TransferManager.instance.isBusy
                isSendMoreEnabled = !TransferManager.instance.isBusy
            }

            var isUpdated = false
            // Each unseen payload goes to the front, so the order among several new ones follows
            // the map's iteration order.
            for ((id, payload) in TransferManager.instance.payloads) {
                if (!progressIndexes.containsKey(id)) {
                    isUpdated = true
                    progressList.add(0, payload)
                }
            }

            val listView = findViewById<ListView>(R.id.progress_list)
            val adapter = listView.adapter as ProgressListAdapter
            // After an insert every index is rebuilt and the adapter redraws; otherwise visible
            // rows are updated in place without a full redraw.
            if (isUpdated) {
                progressIndexes.clear()
                for (i in 0..progressList.size - 1) {
                    val item = progressList[i]
                    progressIndexes[item.id!!] = i
                }
                adapter.notifyDataSetChanged()
            }
            else {
                val first = listView.firstVisiblePosition
                val last = listView.lastVisiblePosition
                for ((id, payload) in TransferManager.instance.payloads) {
                    val idx = progressIndexes[id]
                    // Only rows currently on screen have a child view to update
                    if (idx != null && idx >= first && idx <= last) {
                        val view = listView.getChildAt(idx - listView.firstVisiblePosition)
                        adapter.updateProgress(idx, view, listView)
                    }
                }
            }
            // Each progress tick can make new rows eligible, e.g. a received file that has just
            // completed.
            retrieveThumbnails()
        }
        catch (e: Exception) {
            // Any exception during the refresh is logged to Crashlytics and swallowed, so a failed
            // update does not end the activity.
            Crashlytics.logException(e)
        }
    }

    private fun cancelFile(transferPayload: TransferPayload) {
        val builder = AlertDialog.Builder(this)
        val fileEntry = transferPayload.fileEntry
        // Falls back to pathName when the payload has no file entry.
        builder.setTitle(fileEntry?.name ?: transferPayload.pathName)
        builder.setNeutralButton("Abort") { dialog, which ->
            if (transferPayload.status.isInProgress) {
                // A body on its way stops now; a file still waiting is stopped by TransferManager
                if (transferPayload.status == TransferPayload.Status.PROGRESS) ConnectionsManager.instance.cancel(transferPayload.id!!)
                transferPayload.status = TransferPayload.Status.CANCELLED
            }
        }
        builder.setNegativeButton("Cancel") { dialog, which -> }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Collects only completed received entries and converts the tapped progressList position into
     * an index in that list, e.g. a tap on position 5 that is the third such entry gives
     * selectedIdx 2; the whole list goes to openFile with it.
     */
    private fun openReceivedFile(position: Int) {
        val list = ArrayList<FileEntry>()
        var selectedIdx = -1
        for (i in 0..progressList.size - 1) {
            val payload = progressList[i]
            if (payload.isReceive && payload.status == TransferPayload.Status.COMPLETED) {
                val entry = payload.fileEntry
                if (entry != null) {
                    if (i == position) {
                        selectedIdx = list.size
                    }
                    list.add(entry)
                }
            }
        }

        // A tapped row without a file entry opens nothing.
        if (selectedIdx >= 0) {
            openFile(list[selectedIdx], this, selectedIdx, list)
        }
    }
}
