/*
 * Broad file categories, each holding the drawable resource used as its icon.
 */
package com.drasarix.browse.utils

import com.drasarix.share.R

enum class FileType(val icon: Int) {
    AUDIO(R.drawable.ic_file_music),
    VIDEO(R.drawable.ic_file_video),
    IMAGE(R.drawable.ic_file_picture),
    TEXT(R.drawable.ic_file_text),
    OTHER(R.drawable.ic_file)
}
