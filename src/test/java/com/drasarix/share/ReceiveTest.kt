/*
 * Drives a whole receiving session from the peer's side. The app starts with a profile, the peer
 * discovers it and connects, and then sends payloads the way the app itself sends them. The test
 * checks where each file lands and what the completion dialog shows. It also checks that the
 * transfer list opens the viewer on the right file, and that a DISCONNECT message ends the link on
 * both sides.
 */
package com.drasarix.share

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.ListView
import com.drasarix.browse.viewer.FileViewerActivity
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.EndpointCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Receive files. */
@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    @Test
    fun filesLandByTypeWithTheDialogAndThePeerCanDisconnect() {
        val main = Peer.startApp()
        val peer = Peer()
        // The peer discovers first and requests the connection, so the app is the side being
        // asked.
        peer.connectToApp()
        assertTrue(peer.connected)
        assertTrue(ConnectionsManager.instance.isConnected())

        // The peer's profile photo, a file with no header before it
        peer.sendFile(Peer.png("bob.png", Color.BLUE))
        // A file that arrives with no header before it is taken as the sender's profile photo and
        // stored on the endpoint, not in a folder.
        Host.idle()
        assertEquals(Color.BLUE, EndpointCollection.instance["ABCDEFGH"]!!.bitmap!!.getPixel(4, 4))

        val photos = File(Environment.getExternalStorageDirectory(), "wifiShare/Photos")
        // An image/jpeg header routes the file that follows into wifiShare/Photos under the name
        // given in the header, not the sender's file name.
        peer.sendWithHeader(Peer.file("photo.jpg", "first photo"), "photo.jpg", "image/jpeg")
        Host.idle()
        assertEquals("first photo", File(photos, "photo.jpg").readText())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val view = dialog.window!!.decorView
        assertTrue(Host.texts(view).toString(), "Bob has completed sharing photo.jpg." in Host.texts(view))
        val avatar = view.findViewById<ImageView>(R.id.receiving_photo).drawable as BitmapDrawable
        assertEquals(Color.BLUE, avatar.bitmap.getPixel(4, 4))

        // The header repeats the taken name photo.jpg, so the app saves it under a counter before
        // the extension: photo (1).jpg.
        peer.sendWithHeader(Peer.file("photo2.jpg", "second photo"), "photo.jpg", "image/jpeg")
        Host.idle()
        assertEquals("second photo", File(photos, "photo (1).jpg").readText())
        // The header name climbs out with ../, so the file must appear neither in wifiShare itself
        // nor in the Files folder that text/plain would use.
        peer.sendWithHeader(Peer.file("escape.txt", "outside"), "../x.txt", "text/plain")
        Host.idle()
        assertFalse(File(photos.parentFile, "x.txt").exists())
        assertFalse(File(photos.parentFile, "Files/x.txt").exists())

        // The positive button on the completion dialog leads to ConnectedActivity, which the test
        // then starts itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val details = Host.follow(main, ConnectedActivity::class.java)
        val list = details.findViewById<ListView>(R.id.progress_list)
        shadowOf(list).populateItems()
        // Newest first: the refused file, then the second photo
        shadowOf(list).performItemClick(1)
        // Row 1 is the second photo because row 0 holds the refused ../x.txt transfer.
        val viewer = shadowOf(details).nextStartedActivity
        assertEquals(FileViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer gets a position into the static FileViewerActivity.files list, and that
        // position must point at the renamed copy.
        assertEquals(File(photos, "photo (1).jpg"), FileViewerActivity.files[viewer.getIntExtra(FileViewerActivity.ARG_POSITION, -1)].file)

        // A taken name with no extension gets its counter without a dot
        repeat(2) { peer.sendWithHeader(Peer.file("README", "read me"), "README", "text/plain"); Host.idle() }
        // text/plain lands in wifiShare/Files, and with no dot the second README becomes "README
        // (1)".
        assertEquals(setOf("README", "README (1)"), File(photos.parentFile, "Files").list()!!.toSet())

        // A bytes payload reading DISCONNECT, with no trailing newline, is enough for the app to
        // drop the link.
        peer.sendBytes("DISCONNECT".toByteArray())
        Host.idle()
        assertFalse(ConnectionsManager.instance.isConnected())
        assertTrue(peer.disconnected)
    }
}
