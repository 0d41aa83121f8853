/*
 * Asks the platform API for the current live once the view is made. A success answer with a stream
 * URL gets an ExoPlayer that plays it in the player view; any other answer shows its error text as
 * a toast. A tap switches the player to full screen by stretching its height and hiding the status
 * and action bars, and exitFullScreen restores the height read at creation. Playback is released
 * with the view through stopPlayback, which callers can also invoke earlier.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.qualaro.robin.api.ApiClient
import com.qualaro.robin.api.ResultCallback
import core.app.model.AppConfig
import org.json.JSONObject
import store.brandsonsale.R

/**
 * Plays the running live's stream (live_video.cdn_stream_url of the platform API's current_live) for
 * a viewer; a tap on the video shows it full screen.
 */
class AudienceLiveVideoFragment : Fragment() {
    private lateinit var playerView: PlayerView
    private var player: SimpleExoPlayer? = null
    /**
     * Layout height from the XML, kept so that leaving full screen restores it.
     */
    private var normalHeight = 0
    private var fullScreen = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_audience_live_video, container, false)
        playerView = view.findViewById<PlayerView>(R.id.pvAudienceLiveVideo)!!
        normalHeight = playerView.layoutParams.height
        // A tap only enters full screen; leaving it is up to exitFullScreen.
        playerView.setOnClickListener { if (!fullScreen) showFullScreen(true) }
        ApiClient.get(AppConfig.BASE_API_URL + "/v1/live_video/current_live?appid=" + AppConfig.APP_ID,
                object : ResultCallback<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val streamUrl = result.optJSONObject("data")?.optJSONObject("live_video")?.optString("cdn_stream_url")
                        // A success status without a non-empty stream URL is handled as a failure.
                        if (result.optString("status") == "success" && !streamUrl.isNullOrEmpty()) {
                            play(streamUrl)
                        } else {
                            onFailure(result.optString("error_message"))
                        }
                    }

                    override fun onFailure(errorResponse: String) {
                        // The answer can arrive after the fragment is detached, when
                        // requireContext would throw.
                        if (isAdded) Toast.makeText(requireContext(), errorResponse, Toast.LENGTH_LONG).show()
                    }
                })
        return view
    }

    private fun play(streamUrl: String) {
        // Skips building a player when the view was destroyed before the answer came.
        if (view == null) return
        val exoPlayer = SimpleExoPlayer.Builder(requireContext()).build()
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        playerView.player = exoPlayer
        player = exoPlayer
    }

    private fun showFullScreen(show: Boolean) {
        fullScreen = show
        playerView.layoutParams = playerView.layoutParams.apply { height = if (show) ViewGroup.LayoutParams.MATCH_PARENT else normalHeight }
        val activity = requireActivity() as AppCompatActivity
        if (show) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.supportActionBar?.hide()
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.supportActionBar?.show()
        }
    }

    /** Whether the video is showing full screen. */
    fun isShowingVideo(): Boolean = fullScreen

    fun exitFullScreen() = showFullScreen(false)

    fun stopPlayback() {
        player?.stop()
        player?.release()
        // Clearing both references makes a later call, such as the one from onDestroyView, a no-op
        // instead of touching a released player.
        player = null
        playerView.player = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopPlayback()
    }
}
