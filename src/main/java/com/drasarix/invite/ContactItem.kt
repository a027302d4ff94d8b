package com.drasarix.invite

import android.graphics.Bitmap

/** Represents a user's contact from phone contacts list */
class ContactItem(val id: Long, val key: String, val name: String, val phone: String, val photo: Bitmap?)
