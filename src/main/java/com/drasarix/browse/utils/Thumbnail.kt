/*
 * Finds a thumbnail bitmap for each FileEntry and caches it in one file-wide ThumbnailCache, keyed
 * by the file's absolute path. findThumbnail runs the search: it resolves APK info first, then
 * tries several sources in turn and keeps the first bitmap found. The sources are the app icon,
 * MediaStore image and video thumbnails (which need the MediaStore id looked up by path), a frame
 * from the video file, a downsampled decode of the file, and embedded media art. The thumbnail and
 * hasNoThumbnail properties only read the cache, so they reflect only what findThumbnail has
 * already stored.
 */
package com.drasarix.browse.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.drasarix.browse.models.FileEntry
import com.drasarix.share.R

import java.io.File

import kotlin.math.max

private var THUMBNAIL_SIZE = 384
private var THUMBNAIL_KIND = MediaStore.Images.Thumbnails.MINI_KIND
private val THUMBNAIL_CACHE = ThumbnailCache()

private fun scaleBitmap(bitmap: Bitmap?): Bitmap? {
	return if (bitmap == null) {
		null
	} else {
		val multiplier = THUMBNAIL_SIZE.toDouble() / max(bitmap.width, bitmap.height)
		val width = (bitmap.width * multiplier).toInt()
		val height = (bitmap.height * multiplier).toInt()
		Bitmap.createScaledBitmap(bitmap, width, height, false)
	}
}

/**
 * Fetches the MediaStore thumbnail, then reads the image's path from its DATA column so
 * rotateBitmap can use it; if no row matches, the bitmap is returned as fetched. Any throwable is
 * logged and gives null, so findThumbnail moves on to the next source.
 */
private fun findMediaStoreImageThumbnail(context: Context, id: Long?): Bitmap? {
	return if (id == null) {
		null
	} else {
		try {
			MediaStore.Images.Thumbnails.getThumbnail(
				context.contentResolver,
				id,
				THUMBNAIL_KIND,
				null
			)?.let { bitmap ->
				val cursor = context.contentResolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					arrayOf(MediaStore.Images.Media.DATA),
					"${BaseColumns._ID}=?",
					arrayOf(id.toString()),
					null
				)
				// Without a cursor the thumbnail is returned unrotated
				if (cursor != null) {
					if (cursor.count > 0) {
						cursor.moveToFirst()
						val imagePath = cursor.getString(0)
						cursor.close()
						rotateBitmap(bitmap, imagePath)
					} else {
						cursor.close()
						bitmap
					}
				} else {
					bitmap
				}
			}
		} catch (t: Throwable) {
			Crashlytics.logException(t)
			null
		}
	}
}

private fun findMediaStoreVideoThumbnail(context: Context, id: Long?): Bitmap? {
	return if (id == null) {
		null
	} else {
		try {
			MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, THUMBNAIL_KIND, null)
		} catch (t: Throwable) {
			Crashlytics.logException(t)
			null
		}
	}
}

private fun getVideoThumbnail(file: File): Bitmap? {
	return ThumbnailUtils.createVideoThumbnail(file.absolutePath, THUMBNAIL_KIND)
}

private fun getImageThumbnail(image: File): Bitmap? {
	return decodeSampledBitmap(image.path, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false)
}

/**
 * Decodes the picture embedded in a media file, such as cover art. A file without one returns null
 * early, and the finally block still releases the retriever on that path and on errors.
 */
private fun getMetaThumbnail(context: Context, file: File): Bitmap? {
	val fileUri = Uri.fromFile(file)
	val mmr = MediaMetadataRetriever()
	val bfo = BitmapFactory.Options()
	return try {
		mmr.setDataSource(context, fileUri)
		val rawArt: ByteArray = mmr.embeddedPicture ?: return null
		BitmapFactory.decodeByteArray(rawArt, 0, rawArt.size, bfo)

	} catch (e: Throwable) {
		Log.d("ER", "R")
		null
	} finally {
		mmr.release()
	}
}

/**
 * Looks up the file's absolute path in the external Files collection and stores the first matching
 * row's _ID in mediaStoreId. A known id or a missing file skips the query, and no match leaves the
 * id null.
 */
fun FileEntry.findMediaStoreId(context: Context) {
	if (mediaStoreId == null && file.exists()) {
		context.contentResolver.query(
			MediaStore.Files.getContentUri("external"),
			arrayOf(MediaStore.MediaColumns._ID),
			"${MediaStore.MediaColumns.DATA}=?",
			arrayOf(file.absolutePath),
			"${MediaStore.MediaColumns.TITLE} ASC"
		)?.apply {
			if (moveToNext()) {
				val idColumn = getColumnIndex(MediaStore.MediaColumns._ID)
				mediaStoreId = getString(idColumn).toLong()
			}
		}?.close()
	}
}

val FileEntry.thumbnail: Bitmap?
	get() {
		return THUMBNAIL_CACHE[file.absolutePath]
	}

val FileEntry.hasNoThumbnail: Boolean
	get() {
		return THUMBNAIL_CACHE.hasNoThumbnail(file.absolutePath)
	}


fun FileEntry.getAppInfo(context: Context) {
	if (file.extension.toLowerCase() == "apk" && appInfo == null) {
		try {
			val info = context.packageManager
					.getPackageArchiveInfo(file.absolutePath, 0)
			// Pointing both source dirs at the archive lets loadLabel and loadIcon read resources
			// from the uninstalled APK; any exception leaves name and appInfo unchanged.
			info.applicationInfo.sourceDir = file.absolutePath
			info.applicationInfo.publicSourceDir = file.absolutePath
			name = info.applicationInfo.loadLabel(context.packageManager).toString()
			appInfo = info.applicationInfo
		} catch (e: Exception) {
		}

	}
}

fun FileEntry.findThumbnail(context: Context) {
	if (file.exists()) {
		getAppInfo(context)
		// Only paths not yet in the cache are searched, and each branch returns as soon as its
		// source yields a bitmap.
		if (!THUMBNAIL_CACHE.has(file.absolutePath)) {
			try {
				appInfo?.let {
					THUMBNAIL_CACHE[file.absolutePath] = it.loadIcon(context.packageManager).toBitmap()
					return
				}
				// Attempt to find a thumbnail in the media store before using other tricks
				findMediaStoreId(context)
				findMediaStoreImageThumbnail(context, mediaStoreId)?.let { found ->
					THUMBNAIL_CACHE[file.absolutePath] = found
					return
				}
				findMediaStoreVideoThumbnail(context, mediaStoreId)?.let { found ->
					THUMBNAIL_CACHE[file.absolutePath] = found
					return
				}

				// Attempt to find a thumbnail using built-in Android methods
				getVideoThumbnail(file)?.let { found ->
					THUMBNAIL_CACHE[file.absolutePath] = found
					return
				}
				getImageThumbnail(file)?.let { found ->
					THUMBNAIL_CACHE[file.absolutePath] = found
					return
				}

				getMetaThumbnail(context, file)?.let { found ->
					THUMBNAIL_CACHE[file.absolutePath] = found
					return
				}
			} catch (t: Throwable) {
				Crashlytics.logException(t)
			}
			// Reached when every source fails or throws; null is stored under the path rather than
			// leaving it absent.
			THUMBNAIL_CACHE[file.absolutePath] = null
		}
	}
}

val FileEntry.icon: Int
	get() {
		val name = file.name.toLowerCase()
		return if (file.isDirectory) {
			// Matches substrings of the lowercased name in order, so "My Videos" gets the video
			// folder icon, and so does "video photos", because video is tested first.
			when {
				"video" in name || "movie" in name -> R.drawable.ic_folder_video
				"photo" in name || "picture" in name || "image" in name -> R.drawable.ic_folder_pictures
				"music" in name || "song" in name || "audio" in name -> R.drawable.ic_folder_music
				else -> R.drawable.ic_folder
			}
		} else {
			file.icon
		}
	}
