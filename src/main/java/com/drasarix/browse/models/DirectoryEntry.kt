/*
 * Pairs a directory file with the name used to show it.
 */
package com.drasarix.browse.models

import java.io.File

class DirectoryEntry(val file: File, val name: String)
