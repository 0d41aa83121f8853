package com.qualaro.robin.kotlin

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.qualaro.robin.kotlin.localization.LocalizedStrings
import com.qualaro.utils.AppUtils
import core.app.model.AppConfig
import core.app.model.AppState
import org.json.JSONObject

/** The exception logging every part uses, under the names the files call it by. */
fun logException(e: Throwable, report: Boolean) {
    Log.e("BrandsOnSale", if (report) "reported" else "caught", e)
}

object ExceptionLogger {
    fun log(e: Throwable, report: Boolean) = logException(e, report)
    fun logError(e: Throwable, report: Boolean) = logException(e, report)
}

val logger = ExceptionLogger
val errorLogger = ExceptionLogger

/** Gives the live-video screens the realtime database of the Firebase app MyApplication sets up. */
class DatabaseHolder(private val appName: String) {
    val database: FirebaseDatabase
        get() = FirebaseDatabase.getInstance(FirebaseApp.getInstance(appName))
}

@JvmField
val databaseHolder = DatabaseHolder("secondary")

/**
 * The app's start: reads the shipped settings file (assets/settings.json) into AppConfig and
 * AppState, and sets up the "secondary" Firebase app the live-video screens use.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppUtils.applicationContext = this
        val settings = JSONObject(assets.open("settings.json").bufferedReader().use { it.readText() })
        AppConfig.APP_ID = settings.getString("app_id")
        AppConfig.BASE_API_URL = settings.getString("base_api_url")
        AppConfig.TELRIVEL_API_URL = settings.getString("telrivel_api_url")
        AppConfig.ACCENT_COLOR = settings.getString("accent_color")
        AppConfig.PRIMARY_TEXT_COLOR = settings.getString("primary_text_color")
        AppConfig.PRODUCT_IMG_ASPECT_FILL = settings.getBoolean("product_img_aspect_fill")
        AppConfig.PRODUCT_VIDEO_ASPECT_FILL = settings.getBoolean("product_video_aspect_fill")
        AppConfig.ADD_ON_CONFIG = settings.getJSONObject("addon_config")
        AppState.addonConfigJson = AppConfig.ADD_ON_CONFIG
        AppState.telrivelDeliveryOptionsEnabled = settings.getBoolean("telrivel_delivery_options_enabled")
        AppState.instorePickupLocalDeliveryEnabled = settings.getBoolean("instore_pickup_local_delivery_enabled")
        AppState.productVideoEnabled = settings.getBoolean("product_video_enabled")
        AppState.currencyDecimalPlaces = settings.getInt("currency_decimal_places")
        AppState.setPriceFormat(settings.getString("price_format"))
        FirebaseApp.initializeApp(this, "secondary")
        LocalizedStrings.overrides = settings.optJSONObject("localized_strings") ?: JSONObject()
    }
}
