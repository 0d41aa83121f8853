/*
 * Holds one timer reading from TimeDifferenceCalculator: two display characters for each unit, the
 * sub-minute remainder in milliseconds, and its status flags.
 */
package com.qualaro.robin.kotlin.customWidget.timer

data class TimerDigits(
    val DayPrefix: String,
    val DaySuffix: String,
    val HourPrefix: String,
    val HourSuffix: String,
    val MinutePrefix: String,
    val MinuteSuffix: String,
    val SecondPrefix: String,
    val SecondSuffix: String,
    val totalDifference: Long,
    val isReached: Boolean,
    val isLiveEnd: Boolean,
    var isDayEnabled: Boolean
)
