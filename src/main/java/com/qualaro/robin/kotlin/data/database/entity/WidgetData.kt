package com.qualaro.robin.kotlin.data.database.entity

/** One live widget; startTime and endTime are epoch seconds as text. isLive is its computed state. */
data class WidgetData(
    val id: Int,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val startTime: String?,
    val endTime: String?,
    val isLive: Boolean
)
