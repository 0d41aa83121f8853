package com.qualaro.robin.kotlin.strings

import com.qualaro.robin.kotlin.localization.LocalizedStrings

/** The shop's own wording for texts of the live video screens; null where the settings have none. */
object LiveStrings {
    fun priceLabel() = LocalizedStrings.text("live_price_label")
    fun priceRangeLabel() = LocalizedStrings.text("live_price_range_label")
    fun exitAlertMessage() = LocalizedStrings.text("live_exit_alert_message")
}
