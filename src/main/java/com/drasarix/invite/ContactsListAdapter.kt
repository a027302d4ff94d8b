/*
 * Binds each ContactItem to a row_contact view showing name and phone with a checkbox. The checked
 * state is read from the owning InviteActivity by contact id, and toggles are reported back to it
 * by list position. The context setter builds the inflater, so context must be set before the
 * first getView.
 */
package com.drasarix.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.drasarix.share.R

/** Displays a list of contacts with a selection checkbox for each */
class ContactsListAdapter(val list: ArrayList<ContactItem>, val activity: InviteActivity) : BaseAdapter() {
    private var inflater: LayoutInflater? = null
    var context: Context? = null
        set(ctx) {
            field = ctx
            if (ctx != null)
                inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

    private fun createView(): View {
        return inflater!!.inflate(R.layout.row_contact, null)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when the list supplies one; new rows are inflated without a parent.
        val v = convertView ?: createView()
        val contact = list[position]
        val title = v.findViewById<TextView>(R.id.contact_title)
        val subtitle = v.findViewById<TextView>(R.id.contact_subtitle)
        val select = v.findViewById<CheckBox>(R.id.contact_checkbox)
        title.text = contact.name
        subtitle.text = contact.phone
        val selected = activity.isSelected(contact.id)
        // A recycled view still carries the listener of its previous position
        select.setOnCheckedChangeListener(null)
        select.isChecked = selected

        // The listener captures this call's position, so it reports the item currently bound to
        // the row.
        select.setOnCheckedChangeListener { _, isChecked ->
            activity.onSelectChanged(position, isChecked)
        }
        return v
    }

    /**
     * Any lookup or cast failure is swallowed, leaving the checkbox as it was.
     */
    fun setSelected(position: Int, view: View, selected: Boolean) {
        try {
            val select = view.findViewById<CheckBox>(R.id.contact_checkbox)
            select.isChecked = selected
        } catch (e: Exception) {
        }
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are list positions, not contact ids.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }
}
