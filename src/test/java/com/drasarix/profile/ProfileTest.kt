/*
 * Drives the profile screen through the same host steps as a first start: boot, launch the main
 * screen, answer its permission requests with Allow, then open the ProfileActivity the main screen
 * started. Tests run in name order because Profile.instance keeps the saved profile for the whole
 * JVM, and only the save test writes one. Gallery and camera answers are JPEG files written to the
 * app cache, with their URIs handed back through the shadow activity's result queue. Each photo
 * check reads the bitmap shown in the profile image view.
 */
package com.drasarix.profile

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.drasarix.comm.readLine
import com.drasarix.share.Host
import com.drasarix.share.R
import com.drasarix.share.TableProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Profile, helpers. Profile.instance lasts for the JVM: tests before the save see no profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProfileTest {
    /**
     * Runs before every test, so background tasks execute inline and the secure android id is set
     * before any activity reads it.
     */
    @Before
    fun boot() = Host.boot()

    /**
     * Host.follow fails with an IllegalStateException naming the started intent when the next
     * started activity is not ProfileActivity.
     */
    private fun firstStartProfile(): ProfileActivity {
        val main = Host.launchMain()
        Host.answerPermissions(main)
        return Host.follow(main, ProfileActivity::class.java)
    }

    private fun name(activity: Activity) = activity.findViewById<EditText>(R.id.profile_name).text.toString()

    @Test
    fun a_nameComesFromTheOwnerProfileFirst() {
        // Registers a one-row contacts table and also adds an account, so the assertion shows the
        // contacts value wins over the account's local part.
        TableProvider(listOf("display_name"), listOf(listOf("Erin Owner"))).register("com.android.contacts")
        shadowOf(AccountManager.get(Host.app)).addAccount(Account("carol@gmail.com", "com.google"))
        assertEquals("Erin Owner", name(firstStartProfile()))
    }

    @Test
    fun b_withNoAccountThePickersAnswerIsUsed() {
        // With no account added here, the field is expected empty and an account picker waits in
        // the started-for-result queue.
        val profile = firstStartProfile()
        assertEquals("", name(profile))
        val picker = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dave@example.com"))
        assertEquals("dave", name(profile))
        assertTrue(profile.findViewById<TextView>(R.id.btn_profile_save).isEnabled)
    }

    /** A JPEG of [color], its right half [right]. */
    private fun jpeg(file: File, width: Int, height: Int, color: Int, right: Int = color) = file.apply {
        // The parent folder may not exist yet, and outputStream() fails without it.
        parentFile!!.mkdirs()
        // Fills the whole bitmap with color, then paints the right half from width/2 to width with
        // right, so 640x480 splits at x=320; with the default right the image is one flat colour.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color)
            Canvas(this).drawRect(width / 2f, 0f, width.toFloat(), height.toFloat(), Paint().apply { this.color = right }) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * The cast throws if the view holds no BitmapDrawable, so a photo must have been set first.
     */
    private fun photo(activity: Activity) = (activity.findViewById<ImageView>(R.id.profile_photo).drawable as BitmapDrawable).bitmap

    /**
     * Thresholds rather than exact values, because JPEG at quality 90 and scaling shift the
     * channels.
     */
    private fun isBlue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60
    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.blue(pixel) < 60

    /**
     * Picks a photo the gallery answers with as a file URI, or as a content URI when [asContent].
     * With [right], its right half has that colour; when [sideways], it is tagged EXIF orientation 6.
     */
    private fun pickFromGallery(profile: ProfileActivity, width: Int, height: Int, color: Int = Color.RED, asContent: Boolean = false,
            right: Int = color, sideways: Boolean = false): Bitmap {
        // Named by size, so each size gets its own cache file.
        val file = jpeg(File(Host.app.cacheDir, "${width}x$height.jpg"), width, height, color, right)
        // EXIF orientation 6 means the image is shown turned 90 degrees clockwise; saveAttributes
        // rewrites the JPEG in place.
        if (sideways) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        profile.findViewById<TextView>(R.id.btn_profile_browse).performClick()
        // Removes the pick from the shadow queue, so later reads see only activities started after
        // it.
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to "image/*", pick.intent.action to pick.intent.type)
        // A file URI is returned as is; for the content URI, the file's stream is registered with
        // the shadow resolver, so opening that URI reads the same JPEG.
        val answer = if (!asContent) Uri.fromFile(file)
            else Uri.parse("content://media/external/images/media/7").also { shadowOf(profile.contentResolver).registerInputStream(it, file.inputStream()) }
        // The started intent is passed back so the shadow can route the result to the matching
        // request code.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(answer))
        return photo(profile)
    }

    @Test
    fun c_galleryPhotosAreCroppedToA256Square() {
        val profile = firstStartProfile()
        assertFalse(profile.findViewById<TextView>(R.id.btn_profile_save).isEnabled)
        // One landscape and one portrait source, so the crop is checked along both axes.
        for ((w, h) in listOf(1024 to 768, 600 to 800)) {
            val photo = pickFromGallery(profile, w, h)
            assertEquals("$w x $h", 256 to 256, photo.width to photo.height)
        }
        assertTrue(profile.findViewById<TextView>(R.id.btn_profile_save).isEnabled)

        // A gallery app answers with a content URI; the phone has its Pictures folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // The centre pixel of a flat blue source must stay blue after loading through the content
        // resolver.
        assertTrue(isBlue(pickFromGallery(profile, 300, 200, Color.BLUE, asContent = true).getPixel(128, 128)))

        // Stored sideways, red left and blue right: upright it shows red above blue, turned once
        val upright = pickFromGallery(profile, 640, 480, right = Color.BLUE, sideways = true)
        // Turning 640x480 red-left, blue-right clockwise puts red on top and blue at the bottom,
        // so y=10 is red and y=245 is blue.
        assertTrue(isRed(upright.getPixel(128, 10)) && isBlue(upright.getPixel(128, 245)))
    }

    @Test
    fun d_saveWritesNameHashAndPhotoAndMainShowsThem() {
        // With an account present, the name is its local part, and Cancel is disabled before any
        // save.
        shadowOf(AccountManager.get(Host.app)).addAccount(Account("carol@gmail.com", "com.google"))
        val profile = firstStartProfile()
        assertEquals("carol", name(profile))
        assertFalse(profile.findViewById<TextView>(R.id.btn_profile_cancel).isEnabled)
        // Choosing a built-in picture supplies a photo without a gallery pick.
        profile.findViewById<ImageView>(R.id.btn_profile_man_suit).performClick()
        profile.findViewById<TextView>(R.id.btn_profile_save).performClick()
        assertTrue(profile.isFinishing)

        // The name file holds two lines, the name then the hash, and fullName is the hash followed
        // by the name.
        assertEquals(listOf("carol", Profile.instance.hash), File(Host.app.filesDir, Profile.NAME_FILE).readLines())
        assertTrue(File(Host.app.filesDir, Profile.PHOTO_FILE).length() > 0)
        assertTrue(Profile.instance.isComplete())
        assertEquals(Profile.instance.hash + "carol", Profile.instance.fullName)

        // A fresh main launch must show the stored name and photo.
        val main = Host.launchMain()
        Host.answerPermissions(main)
        assertEquals("carol", main.findViewById<TextView>(R.id.profile_name).text.toString())
        assertTrue(main.findViewById<ImageView>(R.id.profile_photo).drawable is BitmapDrawable)

        // Built directly, without the main screen; with a stored profile, the name reloads and
        // Cancel is enabled.
        val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("carol", name(again))
        assertTrue(again.findViewById<TextView>(R.id.btn_profile_cancel).isEnabled)
    }

    @Test
    fun e_helpersDoWhatTheirCommentsSay() {
        val image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val txt = image.toTxt()
        // The text form must be an even number of A-Z characters.
        assertTrue(txt.length % 2 == 0 && txt.all { it in 'A'..'Z' })
        val back = txt.txtToBitmap()!!
        // A 32x32 source decodes to 8x8, and a flat colour comes back exact.
        assertEquals(8 to 8, back.width to back.height)
        assertEquals(Color.BLUE, back.getPixel(3, 3))
        // An odd-length text decodes to null.
        assertNull(txt.dropLast(1).txtToBitmap())

        // Chunks of three run left to right, with a shorter last chunk; empty input gives an empty
        // list.
        assertEquals(listOf("abc", "def", "g"), "abcdefg".split(3))
        assertEquals(emptyList<String>(), "".split(3))

        val input = "one\ntwo\nrest".byteInputStream()
        // Each call stops at a newline; the text after the last newline, which has no terminator,
        // is expected as an empty string.
        assertEquals(listOf("one", "two", ""), listOf(input.readLine(), input.readLine(), input.readLine()))
        // A 2000-character line comes back whole.
        assertEquals("x".repeat(2000), "${"x".repeat(2000)}\nnext".byteInputStream().readLine())
    }

    @Test
    fun f_aPhotoTakenWhileTheScreenWasRecreatedIsUsed() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so a camera handler can be resolved and
        // started.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.camera"; name = "org.example.camera.Shoot" } })
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.btn_profile_camera).performClick()
        val shoot = shadowOf(controller.get()).nextStartedActivityForResult
        // Android recreates the screen while the camera app writes its photo where it was asked to
        controller.recreate()
        // The file is written after the recreate to the EXTRA_OUTPUT path of the original intent,
        // so the new activity instance must still know that path.
        jpeg(File(shoot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!), 400, 300, Color.BLUE)
        // The result carries null data, so the photo can only come from the requested output path.
        shadowOf(controller.get()).callOnActivityResult(shoot.requestCode, Activity.RESULT_OK, null)
        val shot = photo(controller.get())
        assertTrue(shot.width == 256 && isBlue(shot.getPixel(128, 128)))
    }
}
