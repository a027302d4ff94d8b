/*
 * Runs the discover-and-connect path against Peer, a second Nearby client that advertises and then
 * accepts, refuses or ignores connection requests. The app starts with a saved green photo in its
 * profile and its permissions granted. The discover screen lists found endpoints in a ListView,
 * and taps go through the shadow list. Host.idle pumps the main looper so Nearby callbacks and
 * dialog changes land before each assertion. The test covers a refused request, a cancelled
 * pending one, a reused row view losing its photo, the photo sent on connecting, and the return to
 * searching after a local disconnect.
 */
package com.drasarix.share

import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.EndpointCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Find and connect. */
@RunWith(RobolectricTestRunner::class)
class NearbyConnectTest {
    @Test
    fun aPeerIsFoundListedAndConnectedAfterARefusal() {
        Peer.startApp()
        // With permissions granted, the manager is already searching before any screen opens.
        assertEquals(ConnectionsManager.State.SEARCHING, ConnectionsManager.instance.state)
        val discover = org.robolectric.Robolectric.buildActivity(NearbyDiscoverActivity::class.java).setup().get()
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertTrue(Host.texts(popup.window!!.decorView).contains(discover.getString(R.string.title_discover_popup)))

        val peer = Peer()
        peer.accept = false
        peer.advertise()
        // Finding the first endpoint hides the searching popup.
        assertFalse(popup.isShowing)
        val list = discover.findViewById<ListView>(R.id.device_list)
        // Lays out the adapter rows so getChildAt(0) exists.
        shadowOf(list).populateItems()
        val row = list.getChildAt(0)
        assertEquals("Bob", row.findViewById<TextView>(R.id.device_title).text.toString())
        assertEquals("Available", row.findViewById<TextView>(R.id.device_subtitle).text.toString())

        // Refused: the dialog goes and a toast says so
        shadowOf(list).performItemClick(0)
        // The latest dialog is the connecting progress dialog, whose text names the endpoint.
        val connecting = ShadowDialog.getLatestDialog()
        assertTrue(Host.texts(connecting.window!!.decorView).contains("Connecting to Bob"))
        Host.idle()
        assertFalse(connecting.isShowing)
        // After the refusal, the dialog is gone, a toast reports the failure and no link exists.
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast())
        assertFalse(ConnectionsManager.instance.isConnected())

        // A phone that does not answer: Cancel drops the request, so the next tap reaches Bob
        val ann = Peer("ANNANNAN", "Ann").apply { accept = null }
        ann.advertise()
        shadowOf(list).populateItems()
        // A row reused for a phone with no photo does not keep the last phone's photo
        val bobPhoto = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Gives the first endpoint a photo, renders row 0, then rebinds that view to row 1, whose
        // endpoint has no photo.
        EndpointCollection.instance["ABCDEFGH"]!!.update(bobPhoto)
        val reused = list.adapter.getView(0, null, list)
        list.adapter.getView(1, reused, list)
        assertNotSame(bobPhoto, (reused.findViewById<ImageView>(R.id.device_image).drawable as BitmapDrawable).bitmap)
        shadowOf(list).performItemClick(1)
        (ShadowDialog.getLatestDialog() as ProgressDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // After Cancel, the idle pass delivers the disconnect to the peer that never answered.
        Host.idle()
        assertTrue(ann.disconnected)

        // Only now does the first peer accept, so tapping row 0 again connects.
        peer.accept = true
        shadowOf(list).performItemClick(0)
        Host.idle()
        assertTrue(peer.connected)
        val connected = Host.follow(discover, ConnectedActivity::class.java)
        assertEquals("Bob", connected.title.toString())
        assertEquals(ConnectionsManager.State.CONNECTED, ConnectionsManager.instance.state)
        // The app's own profile photo went to the peer on connecting
        val photo = peer.received.single { it.type == com.google.android.gms.nearby.connection.Payload.Type.FILE }
        // Pixel (1,1) must match the green photo Peer.startApp saved in the profile.
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(photo.asFile()!!.asJavaFile().path).getPixel(1, 1))

        // Dropping the link from this side searches again and closes the screen
        ConnectionsManager.instance.disconnect(ConnectionsManager.instance.connectedEndpoint!!)
        // The idle pass carries the disconnect to both sides: the manager searches again, the peer
        // is told, and the connected screen finishes.
        Host.idle()
        assertEquals(ConnectionsManager.State.SEARCHING, ConnectionsManager.instance.state)
        assertTrue(peer.disconnected)
        assertTrue(connected.isFinishing)
    }
}
