/*
 * Keeps a single looping MediaPlayer in the companion's instance, built on the application context
 * and prepared in the constructor so that playMedia can start it at once. getInstance reuses that
 * manager while the call direction matches and replaces it when the direction differs. If setup
 * throws, player stays null and every method does nothing. The paused flag lets resumeMedia
 * restart only what pauseMedia stopped, not what stopMedia rewound.
 */
package com.lorvolia.base.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/**
 * Loops the call sound: the phone's ringtone for an incoming call, its notification tone as the
 * dialling sound of an outgoing one. A device without the sound simply stays silent.
 */
class MediaPlayerManager private constructor(context: Context, val isIncoming: Boolean) {

    /**
     * Any exception from setting the source or from prepare leaves player null instead of failing
     * construction.
     */
    private var player: MediaPlayer? = try {
        MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            setDataSource(context, RingtoneManager.getDefaultUri(
                if (isIncoming) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION))
            isLooping = true
            prepare()
        }
    } catch (e: Exception) {
        null
    }
    private var paused = false

    fun playMedia() {
        player?.start()
        paused = false
    }

    fun stopMedia() {
        if (player?.isPlaying == true) player?.pause()
        player?.seekTo(0)
        paused = false
    }

    fun pauseMedia() {
        if (player?.isPlaying == true) {
            player?.pause()
            paused = true
        }
    }

    fun resumeMedia() {
        if (paused) playMedia()
    }

    fun release() {
        player?.release()
        player = null
        // The singleton is cleared only when it is this manager, so releasing an older one can't
        // drop a newer instance.
        if (instance === this) instance = null
    }

    companion object {
        private var instance: MediaPlayerManager? = null

        fun getInstance(context: Context, isIncoming: Boolean): MediaPlayerManager {
            // release sets instance to null, so the next line then builds a manager for the new
            // direction.
            instance?.takeIf { it.isIncoming != isIncoming }?.release()
            return instance ?: MediaPlayerManager(context.applicationContext, isIncoming).also { instance = it }
        }
    }
}
