/*
 * Tracks one file transfer with a Nearby Connections endpoint: its path, MIME type, length,
 * direction, status, progress and payloads. On the sending side, callers set file and then call
 * create(). That builds a bytes payload holding the path, MIME type and length joined by newlines,
 * plus a file payload. On the receiving side, createFromHeader turns those three header lines back
 * into a receive-side instance.
 */
package com.drasarix.comm

import com.google.android.gms.nearby.connection.Payload
import com.drasarix.browse.models.FileEntry
import com.drasarix.connect.endpoints.Endpoint
import java.io.File

class TransferPayload(
        val pathName: String,
        val mimeType: String,
        val contentLength: Long,
        val endpoint: Endpoint,
        val isReceive: Boolean) {

    /**
     * WAIT, HEADER and PROGRESS count as in progress; FAILED, COMPLETED and CANCELLED are final
     * for isInProgress.
     */
    enum class Status {
        WAIT,
        HEADER,
        PROGRESS,
        FAILED,
        COMPLETED,
        CANCELLED;

        val isInProgress: Boolean
            get() {
                return when (this) {
                    WAIT, PROGRESS, HEADER -> true
                    CANCELLED, COMPLETED, FAILED -> false
                }
            }

        override fun toString(): String {
            return when (this) {
                WAIT -> "Waiting"
                HEADER -> "Header"
                PROGRESS -> "Transferring"
                FAILED -> "Failed"
                COMPLETED -> "Completed"
                CANCELLED -> "Cancelled"
            }
        }
    }

    /**
     * Picks the folder from the part of the MIME type before the slash, so "video/mp4" gives
     * "Videos". Only the exact APK MIME type gives "Apps", and anything else gives "Files".
     */
    val receiveFolder: String
        get() {
            val mime = this.mimeType.split("/")
            if (mime.isEmpty()) return "Files"
            return when (mime[0]) {
                "image" -> "Photos"
                "video" -> "Videos"
                "audio" -> "Music"
                else -> if (this.mimeType == "application/vnd.android.package-archive") {
                    "Apps"
                } else {
                    "Files"
                }
            }
        }

    /**
     * Keeps fileEntry paired with file: assigning null clears both, and any other value wraps it
     * in a new FileEntry.
     */
    var file: File? = null
        set(value) {
            field = value
            fileEntry = if (null == field) null else FileEntry(field!!)
        }

    var fileEntry: FileEntry? = null
        private set

    var header: Payload? = null

    val headerId: Long?
        get() = header?.id

    var payload: Payload? = null

    val id: Long?
        get() = payload?.id

    var progress: Long = 0

    var status = Status.WAIT

    /**
     * Needs file to be set first, otherwise the !! throws. The header line order must match the
     * indices read in createFromHeader.
     */
    fun create() {
        val header = ArrayList<String>()
        header.add(pathName)
        header.add(mimeType)
        header.add(contentLength.toString())
        this.header = Payload.fromBytes(header.joinToString("\n").toByteArray())
        payload = Payload.fromFile(file!!)
    }

    companion object {
        /**
         * For example, ["a.jpg", "image/jpeg", "1024"] yields a receive payload of length 1024.
         * Any other line count, or a third line that is not a Long, yields null.
         */
        fun createFromHeader(lines: List<String>, endpoint: Endpoint): TransferPayload? {
            return if (lines.size == 3) {
                try{
                    TransferPayload(lines[0], lines[1], lines[2].toLong(), endpoint, true)
                } catch (e: Exception) {
                    null
                }
            } else null
        }
    }
}
