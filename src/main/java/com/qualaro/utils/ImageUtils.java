package com.qualaro.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import core.app.model.DateAvailabilityResult;
import core.app.model.UserSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import store.brandsonsale.R;

/**
 * Small view, image, date and network helpers the screens share.
 */
public class ImageUtils {

    // Product media pager

    /** The plain placeholder shown while an image loads; both kinds of image use the same one. */
    public static Drawable getPlaceholderDrawable(Context context, boolean isProductImage) {
        return ContextCompat.getDrawable(context, placeholder());
    }

    public static int placeholder() {
        return R.drawable.placeholder;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Delivery chooser

    /** Makes only the result's days selectable in the picker. */
    public static void applyAvailableDates(DatePickerDialog datePicker,
                                           DateAvailabilityResult result) {
        datePicker.setSelectableDays(result.availableDates.toArray(new Calendar[0]));
    }

    /** The variant id of a cart line's option string ("variantId|option text"). */
    public static String getVariantId(String optionString) {
        int bar = optionString.indexOf('|');
        return bar < 0 ? optionString : optionString.substring(0, bar);
    }

    /** Sizes a list inside a scrolling page to the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    // Live broadcast

    /** The signed-in user's name, empty for a guest. */
    public static String currentUserName() {
        UserSession user = UserSession.getCurrentUser();
        return user == null ? "" : user.name;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Two digits, for the parts of a running time. */
    public static NumberFormat timeFormat() {
        return new DecimalFormat("00");
    }
}
