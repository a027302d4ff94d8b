/*
 * Checks that a peer found while the app is searching is written to the app's files and read back
 * at the next start. The test starts the app with a profile, lets the peer advertise, then updates
 * that peer's photo. It then builds a second EndpointCollection through its non-public no-argument
 * constructor and calls load on it, as a new process would.
 */
package com.drasarix.share

import android.graphics.BitmapFactory
import android.graphics.Color
import com.drasarix.connect.endpoints.EndpointCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Remember peers. */
@RunWith(RobolectricTestRunner::class)
class PeerMemoryTest {
    @Test
    fun peersFoundAreWrittenAndReloadedAtTheNextStart() {
        val peer = Peer("HGFEDCBA", "Carl")
        Peer.startApp()
        peer.advertise()
        val files = Host.app.filesDir
        assertTrue(File(files, "peer_list.bin").isFile)
        assertTrue(File(files, "Peer_HGFEDCBA.bin").isFile)
        // The photo is a 16×16 PNG filled with magenta, so any pixel read after reloading, such as
        // (2, 2), must still be magenta.
        EndpointCollection.instance["HGFEDCBA"]!!.update(BitmapFactory.decodeFile(Peer.png("carl.png", Color.MAGENTA).path))

        // The next start: a new process's collection, loaded from those files
        val next = EndpointCollection::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        next.load()
        // Exactly one entry is expected, which means the reload holds only the peer this run
        // advertised.
        assertEquals(1, next.size)
        assertEquals("Carl", next["HGFEDCBA"]!!.name)
        assertEquals(Color.MAGENTA, next["HGFEDCBA"]!!.bitmap!!.getPixel(2, 2))
    }
}
