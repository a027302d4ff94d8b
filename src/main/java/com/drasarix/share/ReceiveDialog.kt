/*
 * Shows one shared dialog that follows a file being received from the connected peer and redraws
 * it on request. create inflates and shows the dialog, or just redraws it if it is already
 * showing, while update redraws only while it shows. Both go through updateView, which picks a
 * payload, fills in the peer image, thumbnail, progress bar and texts, and dismisses the dialog
 * when there is no view or no payload. The alert, view, payloadId and thumbnailRetriever fields
 * live on the one instance. A thumbnail load calls updateView again when it finishes.
 */
package com.drasarix.share

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.drasarix.browse.models.FileEntry
import com.drasarix.browse.services.ThumbnailRetriever
import com.drasarix.browse.utils.hasNoThumbnail
import com.drasarix.browse.utils.icon
import com.drasarix.browse.utils.thumbnail
import com.drasarix.browse.utils.getFileType
import com.drasarix.browse.utils.toShortString
import com.drasarix.comm.TransferManager
import com.drasarix.comm.TransferPayload
import com.drasarix.connect.ConnectionsManager

/**
 * The private constructor leaves instance as the only object, so every caller shares the same
 * dialog state.
 */
class ReceiveDialog private constructor () {
  private var alert: AlertDialog? = null
  /**
   * Id of the payload last shown, so later redraws keep showing the same transfer while it runs.
   */
  private var payloadId: Long? = null
  private var view: View? = null
  /**
   * Non-null while a thumbnail load runs, which stops retrieveThumbnails from starting a second
   * one.
   */
  private var thumbnailRetriever: ThumbnailRetriever? = null

  companion object {
    val instance = ReceiveDialog()
  }
  private fun setPeerImage (imageView: ImageView) {
    val peerAvatar = ConnectionsManager.instance.connectedEndpoint?.bitmap
    if (peerAvatar != null) {
      imageView.setImageBitmap(peerAvatar)
    } else {
      imageView.setImageResource(R.drawable.ic_alien_head)
    }
  }
  /**
   * Prefers the tracked payload. If that one is missing or no longer in progress, it takes the
   * first in-progress receive in map order. If none is found, it returns the tracked payload in
   * whatever status it has, or null. For example, a completed tracked payload with no other
   * receives is still returned, so the dialog shows it as completed.
   */
  private fun getInProgressPayload (): TransferPayload? {
    var payload = payloadId?.let { TransferManager.instance.payloads[it] }
    if (payload?.status?.isInProgress != true) {
      // Fall back to any receive that is still in progress
      for ((_, pay) in TransferManager.instance.payloads) {
        if (pay.isReceive && pay.status.isInProgress) {
          payload = pay
          break
        }
      }
    }
    return payload
  }
  /**
   * Clearing view makes any later updateView dismiss the dialog until create inflates a new view.
   */
  private fun dismiss () {
    alert?.let { if (it.isShowing) it.dismiss() }
    alert = null
    payloadId = null
    view = null
  }
  /**
   * Returns true only when it starts a load. That happens for an entry that may have a thumbnail
   * and has none yet, and only on a send or a finished receive. While a load is running it returns
   * false, so the caller shows the icon meanwhile.
   */
  @Synchronized
  private fun retrieveThumbnails (context: BaseShareActivity, file: TransferPayload)
    : Boolean {
    var match = false
    if (thumbnailRetriever == null) {
      val list = ArrayList<FileEntry>()
      file.fileEntry?.let {
        if (!it.hasNoThumbnail && it.thumbnail == null &&
          (!file.isReceive || file.status == TransferPayload.Status.COMPLETED)) {
          list.add(it)
          thumbnailRetriever = ThumbnailRetriever(context, object :
            ThumbnailRetriever.ThumbnailsRetrieverListener {
            override fun onThumbnailsRetrieved (idx: Int) {
              // Cleared before redrawing so the redraw sees no load in flight.
              thumbnailRetriever = null
              updateView(context)
            }
            override fun onAllThumbnailsRetrieved () {
            }
          })
          thumbnailRetriever!!.execute(*list.toTypedArray())
          match = true
        }
      }
    }
    return match
  }
  private fun setThumbnail (imageView: ImageView, file: TransferPayload) {
    val fileEntry = file.fileEntry
    if (fileEntry == null) {
      imageView.setImageResource(getFileType(file.mimeType).icon)
      imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    } else {
      val thumbnail = fileEntry.thumbnail
      if (thumbnail != null) {
        imageView.setImageBitmap(thumbnail)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
      } else {
        imageView.setImageResource(fileEntry.icon)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
      }
    }
  }
  private fun setProgress (progressBar: ProgressBar, file: TransferPayload) {
    // Progress in thousandths: 512 of 2048 bytes gives 250.
    val ratio = file.progress.toDouble() * 1000 /
      file.contentLength
    progressBar.progress = ratio.toInt()
  }
  @SuppressLint("SetTextI18n")
  private fun updateView (context: BaseShareActivity) {
    val view = view
    if (view == null) {
      dismiss()
    } else {
      val payload = getInProgressPayload()
      if (payload == null) {
        dismiss()
      } else {
        // Storing the chosen id makes a fallback payload the tracked one from now on.
        payloadId = payload.id
        val peerImage = view.findViewById<ImageView>(R.id.receiving_photo)
        setPeerImage(peerImage)
        // The thumbnail view is left alone while a load starts, and the load callback redraws it.
        if (!retrieveThumbnails(context, payload)) {
          val thumbView = view.findViewById<ImageView>(R.id.progress_thumbnail)
          setThumbnail(thumbView, payload)
        }
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        setProgress(progressBar, payload)
        val descriptionView = view.findViewById<TextView>(
          R.id.receiving_description
        )
        setTitle(descriptionView, payload)
        val subtitleView = view.findViewById<TextView>(R.id.progress_subtitle)
        setSubtitle(subtitleView, payload)
      }
    }
  }
  private fun setSubtitle (textView: TextView, file: TransferPayload) {
    textView.text = "${file.status} ${file.progress.toShortString()}B" +
      " / ${file.contentLength.toShortString()}B"
  }
  /**
   * Leaves the text unchanged when no endpoint is connected. The file name falls back to pathName.
   */
  private fun setTitle (textView: TextView, file: TransferPayload) {
    val endpoint = ConnectionsManager.instance.connectedEndpoint
    if (endpoint != null) {
      val fromEndpointName = endpoint.name
      val name = file.fileEntry?.name ?: file.pathName
      if (file.status == TransferPayload.Status.COMPLETED) {
        textView.text = "$fromEndpointName has completed sharing $name."
      } else {
        textView.text = "$fromEndpointName is sharing $name."
      }
    }
  }
  fun update (context: BaseShareActivity) {
    if (alert?.isShowing == true) {
      updateView(context)
    }
  }
  fun create (context: BaseShareActivity) {
    val connectedEndpoint = ConnectionsManager.instance.connectedEndpoint
    val endpointId = connectedEndpoint?.id
    // A different peer, or none, clears the file selection kept by ConnectedActivity, and an empty
    // string is stored when no endpoint exists.
    if (ConnectedActivity.sendEndpointId != endpointId) {
      ConnectedActivity.selectedFiles = HashMap()
      ConnectedActivity.sendEndpointId = endpointId ?: ""
    }
    if (alert?.isShowing == true) {
      updateView(context)
    } else {
      val builder = AlertDialog.Builder(context)
      val view = LayoutInflater.from(context).inflate(R.layout.dialog_receiving, null)
      builder.setView(view)
      // Must be set before updateView, which dismisses when view is null.
      this.view = view
      updateView(context)
      builder.setPositiveButton("View details") { _, _ ->
        dismiss()
        val intent = Intent(context, ConnectedActivity::class.java)
        context.startActivity(intent)
      }
      builder.setNegativeButton("Disconnect") { _, _ ->
        dismiss()
        ConnectionsManager.instance.disconnectFromAllEndpoints()
      }
      // Cancelling the dialog disconnects, just as the negative button does.
      builder.setOnCancelListener {
        dismiss()
        ConnectionsManager.instance.disconnectFromAllEndpoints()
      }
      // alert is assigned only here, so update ignores calls made before the dialog is shown.
      alert = builder.show()
    }
  }
}
