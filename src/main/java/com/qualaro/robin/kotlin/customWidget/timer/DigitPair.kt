package com.qualaro.robin.kotlin.customWidget.timer

/** The two display digits of one timer unit, as TimeDifferenceCalculator.splitDigits builds them. */
data class DigitPair(val prefix: String, val suffix: String)
