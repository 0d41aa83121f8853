/*
 * Drives the cart screen's delivery chooser under Robolectric, with each test working in the same
 * order. It first edits the delivery_options JSON held in AppState, then opens a fresh
 * CartActivity, taps views and checks visibility, colors, alert texts and the delivery info built
 * by the screen's controller. Answers that arrive off the main thread are awaited with waitFor,
 * which alternates real sleeps with idling the main looper. The view helpers search whichever
 * activity `on` points to, so the last test can aim them at a fragment's host instead of the cart
 * screen. Config edits are always made before open(), so the new screen is built with them.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.qualaro.robin.data.CartHelper;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import core.app.model.AppState;
import core.app.model.UserSession;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import store.brandsonsale.R;

/** The delivery chooser from the cart screen (and from CartFragmentNew), with two items in the cart ($33.00). */
@RunWith(RobolectricTestRunner.class)
public class CartActivityDeliveryTest {
    /**
     * Kept so tests can call pause().resume() on the same screen, which makes it show changes made
     * elsewhere, such as a new cart row or a store chosen on the store page.
     */
    private ActivityController<CartActivity> screen;
    private CartActivity cart;
    /**
     * The activity the view helpers search: open() sets it to the cart screen, and the fragment
     * test sets it to the fragment's host.
     */
    private Activity on;

    /**
     * Clears the static store choice and the current user so every test starts with nothing
     * selected and nobody signed in. It then adds two rows worth 2 x 12.50 + 1 x 8.00 = $33.00,
     * the total the minimum-order test measures against.
     */
    @Before
    public void setUp() throws Exception {
        stubserver.TelrivelServer.start();
        StoreListActivity.storeData = null;
        StoreListActivity.selectedStorePosition = -1;
        UserSession.setCurrentUser(null);
        // Options are written as an id and a label joined by a pipe, and prices go in as text, the
        // same column layout as the INSERT below.
        addToCart("p1", "SKU-1", 2, "v11|Size M", "12.50");
        addToCart("p2", "SKU-2", 1, "v21|Blue", "8.00");
    }

    /**
     * Writes the row straight into the cart table through the app's database helper, bypassing the
     * UI; try-with-resources closes the helper after the insert. A screen that is already open
     * sees the row only after it reloads, which is why the minimum-order test pauses and resumes.
     */
    static void addToCart(String productId, String sku, int quantity, String options, String price) {
        try (CartHelper helper = new CartHelper(RuntimeEnvironment.getApplication())) {
            helper.getWritableDatabase().execSQL(
                    "INSERT INTO cart (product_id, sku, title, quantity, option_string, selling_price) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{productId, sku, "Item " + sku, quantity, options, price});
        }
    }

    /**
     * Returns the nested object held inside AppState.addonConfigJson, not a copy, so put() on the
     * result changes the config that the next opened screen uses; the tests pass options, flags or
     * config as part.
     */
    static JSONObject deliveryOptions(String part) throws Exception {
        return AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject(part);
    }

    /**
     * setup() takes the activity through create, start and resume to visible; the short idle then
     * lets anything it posted run before the first assertion.
     */
    private void open() {
        screen = Robolectric.buildActivity(CartActivity.class).setup();
        cart = screen.get();
        on = cart;
        idle();
    }

    /**
     * Advances the main looper's simulated clock by 100 ms and runs every task due by then; no
     * real time passes.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Polls the loopback answers in, idling the main looper. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of a 50 ms real sleep, about five seconds in all, so background threads
        // can answer; each sleep is followed by an idle so results they post reach the main
        // thread. The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Generic so the caller's variable type chooses the cast; a wrong type fails with a
     * ClassCastException where the result is assigned.
     */
    private <T extends View> T view(int id) {
        return on.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Works only on views whose background is a ColorDrawable, as the chooser's tabs are here.
     */
    private int background(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    /**
     * Null when no AlertDialog has been recorded; otherwise the message of the most recent one,
     * whether or not it is still showing.
     */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the pickup tab and waits for the store list. */
    private ListView pickupStores() throws Exception {
        // The list's adapter is set only once the stores have arrived, so a non-null adapter marks
        // the load as finished.
        view(R.id.telrivel_store_pickup_layout).performClick();
        ListView stores = view(R.id.store_lists);
        waitFor(() -> stores.getAdapter() != null);
        return stores;
    }

    /** Opens the date field's picker (after its one-second tap guard). */
    private DatePickerDialog datePicker() {
        // Moving the clock two seconds first keeps the tap from landing inside the guard window
        // left by an earlier tap, where it would be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view(R.id.date_editText).performClick();
        idle();
        // Null if the tap opened no picker, and the caller's next call on it then throws.
        return (DatePickerDialog) ((AppCompatActivity) on).getSupportFragmentManager().findFragmentByTag("");
    }

    /** Picks the next day (from tomorrow) of the weekday, and taps OK. */
    private Calendar pickDate(int weekday) {
        // Starts from today and always moves at least one day. For example, asking for Tuesday
        // when today is a Tuesday gives the Tuesday a week later, never today.
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DATE, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != weekday);
        return pickDate(day);
    }

    private Calendar pickDate(Calendar day) {
        DatePickerDialog picker = datePicker();
        // Selects the day the way a tap on the calendar would, with Calendar's zero-based month;
        // the OK button then confirms it.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        return day;
    }

    /** Waits for the picker's selectable days and returns their weekdays. */
    private Set<Integer> selectableWeekdays() throws Exception {
        DatePickerDialog picker = datePicker();
        // The selectable days depend on a lookup, so they are awaited rather than read at once.
        waitFor(() -> picker.getSelectableDays() != null && picker.getSelectableDays().length > 0);
        // A TreeSet keeps weekdays unique and sorted, so it equals the expected set however many
        // weeks of dates the picker offers.
        Set<Integer> weekdays = new TreeSet<>();
        for (Calendar day : picker.getSelectableDays()) weekdays.add(day.get(Calendar.DAY_OF_WEEK));
        return weekdays;
    }

    /**
     * Shipping is turned off and default 1 picks local delivery. That tab gets the configured
     * color while pickup stays white, and the zipcode field shows for it. The second open checks
     * that turning the feature off hides the whole chooser.
     */
    @Test
    public void showsTheConfiguredTypesWithTheDefaultHighlighted() throws Exception {
        deliveryOptions("options").put("shipping_enabled", false).put("default", 1).put("bg_color", "#1E3A8A");
        open();
        assertFalse(shown(R.id.telrivel_shipping_layout));
        assertTrue(shown(R.id.telrivel_store_pickup_layout));
        assertEquals("Local Delivery", text(R.id.telrivel_local_delivery_text));
        assertEquals(Color.parseColor("#1E3A8A"), background(R.id.telrivel_local_delivery_layout));
        assertEquals(Color.WHITE, background(R.id.telrivel_store_pickup_layout));
        assertTrue(shown(R.id.telrivel_zipcode_layout));

        AppState.telrivelDeliveryOptionsEnabled = false;
        open();
        assertFalse(shown(R.id.telrivelContainer));
    }

    /**
     * The pickup stores are loaded first, so switching to shipping is seen hiding a list that was
     * showing. Checkout then raises no alert and records delivery type 0.
     */
    @Test
    public void shippingAsksNothingElse() throws Exception {
        open();
        pickupStores();
        view(R.id.telrivel_shipping_layout).performClick();
        assertFalse(shown(R.id.store_lists));
        assertFalse(shown(R.id.telrivel_zipcode_layout));
        assertFalse(shown(R.id.telrivel_date_time_linearlayout));
        view(R.id.checkout_button).performClick();
        assertNull(alertMessage());
        assertEquals(0, cart.deliveryType);
    }

    /**
     * Three zipcode cases in turn. An empty search raises no alert and shows no dates, and an
     * unknown code alerts with the code in the message. A known code, sent from the keyboard,
     * selects a location whose dates fall Tuesday to Saturday.
     */
    @Test
    public void localDeliveryByZipcode() throws Exception {
        open();
        view(R.id.telrivel_local_delivery_layout).performClick();
        EditText zipcode = view(R.id.telrivel_zipcode_editText);
        view(R.id.zipsearch).performClick();
        idle();
        assertNull(alertMessage());
        assertFalse(shown(R.id.telrivel_date_time_linearlayout));

        zipcode.setText("99999");
        view(R.id.zipsearch).performClick();
        // The alert appears only after the lookup answers, so it is awaited.
        waitFor(() -> alertMessage() != null);
        assertEquals("Sorry, we do not deliver to 99999 yet.", alertMessage());

        zipcode.setText("78701");
        // The keyboard's search action runs the same lookup as the search button.
        zipcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals("downtown", cart.deliveryOptionsController.storeData.locationId);
        assertEquals(new TreeSet<>(Arrays.asList(Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY)), selectableWeekdays());
    }

    /**
     * With the zipcode field hidden, tapping the tab starts the lookup by itself and selects the
     * same location that 78701 gives.
     */
    @Test
    public void hiddenZipcodeLooksUpAtOnce() throws Exception {
        deliveryOptions("options").put("hidezipcode_local_delivery", true);
        open();
        view(R.id.telrivel_local_delivery_layout).performClick();
        assertFalse(shown(R.id.telrivel_zipcode_layout));
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals("downtown", cart.deliveryOptionsController.storeData.locationId);
    }

    /**
     * With the flag on, a place-search box replaces the zipcode field, and a place found by text
     * selects its location.
     */
    @Test
    public void addressAutoSearchLooksUpThePickedPlace() throws Exception {
        deliveryOptions("flags").put("autoSearchDeliveryEnabled", true);
        open();
        view(R.id.telrivel_local_delivery_layout).performClick();
        assertTrue(shown(R.id.autoSearchView));
        assertFalse(shown(R.id.telrivel_zipcode_layout));
        EditText search = view(R.id.places_autocomplete_search_input);
        search.setText("zilker park");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals("lakeside", cart.deliveryOptionsController.storeData.locationId);

        // Edits to the config add up within a test, so autoSearch is still on here while
        // min_order_delivery_enabled is turned off, and the search box must still show.
        deliveryOptions("flags").put("min_order_delivery_enabled", false);
        open();
        view(R.id.telrivel_local_delivery_layout).performClick();
        assertTrue(shown(R.id.autoSearchView));
    }

    /**
     * With two stores loaded, the first is the selected address before any tap; tapping the second
     * loads its own dates, Tuesday, Thursday and Saturday.
     */
    @Test
    public void pickupListsStoresAndATappedStoreLoadsItsDates() throws Exception {
        // Pickup as the default type loads the stores as the screen opens.
        deliveryOptions("options").put("default", 2);
        open();
        ListView stores = view(R.id.store_lists);
        waitFor(() -> stores.getAdapter() != null);
        assertEquals(2, stores.getAdapter().getCount());
        assertEquals("Telrivel Downtown", cart.deliveryOptionsController.buildSelectedAddress().company);
        // A null view is allowed here; position and id 1 choose the second store.
        stores.performItemClick(null, 1, 1);
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals(new TreeSet<>(Arrays.asList(Calendar.TUESDAY, Calendar.THURSDAY, Calendar.SATURDAY)), selectableWeekdays());
    }

    @Test
    public void pickupOnTheSeparateStorePage() throws Exception {
        // With the separate page on, the pickup tab starts StoreListActivity instead of showing a
        // list. Choosing a store there finishes that page, and the cart shows the choice only
        // after it is paused and resumed. No result is passed back.
        deliveryOptions("options").put("storepickup_separate_page_enabled", true);
        open();
        view(R.id.telrivel_store_pickup_layout).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(StoreListActivity.class.getName(), next.getComponent().getClassName());
        // Built from the very intent the cart started, so the page gets the same extras.
        StoreListActivity page = Robolectric.buildActivity(StoreListActivity.class, next).setup().get();
        ListView list = page.findViewById(R.id.pickup_store_list);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 1, 1);
        assertTrue(page.isFinishing());

        screen.pause().resume();
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals("Telrivel Northside - 8800 Burnet Road", text(R.id.store_address1));
        assertEquals("Austin, TX", text(R.id.store_city));
        // At this store a Tuesday offers a single time, which is stored without touching the
        // spinner.
        Calendar tuesday = pickDate(Calendar.TUESDAY);
        assertEquals("12:00 - 18:00", cart.deliveryOptionsController.selectedDeliveryInfo.getString("Pickup-Time"));
        // A second pause and resume checks that the picked date and time outlast the screen
        // reloading the store.
        screen.pause().resume();
        JSONObject info = cart.deliveryOptionsController.selectedDeliveryInfo;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tuesday.getTime()), info.getString("Pickup-Date"));
        assertEquals("12:00 - 18:00", info.getString("Pickup-Time"));
        // The change link sends the user back to the store page.
        view(R.id.change_text).performClick();
        assertEquals(StoreListActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedDateAndTimeAreSavedAndABlackoutDayAlerts() throws Exception {
        open();
        pickupStores().performItemClick(null, 0, 0);
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        pickDate(Calendar.MONDAY);
        assertEquals("The store is closed for pickup on this day. Please choose another date.", alertMessage());

        Calendar tuesday = pickDate(Calendar.TUESDAY);
        assertTrue(shown(R.id.time_layout));
        AppCompatSpinner times = view(R.id.time_spinner);
        assertEquals(2, times.getCount());
        times.setSelection(1);
        idle();
        JSONObject info = cart.deliveryOptionsController.selectedDeliveryInfo;
        assertEquals("Store Pickup", info.getString("Checkout-Method"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tuesday.getTime()), info.getString("Pickup-Date"));
        assertEquals("14:00 - 16:00", info.getString("Pickup-Time"));
        assertEquals("downtown", info.getString("Pickup-Location-Id"));
        assertEquals("Suite 4", info.getString("Pickup-Location-Address-Line-2"));

        // Downtown's special date (a Friday) offers its own time instead of Friday's three.
        view(R.id.telrivel_local_delivery_layout).performClick();
        ((EditText) view(R.id.telrivel_zipcode_editText)).setText("78701");
        view(R.id.zipsearch).performClick();
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        // A fixed date rather than a weekday search, because the special time belongs to that one
        // day; times is the same spinner view read above.
        pickDate(new GregorianCalendar(2027, Calendar.DECEMBER, 24));
        assertEquals(1, times.getCount());
        assertEquals("09:00 - 12:00", times.getSelectedItem().toString());
    }

    /**
     * The configured 50 is read as dollars against the $33.00 cart, so the card shows. After a
     * $20.00 row the total is $53.00, which is over 50, and the card hides.
     */
    @Test
    public void minimumOrderCardFollowsTheCartTotal() throws Exception {
        deliveryOptions("config").put("min_order_store_pick_up_value", 50);
        open();
        view(R.id.telrivel_store_pickup_layout).performClick();
        assertTrue(shown(R.id.telrivel_local_storepickup_minimum_value_view));
        assertEquals("Store pickup needs an order of at least $50.00.", text(R.id.tv_telrivel_local_storepickup_minimum_values_text));
        assertEquals("Add more items to your cart, or choose shipping.", text(R.id.tv_telrivel_ExtraNote));

        addToCart("p3", "SKU-3", 1, "v31|Large", "20.00");
        // The new row was written outside the screen, so a pause and resume makes it reload the
        // cart and its total.
        screen.pause().resume();
        assertEquals("$53.00", text(R.id.cart_total_text));
        assertFalse(shown(R.id.telrivel_local_storepickup_minimum_value_view));
    }

    /**
     * With the store date picker off, choosing a store is enough to check out. Local delivery with
     * no zipcode alerts and leaves checkoutDeliveryInfo null. The checkout address takes the
     * store's company and the signed-in user's phone.
     */
    @Test
    public void checkoutAlertsWhenIncompleteAndTakesTheStoreAddress() throws Exception {
        deliveryOptions("options").put("datetime_store_picker", false);
        UserSession user = new UserSession();
        user.defaultAddress.setPhone("+1 512 555 0100");
        UserSession.setCurrentUser(user);
        open();
        view(R.id.telrivel_local_delivery_layout).performClick();
        view(R.id.checkout_button).performClick();
        assertEquals("Please enter your zipcode and choose a delivery date and time.", alertMessage());
        assertNull(cart.checkoutDeliveryInfo);

        pickupStores().performItemClick(null, 1, 1);
        view(R.id.checkout_button).performClick();
        assertEquals("northside", cart.checkoutDeliveryInfo.getString("Pickup-Location-Id"));
        assertEquals("Telrivel Northside", cart.checkoutAddress.company);
        assertEquals("+1 512 555 0100", cart.checkoutAddress.phone);
    }

    @Test
    public void fragmentHostedChooserLooksUpAZipcode() throws Exception {
        // cartTotal is a static on CartActivity, so it is reset here, where no CartActivity is
        // built.
        CartActivity.cartTotal = 0;
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CartFragmentNew fragment = new CartFragmentNew();
        // commitNow attaches the fragment and builds its views before the taps below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's views sit under the host's content view, so the helpers now search the
        // host.
        on = host;
        view(R.id.telrivel_local_delivery_layout).performClick();
        assertTrue(shown(R.id.telrivel_zipcode_layout));
        ((EditText) view(R.id.telrivel_zipcode_editText)).setText("78704");
        view(R.id.zipsearch).performClick();
        waitFor(() -> shown(R.id.telrivel_date_time_linearlayout));
        assertEquals("lakeside", fragment.deliveryOptionsController.storeData.locationId);
    }
}
