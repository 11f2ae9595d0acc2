package com.lorvolia.corona.presentation.activities

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import kotlinx.android.synthetic.main.activity_video_player.*

/**
 * Plays a video from its URL (education cards, articles, information items), with the system's
 * playback controls.
 */
class VideoPlayerActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        // The controls are anchored to the video view, so they show over it.
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setOnPreparedListener {
            spinKit.gone()
            // Playback starts only once the media is prepared, which is also when the spinner
            // goes.
            videoView.start()
        }
        videoView.setOnErrorListener { _, _, _ ->
            showToast(R.string.msg_video_error)
            finish()
            // Returning true marks the error as handled. VideoView then shows no dialog of its own
            // and skips the completion listener.
            true
        }
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_VIDEO_URL) ?: ""))
    }

    companion object {
        private const val EXTRA_VIDEO_URL = "VideoUrl"

        /**
         * This is the only place that sets EXTRA_VIDEO_URL.
         */
        fun play(context: Context, url: String) {
            start(VideoPlayerActivity::class, context, Bundle().apply { putString(EXTRA_VIDEO_URL, url) })
        }
    }
}
