/*
 * Shows the files in the shared companion list as a full-screen pager of viewer pages, opening at
 * the index passed in the launching intent; the list must be filled before launch.
 */
package com.drasarix.browse.viewer

import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.view.WindowManager
import com.drasarix.browse.models.FileEntry
import com.drasarix.share.BaseShareActivity
import com.drasarix.share.R

class FileViewerActivity : BaseShareActivity() {

    companion object {
        /**
         * Viewer fragments and the factory index into this list by position, and it outlives each
         * activity because it lives in the companion.
         */
        val files = ArrayList<FileEntry>()

        val ARG_POSITION: String = "argPosition"
    }

    private lateinit var viewerPagerAdapter : ViewerPagerAdapter

    private lateinit var viewPager : ViewPager

    override fun isRequireWiFi() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The system UI fullscreen flag below only exists from API 16, so older versions hide the
        // status bar through the window flag.
        if (Build.VERSION.SDK_INT < 16) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.systemUiVisibility = uiOptions

        supportActionBar?.hide()

        setContentView(R.layout.activity_file_viewer)

        viewerPagerAdapter = ViewerPagerAdapter(supportFragmentManager)

        viewPager = findViewById(R.id.container)

        viewPager.adapter = viewerPagerAdapter

        // Falls back to the first page when the extra is absent; an extra of 3 opens the fourth
        // file.
        val position = intent.getIntExtra(ARG_POSITION, 0)

        viewPager.currentItem = position
    }
}
