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

    /** The variant id of a cart line's option string ("variantId|option text"). */
    public static String getVariantId(String optionString) {
        int bar = optionString.indexOf('|');
        return bar < 0 ? optionString : optionString.substring(0, bar);
    }

    /** The image shown while a picture loads: light for light backgrounds, else dark. */
    public static android.graphics.drawable.Drawable getPlaceholderDrawable(android.content.Context context, boolean light) {
        return androidx.core.content.ContextCompat.getDrawable(context,
                light ? store.brandsonsale.R.drawable.placeholder_light : store.brandsonsale.R.drawable.placeholder_dark);
    }

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /** Sizes a list inside a scrolling page to the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(android.widget.ListView listView) {
        android.widget.ListAdapter adapter = listView.getAdapter();
        int height = 0;
        int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(listView.getWidth(), android.view.View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, android.view.View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    // Live broadcast
}
