/*
 * Browse modes; only IMAGES and APPS report a grid layout through isGrid.
 */
package com.drasarix.browse.adapter

enum class BrowseType {
    FILES, IMAGES, VIDEOS, APPS, AUDIO, FOLDERS;
    val isGrid: Boolean
        get() = when (this) {
            IMAGES, APPS -> true
            FILES, VIDEOS, FOLDERS, AUDIO -> false
        }
}
