/*
 * Binds two AnalyticsBucket rows to a RecyclerView through AnalyticsAdapter and checks the name
 * and count each row shows. The row with a label shows it with the bucket's last number, 12. The
 * row with a blank label shows its key with the second number, 7.
 */
package com.qualaro.robin.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.app.model.AnalyticsBucket;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import store.brandsonsale.R;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdapterTest {

    @Test
    public void showsLabelOrKeyWithItsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<AnalyticsBucket> buckets = new ArrayList<>();
        buckets.add(new AnalyticsBucket("red-shoe", 40L, "Red Shoe", 12L));
        buckets.add(new AnalyticsBucket("blue-hat", 7L, "", 0L));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AnalyticsAdapter(buckets, activity));
        activity.setContentView(list);
        // Measuring and laying out the list by hand makes it create and bind both rows at once, so
        // getChildAt finds them without running the looper.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getChildCount());
        assertRow(list, 0, "Red Shoe", "12");
        assertRow(list, 1, "blue-hat", "7");
    }

    private static void assertRow(RecyclerView list, int position, String name, String count) {
        android.view.View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.tvProductName)).getText().toString());
        assertEquals(count, ((TextView) row.findViewById(R.id.tvProductCount)).getText().toString());
    }
}
