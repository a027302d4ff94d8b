/*
 * Checks transfer payloads and peer bookkeeping. A header is three newline-separated fields (name,
 * MIME type, length), sent as a byte payload ahead of the file payload, and parsing it back yields
 * a receive payload. TransferManager.instance is driven against a Peer connected to the app over
 * the shadowed Nearby API; the main looper is idled fully or stepped one task at a time, to
 * observe states in the middle of a transfer. The last test builds its own EndpointCollection
 * through reflection, so it starts empty instead of sharing the instance.
 */
package com.drasarix.comm

import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.endpoints.EndpointCollection
import com.drasarix.connect.getHeader
import com.drasarix.share.Host
import com.drasarix.share.Peer
import com.google.android.gms.nearby.Nearby
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The rules that sending and receiving rest on: headers, folders, the send queue, failures; peers keyed by hash and id. */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    /**
     * A fresh endpoint on each read, so no test shares state through it.
     */
    private val endpoint get() = Endpoint("E9", "HASH0001", "Dee")

    @Test
    fun headersRoundTripAndPickTheReceiveFolder() {
        val file = Peer.file("a b.jpg", "twelve bytes")
        // false marks an outgoing payload; create builds its header from the name, type and
        // length.
        val sent = TransferPayload("a b.jpg", "image/jpeg", file.length(), endpoint, false)
        sent.file = file
        sent.create()
        // Parsing the header gives back the same fields, with the length as a Long and the payload
        // marked as received.
        val received = TransferPayload.createFromHeader(sent.header!!.getHeader()!!, endpoint)!!
        assertEquals(listOf("a b.jpg", "image/jpeg", 12L, true),
                listOf(received.pathName, received.mimeType, received.contentLength, received.isReceive))
        // Fewer than three fields, or a length that is not a number, gives null.
        assertNull(TransferPayload.createFromHeader(listOf("a", "b"), endpoint))
        assertNull(TransferPayload.createFromHeader(listOf("a", "b", "twelve"), endpoint))

        // The folder follows the MIME type: image, video and audio go to their own folders, the
        // APK type goes to Apps, and anything else, including an empty type, goes to Files.
        val folders = listOf("image/png", "video/mp4", "audio/mpeg", "application/vnd.android.package-archive",
                "application/pdf", "text/plain", "").map { TransferPayload("x", it, 1, endpoint, true).receiveFolder }
        assertEquals(listOf("Photos", "Videos", "Music", "Apps", "Files", "Files", "Files"), folders)
    }

    @Test
    fun filesGoOneAtATimeAndFailuresOrWrongLengthsStopATransfer() {
        Peer.startApp()
        val peer = Peer()
        peer.connectToApp()
        val app = EndpointCollection.instance["ABCDEFGH"]!!
        val manager = TransferManager.instance
        assertFalse(manager.isBusy)

        // Each file holds three bytes, matching its declared length.
        val first = TransferPayload("one.txt", "text/plain", 3, app, false).apply { file = Peer.file("one.txt", "one") }
        val second = TransferPayload("two.txt", "text/plain", 3, app, false).apply { file = Peer.file("two.txt", "two") }
        manager.send(first)
        manager.send(second)
        assertTrue(manager.isBusy)
        // The first payload is in flight and the second waits in the queue.
        assertSame(first, manager.sendingPayloadHeader)
        assertEquals(1, manager.queue.getSize())
        Host.idle()
        assertFalse(manager.isBusy)
        assertEquals(listOf(TransferPayload.Status.COMPLETED, TransferPayload.Status.COMPLETED), listOf(first.status, second.status))
        // The first payload the peer received is skipped; after it, each transfer arrives as a
        // header byte payload followed by the file itself.
        assertEquals(listOf("one.txt\ntext/plain\n3", "one", "two.txt\ntext/plain\n3", "two"),
                peer.received.drop(1).map { it.asBytes()?.let { b -> String(b) } ?: it.asFile()!!.asJavaFile().readText() })

        // The link drops while a file comes in: the transfer fails
        peer.sendBytes("late.txt\ntext/plain\n4".toByteArray())
        Host.idle()
        peer.sendFile(Peer.file("late.txt", "late"))
        // Runs only one task, so the incoming file is registered but not finished.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val late = manager.payloads.values.single { it.pathName == "late.txt" }
        assertTrue(late.status.isInProgress)
        Nearby.Connections.disconnectFromEndpoint(peer.client, peer.appId)
        Host.idle()
        assertEquals(TransferPayload.Status.FAILED, late.status)

        // A header lost with the link does not hold up the files after it
        peer.connectToApp()
        val lost = TransferPayload("lost.txt", "text/plain", 4, app, false).apply { file = Peer.file("lost.txt", "lost") }
        manager.send(lost)
        // One task lets the header go out before the link is cut.
        shadowOf(Looper.getMainLooper()).runOneTask()
        Nearby.Connections.disconnectFromEndpoint(peer.client, peer.appId)
        Host.idle()
        assertEquals(TransferPayload.Status.FAILED, lost.status)
        assertFalse(manager.isBusy)

        // A header that declares another length than the file has
        peer.connectToApp()
        peer.sendBytes("liar.txt\ntext/plain\n99".toByteArray())
        Host.idle()
        peer.sendFile(Peer.file("liar.txt", "5 byt"))
        // The mismatch surfaces as an exception while idling the looper; the message gives the
        // declared length first, then the actual byte count.
        try {
            Host.idle()
            fail("a length mismatch must throw")
        } catch (e: IllegalStateException) {
            assertEquals("Content length and total bytes differ 99, 5", e.message)
        }
    }

    @Test
    fun peersAreKeyedByHashAndReachedByTheirCurrentId() {
        // Reflection reaches the constructor, which is not public, so this test gets its own
        // collection.
        val peers = EndpointCollection::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val first = Endpoint("E1", "HASH0001", "Dee")
        peers.add(first)
        peers.add(Endpoint("E2", "HASH0002", "Eve"))
        val again = Endpoint("E3", "HASH0001", "Dee 2")
        // Same hash as first: the new endpoint replaces the earlier entry in place, so there are
        // still two peers and it sits at index 0.
        peers.add(again)
        assertEquals(2, peers.size)
        assertSame(again, peers[0])
        assertSame(again, peers["HASH0001"])

        // After two id changes only the newest id is mapped, and E7 is forgotten.
        peers.setEndpointId(again, "E7")
        peers.setEndpointId(again, "E8")
        assertNull(peers.getById("E7"))
        assertSame(again, peers.getById("E8"))
        assertEquals("E8", again.id)
    }
}
