/*
 * Plays one video file from the viewer's shared list as a pager page, with a seek bar, play and
 * pause buttons and controls toggled by tapping. Playback starts only when the page is both
 * resumed and the visible one, and stops when the fragment pauses or the page stops being current.
 * A Handler re-posts a task about every 200 ms to keep the seek bar in step with the video. The
 * isPaused flag records a user pause so lifecycle and visibility changes don't restart playback,
 * and a position saved before recreation is applied on the first seek-bar tick.
 */
package com.drasarix.browse.viewer

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.VideoView
import com.drasarix.share.R
import com.drasarix.share.util.FLog

class VideoViewerFragment : Fragment() {

    private val entry by lazy { FileViewerActivity.files[arguments!!.getInt(ARG_FILE_INDEX)]}

    private var videoView : VideoView? = null
    private var seekBar : SeekBar? = null
    private var controls : RelativeLayout? = null
    /**
     * Position in milliseconds saved before recreation; null once applied or when nothing was
     * saved.
     */
    private var progress: Int? = null
    private var playBtn : ImageButton? = null
    private var pauseBtn : ImageButton? = null
    /**
     * Set only by the pause button and cleared only by the play button; while true, play() does
     * nothing and the seek-bar task stops re-posting itself.
     */
    private var isPaused : Boolean = false

    private var handler : Handler = Handler()

    companion object {
        val ARG_FILE_INDEX = "ARG_FILE_INDEX"
        fun newInstance(fileIndex: Int): VideoViewerFragment {
            val frag = VideoViewerFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_FILE_INDEX, fileIndex)
            frag.arguments = bundle
            return frag
        }
    }

    override fun onResume() {
        super.onResume()
        // Keeps a page that is resumed but not the current one from starting playback.
        if (userVisibleHint) {
            play()
        }
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt("progress", videoView!!.currentPosition)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Requiring isResumed leaves a page that becomes visible before it resumes to be started
        // by onResume instead.
        if (isVisibleToUser && isResumed){
            play()
        }
        else {
            pause()
        }
    }

    private fun play() {
        if (!isPaused) {
            FLog.event("PlayVideo", mapOf("name" to entry.name))
            videoView?.start()
            updateSeekBar()
        }
    }

    private fun pause() {
        if (!isPaused) {
            // Skipped once the user has paused, so later pauses of an already paused video aren't
            // logged again; the pause button calls this before setting the flag, so its own pause
            // is still logged.
            FLog.event("PlayVideo", mapOf("pause" to entry.name))
        }
        videoView?.pause()
        // Drops the pending tick, which ends the self-rescheduling loop.
        handler.removeCallbacks(updateSeekBarTask)
    }

    private fun updateSeekBar() {
        // Posts one tick; the task re-posts itself while playing, giving an update about every 200
        // ms.
        handler.postDelayed(updateSeekBarTask, 200)
    }

    private val updateSeekBarTask = object : Runnable {
        override fun run() {
            // Refreshed on every tick because the value read in onCreateView may be taken before
            // the video is ready.
            seekBar!!.max = videoView!!.duration
            // Restore the position saved before recreation
            if (progress != null) {
                videoView!!.seekTo(progress!!)
                progress = null
            }
            seekBar!!.progress = videoView!!.currentPosition

            // Ends the loop once the fragment leaves the resumed state or the user pauses.
            if (isResumed && !isPaused) {
                updateSeekBar()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_video_viewer, container, false)

        videoView = rootView.findViewById<VideoView>(R.id.file_viewer_video)
        seekBar = rootView.findViewById<SeekBar>(R.id.file_viewer_seekbar)
        controls = rootView.findViewById<RelativeLayout>(R.id.file_viewer_controls)

        playBtn = rootView.findViewById<ImageButton>(R.id.file_viewer_video_play_btn)
        pauseBtn = rootView.findViewById<ImageButton>(R.id.file_viewer_video_pause_btn)

        videoView!!.setVideoPath(entry.file.absolutePath)

        seekBar!!.max = videoView!!.duration

        seekBar!!.setOnSeekBarChangeListener(seekBarChangeListener)

        videoView!!.setOnTouchListener(touchListener)

        if (savedInstanceState != null) {
            // Not applied here; the seek-bar task seeks to it on its first tick and then clears
            // it.
            progress = savedInstanceState.getInt("progress")
        }

        playBtn!!.setOnClickListener({ _ ->
            playBtn!!.visibility = View.GONE
            pauseBtn!!.visibility = View.VISIBLE
            // Cleared before play(), since play() does nothing while the flag is set.
            isPaused = false
            play()
        })

        pauseBtn!!.setOnClickListener({ _ ->
            pauseBtn!!.visibility = View.GONE
            playBtn!!.visibility = View.VISIBLE
            pause()
            isPaused = true
        })

        return rootView
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Stops automatic updates so they don't move the thumb while the user drags it.
            handler.removeCallbacks(updateSeekBarTask)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            handler.removeCallbacks(updateSeekBarTask)
            // Seek-bar units are the video's milliseconds because max comes from the duration, so
            // releasing the thumb at 30000 seeks to 30 seconds.
            videoView!!.seekTo(seekBar!!.progress)
            // Restarts ticking; while paused, the task runs once to show the new position and then
            // stops.
            updateSeekBar()
        }
    }

    // Toggles the controls on tap, ignoring touches within 300 ms of the last toggle
    private val touchListener = object : View.OnTouchListener {
        // Event time of the last accepted touch, in MotionEvent's uptime milliseconds.
        var last : Long = 0

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                // Each touch event, including the down and up of a single tap, reaches here: a
                // down at 1000 toggles, an up at 1120 is ignored, and a touch at 1400 toggles
                // again.
                if (event.eventTime - last > 300) {
                    last = event.eventTime
                    if (controls!!.visibility == View.GONE) {
                        controls!!.visibility = View.VISIBLE
                    } else {
                        controls!!.visibility = View.GONE
                    }
                    return true
                }
            }
            // Returning false for ignored events lets the view handle them as usual.
            return false
        }
    }
}
