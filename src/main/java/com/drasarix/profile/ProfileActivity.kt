/*
 * Lets the user set a display name and a square profile picture, then hands both to
 * Profile.instance.save. onCreate wires the buttons through setEvents, then either fills the
 * fields from a complete stored profile or, when no name is stored, looks for a default name. That
 * name comes from the device owner's contacts profile, then the first Google account, then an
 * account chooser. A picture comes from the camera, the gallery or one of six bundled icons.
 * Camera and gallery answers arrive in onActivityResult, are decoded from the file at
 * cameraSavePath, are center-cropped to a PHOTO_SIZE square and are kept in imageBitmap. The
 * loader callbacks read the owner's email addresses and only log them.
 */
package com.drasarix.profile

import android.accounts.AccountManager
import android.app.Activity
import android.app.LoaderManager
import android.content.ContentResolver
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v7.content.res.AppCompatResources
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.AccountPicker
import com.drasarix.browse.utils.decodeSampledBitmap
import com.drasarix.share.BaseShareActivity
import com.drasarix.share.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList

class ProfileActivity : BaseShareActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Builds a query over the data rows of the device owner's contacts profile. It keeps only rows
     * whose MIME type equals the email item type, passed as the single selection argument, and it
     * returns the columns in ProfileQuery.PROJECTION order.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri: Uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY)

        // Select only email addresses.
        val select = (ContactsContract.Contacts.Data.MIMETYPE + " = ?")

        // Show primary email addresses first. Note that there won't be
// a primary email address if the user hasn't specified one.
        val sortOrder = (ContactsContract.Contacts.Data.IS_PRIMARY + " DESC")

        return CursorLoader(this, uri,
                ProfileQuery.PROJECTION,

                select, arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),

                sortOrder)
    }

    /**
     * The index constants must match the order of PROJECTION, because onLoadFinished reads columns
     * by position: ADDRESS is 0 and IS_PRIMARY is 1.
     */
    private interface ProfileQuery {
        companion object {
            val ADDRESS = 0
            val IS_PRIMARY = 1

            val PROJECTION = arrayOf(
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }

    /**
     * A null cursor is ignored. For an empty cursor, moveToFirst leaves it after the last row, so
     * the loop never runs and an empty list is logged.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        if(data != null) {
            val cursor: Cursor = data
            val emails = ArrayList<String>()

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                emails.add(cursor.getString(ProfileQuery.ADDRESS))
                cursor.moveToNext()
            }
            Log.d("emails", emails.toString())
        }
    }

    override fun isRequireWiFi(): Boolean {
        return false
    }

    /**
     * Collects the name of every account of type com.google and only logs the list. The method
     * returns nothing.
     */
    fun getUsername() {
        val am = AccountManager.get(this)
        val accounts = am.getAccountsByType("com.google")
        val destination = LinkedList<String>()
        for (item in accounts) {
            val name = item.name
            destination.add(name)
        }
        Log.d("emails", destination.toString())
    }

    /**
     * Side length in pixels, used both as the decode target passed to decodeSampledBitmap and as
     * the edge of the square that crop produces.
     */
    private val PHOTO_SIZE = 256
    /**
     * Set just before the account lookup. It is a plain field, so a recreated activity starts with
     * it false again.
     */
    private var isProfileLoaded: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // A camera or gallery app may outlive this activity; its answer is read from this path
        cameraSavePath = savedInstanceState?.getString("cameraSavePath")

        // Runs before Save is disabled and before fillProfile. The text watcher is therefore in
        // place when fillProfile writes the stored name, and a non-blank name re-enables Save.
        setEvents()

        // Disable the save button, unless all the info is filled out
        val saveBtn = findViewById<View>(R.id.btn_profile_save)
        saveBtn.isEnabled = false

        // With an incomplete profile, Cancel is disabled so the screen can only be left by saving.
        // A default name is looked up only when none is stored yet.
        if (!Profile.instance.isComplete()) {
            // Disable the cancel button on the first launch
            findViewById<View>(R.id.btn_profile_cancel).isEnabled = false

            if (Profile.instance.name == null && !isProfileLoaded) {
                isProfileLoaded = true
                getAccountInformation()
            }
        } else {
            fillProfile()
        }
    }

    /**
     * Tries three name sources in order and stops at the first one that gives a name. First it
     * reads the display name of the owner's contacts profile, where the last row read wins. Next
     * it takes the part before '@' of the first com.google account. Last it opens an account
     * chooser whose answer comes back as REQUEST_ACCOUNT. Each stage logs its exceptions to
     * Crashlytics and lets the next stage run, so a null cursor (the !! throws) or a denied
     * permission just falls through.
     */
    private fun getAccountInformation() {
        try {
            val cursor = contentResolver
                    .query(ContactsContract.Profile.CONTENT_URI, null, null, null, null)
            val c = cursor!!
            var name: String? = null
            while (c.moveToNext()) {
                name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Profile.DISPLAY_NAME))
            }
            cursor.close()
            if (name != null) {
                setDefaultName(name)
                return
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        try {
            val accountManager = AccountManager.get(this)
            val accounts = accountManager.getAccountsByType("com.google")
            if (accounts.size != 0) {
                // A name of the form x@y splits into [x, y] and x becomes the default. A name
                // without '@' splits into one element, so the chooser stage runs instead.
                val firstname = accounts[0].name.split("@")
                if (firstname.size > 1) {
                    setDefaultName(firstname[0])
                    return
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        try {
            val accountIntent = AccountPicker.newChooseAccountIntent(null, null,
                    arrayOf("com.google"), false, null, null, null, null)
            startActivityForResult(accountIntent, REQUEST_ACCOUNT)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Puts the stored name in the field with the cursor at its end. It shows the stored image, or
     * the alien-head placeholder when there is none. imageBitmap is left null here.
     */
    private fun fillProfile() {
        val name = findViewById<EditText>(R.id.profile_name)
        name.setText(SpannableStringBuilder(Profile.instance.name))
        name.setSelection(name.text.length)

        val image = Profile.instance.image
        val view = findViewById<ImageView>(R.id.profile_photo)
        if (image != null) {
            view.setImageBitmap(image)
        } else {
            view.setImageResource(R.drawable.ic_alien_head)
        }
    }

    private fun setEvents() {
        val name = findViewById<EditText>(R.id.profile_name)

        findViewById<View>(R.id.btn_profile_cancel).setOnClickListener {
            finish()
        }

        // Saves the current text together with the last chosen bitmap. That bitmap is null if no
        // picture was chosen during this activity instance.
        findViewById<View>(R.id.btn_profile_save).setOnClickListener {
            Profile.instance.save(name.text.toString(), imageBitmap)
            finish()
        }

        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            // Enables Save once the name contains non-whitespace text. Clearing the field later
            // does not disable it again.
            override fun afterTextChanged(editable: Editable?) {
                val text = name.text
                if (text.trim().toString() != "") {
                    // Save Button
                    findViewById<View>(R.id.btn_profile_save).isEnabled = true
                }
            }
        })

        // If starting the camera throws, the user sees a short toast instead of the activity
        // crashing.
        findViewById<View>(R.id.btn_profile_camera).setOnClickListener {
            try {
                captureImage()
            } catch (e: Exception) {
                val toast = Toast.makeText(this@ProfileActivity,
                        "Error launching camera app", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        findViewById<View>(R.id.btn_profile_browse).setOnClickListener {
            try {
                pickImage()
            } catch (e: Exception) {
                val toast = Toast.makeText(this@ProfileActivity,
                        "Error launching gallary app", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // Each bundled icon button replaces the picture with that drawable rendered to a bitmap.
        setIconPickEvent(R.id.btn_profile_man_shirt, R.drawable.ic_man_shirt)
        setIconPickEvent(R.id.btn_profile_man_suit, R.drawable.ic_man_suit)
        setIconPickEvent(R.id.btn_profile_man_t_shirt, R.drawable.ic_man_t_shirt)
        setIconPickEvent(R.id.btn_profile_woman_shirt, R.drawable.ic_woman_shirt)
        setIconPickEvent(R.id.btn_profile_woman_suit, R.drawable.ic_woman_suit)
        setIconPickEvent(R.id.btn_profile_woman_t_shirt, R.drawable.ic_woman_t_shirt)

    }

    /**
     * Absolute path of a JPEG in the public Pictures directory, chosen before launching the camera
     * or the gallery. onActivityResult reads the picture from this path, and onSaveInstanceState
     * keeps it across recreation.
     */
    private var cameraSavePath: String? = null

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString("cameraSavePath", cameraSavePath)
    }

    /**
     * Opens an image picker over external media. Like captureImage, it first records a fresh file
     * path. When the answer is a content URI, onActivityResult copies the picked image into that
     * file.
     */
    private fun pickImage() {
        val pickIntent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        // The file name is the current epoch time in milliseconds followed by .jpg, for example
        // 1500000000000.jpg.
        val imageFile = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), System.currentTimeMillis().toString() + ".jpg")
        cameraSavePath = imageFile.absolutePath
        val imageFileUri = Uri.fromFile(imageFile)
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri)
        pickIntent.putExtra("return-data", true)
        startActivityForResult(pickIntent, REQUEST_IMAGE_BROWSE)
    }

    /**
     * Asks a camera app to write its photo to the recorded file through EXTRA_OUTPUT. If no app
     * can handle the intent, nothing is started, but cameraSavePath has already been replaced.
     */
    private fun captureImage() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imageFile = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), System.currentTimeMillis().toString() + ".jpg")
        cameraSavePath = imageFile.absolutePath
        val imageFileUri = Uri.fromFile(imageFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri)
        takePictureIntent.putExtra("return-data", true)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * The last chosen picture: a cropped square for camera and gallery images, or the rendered
     * icon. Save passes it to Profile.instance.save.
     */
    private var imageBitmap: Bitmap? = null

    private fun setIconPickEvent(btnId: Int, iconId: Int) {
        val img = findViewById<View>(btnId)
        img.setOnClickListener {

            val icon = AppCompatResources.getDrawable(this@ProfileActivity, iconId)
            if (icon != null) {
                val bitmap = drawableToBitmap(icon)

                val view = findViewById<ImageView>(R.id.profile_photo)

                val saveBtn = findViewById<View>(R.id.btn_profile_save)
                saveBtn.isEnabled = true
                imageBitmap = bitmap
                view.setImageBitmap(imageBitmap)
            }
        }

    }

    /**
     * A BitmapDrawable gives back its own bitmap. Any other drawable, such as a vector, is drawn
     * onto a new ARGB_8888 bitmap of its intrinsic size over a transparent background. A drawable
     * without an intrinsic size reports -1, which makes createBitmap throw.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else {
            bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
        return bitmap
    }

    /**
     * Dispatches on the request code. Any result other than RESULT_OK is ignored for every
     * request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("End", "End")
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                var bitmap: Bitmap? = null
                val cameraSavePath = this.cameraSavePath
                if (cameraSavePath != null) {
                    // If the camera returned a URI, its path is decoded, falling back to
                    // cameraSavePath when that path is null. Otherwise the file the camera wrote
                    // at cameraSavePath is read.
                    val imageUri = data?.data
                    if (imageUri != null) {
                        var orientationPath = imageUri.path
                        if (orientationPath == null) {
                            orientationPath = cameraSavePath
                        }
                        bitmap = decodeSampledBitmap(orientationPath,
                                PHOTO_SIZE, PHOTO_SIZE, false)
                    } else {
                        bitmap = decodeSampledBitmap(cameraSavePath,
                                PHOTO_SIZE, PHOTO_SIZE, false)
                    }
                }
                // crop returns null when it fails. In that case imageBitmap and the photo view are
                // also set to null, while Save is still enabled.
                if (bitmap != null) {
                    bitmap = crop(bitmap)

                    val view = findViewById<ImageView>(R.id.profile_photo)

                    val saveBtn = findViewById<View>(R.id.btn_profile_save)
                    saveBtn.isEnabled = true
                    imageBitmap = bitmap
                    view.setImageBitmap(imageBitmap)
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }

        } else if (requestCode == REQUEST_IMAGE_CROP && resultCode == Activity.RESULT_OK) {
            // A crop result is only logged and changes no state.
            Log.d("Tets", "test")
        } else if (requestCode == REQUEST_IMAGE_BROWSE && resultCode == Activity.RESULT_OK) {
            try {
                var imageUri = data?.data
                var bitmap: Bitmap? = null
                val cameraSavePath = this.cameraSavePath
                // A gallery answers with a content URI, whose path names no file: the picked image is
                // copied to cameraSavePath and read from there
                if (imageUri?.scheme == ContentResolver.SCHEME_CONTENT && cameraSavePath != null) {
                    // use closes both streams even if the copy throws. The exception is then
                    // logged by the catch below, and no picture is set.
                    contentResolver.openInputStream(imageUri)!!.use { input -> File(cameraSavePath).outputStream().use { input.copyTo(it) } }
                    imageUri = Uri.fromFile(File(cameraSavePath))
                }
                if (cameraSavePath != null) {
                    if (imageUri != null) {
                        var orientationPath = imageUri.path
                        if (orientationPath == null) {
                            orientationPath = cameraSavePath
                        }
                        bitmap = decodeSampledBitmap(orientationPath,
                                PHOTO_SIZE, PHOTO_SIZE, false)
                    } else {
                        bitmap = decodeSampledBitmap(cameraSavePath,
                                PHOTO_SIZE, PHOTO_SIZE, false)
                    }
                }
                if (bitmap != null) {
                    bitmap = crop(bitmap)
                    val view = findViewById<ImageView>(R.id.profile_photo)

                    val saveBtn = findViewById<View>(R.id.btn_profile_save)
                    saveBtn.isEnabled = true
                    imageBitmap = bitmap
                    view.setImageBitmap(imageBitmap)

                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        } else if (requestCode == REQUEST_ACCOUNT &&
                resultCode == Activity.RESULT_OK && data != null) {
            // The chosen account name is cut at '@', and the part before it is offered as the
            // default name. Names without '@' are ignored.
            val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            if (accountName != null) {
                val names = accountName.split("@")
                if (names.size > 1) {
                    setDefaultName(names[0])
                }

            }
        }
    }

    /**
     * Setting the text also fires the text watcher, and Save is enabled here explicitly as well.
     */
    private fun setDefaultName(name: String) {
        if (Profile.instance.name == null) {  // Do not overwrite existing name
            val nameEdit = findViewById<EditText>(R.id.profile_name)
            nameEdit.setText(SpannableStringBuilder(name))

            val saveBtn = findViewById<View>(R.id.btn_profile_save)
            saveBtn.isEnabled = true
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to IMG_<yyyyMMdd_HHmmss>.jpg in the app's external
     * Pictures directory and returns that file. An IOException gives null instead.
     */
    private fun saveBitmap(imageBitmap: Bitmap): File? {
        try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "IMG_"+ timeStamp + ".jpg"
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val imageF = File(storageDir, imageFileName)
            val fOut = FileOutputStream(imageF)
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            return imageF
        } catch (e: IOException) {
        }
        return null

    }

    /**
     * Scales the shorter side to PHOTO_SIZE while keeping the aspect ratio, then cuts out a
     * centered square of that side. For a 1024×768 image, width = 256×1024/768 = 341 and height =
     * 256. The square then starts at x = 341/2 − 256/2 = 170 − 128 = 42, which gives 256×256.
     * Portrait images go through the same steps along the height. Any exception is logged and null
     * is returned.
     */
    private fun crop(bitmap: Bitmap): Bitmap? {
        try {
            var bitmapFinal: Bitmap? = null
            var width: Int
            var height: Int
            var bitmapScale: Bitmap? = null
            if (bitmap.width >= bitmap.height) {
                width = (PHOTO_SIZE * bitmap.width.toDouble() / bitmap.height.toDouble()).toInt()
                height = PHOTO_SIZE
                bitmapScale = Bitmap.createScaledBitmap(bitmap, width, height, false)
                bitmapFinal = Bitmap.createBitmap(bitmapScale, (bitmapScale!!.width / 2 - bitmapScale.height / 2),
                        0,
                        bitmapScale.height, bitmapScale.height)
            } else {
                width = PHOTO_SIZE
                height = (bitmap.height.toDouble() * PHOTO_SIZE / bitmap.width.toDouble()).toInt()
                bitmapScale = Bitmap.createScaledBitmap(bitmap, width, height, false)
                bitmapFinal = Bitmap.createBitmap(bitmapScale, 0, (bitmapScale!!.height / 2 - bitmapScale.width / 2),
                        bitmapScale.width, bitmapScale.width)
            }
            return bitmapFinal
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        return null
    }

    /**
     * Builds an intent aimed at the CropImage activity of com.android.camera. It asks for a 1:1
     * crop scaled to a PHOTO_SIZE square and returned as data. A result would arrive as
     * REQUEST_IMAGE_CROP; a failure to start is only logged.
     */
    private fun performCrop(picUri: Uri) {
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setClassName("com.android.camera", "com.android.camera.CropImage")
        cropIntent.data = picUri
        packageManager.queryIntentActivities(cropIntent, 0)
        // indicate image type and crop properties
        cropIntent.type = "image/*"
        cropIntent.putExtra("crop", true)
        cropIntent.putExtra("scale", true)
        cropIntent.putExtra("outputX", PHOTO_SIZE)
        cropIntent.putExtra("outputY", PHOTO_SIZE)
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("return-data", true)

        try { //Start Crop Activity
            startActivityForResult(cropIntent, REQUEST_IMAGE_CROP)
        } catch (e: Exception) {
            Log.d("Error","E")
        }

    }

    /**
     * Broadcasts a media-scanner request so the file at uri gets indexed into the media store.
     */
    private fun galleryAddPic(uri: Uri) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        mediaScanIntent.data = uri
        sendBroadcast(mediaScanIntent)
    }

    /**
     * Creates an empty file named JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the app's external
     * Pictures directory. createTempFile adds the random part, so calls within the same second
     * still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )

        return image
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from one another.
     */
    companion object {
        val REQUEST_IMAGE_CAPTURE = 10
        val REQUEST_IMAGE_BROWSE = 11
        val REQUEST_ACCOUNT = 12
        val REQUEST_IMAGE_CROP = 13
    }
}
