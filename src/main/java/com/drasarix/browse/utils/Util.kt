/*
 * Extension helpers that classify files by extension and MIME type, choose icons, measure
 * directory trees and format sizes. getType passes getMimeType's result to getFileType, and icon
 * prefers a DocumentType match over that FileType.
 */
package com.drasarix.browse.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.File
import java.io.IOException
import java.util.HashMap

fun File.getMimeType(): String {
		var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
		if (type.isNullOrBlank() || type!!.split("/").size != 2) {
			type = "*/*"
		}
		return type
	}

fun File.getDocumentType(): DocumentType {
		val ext = extension.toLowerCase()
		return DocumentType.values().firstOrNull { ext in it.extensions } ?: DocumentType.OTHER
	}

fun getFileType(mimeType: String): FileType {
	val type = mimeType.split("/")
	return when (type[0]) {
		"text" -> FileType.TEXT
		"audio" -> FileType.AUDIO
		"image" -> FileType.IMAGE
		"video" -> FileType.VIDEO
		else -> FileType.OTHER
	}
}

fun File.getType(): FileType {
		return getFileType(getMimeType())
	}


val File.icon: Int
	get() {
		return getDocumentType().let {
			if (it != DocumentType.OTHER) {
				it.icon
			} else {
				getType().icon
			}
		}
	}

fun File.isProtected(): Boolean {
		return !canRead() && !canWrite()
	}

/**
 * Keys are the paths du prints under the canonical path, and values are bytes. Splitting on the
 * first whitespace run with a limit of 2 keeps spaces inside paths, so "12\t/sdcard/a b" maps
 * "/sdcard/a b" to 12288. Lines that fail to parse are dropped, and an IOException returns
 * whatever was read, possibly nothing.
 */
fun File.getDirectorySizes(): MutableMap<String, Long> {
		val sizes = HashMap<String, Long>()
		try {
			// Use the DU command to build a list of files/folders and their sizes
			val process = Runtime.getRuntime().exec(arrayOf("/system/bin/du", "-k", canonicalPath), arrayOf<String>(), Environment.getRootDirectory())

			// Add all of the sizes to our map
			val reader = process.inputStream.bufferedReader()
			reader.forEachLine {
				val line = it.split("\\s+".toRegex(), 2).dropLastWhile { part -> part.isEmpty() }.toTypedArray()
				try {
					sizes[line[1]] = line[0].toLong() * 1024
				} catch (ignored: Exception) {
				}
			}
		} catch (e: IOException) {
			Log.w("Util", "Could not execute DU command for $absolutePath", e)
		}
		return sizes
	}

fun Drawable.toBitmap(): Bitmap {
	(this as? BitmapDrawable)?.let { drawable ->
		if (drawable.bitmap != null) {
			return drawable.bitmap
		}
	}

	// A BitmapDrawable's own bitmap is returned directly. Other drawables without an intrinsic
	// size are drawn onto a 1x1 bitmap, and setBounds makes the drawable fill that canvas.
	val bitmap = if (intrinsicWidth > 0 && intrinsicHeight > 0) {
		Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
	} else {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
	}

	val canvas = Canvas(bitmap)
	setBounds(0, 0, canvas.width, canvas.height)
	draw(canvas)
	return bitmap
}

private val kmgSuffixes = arrayOf("", "K", "M", "G")

/**
 * Divides by 1000 per step, so 1536000 becomes 1.536 with suffix index 2 and prints "1.54M", while
 * 950 prints "950". String.format follows the default locale's decimal separator.
 */
fun Long.toShortString(): String {
	var size = this.toDouble()
	var suffixIndex = 0
	while (size >= 1000) {
		size /= 1000.0
		suffixIndex++
	}
	val decimalPoints = if (size < 10) 2 else if (size < 100) 1 else 0
	val format = "%.${decimalPoints}f"
	return String.format(format, size) + kmgSuffixes[suffixIndex]
}
