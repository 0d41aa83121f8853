/*
 * Keeps each widget's live flag in step with the clock by observing the view model's widget list.
 * Each change posts a runnable on the main-thread handler one second later. While isActivity is
 * true, that runnable reposts itself and, on every tick, works out whether each widget is live
 * from its start and end epoch-seconds strings, then sends a rebuilt WidgetData back to the view
 * model. All pending callbacks are removed at ON_DESTROY. isLive and isPast apply the same rule to
 * callers outside the tick chain.
 */
package com.qualaro.robin.kotlin.customWidget.timer

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.qualaro.robin.kotlin.data.database.entity.WidgetData
import com.qualaro.robin.kotlin.ui.viewmodel.WidgetTimerViewModel
import com.qualaro.robin.kotlin.logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class WidgetTimerUpdater {

    /**
     * Bound to the main looper, so every tick and every updateWidget call runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the newest tick runnable. It is replaced on each data change and reposted by
     * updateWidgets.
     */
    private lateinit var mRunnable: Runnable

    fun observeWidgetData(
        fragmentActivity: FragmentActivity,
        widgetTimerViewModel: WidgetTimerViewModel,
        isActive: Boolean
    ) {
        // Uses the activity as lifecycle owner, so emissions stop when the activity is no longer
        // active.
        widgetTimerViewModel.widgetData.observe(fragmentActivity) { widgetDataList ->
            onTimerDataChanged(widgetTimerViewModel, isActive, widgetDataList)
        }
        // The tick chain ends with the activity.
        fragmentActivity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) handler.removeCallbacksAndMessages(null)
        })
    }

    private fun onTimerDataChanged(
        widgetTimerViewModel: WidgetTimerViewModel,
        isActivity: Boolean,
        widgetDataList: List<WidgetData>?
    ) {
        try {
            // A null list throws here and the exception is logged. An empty list schedules
            // nothing, so a chain posted earlier keeps running with its old list.
            if (widgetDataList!!.isNotEmpty()) {
                scheduleUpdate(widgetDataList, widgetTimerViewModel, isActivity)
            }
        } catch (e: Exception) {
            logger.log(e,false)
            e.printStackTrace()
        }
    }

    /**
     * Each data change removes the runnable already posted before replacing mRunnable, so one
     * chain runs at a time.
     */
    private fun scheduleUpdate(
        widgetData: List<WidgetData>,
        widgetTimerViewModel: WidgetTimerViewModel,
        isActivity: Boolean
    ) {
        try {
            // The isInitialized check is needed because reading an unset lateinit property throws,
            // and the first data change has no runnable yet.
            if (::mRunnable.isInitialized) handler.removeCallbacks(mRunnable)
            mRunnable = Runnable {
                updateWidgets(isActivity, widgetData, widgetTimerViewModel)
            }
        } catch (e: Exception) {
            logger.log(e,false)
            e.printStackTrace()
        }
        handler.postDelayed(mRunnable, 1000)
    }

    private fun updateWidgets(
        isActivity: Boolean,
        widgetData: List<WidgetData>,
        widgetTimerViewModel: WidgetTimerViewModel
    ) {
        // With isActivity true the runnable queues itself again, ticking about once a second.
        // Otherwise the removal clears the queue and this pass is the only one.
        if (isActivity) {
            handler.postDelayed(mRunnable, 1000)

        } else {
            handler.removeCallbacks(mRunnable)
        }

        // Live rule: if there is a start, the widget is live once the start has passed and no end
        // has passed. If there is only an end, it is live until that end passes. Widgets with
        // neither are not updated.
        for (widget in widgetData) {
            if (widget.startTime != null) {
                var isLive = isPast(widget.startTime)
                if (isLive && widget.endTime != null) {
                    isLive = !isPast(widget.endTime)
                }
                widgetTimerViewModel.updateWidget(
                    WidgetData(
                        widget.id, widget.title, widget.description,
                        widget.imageUrl, widget.startTime, widget.endTime, isLive
                    )
                )
            } else if (widget.endTime != null) {
                val isLive = !isPast(widget.endTime)
                widgetTimerViewModel.updateWidget(
                    WidgetData(
                        widget.id, widget.title, widget.description,
                        widget.imageUrl, widget.startTime, widget.endTime, isLive
                    )
                )
            }
        }
    }

    /**
     * Example: start 1000 and end 2000 with the clock at 1500 seconds gives isPast(start) true and
     * isPast(end) false, so the widget is live. Any exception leaves false.
     */
    fun isLive(startTimestamp: String?, endTimestamp: String?): Boolean {
        var isLive = false
        try {
            if (startTimestamp != null) {
                isLive = isPast(startTimestamp)
                if (isLive && endTimestamp != null) {
                    isLive = !isPast(endTimestamp)
                }
            } else if (endTimestamp != null)
                isLive = !isPast(endTimestamp)
        } catch (e: Exception) {
            logger.log(e,false)
            e.printStackTrace()
        }
        return isLive
    }

    @SuppressLint("SimpleDateFormat")
    fun isPast(timestamp: String?): Boolean {
        var isPast = false
        try {
            val target = formatTimestamp(timestamp.toString())
            val formatter = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
            try {
                val targetDate = formatter.parse(target)
                val currentDate = formatter.parse(formatter.format(Date()))
                isPast = isAfter(currentDate, targetDate)
            } catch (e: ParseException) {
                logger.log(e, false)
                e.printStackTrace()
            }
        } catch (e: Exception) {
            logger.log(e, false)
            e.printStackTrace()
        }
        return isPast
    }

    /**
     * Strict comparison: equal dates return false.
     */
    private fun isAfter(date: Date?, other: Date?): Boolean {
        return date!!.after(other)
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatTimestamp(timestamp: String): String {
        return try {
            val millis = timestamp.toLong() * 1000
            val formatter = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
            formatter.format(Date(millis))
        } catch (e: Exception) {
            e.toString()
        }
    }
}
