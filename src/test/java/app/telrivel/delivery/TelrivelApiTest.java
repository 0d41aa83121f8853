package app.telrivel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.qualaro.robin.listener.ResultCallback;

import core.app.model.DateAvailabilityResult;

import java.util.Calendar;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chooser rests on, asked of the Telrivel stub server through TelrivelApi. */
@RunWith(RobolectricTestRunner.class)
public class TelrivelApiTest {

    @Before
    public void startServer() throws Exception {
        stubserver.TelrivelServer.start();
    }

    /** Runs the call and waits on the main looper for its answer: the result, or "error: text". */
    private static Object await(Consumer<ResultCallback<Object>> call) throws Exception {
        Object[] answer = new Object[1];
        call.accept(new ResultCallback<Object>() {
            public void onSuccess(Object result) { answer[0] = result; }
            public void onError(String error) { answer[0] = "error: " + error; }
        });
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> ResultCallback<T> cast(ResultCallback<Object> callback) {
        return (ResultCallback<T>) (ResultCallback<?>) callback;
    }

    @Test
    public void zipcodeOrPointFindsTheLocationServingIt() throws Exception {
        TelrivelApi.StoreLocationResult served = (TelrivelApi.StoreLocationResult) await(c ->
                TelrivelApi.checkDeliveryByZipcode(null, "78745", cast(c), new JSONArray()));
        assertEquals("lakeside", served.locationId);
        assertEquals("wednesday", served.daySlots.get(0).getDay());
        assertEquals(2, served.daySlots.get(0).getTimes().size());

        assertEquals("error: Sorry, we do not deliver to 99999 yet.", await(c ->
                TelrivelApi.checkDeliveryByZipcode(null, "99999", cast(c), new JSONArray())));

        TelrivelApi.StoreLocationResult near = (TelrivelApi.StoreLocationResult) await(c ->
                TelrivelApi.checkDeliveryByLocation(null, new LatLng(30.268, -97.742), cast(c), new JSONArray()));
        assertEquals("downtown", near.locationId);
        assertEquals("2027-12-24", TelrivelApi.dateFormat.format(near.specialDate));
        assertEquals("error: Sorry, we do not deliver to this address yet.", await(c ->
                TelrivelApi.checkDeliveryByLocation(null, new LatLng(31.0, -97.0), cast(c), new JSONArray())));
    }

    @Test
    public void pickupStoresAndTheirDatesLeaveOutBlackoutAndClosedDays() throws Exception {
        TelrivelApi.StoreLocationResult stores = (TelrivelApi.StoreLocationResult) await(c ->
                TelrivelApi.loadPickupLocations(cast(c), 0, new JSONArray()));
        assertEquals(2, stores.locations.size());
        assertEquals("120 Congress Avenue", stores.locations.get(0).getAddress1());
        assertEquals("78757", stores.locations.get(1).getZipcode());
        assertTrue(TelrivelApi.isBlackoutDay(stores.locations.get(0), "monday"));

        DateAvailabilityResult dates = (DateAvailabilityResult) await(c -> TelrivelApi.loadPickupDates(cast(c), "downtown"));
        assertEquals(15, dates.availableDates.size()); // 21 days, less three Mondays and three Sundays
        for (Calendar day : dates.availableDates) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            assertFalse(weekday == Calendar.MONDAY || weekday == Calendar.SUNDAY);
        }
        assertEquals("error: No pickup location lakeside.", await(c -> TelrivelApi.loadPickupDates(cast(c), "lakeside")));
    }
}
