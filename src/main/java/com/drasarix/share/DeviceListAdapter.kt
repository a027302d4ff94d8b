/*
 * Feeds a ListView from the shared EndpointCollection, one row per endpoint, showing its name, a
 * status line and a profile picture. context must be set before the first row is drawn, because
 * its setter creates the inflater that new rows are built with.
 */
package com.drasarix.share

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.drasarix.connect.endpoints.Endpoint
import com.drasarix.connect.endpoints.EndpointCollection

class DeviceListAdapter: BaseAdapter() {
    private var inflater: LayoutInflater? = null
    /**
     * Setting null keeps the previous inflater.
     */
    var context: Context? = null
        set(value) {
            field = value
            if (value != null) {
                inflater = value.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }
        }

    override fun getItem(position: Int): Any {
        return EndpointCollection.instance[position]
    }

    /**
     * Row ids follow the position, not the endpoint, so an id changes when the collection
     * reorders.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return EndpointCollection.instance.size
    }

    private fun createView(): View {
        return inflater!!.inflate(R.layout.row_devices, null)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused and every text field and the image are rewritten below.
        val v = convertView ?: createView()

        val endpoint = EndpointCollection.instance[position]

        val title = v.findViewById<TextView>(R.id.device_title)
        val subtitle = v.findViewById<TextView>(R.id.device_subtitle)
        title.text = endpoint.name
        // Connected endpoints read "Connected", other discovered statuses show the status's own
        // text, and everything else reads "Not available".
        if (endpoint.status == Endpoint.Status.Connected) {
            subtitle.text = "Connected"
        }
        else if (endpoint.status.isDiscovered) {
            subtitle.text = endpoint.status.toString()
        }
        else {
            subtitle.text = "Not available"
        }

        val image = v.findViewById<ImageView>(R.id.device_image)
        val profileImage = endpoint.bitmap
        if (profileImage != null) {
            image.setImageBitmap(profileImage)
        }
        else {
            // Default icon when the endpoint has no bitmap.
            image.setImageResource(R.drawable.ic_alien_head)
        }
        return v
    }
}
