/*
 * At startup it creates the app folder under the external storage root with five media subfolders,
 * skipping any that already exist, and then hands the application context to Profile.
 */
package com.drasarix.share

import android.app.Application
import android.os.Environment

import com.drasarix.profile.Profile

import java.io.File

class ShareApplication: Application() {
  companion object {
    val appFolder = "wifiShare"
  }
  override fun onCreate() {
    super.onCreate()
    val root = Environment.getExternalStorageDirectory()
    val folder = File(root, appFolder)
    if (!folder.isDirectory)
      folder.mkdir()
    for (subFolder in arrayOf("Videos", "Photos", "Files", "Apps", "Music")) {
      val file = File(folder, subFolder)
      if (!file.isDirectory)
        file.mkdir()
    }
    Profile.context = this
  }
}
