/*
 * Queries the contacts provider's data table on an AsyncTask worker for phone-number rows whose
 * display name contains a filter string. The resulting ContactItem list goes to an ActionListener
 * on the main thread. The companion builds the query: the columns in the order ContactCursorIndex
 * expects, the selection and the sort. Rows are read by fixed column index, and the items get no
 * photo.
 */
package com.drasarix.invite

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import com.crashlytics.android.Crashlytics

/** Loads a list of user contacts from phone contacts list */
class ContactsLoader( private val caller: ActionListener,
                      private val context: Context) : AsyncTask<String, Int, ArrayList<ContactItem>>() {
    companion object {
        @SuppressLint("InlinedApi")
        val _DISPLAY_NAME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
        } else {
            ContactsContract.Contacts.DISPLAY_NAME
        }

        val PROJECTION = arrayOf(ContactsContract.RawContacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                _DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.PHOTO_ID)

        /**
         * Keeps phone-type rows of contacts that have a number, so a contact with two numbers
         * yields two rows; the trailing ? takes the LIKE pattern.
         */
        val SELECTION = ContactsContract.Data.HAS_PHONE_NUMBER + " = '1'" +
                " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                " AND " + _DISPLAY_NAME + " LIKE ?"

        /**
         * Most-contacted first, with ties ordered by name A to Z.
         */
        val SORT_ORDER = ContactsContract.Contacts.TIMES_CONTACTED + " DESC," + _DISPLAY_NAME + " ASC"
    }

    override fun onPostExecute(result: ArrayList<ContactItem>) {
        caller.onContactsLoaded(result)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
    }

    /**
     * Positions match PROJECTION; changing one without the other reads the wrong columns.
     */
    enum class ContactCursorIndex(val index: Int) {
        id(0), key(1), displayName(2), phone(3), photo(4)
    }

    interface ActionListener {
        fun onContactsLoaded(contacts: ArrayList<ContactItem>)
    }

    /**
     * Returns the first row's PHOTO blob for that data id, decoded, or null when the cursor, the
     * row or the blob is missing.
     */
    private fun getContactPhoto(id: Int): Bitmap? {
        val cursor = context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Photo.PHOTO), ContactsContract.Data._ID + " =?",
                arrayOf(id.toString()), null)

        cursor?.use { c ->
            if (c.moveToFirst()) {
                c.getBlob(0)?.let {
                    return BitmapFactory.decodeByteArray(it, 0, it.size)
                }
            }
        }

        return null
    }

    @SuppressLint("InlinedApi")
    override fun doInBackground(vararg params: String?): ArrayList<ContactItem> {
        // A null filter becomes empty, giving the pattern %% that matches every name; "an" gives
        // %an%, which matches Dana.
        val filter = params[0] ?: ""
        val contactList = ArrayList<ContactItem>()

        //Fetching all contacts whose name matches the filter

        val selectionArgs = arrayOf("%$filter%")

        // A query failure goes to Crashlytics, and whatever rows were read are still returned.
        try {
            // A null cursor yields the empty list.
            val c = context.contentResolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, selectionArgs, SORT_ORDER) ?: return contactList
            c.moveToFirst()
            while (!c.isAfterLast) {

                // A failing row is logged and skipped, and the loop continues.
                try {
                    val id = c.getLong(ContactCursorIndex.id.index)
                    val key = c.getString(ContactCursorIndex.key.index)
                    val displayName = c.getString(ContactCursorIndex.displayName.index)
                    val phone = c.getString(ContactCursorIndex.phone.index)
                    val contact = ContactItem(id, key, displayName, phone, null)

                    contactList.add(contact)
                } catch (e: Exception) {
                    Log.d("Error", e.toString())
                }

                c.moveToNext()
            }
            c.close()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        return contactList
    }


}
