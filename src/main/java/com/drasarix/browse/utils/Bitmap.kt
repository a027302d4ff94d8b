/*
 * Decodes image files at a reduced size, corrects them for EXIF rotation, and reads an ImageView's
 * measured size. decodeSampledBitmap reads only the bounds first, then the rotation, derives a
 * target size and a power-of-two sample factor, decodes, and rotates. Failures are logged to
 * Crashlytics and yield null, or the unrotated bitmap when only rotation fails.
 */
package com.drasarix.browse.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.crashlytics.android.Crashlytics

/**
 * Doubles the factor while both halved source sides, divided by it, still reach the request; for
 * 4000x3000 against 500x375 it goes 1, 2, 4, 8 and stops because 2000/8 is below 500.
 */
private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2

        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

/**
 * With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are allocated.
 */
private fun getBitmapBounds(path: String): BitmapFactory.Options = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, this)
}

private fun getRotation(path: String): Int {
    try {
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        // Only the three pure rotations give degrees; other orientations, including flips, and
        // read errors give 0.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270
        }
    } catch (t: Throwable) {
        Crashlytics.logException(t)
    }

    return 0
}

/**
 * Returns the input unchanged for zero rotation, a null bitmap, or a failed copy.
 */
private fun rotateBitmap(bitmap: Bitmap?, rotation: Int): Bitmap? {
    if (rotation == 0 || bitmap == null) return bitmap
    val matrix = Matrix()
    matrix.setRotate(rotation.toFloat())

    return try {
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (t: Throwable) {
        Crashlytics.logException(t)
        bitmap
    }
}

fun rotateBitmap(bitmap: Bitmap?, path: String): Bitmap? {
    val rotation = getRotation(path)
    return rotateBitmap(bitmap, rotation)
}

fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int, aspectFill: Boolean): Bitmap? {
    try {
        val options = getBitmapBounds(path)
        val height = options.outHeight
        val width = options.outWidth
        val aspectRatio = (height.toDouble()) / (width.toDouble())
        var targetWidth = reqWidth.toDouble()
        var targetHeight = reqHeight.toDouble()
        val rotation = getRotation(path)
        // 90 and 270 count as rotated, 0 and 180 do not.
        val isRotated = (rotation % 180) != 0
        // Image is stored sideways, so the requested size applies with width and height swapped
        if (isRotated) targetWidth = targetHeight.also { targetHeight = targetWidth }
        // Shrinks one target side so the target keeps the image's ratio within the request; a
        // 4000x3000 image (ratio 0.75) asked for 500x500 gets 500x375.
        if (aspectFill) {
            if ((aspectRatio * targetWidth) < targetHeight) {
                targetHeight = aspectRatio * targetWidth
            } else {
                targetWidth = targetHeight / aspectRatio
            }
        }
        options.inSampleSize = calculateInSampleSize(width, height, targetWidth.toInt(), targetHeight.toInt())
        options.inScaled = true
        // Density scaling makes the final width about targetWidth: (width / inSampleSize) *
        // (inSampleSize * targetWidth / width); with 4000, 8 and 500 the scale is 4000/4000, so
        // 500 wide.
        options.inDensity = width
        options.inTargetDensity = (options.inSampleSize * targetWidth).toInt()
        options.inJustDecodeBounds = false
        return rotateBitmap(BitmapFactory.decodeFile(path, options), rotation)
    } catch (t: Throwable) {
        Crashlytics.logException(t)
    }
    return null
}

fun ImageView.getDimensions(callback: (Int, Int) -> Unit) {
    val imageView = this
    // Fires once, just before the next draw, then unregisters itself; returning true lets that
    // draw go ahead.
    imageView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            imageView.viewTreeObserver.removeOnPreDrawListener(this)
            callback(imageView.measuredWidth, imageView.measuredHeight)
            return true
        }
    })
}
