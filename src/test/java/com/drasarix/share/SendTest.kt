/*
 * Drives sending from the app's side, with a Peer that connects and records every payload and
 * every completed transfer id. Files put in ConnectedActivity.selectedFiles before connecting go
 * out after the profile photo, each as a bytes header and then the file. The same
 * ConnectedActivity then serves several checks: its progress list, Abort on incoming and outgoing
 * rows, thumbnails, the send-more button, and back, which asks before disconnecting. Row 0 of the
 * list is always the newest transfer. After disconnecting, the app must search again.
 */
package com.drasarix.share

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.drasarix.browse.BrowseActivity
import com.drasarix.browse.models.FileEntry
import com.drasarix.comm.TransferManager
import com.drasarix.comm.TransferPayload
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.endpoints.EndpointCollection
import com.google.android.gms.nearby.connection.Payload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Send files. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    @Test
    fun selectedFilesGoOneAtATimeAsHeaderThenFileAndBackDisconnects() {
        val peer = Peer()
        Host.boot()
        val notes = Peer.file("notes.txt", "hello notes")
        val song = Peer.file("song.mp3", "la la la la la")
        // selectedFiles is static, so it must be filled before connect opens ConnectedActivity,
        // which sends it and then empties it.
        ConnectedActivity.selectedFiles = hashMapOf(notes.path to FileEntry(notes), song.path to FileEntry(song))
        val connected = Peer.connect(peer)
        Host.idle()

        // After the profile photo: header, file, header, file
        val sent = peer.received.drop(1)
        assertEquals(listOf(Payload.Type.BYTES, Payload.Type.FILE, Payload.Type.BYTES, Payload.Type.FILE), sent.map { it.type })
        // The two files come from a HashMap with no set order, so each header and file pair is
        // matched by the name in its header's first line.
        val byName = (0..1).associate { i ->
            val header = String(sent[2 * i].asBytes()!!).split("\n")
            header[0] to (header to sent[2 * i + 1].asFile()!!.asJavaFile().readText())
        }
        // Header lines are name, MIME type and length; "hello notes" is 11 bytes, and "la la la la
        // la" is 14.
        assertEquals(listOf("notes.txt", "text/plain", "11") to "hello notes", byName["notes.txt"])
        assertEquals(listOf("song.mp3", "audio/mpeg", "14") to "la la la la la", byName["song.mp3"])
        assertTrue(ConnectedActivity.selectedFiles.isEmpty())

        val list = connected.findViewById<ListView>(R.id.progress_list)
        shadowOf(list).populateItems()
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.progress_subtitle).text.toString() }
        // Rows are compared as a set because the send order depends on the map.
        assertEquals(setOf("SEND: Completed 11.0B / 11.0B", "SEND: Completed 14.0B / 14.0B"), rows.toSet())

        // An incoming file caught in progress offers Abort
        peer.sendBytes("big.txt\ntext/plain\n5".toByteArray())
        Host.idle()
        peer.sendFile(Peer.file("big.txt", "12345"))
        // Running one main-looper task at a time stops as soon as the incoming file's row exists,
        // before later tasks can finish its transfer, so the tap finds it still in progress.
        while (list.adapter.count < 3) shadowOf(Looper.getMainLooper()).runOneTask()
        shadowOf(list).populateItems()
        shadowOf(list).performItemClick(0)
        val abort = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Abort", abort.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        abort.dismiss()
        Host.idle()

        // Abort on a file being sent stops it on both sides; the next file still goes
        val endpoint = ConnectionsManager.instance.connectedEndpoint!!
        // Two 10000-byte files are queued back to back, so the first is still going when its row
        // is tapped.
        val (cut, next) = listOf("cut.txt", "next.txt").map { name ->
            TransferPayload(name, "text/plain", 10000, endpoint, false).apply { file = Peer.file(name, "x".repeat(10000)) }
        }
        TransferManager.instance.send(cut)
        TransferManager.instance.send(next)
        while (list.adapter.count < 4) shadowOf(Looper.getMainLooper()).runOneTask()
        shadowOf(list).populateItems()
        shadowOf(list).performItemClick(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Host.idle()
        // Cancelling the first must not hold up the second, and the peer must see only the second
        // complete.
        assertEquals(TransferPayload.Status.CANCELLED to TransferPayload.Status.COMPLETED, cut.status to next.status)
        assertFalse(cut.id in peer.completed)
        assertTrue(next.id in peer.completed)

        // A received photo that completes below a file still coming in gets its thumbnail on its own row
        val (pic, coming) = listOf("pic.png", "coming.bin").map { name ->
            TransferPayload(name, "*/*", 1, endpoint, true).apply { payload = Payload.fromBytes(ByteArray(1)); status = TransferPayload.Status.PROGRESS }
        }
        for (incoming in listOf(pic, coming)) {
            // Both entries go straight into the manager's payload map with PROGRESS status, each
            // followed by a list refresh, so coming.bin ends up newest at row 0 and pic.png at row
            // 1.
            TransferManager.instance.payloads[incoming.id!!] = incoming
            connected.updateProgress()
            Host.idle()
        }
        pic.file = Peer.png("pic.png", Color.RED)
        pic.status = TransferPayload.Status.COMPLETED
        connected.updateProgress()
        Host.idle()
        // Only pic.png completed with an image file, so the CENTER_CROP thumbnail must sit on its
        // own row 1, not on row 0.
        assertEquals(ImageView.ScaleType.CENTER_CROP, list.getChildAt(1).findViewById<ImageView>(R.id.progress_thumbnail).scaleType)

        connected.findViewById<Button>(R.id.btn_send_more).performClick()
        val more = shadowOf(connected).nextStartedActivity
        assertEquals(BrowseActivity::class.java.name, more.component!!.className)
        // Send more opens the browser for files to send, not for received ones, and asks it to
        // finish once sending starts.
        assertFalse(more.getBooleanExtra("receivedFiles", true))
        assertTrue(more.getBooleanExtra("finishOnSend", false))

        connected.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Host.texts(ask.window!!.decorView).contains(connected.getString(R.string.msg_disconnect)))
        // On this disconnect prompt, the negative button is the one that disconnects.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        // The app's own DISCONNECT message ends with a newline.
        assertEquals("DISCONNECT\n", String(peer.received.last().asBytes()!!))
        assertTrue(peer.disconnected)
        assertFalse(ConnectionsManager.instance.isConnected())
        assertTrue(connected.isFinishing)

        // Searching starts again: a phone advertising now is found, and one scanning finds the app
        Peer("CAROLCAR", "Carol").advertise()
        // After the disconnect, a newly advertising phone must show up as Available without any
        // screen being opened.
        assertEquals(Endpoint.Status.Available, EndpointCollection.instance["CAROLCAR"]?.status)
        peer.connectToApp()
        assertTrue(peer.connected)
    }
}
