/*
 * Hosts the audience live video fragment placed in its layout and handles the back button. While
 * the fragment reports video showing, back only leaves full screen; otherwise a yes/no dialog asks
 * to exit, and yes stops playback and finishes. Errors are logged, not thrown.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.kotlin.errorLogger
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment.AudienceLiveVideoFragment
import com.qualaro.robin.kotlin.util.AlertDialogs
import store.brandsonsale.R

class AudienceLiveVideoActivity : AppCompatActivity() {
    /**
     * Null until onCreate finds the fragment; if the lookup or cast throws, it stays null and the
     * back handler's catch logs the failure.
     */
    private var audienceFragment: AudienceLiveVideoFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audience_live_video)
        try {
            audienceFragment = supportFragmentManager
                    .findFragmentById(R.id.frAudienceLiveVideo) as AudienceLiveVideoFragment
        } catch (e: Exception) {
            errorLogger.logError(e, true)
        }
    }

    /**
     * super is not called, so the activity closes only through the dialog's yes action.
     */
    override fun onBackPressed() {
        try {
            when {
                audienceFragment!!.isShowingVideo() -> audienceFragment!!.exitFullScreen()
                else -> AlertDialogs
                        .showAlert(this,
                                resources.getString(R.string.str_ask_exit),
                                resources.getString(R.string.alert_positive_yes),
                                resources.getString(R.string.alert_negtive_no),
                                {
                                    audienceFragment!!.stopPlayback()
                                    finish() },
                                { })
            }
        } catch (e: Exception) {
            errorLogger.logError(e, true)

        }
    }
}
