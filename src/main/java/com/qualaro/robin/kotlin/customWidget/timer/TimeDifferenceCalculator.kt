/*
 * Turns a start and an end epoch-seconds string into a countdown or count-up reading split into
 * display digits. calculateDigits formats the two timestamps and the current time with one
 * "dd/M/yyyy HH:mm:ss" pattern and parses them back, so all three dates are cut to whole seconds.
 * computeDifference then measures the gap in one direction or the other, and buildTimerDigits
 * breaks it into days, hours, minutes and seconds. splitDigits turns each of those numbers into
 * two characters. A parse failure or a thrown exception is logged and gives null.
 */
package com.qualaro.robin.kotlin.customWidget.timer

import android.annotation.SuppressLint
import com.qualaro.robin.kotlin.logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class TimeDifferenceCalculator {

    /**
     * Gives one character per position: "7" becomes ("0","7") and "12" becomes ("1","2"). Only the
     * first two characters of a longer string are used, and empty input returns null.
     */
    private fun splitDigits(input: String): DigitPair? {
        val digits = input.chunked(1)
        try {
            if (digits.isNotEmpty()) {
                var prefix = ""
                var suffix = ""
                for (i in 0..digits.size - 1) {
                    if (digits.size >= 2) {
                        when (i) {
                            0 -> prefix = digits[i]
                            1 -> suffix = digits[i]
                        }
                    } else if (digits.size == 1) {
                        when (i) {
                            0 -> {
                                prefix = "0"
                                suffix = digits[i]
                            }
                        }
                    }
                }
                return DigitPair(prefix, suffix)
            }
        } catch (e: Exception) {
            logger.log(e, false)
            e.printStackTrace()
        }
        return null
    }

    /**
     * Uses strict after(), so a current time equal to the start goes to the else branch with a
     * difference of 0.
     */
    private fun computeDifference(currentDate: Date?, startDate: Date?, endDate: Date?): TimerDigits? {
        return try {
            val difference: Long
            val isReached: Boolean
            val isLiveEnd: Boolean

            // After the start, the gap is the time elapsed since the start. isLiveEnd is true once
            // the end is not after the current time.
            if (currentDate!!.after(startDate)) {
                difference = currentDate.time - startDate!!.time
                isReached = false
                isLiveEnd = !endDate!!.after(currentDate)
            } else {
                // Before the start, the gap is the time left until the start, and isReached is set
                // true.
                difference = startDate!!.time - currentDate.time
                isReached = true
                isLiveEnd = false
            }

            buildTimerDigits(difference, isReached, isLiveEnd)
        } catch (e: Exception) {
            logger.log(e, false)
            e.printStackTrace()
            null
        }
    }

    /**
     * Example: 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, which gives "0","1" for every unit and
     * isDayEnabled true.
     */
    private fun buildTimerDigits(differenceInMillis: Long, isReached: Boolean, isLiveEnd: Boolean): TimerDigits? {
        val msInMinute = 1000 * 60
        val msInHour = msInMinute * 60
        val msInDay = msInHour * 24
        val days = differenceInMillis / msInDay
        var remaining = differenceInMillis % msInDay

        val hours = remaining / msInHour
        remaining %= msInHour
        val minutes = remaining / msInMinute
        // After this step, remaining holds the milliseconds inside the current minute, seconds
        // included, and that value is what goes into totalDifference.
        remaining %= msInMinute
        val seconds = remaining / 1000

        val isDayEnabled = days > 0
        val dayDigits = splitDigits(days.toString())
        val hourDigits = splitDigits(hours.toString())
        val minuteDigits = splitDigits(minutes.toString())
        val secondDigits = splitDigits(seconds.toString())

        // These !! only throw when splitDigits returns null. That never happens here, because
        // toString of a Long is never empty.
        return TimerDigits(
            dayDigits!!.prefix, dayDigits.suffix, hourDigits!!.prefix, hourDigits.suffix,
            minuteDigits!!.prefix, minuteDigits.suffix, secondDigits!!.prefix, secondDigits.suffix,
            remaining, isReached, isLiveEnd, isDayEnabled
        )
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatTimestamp(timestamp: String): String {
        return try {
            val millis = timestamp.toLong() * 1000
            val formatter = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
            formatter.format(Date(millis))
        } catch (e: Exception) {
            logger.log(e, false)
            e.toString()
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun calculateDigits(liveStartTimeStamp: String, liveEndTimeStamp: String): TimerDigits? {
        val start = formatTimestamp(liveStartTimeStamp)
        val end = formatTimestamp(liveEndTimeStamp)
        val formatter = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
        try {
            val startDate = formatter.parse(start)
            val endDate = formatter.parse(end)
            // Round-trips the current time through the same pattern, so it loses milliseconds just
            // as the start and end did.
            val currentDate = formatter.parse(formatter.format(Date()))
            return computeDifference(currentDate, startDate, endDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

}
