package com.qualaro.robin.kotlin.strings

import com.qualaro.robin.kotlin.localization.LocalizedStrings

/** The shop's own wording for texts all screens share; null where the settings have none. */
object CommonStrings {
    fun okButtonTitle() = LocalizedStrings.text("ok_button_title")
}
