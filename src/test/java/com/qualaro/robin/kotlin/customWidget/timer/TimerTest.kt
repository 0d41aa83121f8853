/*
 * Exercises the countdown math of TimeDifferenceCalculator and the WidgetTimerUpdater, which
 * writes each widget's live state into WidgetTimerViewModel once a second. Times are Unix seconds
 * passed as strings, built from now() so each case sits a fixed distance before or after the
 * moment the test runs. The updater tests observe the view model from a real activity, move the
 * main looper's clock forward and read the stored states back.
 */
package com.qualaro.robin.kotlin.customWidget.timer

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.database.entity.WidgetData
import com.qualaro.robin.kotlin.ui.viewmodel.WidgetTimerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private lateinit var screen: ActivityController<AppCompatActivity>

    /** Counts the updater's passes over the list. */
    private class CountingList(val items: List<WidgetData>) : List<WidgetData> by items {
        var passes = 0
        override fun iterator() = items.iterator().also { passes++ }
    }

    /**
     * Whole Unix seconds, the unit these tests pass as strings.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun calculateDigitsCountsDownThenUpAndFlagsTheEnd() {
        val calc = TimeDifferenceCalculator()
        // 90061 s is 1 day, 1 hour, 1 minute and 1 second, so every unit reads 01; the last digit
        // may read 0 if a second passes before the call.
        val down = calc.calculateDigits((now() + 90061).toString(), (now() + 99999).toString())!!
        val units = listOf(down.DayPrefix, down.DaySuffix, down.HourPrefix, down.HourSuffix,
            down.MinutePrefix, down.MinuteSuffix, down.SecondPrefix)
        assertEquals(listOf("0", "1", "0", "1", "0", "1", "0"), units)
        assertTrue(down.SecondSuffix == "1" || down.SecondSuffix == "0")
        assertTrue(down.isReached && !down.isLiveEnd && down.isDayEnabled)

        // Started 125 s ago, the clock counts up to 2 minutes 5 seconds, so the minutes read 02
        // and no end flag is set.
        val up = calc.calculateDigits((now() - 125).toString(), (now() + 600).toString())!!
        assertEquals("02", up.MinutePrefix + up.MinuteSuffix)
        assertFalse(up.isReached || up.isLiveEnd || up.isDayEnabled)

        // An end time already past sets isLiveEnd, and times that are not numbers give null.
        assertTrue(calc.calculateDigits((now() - 600).toString(), (now() - 60).toString())!!.isLiveEnd)
        assertNull(calc.calculateDigits("soon", "later"))
    }

    private fun startObserving(isActive: Boolean): Pair<WidgetTimerUpdater, WidgetTimerViewModel> {
        screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = screen.get()
        val viewModel = ViewModelProvider(activity).get(WidgetTimerViewModel::class.java)
        // Three widgets: one live now, one starting in ten minutes, and one that ended ten minutes
        // ago.
        viewModel.widgetData.value = listOf(
            WidgetData(1, "On now", "", "", (now() - 60).toString(), (now() + 600).toString(), false),
            WidgetData(2, "Soon", "", "", (now() + 600).toString(), (now() + 900).toString(), true),
            WidgetData(3, "Over", "", "", (now() - 900).toString(), (now() - 600).toString(), true))
        val updater = WidgetTimerUpdater()
        updater.observeWidgetData(activity, viewModel, isActive)
        // One second of looper time lets the first pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Pair(updater, viewModel)
    }

    @Test
    fun updaterStoresEachWidgetsLiveStateEverySecond() {
        val (updater, viewModel) = startObserving(true)
        assertEquals(listOf(true, false, false), (1..3).map { viewModel.getWidget(it)!!.isLive })
        val widgets = viewModel.widgetData.value!!
        assertEquals(listOf(true, false, false), widgets.map { updater.isLive(it.startTime, it.endTime) })
        assertEquals(listOf(true, false, true), widgets.map { updater.isPast(it.startTime) })

        // The next tick overwrites a state set in between; the stored states leave the observed
        // list alone, so no tick starts another chain.
        viewModel.updateWidget(widgets[1].copy(isLive = true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(viewModel.getWidget(2)!!.isLive)
        assertSame(widgets, viewModel.widgetData.value)

        // A changed list replaces the running chain: still one pass a second.
        val counted = CountingList(widgets)
        // The same list is assigned twice and the clock runs 2.5 s; two passes means a single
        // chain ran, not two.
        viewModel.widgetData.value = counted
        viewModel.widgetData.value = counted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(2, counted.passes)

        // The ticks end with the activity.
        screen.pause().stop().destroy()
        viewModel.updateWidget(widgets[1].copy(isLive = true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(viewModel.getWidget(2)!!.isLive)
    }

    @Test
    fun inactiveUpdaterRunsOnce() {
        // With isActive false, the first pass still marks widget 1 live, but a state set
        // afterwards survives three seconds, so no ticks follow.
        val (_, viewModel) = startObserving(false)
        assertTrue(viewModel.getWidget(1)!!.isLive)
        viewModel.updateWidget(viewModel.getWidget(2)!!.copy(isLive = true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(viewModel.getWidget(2)!!.isLive)
    }
}
