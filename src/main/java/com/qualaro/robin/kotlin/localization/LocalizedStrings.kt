package com.qualaro.robin.kotlin.localization

import org.json.JSONObject

/**
 * The shop's own wording for texts of the delivery chooser (LiveStrings and CommonStrings read the
 * same block): null where the shipped settings' "localized_strings" block (set by MyApplication) has
 * no text, so the app's string resource shows.
 */
object LocalizedStrings {
    var overrides: JSONObject = JSONObject()

    fun text(key: String): String? = if (overrides.has(key)) overrides.optString(key) else null

    val shippingText get() = text("shipping_text")
    val localDeliveryText get() = text("local_delivery_text")
    val storePickupText get() = text("store_pickup_text")
    val pincodeHint get() = text("pincode_hint")
    val dateHint get() = text("date_hint")
    val zipcodeErrorMessage get() = text("zipcode_error_message")
    val validZipcodeMessage get() = text("valid_zipcode_message")
    val storePickupMessage get() = text("store_pickup_message")
    val invalidZipcodeMessage get() = text("invalid_zipcode_message")
    val invalidLocalDeliveryWithDatetimeMessage get() = text("invalid_local_delivery_with_datetime_message")
    val invalidStorePickupMessage get() = text("invalid_store_pickup_message")
    val minOrderDeliveryMessage get() = text("min_order_delivery_message")
    val minOrderStorePickupMessage get() = text("min_order_store_pickup_message")
    val minOrderExtraNote get() = text("min_order_extra_note")
}
