/*
 * Turns Nearby Connections payload traffic in both directions into TransferPayload state. Outgoing
 * files wait in a SendQueue, and processQueue sends each file's header first. The body goes out
 * only after onPayloadTransferUpdate routes that header's success to onSendHeaderUpdate. For
 * incoming traffic, onPayloadReceived stores an endpoint's first payload as a header, and
 * onReceiveHeaderUpdate decodes it into a pending transfer. The next non-bytes payload becomes
 * that transfer's body, and saveFile moves a finished body into the share folder. Progress and end
 * states reach listener, and each finished send or profile image gives processQueue another turn.
 */
package com.drasarix.comm

import android.graphics.BitmapFactory
import android.os.Environment
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.drasarix.connect.ConnectionsManager
import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.getHeader
import com.drasarix.profile.Profile
import com.drasarix.share.ShareApplication
import com.drasarix.share.util.FLog
import java.io.File

class TransferManager {
  private object Holder {
    val instance = TransferManager()
  }

  companion object {
    /**
     * Read lazily from Holder, so every caller shares one instance.
     */
    val instance: TransferManager by lazy {
      Holder.instance
    }

    /**
     * Number of in-progress payloads at which isBusy reports true; with 1, a single running
     * transfer blocks new sends.
     */
    private var QUEUE_SIZE = 1
  }

  interface SendReceiveListener {
    fun onProgress(
      endpoint: Endpoint,
      payload: TransferPayload
    )
  }

  var listener: SendReceiveListener? = null

  /**
   * Bodies in both directions, keyed by Nearby payload id; headers and profile images are kept out
   * of this map.
   */
  val payloads = HashMap<Long, TransferPayload>()

  // Sending
  var sendingPayloadHeader: TransferPayload? = null
  /**
   * Per endpoint id, the raw payload taken as a header until its transfer update resolves it.
   */
  val incomingHeaders = HashMap<String, Payload>()
  /**
   * Per endpoint id, a transfer decoded from a header that is waiting for its body payload.
   */
  val incomingTransfers = HashMap<String, TransferPayload>()
  /**
   * Profile image sends in flight; while any remain, isBusy is true.
   */
  val profilePayloads = HashMap<String, Payload>()

  val queue = SendQueue()
  /**
   * Busy while a header is out, while any profile image is out, or when the in-progress count
   * reaches QUEUE_SIZE. Received bodies count too: one receive in PROGRESS gives 1 >= 1 and stalls
   * sending.
   */
  val isBusy: Boolean get() {
    if (sendingPayloadHeader != null) return true
    if (!profilePayloads.isEmpty()) return true
    var count = 0
    for (entry in payloads.entries) {
      val item = entry.value
      if (item.status.isInProgress) count++
    }
    return count >= QUEUE_SIZE
  }

  @Synchronized private fun processQueue() {
    // The bound is taken once at the start. Each send sets sendingPayloadHeader, which makes
    // isBusy true, so at most one header leaves per call, while cancelled items popped before it
    // are dropped.
    for (i in 0 until queue.getSize()) {
      if (isBusy) {
        break
      }
      val payload = queue.pop()
      // A file aborted while waiting is skipped
      if (payload.status == TransferPayload.Status.CANCELLED) continue
      payload.create()
      // Registered under its id so body updates are found by the lookup in
      // onPayloadTransferUpdate.
      payloads[payload.id!!] = payload
      // Marks the header as in flight and lets its update reach onSendHeaderUpdate through
      // headerId.
      sendingPayloadHeader = payload
      ConnectionsManager.instance.send(payload.header!!, payload.endpoint)
    }
  }

  /**
   * Fails every tracked payload that did not complete, cancelled ones included; the queue and
   * per-endpoint maps are left as they are.
   */
  fun reset() {
    for (entry in payloads.entries) {
      val item = entry.value
      if (item.status == TransferPayload.Status.COMPLETED) {
        continue
      }
      item.status = TransferPayload.Status.FAILED
    }
  }

  fun onPayloadTransferUpdate(
    endpoint: Endpoint,
    update: PayloadTransferUpdate
  ) {
    // Only bodies are in payloads, so a miss means a header or profile image, handled in the else
    // branch.
    val payload = payloads[update.payloadId]
    if (payload != null) {
      when (update.status) {
        PayloadTransferUpdate.Status.SUCCESS -> {
          payload.status = TransferPayload.Status.COMPLETED
          FLog.event(
              if (payload.isReceive) "receiveComplete"
              else "sendComplete", mapOf(
              "name" to payload.pathName,
              "mimeType" to payload.mimeType,
              "size" to (payload.file?.length() ?: -1L)
                  .toString()
          ))
          // Only received bodies are moved on disk, and this happens before the listener sees the
          // completed state.
          if (payload.isReceive) {
            saveFile(payload)
          }
          listener?.onProgress(endpoint, payload)
          // A finished body frees an in-progress slot, so the queue may advance.
          processQueue()
        }

        PayloadTransferUpdate.Status.FAILURE, PayloadTransferUpdate.Status.CANCELED -> {
          // An aborted row stays Cancelled
          if (payload.status != TransferPayload.Status.CANCELLED) payload.status = TransferPayload.Status.FAILED
          FLog.event(
              if (payload.isReceive) "receiveFail"
              else "sendFail", mapOf(
              "name" to payload.pathName,
              "mimeType" to payload.mimeType,
              "size" to (payload.file?.length() ?: -1L)
                  .toString()
          ))
          listener?.onProgress(endpoint, payload)

          processQueue()
        }

        PayloadTransferUpdate.Status.IN_PROGRESS -> {
          payload.progress = update.bytesTransferred

          // Totals must match the length declared by the header; a mismatch throws from inside
          // this callback.
          if (payload.contentLength != update.totalBytes) {
            throw IllegalStateException(
                "Content length and total bytes differ ${payload.contentLength}, ${update.totalBytes}"
            )
          }

          listener?.onProgress(endpoint, payload)
        }
      }
    } else {
      // A file dependent upon this header
      if (sendingPayloadHeader?.headerId == update.payloadId) {
        onSendHeaderUpdate(endpoint, update)
        return
      }
      // Any terminal status for the profile image clears its entry and resumes the queue;
      // IN_PROGRESS is ignored.
      val profilePayload = profilePayloads[endpoint.id]
      if (profilePayload?.id == update.payloadId) {
        when (update.status) {
          PayloadTransferUpdate.Status.SUCCESS, PayloadTransferUpdate.Status.FAILURE, PayloadTransferUpdate.Status.CANCELED -> {
            profilePayloads.remove(
                endpoint.id
            )
            processQueue()
          }
        }
        return
      }

      // Anything else is taken as an incoming header from this endpoint.
      onReceiveHeaderUpdate(endpoint, update)
    }
  }

  private fun onReceiveHeaderUpdate(
    endpoint: Endpoint,
    update: PayloadTransferUpdate
  ) {
    val header = incomingHeaders[endpoint.id]
    if (header != null) {
      // An update for another id drops the stored header without decoding it.
      if (header.id != update.payloadId) {
        incomingHeaders.remove(endpoint.id)
        return
      }
      when (update.status) {
        PayloadTransferUpdate.Status.SUCCESS -> {
          incomingHeaders.remove(endpoint.id)
          // A FILE header is decoded as an endpoint image; a missing file or failed decode returns
          // quietly.
          if (header.type == Payload.Type.FILE) {
            val file = header.asFile()?.asJavaFile() ?: return
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
            endpoint.update(bitmap)
          } else if (header.type == Payload.Type.BYTES) {
            val headerString = header.getHeader() ?: return
            val payload = TransferPayload.createFromHeader(headerString, endpoint)
            // A null result means a non-transfer header; a lone "DISCONNECT" field drops every
            // connection.
            if (payload == null) {
              if (headerString.size == 1 && headerString[0] == "DISCONNECT") {
                ConnectionsManager.instance.disconnectFromAllEndpoints()
              } else {
                // Any other bytes header is decoded as an endpoint image
                val bytes = header.asBytes() ?: return
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                endpoint.update(bitmap)
              }
            } else {
              // Waits for the endpoint's next payload, which onPayloadReceived binds as the body.
              incomingTransfers[endpoint.id] = payload
            }
          }
        }
        PayloadTransferUpdate.Status.FAILURE, PayloadTransferUpdate.Status.CANCELED -> incomingHeaders.remove(
            endpoint.id
        )
      }
    }
  }

  private fun onSendHeaderUpdate(
    endpoint: Endpoint,
    update: PayloadTransferUpdate
  ) {
    // Returns when no header is pending.
    val header = sendingPayloadHeader ?: return
    when (update.status) {
      PayloadTransferUpdate.Status.SUCCESS -> {
        FLog.event(
            "sendFile", mapOf(
            "name" to header.pathName,
            "mimeType" to header.mimeType,
            "size" to (header.file?.length() ?: -1L)
                .toString()
        ))
        sendingPayloadHeader = null
        // The header is cleared before the body goes out, so from here isBusy rests on other
        // traffic and the in-progress count.
        ConnectionsManager.instance.send(header.payload!!, header.endpoint)
        // A file aborted while its header was out has its body cancelled at once, so the receiver
        // still takes it as this header's body
        if (header.status == TransferPayload.Status.CANCELLED) ConnectionsManager.instance.cancel(header.id!!)
        else header.status = TransferPayload.Status.PROGRESS
      }
      PayloadTransferUpdate.Status.FAILURE, PayloadTransferUpdate.Status.CANCELED -> {
        // A lost header fails the whole file, and its body is never sent.
        header.status = TransferPayload.Status.FAILED
        sendingPayloadHeader = null
        processQueue()
      }
    }
  }

  fun onPayloadReceived(
    endpoint: Endpoint,
    payload: Payload
  ) {
    // With a pending transfer, this payload is its body; a BYTES payload still clears the pending
    // transfer but is not tracked.
    val transfer = incomingTransfers[endpoint.id]
    if (transfer != null) {
      incomingTransfers.remove(endpoint.id)
      if (payload.type != Payload.Type.BYTES) {
        transfer.payload = payload
        transfer.status = TransferPayload.Status.PROGRESS

        payloads[transfer.id!!] = transfer
      }
    } else {
      incomingTransfers.remove(endpoint.id)
      incomingHeaders.remove(endpoint.id)
      // Replaces any unresolved earlier header from the same endpoint.
      incomingHeaders[endpoint.id] = payload
    }
  }

  fun send(payload: TransferPayload) {
    // If busy, the item waits until a completion or failure calls processQueue again.
    queue.push(payload)
    processQueue()
  }

  fun sendProfile(endpoint: Endpoint) {
    // Without a profile image nothing is sent or tracked.
    val file = Profile.instance.imageFile ?: return
    val payload = Payload.fromFile(file)
    profilePayloads[endpoint.id] = payload
    ConnectionsManager.instance.send(payload, endpoint)
  }

  private fun saveFile(payload: TransferPayload) {
    val p = payload.payload
        ?: return
    val file = p.asFile()
        ?.asJavaFile() ?: return
    // Quietly skips bodies with no readable backing file.
    if (!file.exists() || !file.isFile) return

    val root = Environment.getExternalStorageDirectory()
    val shareFolder = File(root, ShareApplication.appFolder)
    val folderName = payload.receiveFolder
    val receiveFolder = File(shareFolder, folderName)
    // Canonical checks refuse a folder or path name that leaves its base, so "../x" is dropped.
    if (!isWithin(shareFolder, receiveFolder)) return
    var movedFile = File(receiveFolder, payload.pathName)
    if (!isWithin(receiveFolder, movedFile)) return
    if (!receiveFolder.exists()) receiveFolder.mkdirs()
    var prefix = movedFile.nameWithoutExtension
    // Taken from movedFile, so a path name with subfolders keeps them when renamed.
    val parent = movedFile.parentFile.absolutePath
    val ext = movedFile.extension
    var appendix = 0
    // Existing names get a counter: "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg";
    // "README" becomes "README (1)".
    while (movedFile.exists()) {
      appendix++
      movedFile = File(parent, if (ext.isEmpty()) "$prefix ($appendix)" else "$prefix ($appendix).$ext")
    }
    file.renameTo(movedFile)
    // Points the transfer at the new location before the listener is told of completion.
    payload.file = File(movedFile.absolutePath)
  }

  /**
   * Walks the canonical target up through its parents. Base /s and target /s/a/../../x resolve to
   * /x, whose parents never equal /s, so the result is false.
   */
  private fun isWithin(base: File, target: File): Boolean {
    val basePath = base.canonicalFile
    var current: File? = target.canonicalFile
    while (current != null) {
      if (current == basePath) return true
      current = current.parentFile
    }
    return false
  }
}
