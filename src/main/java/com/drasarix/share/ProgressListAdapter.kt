/*
 * Fills ListView rows from a fixed list of TransferPayload items, each showing a title, direction
 * with byte counts, a progress bar and a thumbnail. getView inflates a row only when no recycled
 * view is passed in, then fills it through the private setters. updateProgress and updateThumbnail
 * run the same setters on a row the caller already holds, so a single visible row can be
 * refreshed. The context must be set before any row is requested, because the inflater is derived
 * from it.
 */
package com.drasarix.share

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.drasarix.browse.utils.icon
import com.drasarix.browse.utils.thumbnail
import com.drasarix.browse.utils.toShortString
import com.drasarix.comm.TransferPayload

class ProgressListAdapter(private val items: List<TransferPayload>) : BaseAdapter() {
    var context: Context? = null
        set(value) {
            // Assigning null keeps the previous inflater.
            field = value
            if (value != null) {
                inflater = value.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }
        }
    private var inflater: LayoutInflater? = null

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = items.size

    private fun setSubtitle(textView: TextView, file: TransferPayload) {
        // Gives, for example, "SEND: <status> <sent>B / <total>B", with both byte counts formatted
        // by toShortString.
        val prefix = if (file.isReceive) "RECEIVE: " else "SEND: "
        textView.text = prefix +
                file.status +
                " " +
                file.progress.toShortString() + "B" +
                " / " +
                file.contentLength.toShortString() + "B"
    }

    private fun setTitle(textView: TextView, file: TransferPayload) {
        // Falls back to the raw path when the payload has no file entry.
        textView.text = file.fileEntry?.name ?: file.pathName
    }

    private fun setProgress(progressBar: ProgressBar, file: TransferPayload) {
        // Scales the fraction to parts per thousand: 250 of 1000 bytes sets the bar to 250.
        progressBar.progress = (file.progress.toDouble() * 1000 / file.contentLength).toInt()
    }

    private fun getFile(position: Int): TransferPayload = items[position]

    /**
     * With no file entry the generic file icon is used. With a thumbnail bitmap, the bitmap is
     * cropped to fill the view. Otherwise the entry's type icon is fitted inside the view.
     */
    private fun setThumbnail(imageView: ImageView, file: TransferPayload) {
        if (file.fileEntry == null) {
            imageView.setImageResource(R.drawable.ic_file)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            val bitmap = file.fileEntry!!.thumbnail
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                imageView.setImageResource(file.fileEntry!!.icon)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Inflating with a null parent means the row's root layout parameters are not applied from
        // the list.
        val view = convertView ?: inflater!!.inflate(R.layout.row_progress, null)
        val file = getFile(position)
        file?.let {
            setTitle(view.findViewById(R.id.progress_title), file)
            setSubtitle(view.findViewById(R.id.progress_subtitle), file)
            setProgress(view.findViewById(R.id.progress_bar), file)
            setThumbnail(view.findViewById(R.id.progress_thumbnail), file)
        }
        return view
    }

    /**
     * Touches only the subtitle and the bar, which are the parts that change as bytes arrive.
     */
    fun updateProgress(position: Int, view: View, parent: ViewGroup) {
        val file = getFile(position)
        file?.let {
            setSubtitle(view.findViewById(R.id.progress_subtitle), file)
            setProgress(view.findViewById(R.id.progress_bar), file)
        }
    }

    /**
     * Redraws all four parts like getView, but into the given view without inflating one.
     */
    fun updateThumbnail(position: Int, view: View, parent: ViewGroup) {
        val file = getFile(position)
        file?.let {
            setTitle(view.findViewById(R.id.progress_title), file)
            setThumbnail(view.findViewById(R.id.progress_thumbnail), file)
            setSubtitle(view.findViewById(R.id.progress_subtitle), file)
            setProgress(view.findViewById(R.id.progress_bar), file)
        }
    }
}
