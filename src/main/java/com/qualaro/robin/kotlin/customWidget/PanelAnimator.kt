/*
 * Slides a panel up into place from one own height below, or back down, in 250 ms.
 */
package com.qualaro.robin.kotlin.customWidget

import android.view.View

/** Slides a bottom panel into view and out of it. */
class PanelAnimator {

    fun show(view: View) {
        // A view not yet laid out has height zero, so it appears without sliding.
        view.translationY = view.height.toFloat()
        view.animate().translationY(0f).setDuration(DURATION).start()
    }

    fun hide(view: View) {
        view.animate().translationY(view.height.toFloat()).setDuration(DURATION).start()
    }

    companion object {
        private const val DURATION = 250L

        @JvmField
        val instance = PanelAnimator()
    }
}
