package com.qualaro.utils;

/**
 * Small view, image, date and network helpers the screens share.
 */
public class ImageUtils {

    // Product media pager

    // Delivery chooser

    /** Makes only the result's days selectable in the picker. */
    public static void applyAvailableDates(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker,
                                           core.app.model.DateAvailabilityResult result) {
        datePicker.setSelectableDays(result.availableDates.toArray(new java.util.Calendar[0]));
    }

    // Live broadcast
}
