package com.qualaro.robin.kotlin.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.data.database.entity.WidgetData

/**
 * Holds the widget list and each widget's latest state. updateWidget stores the state by id and
 * leaves widgetData alone, so the updater's observer does not schedule another tick chain.
 */
class WidgetTimerViewModel : ViewModel() {
    val widgetData = MutableLiveData<List<WidgetData>>()
    private val widgetStates = HashMap<Int, WidgetData>()

    fun updateWidget(widget: WidgetData) {
        widgetStates[widget.id] = widget
    }

    fun getWidget(id: Int): WidgetData? = widgetStates[id]
}
