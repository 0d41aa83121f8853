/*
 * Drives the cart's delivery-choice panel, with three options by index: 0 shipping, 1 local
 * delivery and 2 store pickup. Either constructor reads the add-on config, styles the option
 * tiles, selects the configured default type, and builds a date picker whose listener matches the
 * picked weekday against the loaded day slots. A type change checks availability through
 * TelrivelApi by zipcode, by map place or by store list, and stores the reply in storeData. The
 * reply then feeds the date picker's allowed dates and the time spinner. The chosen date, time and
 * store are gathered into selectedDeliveryInfo, and validateCheckout reads it before checkout.
 */
package app.telrivel.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.data.CartHelper;
import com.qualaro.robin.data.CartUtils;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.robin.listener.ResultCallback;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.localization.LocalizedStrings;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.ImageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.AlertHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import core.app.model.Address;
import core.app.model.CartItem;
import core.app.model.DateAvailabilityResult;
import core.app.model.AppConfig;
import core.app.model.UserSession;
import core.app.model.AppState;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * Holds the selection state for one cart screen and looks its views up through the activity, so
 * the panel's layout must be in that activity's window. Every asynchronous callback writes back
 * into the same fields.
 */
public class DeliveryOptionsController {

    /**
     * Reply of the latest availability lookup, replaced by the zipcode, map-place, store-list and
     * chosen-store paths. The date listener reads daySlots, specialDateSlot, specialDate and
     * locations from it. showDateTimeSection merges a store's schedule into it rather than
     * replacing it, so locations and selectedStoreIndex stay in step.
     */
    public TelrivelApi.StoreLocationResult storeData;
    /**
     * Replaced by showDateTimeSection whenever a store is chosen, so date limits applied for one
     * store do not carry over to the next. The date field's click handlers read this field at tap
     * time and therefore always open the current instance.
     */
    DatePickerDialog datePicker;
    DatePickerDialog.OnDateSetListener dateSetListener;
    Calendar calendar;
    /**
     * Null until the first selectDeliveryType call. refreshVisibility skips all of its per-type
     * work while it is null; selectedTypeIndex, by contrast, starts at 0.
     */
    Integer selectedType;
    ListView storeListView;
    /**
     * The six image URLs come in on/off pairs from the config's images object; loadOptionImages
     * loads the on image for the selected tile and the off image for the other two.
     */
    private String shippingOffImageUrl = "";
    private String shippingOnImageUrl = "";
    private String storePickupOffImageUrl = "";
    private String storePickupOnImageUrl = "";
    private String localDeliveryOffImageUrl = "";
    private String localDeliveryOnImageUrl = "";
    /**
     * Whether store pickup asks for a date: when false, choosing a store saves the address at once
     * and hides the date row.
     */
    private Boolean datetimeStorePicker = true;
    /**
     * Whether local delivery asks for a date. It also decides whether validateCheckout demands a
     * selection or only a successful lookup.
     */
    private Boolean datetimeLocalDelivery = true;
    /**
     * The two hideTimeslot flags make the date listener skip the time spinner and save the date
     * alone, for local delivery and store pickup respectively.
     */
    private Boolean hideTimeslotLocalDelivery = false;
    /**
     * When set, and map search is off, local delivery hides the zipcode field and checks delivery
     * at once with an empty zipcode.
     */
    private Boolean hideZipcodeLocalDelivery = false;
    private Boolean hideTimeslotStorePickup = false;
    /**
     * Edge length in pixels for the option images. A configured image_size also resizes the
     * ImageViews; otherwise it falls back to 40dp, which is used only for the Glide request size.
     */
    private int imageSize = 0;
    LinearLayout zipcodeLayout, dateTimeLayout;
    JSONArray cartItemsJson;
    /**
     * True only after a zipcode or map-place lookup succeeds. Each type change clears it, and
     * validateCheckout relies on it for local delivery without a date.
     */
    private Boolean storeLoaded = false;
    private boolean darkMode = false;
    JSONObject deliveryOptionsJson;
    /**
     * When true, store pickup opens StoreListActivity instead of loading the list inline, and
     * onPickupStoreChosen is the only path that accepts a store.
     */
    private boolean storePickupSeparatePage = false;
    /**
     * SimpleDateFormat pattern for the stored Delivery-Date or Pickup-Date values, which may
     * differ from the fixed pattern shown in the date field. The config key output_date_format
     * replaces it.
     */
    private String outputDateFormat = "MMM dd, yyyy";
    private String accentColor = "";
    private AlertDialog progressDialog;
    /**
     * Switches the zipcode field to plain text input so that postal codes containing letters can
     * be typed.
     */
    private boolean textPincodeEnabled = false;
    CardView autoSearchCard;
    /**
     * The minimum cart totals are compared with the static CartActivity.cartTotal, and only while
     * the matching minOrder flag is on.
     */
    private float minStorePickupValue;
    private float minDeliveryValue;
    /**
     * Passed to Places.initialize the first time map search is set up in the process.
     */
    private String mapApiKey = "";
    private String autoSearchCountryCode = "";
    private String placeholderColor = "";
    private Boolean autoSearchDeliveryEnabled = false;
    CardView minimumValueCard;
    FontTextView minimumValueText, extraNoteText;
    private Activity activity = null;
    private Context context = null;
    private StoreListAdapter storeAdapter;
    /**
     * Index into storeData.locations; -1 means no store chosen. Inline loading sets it to 0, a
     * list tap or onPickupStoreChosen sets it to the chosen row. The blackout check,
     * saveStoreSelectionToJson, getSelectedStore and buildSelectedAddress all read it.
     */
    private int selectedStoreIndex = -1;
    private boolean minOrderStorePickupEnabled = false;
    private boolean minOrderDeliveryEnabled = false;
    /**
     * Re-read from LocalizedStrings by readDeliveryFlags on every type change, which restores the
     * amount placeholder after an earlier substitution overwrote it.
     */
    private String minStorePickupMessage = "", minDeliveryMessage = "", extraNote = "";
    /**
     * Marker inside the minimum-order messages. For example, a message "Add {{amount}} more" with
     * a minimum of 25 becomes "Add " followed by PriceFormatter.format(25f) and " more".
     */
    String amountPlaceholder = "{{amount}}";
    /**
     * Current type index, set first thing in selectDeliveryType and seeded from the config's
     * default key. It picks the message, the JSON keys and the validation rules.
     */
    public int selectedTypeIndex = 0;
    /**
     * Checkout payload under keys such as Checkout-Method, Delivery-Date, Pickup-Time and
     * Pickup-Location-Id. Null means nothing is chosen. resetDateTimeFields sets it to null,
     * saveDateSelection replaces it, and the time spinner and saveStoreSelectionToJson add to it.
     */
    public JSONObject selectedDeliveryInfo = null;
    Date selectedDate = null;
    String selectedTime = "";
    /**
     * elapsedRealtime of the last accepted date-field tap, used by showDatePickerDebounced.
     */
    private long lastClickTime = 0;
    /**
     * Chooses which fragment manager initAutocompleteSearch searches for the Places fragment: the
     * cart fragment's child manager when true, the activity's otherwise.
     */
    private boolean fromFragment = false;
    private View rootView;
    private CartFragmentNew cartFragment;
    private OnDeliveryTypeChangedListener deliveryTypeListener;
    CartHelper cartHelper;

    /**
     * Activity-hosted setup. fromFragment is still false at its default during
     * initDeliveryOptions, so the map search set up there looks in the activity's fragment
     * manager, which this constructor's AppCompatActivity parameter provides.
     */
    public DeliveryOptionsController(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        cartHelper = new CartHelper(context);
        initDeliveryOptions();
        fromFragment = false;
    }

    private void onLocalDeliveryClicked(View v) {
        selectDeliveryType(1);
    }

    private void onStorePickupClicked(View v) {
        selectDeliveryType(2);
    }

    /**
     * Date-field handler for the activity path. The context is cast to FragmentActivity to reach
     * its fragment manager, and any failure, a failed cast included, is only printed.
     */
    private void showDatePickerDebounced(View v) {
        try {
            // Ignore taps that come within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1_000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            datePicker.show(((FragmentActivity) context).getSupportFragmentManager(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShippingClicked(View v) {
        selectDeliveryType(0);
    }

    private void onLocalDeliveryLayoutClicked(View v) {
        selectDeliveryType(1);
    }

    private void onStorePickupLayoutClicked(View v) {
        selectDeliveryType(2);
    }

    /**
     * Date-field handler for the fragment path. It opens the picker with a fixed tag and without
     * the one-second guard used by the activity path.
     */
    private void showDatePickerDialog(View v) {
        try {
            datePicker.show(((FragmentActivity) context).getSupportFragmentManager(), "Datepickerdialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the store list from the "change" link. CLEAR_TOP ensures that an existing
     * StoreListActivity in the task is reused rather than stacked.
     */
    private void openStoreListPage(View v) {
        Intent intent = new Intent(context, StoreListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs when the zipcode keyboard action fires. It clears the old date state, skips an empty
     * field, and uses the shared searching flag so that only one request is in flight at a time.
     * The method returns false on every path, so the keyboard's default action still runs.
     */
    private boolean onZipcodeEditorAction(FontEditText zipcodeEditText, AtomicReference<Boolean> searching, LinearLayout dateTimeLayout, FrameLayout secondDivider, TextView view, final int i, KeyEvent keyEvent) {
        resetDateTimeFields();
        if (zipcodeEditText.getText().length() == 0) {
            return false;
        }
        if (!searching.get()) {
            // The progress dialog stays up across both requests and is closed only by the error
            // callback, by either date-availability callback, or by an exception in the success
            // handler.
            showProgressDialog();
            searching.set(true);
            // Builds a fresh cart snapshot for the request, one object per cart line. For example,
            // a line with quantity 2 becomes an object with variant_id, product_id, sku and
            // quantity 2.
            cartItemsJson = new JSONArray();
            try {
                for (CartItem item : CartUtils.getCartItems(cartHelper, "")) {
                    JSONObject cartItemJson = new JSONObject();
                    cartItemJson.put("variant_id", ImageUtils.getVariantId(item.optionString));
                    cartItemJson.put("product_id", item.productID);
                    cartItemJson.put("sku", item.sku);
                    cartItemJson.put("quantity", item.quantity);
                    cartItemsJson.put(cartItemJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the typed zipcode with the cart snapshot. On success, storeData and
            // storeLoaded are set; on error, storeLoaded is cleared so that validateCheckout
            // rejects local delivery without a date.
            TelrivelApi.checkDeliveryByZipcode(context, zipcodeEditText.getText().toString(), new ResultCallback<TelrivelApi.StoreLocationResult>() {
                @Override
                public void onError(String errorType) {
                    try {
                        dismissProgressDialog();
                        zipcodeEditText.clearFocus();

                        storeLoaded = false;

                        AlertHelper helper = new AlertHelper();

                        // Picks the alert text: a localized zipcode error always wins. Otherwise
                        // the error type itself is shown, with "generic" replaced by the long
                        // generic message resource.
                        String message = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getZipcodeErrorMessage());
                        if (message.length() == 0) {
                            message = errorType;
                            if (message.equals("generic")) {
                                message = context.getString(R.string.generic_long_error_message);
                            }
                        }
                        helper.showAlert(activity, "", message);
                        // Releasing the flag here lets the user retry after a failure; without it,
                        // later keyboard actions would be ignored.
                        searching.set(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(TelrivelApi.StoreLocationResult result) {
                    try {
                        // The date row appears only when local delivery asks for a date; otherwise
                        // the successful lookup alone satisfies validation.
                        if (datetimeLocalDelivery) {
                            dateTimeLayout.setVisibility(View.VISIBLE);
                        } else {
                            dateTimeLayout.setVisibility(View.GONE);
                        }
                        storeLoaded = true;
                        // The confirmation alert is shown only when a localized valid-zipcode text
                        // exists.
                        if (StringUtils.orEmpty(LocalizedStrings.INSTANCE.getValidZipcodeMessage()).length() > 0) {
                            AlertHelper helper = new AlertHelper();
                            helper.showAlert(activity, "", StringUtils.orDefault(LocalizedStrings.INSTANCE.getValidZipcodeMessage(), context.getString(R.string.telrivel_valid_zipcode_message)));
                        }

                        secondDivider.setVisibility(View.VISIBLE);

                        // Replacing storeData gives the date listener the day slots for this area.
                        storeData = result;
                        zipcodeEditText.clearFocus();
                        searching.set(false);

                        // Asks for the allowed dates of the location returned by the lookup and
                        // applies them to the current picker; either outcome closes the progress
                        // dialog.
                        TelrivelApi.loadDeliveryDates(new ResultCallback<DateAvailabilityResult>() {
                            @Override
                            public void onError(String error) {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onSuccess(DateAvailabilityResult availableDates) {
                                ImageUtils.applyAvailableDates(datePicker, availableDates);
                                dismissProgressDialog();
                            }
                        }, result.locationId);
                    } catch (Exception e) {
                        dismissProgressDialog();
                        e.printStackTrace();
                    }
                }
            }, cartItemsJson);
        }
        return false;
    }

    /**
     * Handles a tap on an inline store row: it records the index, moves the adapter's highlight,
     * then loads that store's schedule. The tapped position indexes storeData.locations, which is
     * the list given to the adapter.
     */
    private void onStoreItemSelected(FrameLayout secondDivider, AdapterView<?> adapterView, View view, int i, long l) {
        try {
            if (storeAdapter != null && i != -1) {
                secondDivider.setVisibility(View.VISIBLE);
                selectedStoreIndex = i;
                storeAdapter.setSelectedPosition(i);
                storeAdapter.notifyDataSetChanged();

                TelrivelApi.PickupStore selectedStore = storeData.locations.get(i);
                showDateTimeSection(selectedStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveStoreSelectionToJson() {
        try {
            if (selectedTypeIndex == 2) {
                if (selectedStoreIndex == -1)
                    return;
                if (selectedDeliveryInfo == null) {
                    selectedDeliveryInfo = new JSONObject();
                }
                TelrivelApi.PickupStore selectedPickupStore = storeData.locations.get(selectedStoreIndex);
                selectedDeliveryInfo.put("Pickup-Location-Company", selectedPickupStore.company);
                selectedDeliveryInfo.put("Pickup-Location-Address-Line-1", selectedPickupStore.address1);

                if (selectedPickupStore.address2.length() > 0) {
                    selectedDeliveryInfo.put("Pickup-Location-Address-Line-2", selectedPickupStore.address2);
                }
                // The location id comes from a getter while the other fields are read directly
                // from the store object.
                selectedDeliveryInfo.put("Pickup-Location-Id", selectedPickupStore.getLocationId());
                selectedDeliveryInfo.put("Pickup-Location-City", selectedPickupStore.city);
                selectedDeliveryInfo.put("Pickup-Location-Postal-Code", selectedPickupStore.postalCode);
                selectedDeliveryInfo.put("Pickup-Location-Country", selectedPickupStore.country);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new payload for a picked date. Any time or store keys from an earlier pick are
     * dropped, then the store address is added again for pickup. For example, with format "MMM dd,
     * yyyy", the fifth day of a month is stored with "05" as its day part under Pickup-Date or
     * Delivery-Date.
     */
    private void saveDateSelection(Date mDate, TelrivelApi.PickupDaySlot pickupDaySlot) {
        try {
            selectedDate = mDate;
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputDateFormat);
            selectedDeliveryInfo = new JSONObject();
            selectedDeliveryInfo.put("Checkout-Method", TelrivelApi.getCheckoutMethod(selectedTypeIndex));
            // Local delivery and shipping carry the slot's location id; pickup is identified by
            // the store keys added afterwards.
            if (selectedTypeIndex != 2) {
                selectedDeliveryInfo.put("Delivery-Location-Id", pickupDaySlot.getLocationId());
            }
            if (selectedTypeIndex == 2) {
                selectedDeliveryInfo.put("Pickup-Date", outputFormat.format(mDate));
            } else {
                selectedDeliveryInfo.put("Delivery-Date", outputFormat.format(mDate));
            }

            saveStoreSelectionToJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the on image for the selected type and the off images for the others. A type outside 0
     * to 2, or an empty URL, leaves that ImageView's current drawable untouched. Each load is a
     * square of imageSize pixels, fitted inside, with the placeholder while loading and all
     * variants kept in the disk cache.
     */
    private void loadOptionImages(int selectedTypeId) {
        try {
            ImageView shippingImage = activity.findViewById(R.id.telrivel_shipping_image);
            ImageView localDeliveryImage = activity.findViewById(R.id.telrivel_local_delivery_image);
            ImageView storePickupImage = activity.findViewById(R.id.telrivel_store_pickup_image);

            String shippingImageUrl = "", localDeliveryImageUrl = "", storePickupImageUrl = "";
            Drawable placeHolderDrawable = ImageUtils.getPlaceholderDrawable(context, true);

            if (selectedTypeId == 0) {
                shippingImageUrl = shippingOnImageUrl;
                localDeliveryImageUrl = localDeliveryOffImageUrl;
                storePickupImageUrl = this.storePickupOffImageUrl;
            } else if (selectedTypeId == 1) {
                shippingImageUrl = shippingOffImageUrl;
                localDeliveryImageUrl = localDeliveryOnImageUrl;
                storePickupImageUrl = this.storePickupOffImageUrl;
            } else if (selectedTypeId == 2) {
                shippingImageUrl = shippingOffImageUrl;
                localDeliveryImageUrl = localDeliveryOffImageUrl;
                storePickupImageUrl = storePickupOnImageUrl;
            }

            if (shippingImageUrl.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .override(imageSize, imageSize)
                        .centerInside()
                        .placeholder(placeHolderDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                Glide.with(context)
                        .load(shippingImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(shippingImage);
            }

            if (localDeliveryImageUrl.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .override(imageSize, imageSize)
                        .centerInside()
                        .placeholder(placeHolderDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                Glide.with(context)
                        .load(localDeliveryImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(localDeliveryImage);
            }

            if (storePickupImageUrl.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .centerInside()
                        .override(imageSize, imageSize)
                        .placeholder(placeHolderDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                Glide.with(context)
                        .load(storePickupImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(storePickupImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the date step for a chosen store. It clears earlier date state, builds a fresh
     * picker at today's date, shows any localized pickup notice, then either loads the store's
     * schedule and allowed dates or, when pickup has no date step, saves the store address
     * straight away.
     */
    private void showDateTimeSection(TelrivelApi.PickupStore selectedStore) {
        LinearLayout dateTimeLayout = activity.findViewById(R.id.telrivel_date_time_linearlayout);
        resetDateTimeFields();
        datePicker = DatePickerDialog.newInstance(
                dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        if (StringUtils.orEmpty(LocalizedStrings.INSTANCE.getStorePickupMessage()).length() > 0) {

            AlertHelper helper = new AlertHelper();
            helper.showAlert(activity, "", StringUtils.orEmpty(LocalizedStrings.INSTANCE.getStorePickupMessage()));
        }
        if (this.datetimeStorePicker) {
            try {
                String storeId = selectedStore.storeId;

                TelrivelApi.loadPickupSchedule(context, storeId, new ResultCallback<TelrivelApi.StoreLocationResult>() {

                    @Override
                    public void onSuccess(TelrivelApi.StoreLocationResult result) {
                        try {
                            // Only the day slots and schedule settings are copied into storeData,
                            // so its locations list and selectedStoreIndex still describe the
                            // chosen store.
                            storeData.daySlots = result.daySlots;
                            storeData.scheduleSettings = result.scheduleSettings;
                            dateTimeLayout.setVisibility(View.VISIBLE);
                            // The allowed dates are applied to the picker built above. A failure
                            // leaves the picker unrestricted.
                            TelrivelApi.loadPickupDates(new ResultCallback<DateAvailabilityResult>() {
                                @Override
                                public void onSuccess(DateAvailabilityResult result) {
                                    ImageUtils.applyAvailableDates(datePicker, result);
                                }

                                @Override
                                public void onError(String error) {

                                }
                            }, storeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A failed schedule load hides the date row, so no date can be picked for
                        // this store.
                        dateTimeLayout.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            dateTimeLayout.setVisibility(View.GONE);
            // Without a date step, choosing the store is the whole selection, and this call
            // creates the payload that validateCheckout accepts.
            saveStoreSelectionToJson();
        }
    }

    /**
     * Loads the minimum-order switches and amounts from AppConfig.ADD_ON_CONFIG and the localized
     * minimum-order texts, and also writes the global SHOULD_USE_STORE_ADDRESS flag. A missing
     * flags or config object throws, is logged, and leaves every later value, the messages
     * included, as it was before.
     */
    private void readDeliveryFlags() {
        try {
            deliveryOptionsJson = AppConfig.ADD_ON_CONFIG.getJSONObject("delivery_options");

            if (deliveryOptionsJson.getJSONObject("flags").has("min_order_store_pick_up_enabled")) {
                minOrderStorePickupEnabled = deliveryOptionsJson.getJSONObject("flags").getBoolean("min_order_store_pick_up_enabled");
            }

            if (deliveryOptionsJson.getJSONObject("flags").has("should_use_store_address")) {
                AppConfig.SHOULD_USE_STORE_ADDRESS = deliveryOptionsJson.getJSONObject("flags").getBoolean("should_use_store_address");
            }

            if (deliveryOptionsJson.getJSONObject("flags").has("min_order_delivery_enabled")) {
                minOrderDeliveryEnabled = deliveryOptionsJson.getJSONObject("flags").getBoolean("min_order_delivery_enabled");
            }

            if (deliveryOptionsJson.getJSONObject("config").has("min_order_store_pick_up_value")) {
                minStorePickupValue = (float) deliveryOptionsJson.getJSONObject("config").getDouble("min_order_store_pick_up_value");
            }

            if (deliveryOptionsJson.getJSONObject("config").has("min_order_delivery_value")) {
                minDeliveryValue = (float) deliveryOptionsJson.getJSONObject("config").getDouble("min_order_delivery_value");
            }

            minStorePickupMessage = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getMinOrderStorePickupMessage());
            minDeliveryMessage = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getMinOrderDeliveryMessage());
            extraNote = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getMinOrderExtraNote());
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Empties the date field, hides the date row, time row and second divider, and sets
     * selectedDeliveryInfo to null. Every new lookup or type change therefore invalidates the
     * previous choice, and validateCheckout sees nothing chosen until a new date or store is
     * saved.
     */
    private void resetDateTimeFields() {
        final LinearLayout dateTimeLayout = this.activity.findViewById(R.id.telrivel_date_time_linearlayout);
        final FontEditText dateEditText = activity.findViewById(R.id.date_editText);
        dateEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        dateEditText.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getDateHint(), context.getResources().getString(R.string.hint_date)));

        final LinearLayout timelayout = this.activity.findViewById(R.id.time_layout);
        final FrameLayout secondDivider = activity.findViewById(R.id.second_divider);

        dateEditText.setText("");
        dateTimeLayout.setVisibility(View.GONE);
        secondDivider.setVisibility(View.GONE);
        timelayout.setVisibility(View.GONE);
        selectedDeliveryInfo = null;

    }

    /**
     * Shows the configured extra note under the minimum-order message, or hides its view when the
     * note is empty; it never makes the view visible again.
     */
    private void showExtraNote() {
        try {
            if (extraNote != null && !extraNote.isEmpty()) {
                extraNoteText.setText(extraNote);
            } else {
                extraNoteText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Red text marks the minimum-order warning and primary text color marks the extra note; both
     * are centred.
     */
    private void applyMinimumValueStyle(FontTextView view, boolean error) {
        try {
            if (error) {
                view.setTextColor(context.getResources().getColor(R.color.red_g));
            } else {
                view.setTextColor(context.getResources().getColor(R.color.primary_text_color));
            }
            view.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one modal progress dialog at a time; a second call while it is showing does nothing.
     * Because the dialog cannot be cancelled, every path that opens it must end in
     * dismissProgressDialog.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View layout = inflater.inflate(R.layout.template_progress_popup, null,
                    false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setCancelable(false);
            // create alert dialog
            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the validation alert for local delivery or pickup, with a localized text taking
     * priority over the bundled string. Local delivery uses a date-specific message when
     * datetimeLocalDelivery is on and a zipcode message otherwise.
     */
    private void showValidationError() {
        try {
            String message = "";
            if (selectedTypeIndex == 1) {
                if (datetimeLocalDelivery) {
                    message = context.getResources().getString(R.string.invalid_telrivel_local_delivery_with_datetime_message);
                    message = StringUtils.orDefault(LocalizedStrings.INSTANCE.getInvalidLocalDeliveryWithDatetimeMessage(), message);
                } else {
                    message = context.getResources().getString(R.string.invalid_telrivel_zipcode_message);
                    message = StringUtils.orDefault(LocalizedStrings.INSTANCE.getInvalidZipcodeMessage(), message);
                }
            } else if (selectedTypeIndex == 2) {
                message = context.getResources().getString(R.string.invalid_telrivel_store_pickup_message);
                message = StringUtils.orDefault(LocalizedStrings.INSTANCE.getInvalidStorePickupMessage(), message);
            }
            new AlertHelper().showAlert(activity, "", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the panel to type 0, 1 or 2. It first records the index and notifies the listener,
     * then clears the zipcode, storeLoaded and all date state, and re-reads the minimum-order
     * flags. It then shows the views for that type, starts any lookup it needs, restyles the three
     * tiles and reloads their images.
     */
    private void selectDeliveryType(int id) {
        selectedTypeIndex = id;

        if (deliveryTypeListener != null) {
            deliveryTypeListener.onDeliveryTypeChanged(id);
        }

        // These fields are refreshed here so that refreshVisibility and setAutoSearchVisibility
        // can work with them later.
        storeListView = activity.findViewById(R.id.store_lists);
        LinearLayout dateTimeLayout = activity.findViewById(R.id.telrivel_date_time_linearlayout);
        LinearLayout timelayout = activity.findViewById(R.id.time_layout);
        zipcodeLayout = activity.findViewById(R.id.telrivel_zipcode_layout);
        ImageView zipsearch = activity.findViewById(R.id.zipsearch);

        FontEditText zipcodeEditText = activity.findViewById(R.id.telrivel_zipcode_editText);
        zipcodeEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        zipcodeEditText.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getPincodeHint(), context.getResources().getString(R.string.enter_pincode_hint)));

        LinearLayout shippingLayout = activity.findViewById(R.id.telrivel_shipping_layout);
        LinearLayout localDeliveryLayout = activity.findViewById(R.id.telrivel_local_delivery_layout);
        LinearLayout storePickupLayout = activity.findViewById(R.id.telrivel_store_pickup_layout);
        LinearLayout selectedPickupLocationLayout = activity.findViewById(R.id.selected_pickup_location_layout);
        selectedPickupLocationLayout.setVisibility(View.GONE);
        FrameLayout divider = activity.findViewById(R.id.divider);
        FrameLayout secondDivider = activity.findViewById(R.id.second_divider);
        ImageView shippingImage = activity.findViewById(R.id.telrivel_shipping_image);
        ImageView localDeliveryImage = activity.findViewById(R.id.telrivel_local_delivery_image);
        ImageView storePickupImage = activity.findViewById(R.id.telrivel_store_pickup_image);
        TextView shippingText = activity.findViewById(R.id.telrivel_shipping_text);
        TextView localDeliveryText = activity.findViewById(R.id.telrivel_local_delivery_text);
        TextView storePickupText = activity.findViewById(R.id.telrivel_store_pickup_text);
        autoSearchCard = activity.findViewById(R.id.autoSearchView);
        minimumValueCard = activity.findViewById(R.id.telrivel_local_storepickup_minimum_value_view);
        minimumValueText = activity.findViewById(R.id.tv_telrivel_local_storepickup_minimum_values_text);
        extraNoteText = activity.findViewById(R.id.tv_telrivel_ExtraNote);

        // A bg_color from the config takes priority; the app accent is used only when no colour
        // was set.
        if (accentColor.length() == 0)
            accentColor = AppConfig.ACCENT_COLOR;

        applyMinimumValueStyle(minimumValueText, true);
        applyMinimumValueStyle(extraNoteText, false);

        // Clearing the zipcode together with storeLoaded forces a new lookup after any type
        // change.
        zipcodeEditText.setText("");
        storeLoaded = false;
        resetDateTimeFields();

        readDeliveryFlags();

        // Shipping needs no lookup or date, so everything below the tiles is hidden and
        // validateCheckout accepts it as is.
        if (id == 0) {
            selectedType = id;
            dateTimeLayout.setVisibility(View.GONE);
            storeListView.setVisibility(View.GONE);
            zipcodeLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            secondDivider.setVisibility(View.GONE);
            autoSearchCard.setVisibility(View.GONE);
            minimumValueCard.setVisibility(View.GONE);

            shippingLayout.setBackgroundColor(Color.parseColor(accentColor));
            localDeliveryLayout.setBackgroundColor(Color.WHITE);
            storePickupLayout.setBackgroundColor(Color.WHITE);

            // In dark mode the text colours and icon tints are left as they are, and only the tile
            // backgrounds change.
            if (!darkMode) {
                shippingText.setTextColor(Color.WHITE);
                localDeliveryText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                storePickupText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                shippingImage.setColorFilter(Color.WHITE);
                localDeliveryImage.setColorFilter(null);
                storePickupImage.setColorFilter(null);
            }
        } else if (id == 1) {
            try {
                // With map search on, the zipcode field is hidden and the Places fragment is
                // prepared; any failure there is printed and the flow continues.
                if (autoSearchDeliveryEnabled) {
                    zipcodeLayout.setVisibility(View.GONE);
                    initAutocompleteSearch();
                } else {
                    autoSearchCard.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (minOrderDeliveryEnabled) {
                try {
                    // A cart below the minimum replaces both search inputs with the warning card.
                    // For example, with a minimum of 25 and cartTotal 18.5, the card shows and no
                    // zipcode or place can be entered until refreshVisibility sees a larger total.
                    if (CartActivity.cartTotal < minDeliveryValue) {
                        minimumValueCard.setVisibility(View.VISIBLE);
                        zipcodeLayout.setVisibility(View.GONE);
                        setAutoSearchVisibility(autoSearchCard, false);

                        // The placeholder exists in this string again because readDeliveryFlags
                        // reloaded it above.
                        minDeliveryMessage = minDeliveryMessage.replace(amountPlaceholder, PriceFormatter.format(minDeliveryValue));
                        minimumValueText.setText(minDeliveryMessage);
                        showExtraNote();
                    } else {
                        minimumValueCard.setVisibility(View.GONE);
                        setAutoSearchVisibility(autoSearchCard, true);
                        setZipcodeVisibility(zipcodeLayout);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setAutoSearchVisibility(autoSearchCard, true);
                setZipcodeVisibility(zipcodeLayout);
                minimumValueCard.setVisibility(View.GONE);
            }

            selectedType = id;
            divider.setVisibility(View.VISIBLE);
            secondDivider.setVisibility(View.GONE);
            dateTimeLayout.setVisibility(View.GONE);
            storeListView.setVisibility(View.GONE);

            if (textPincodeEnabled) {
                zipcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // A new flag for each selection, shared by the listeners installed below and their
            // callbacks, so two of their lookups cannot overlap.
            AtomicReference<Boolean> searching = new AtomicReference<>(false);

            // Hidden zipcode and no map search: availability is checked immediately with an empty
            // zipcode, and the success path is the same as a typed search.
            if (!autoSearchDeliveryEnabled && hideZipcodeLocalDelivery) {
                zipcodeLayout.setVisibility(View.GONE);

                resetDateTimeFields();
                showProgressDialog();
                searching.set(true);
                cartItemsJson = new JSONArray();

                try {
                    for (CartItem item : CartUtils.getCartItems(cartHelper, "")) {
                        JSONObject cartItemJson = new JSONObject();
                        cartItemJson.put("variant_id", ImageUtils.getVariantId(item.optionString));
                        cartItemJson.put("product_id", item.productID);
                        cartItemJson.put("sku", item.sku);
                        cartItemJson.put("quantity", item.quantity);
                        cartItemsJson.put(cartItemJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply handlers are the same as in onZipcodeEditorAction: an error clears
                // storeLoaded and shows an alert, and a success stores the reply and loads the
                // allowed dates.
                TelrivelApi.checkDeliveryByZipcode(context, "", new ResultCallback<TelrivelApi.StoreLocationResult>() {
                    @Override
                    public void onError(String errorType) {
                        try {
                            dismissProgressDialog();
                            zipcodeEditText.clearFocus();

                            storeLoaded = false;

                            AlertHelper helper = new AlertHelper();

                            String message = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getZipcodeErrorMessage());
                            if (message.length() == 0) {
                                message = errorType;
                                if (message.equals("generic")) {
                                    message = context.getString(R.string.generic_long_error_message);
                                }
                            }
                            helper.showAlert(activity, "", message);
                            searching.set(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(TelrivelApi.StoreLocationResult result) {
                        try {
                            if (datetimeLocalDelivery) {
                                dateTimeLayout.setVisibility(View.VISIBLE);
                            } else {
                                dateTimeLayout.setVisibility(View.GONE);
                            }
                            storeLoaded = true;
                            if (StringUtils.orEmpty(LocalizedStrings.INSTANCE.getValidZipcodeMessage()).length() > 0) {
                                AlertHelper helper = new AlertHelper();
                                helper.showAlert(activity, "", StringUtils.orDefault(LocalizedStrings.INSTANCE.getValidZipcodeMessage(), context.getString(R.string.telrivel_valid_zipcode_message)));
                            }

                            secondDivider.setVisibility(View.VISIBLE);

                            storeData = result;
                            zipcodeEditText.clearFocus();
                            searching.set(false);

                            TelrivelApi.loadDeliveryDates(new ResultCallback<DateAvailabilityResult>() {
                                @Override
                                public void onError(String error) {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onSuccess(DateAvailabilityResult availableDates) {
                                    ImageUtils.applyAvailableDates(datePicker, availableDates);
                                    dismissProgressDialog();
                                }
                            }, result.locationId);
                        } catch (Exception e) {
                            dismissProgressDialog();
                            e.printStackTrace();
                        }
                    }
                }, cartItemsJson);
            } else {
                // Installing the listeners again on each selection replaces the earlier ones, so
                // only the newest searching flag is in use.
                zipsearch.setOnClickListener(view -> {
                    resetDateTimeFields();
                    searchByZipcode(this.activity, zipcodeEditText, searching, dateTimeLayout, secondDivider);
                });

                zipcodeEditText.setOnEditorActionListener((view, i, keyEvent) -> onZipcodeEditorAction(zipcodeEditText, searching, dateTimeLayout, secondDivider, view, i, keyEvent));
            }

            shippingLayout.setBackgroundColor(Color.WHITE);
            localDeliveryLayout.setBackgroundColor(Color.parseColor(accentColor));
            storePickupLayout.setBackgroundColor(Color.WHITE);

            if (!darkMode) {
                shippingText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                localDeliveryText.setTextColor(Color.WHITE);
                storePickupText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                shippingImage.setColorFilter(null);
                localDeliveryImage.setColorFilter(Color.WHITE);
                storePickupImage.setColorFilter(null);
            }
        } else if (id == 2) {
            // Map search applies only to local delivery, so its card is hidden for pickup.
            autoSearchCard.setVisibility(View.GONE);
            if (minOrderStorePickupEnabled) {
                try {
                    // Below the pickup minimum, the tile is styled as selected and the method
                    // returns at once. No store list is loaded, and loadOptionImages is not
                    // reached on this path.
                    if (CartActivity.cartTotal < minStorePickupValue) {
                        zipcodeLayout.setVisibility(View.GONE);
                        minimumValueCard.setVisibility(View.VISIBLE);
                        minStorePickupMessage = minStorePickupMessage.replace(amountPlaceholder, PriceFormatter.format(minStorePickupValue));
                        minimumValueText.setText(minStorePickupMessage);
                        showExtraNote();
                        selectedType = id;
                        shippingLayout.setBackgroundColor(Color.WHITE);
                        localDeliveryLayout.setBackgroundColor(Color.WHITE);
                        storePickupLayout.setBackgroundColor(Color.parseColor(accentColor));

                        if (!darkMode) {
                            shippingText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                            localDeliveryText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                            storePickupText.setTextColor(Color.WHITE);
                            shippingImage.setColorFilter(null);
                            localDeliveryImage.setColorFilter(null);
                            storePickupImage.setColorFilter(Color.WHITE);
                        }
                        return;
                    }

                    minimumValueCard.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            minimumValueCard.setVisibility(View.GONE);

            selectedType = id;
            // With a separate store page, StoreListActivity is opened and the inline list stays
            // hidden; onPickupStoreChosen accepts the store picked there.
            if (storePickupSeparatePage) {
                storeListView.setVisibility(View.GONE);
                dateTimeLayout.setVisibility(View.GONE);
                zipcodeLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                secondDivider.setVisibility(View.GONE);

                Intent i = new Intent(context, StoreListActivity.class);
                context.startActivity(i);

                shippingLayout.setBackgroundColor(Color.WHITE);
                localDeliveryLayout.setBackgroundColor(Color.WHITE);
                storePickupLayout.setBackgroundColor(Color.parseColor(accentColor));

                // The summary layout is shown here only when
                // StoreListActivity.selectedStorePosition is -1, and hidden for any other
                // position.
                if (StoreListActivity.selectedStorePosition != -1) {
                    selectedPickupLocationLayout.setVisibility(View.GONE);
                } else {
                    selectedPickupLocationLayout.setVisibility(View.VISIBLE);
                }

                if (!darkMode) {
                    shippingText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                    localDeliveryText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                    storePickupText.setTextColor(Color.WHITE);
                    shippingImage.setColorFilter(null);
                    localDeliveryImage.setColorFilter(null);
                    storePickupImage.setColorFilter(Color.WHITE);
                }
            } else {
                storeListView.setVisibility(View.GONE);
                dateTimeLayout.setVisibility(View.GONE);
                zipcodeLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                secondDivider.setVisibility(View.GONE);

                // Inline list: a cart snapshot is sent with the store-location request so the
                // reply can depend on the cart contents.
                showProgressDialog();
                try {
                    cartItemsJson = new JSONArray();

                    for (CartItem item : CartUtils.getCartItems(cartHelper, "")) {
                        JSONObject cartItemJson = new JSONObject();
                        cartItemJson.put("variant_id", ImageUtils.getVariantId(item.optionString));
                        cartItemJson.put("product_id", item.productID);
                        cartItemJson.put("sku", item.sku);
                        cartItemJson.put("quantity", item.quantity);
                        cartItemsJson.put(cartItemJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Loads the pickup stores; the 0 argument and the cart snapshot are passed through
                // unchanged. An error alert shows the error type, with "generic" replaced by the
                // long generic message.
                TelrivelApi.loadPickupLocations(new ResultCallback<TelrivelApi.StoreLocationResult>() {
                    @Override
                    public void onError(String errorType) {
                        dismissProgressDialog();
                        AlertHelper helper = new AlertHelper();

                        if (errorType.equals("generic")) {
                            helper.showAlert(activity, "", context.getString(R.string.generic_long_error_message));
                        } else {
                            helper.showAlert(activity, "", errorType);
                        }
                    }

                    @Override
                    public void onSuccess(TelrivelApi.StoreLocationResult result) {
                        dismissProgressDialog();
                        if (result != null) {
                            storeData = result;
                            // An empty list hides the list view; the dividers were already hidden
                            // above, so nothing further is shown.
                            if (storeData.locations.size() == 0) {
                                storeListView.setVisibility(View.GONE);
                                return;
                            }
                            divider.setVisibility(View.VISIBLE);
                            storeListView.setVisibility(View.VISIBLE);
                            secondDivider.setVisibility(View.VISIBLE);
                            // The adapter gets the same list as storeData.locations, so adapter
                            // positions and selectedStoreIndex both index that list. The first
                            // store is treated as selected until a row is tapped.
                            storeAdapter = new StoreListAdapter(context, storeData.locations);
                            selectedStoreIndex = 0;
                            storeListView.setAdapter(storeAdapter);
                            // Runs after setAdapter, once the list has rows to measure.
                            ImageUtils.setListViewHeightBasedOnChildren(storeListView);
                        } else {
                            storeListView.setVisibility(View.GONE);
                            divider.setVisibility(View.GONE);
                            secondDivider.setVisibility(View.GONE);
                        }
                    }
                }, 0, cartItemsJson);

                // The row handler is attached even before the stores arrive; it ignores taps while
                // storeAdapter is null.
                storeListView.setOnItemClickListener((adapterView, view, i, l) ->
                        onStoreItemSelected(secondDivider, adapterView, view, i, l));

                shippingLayout.setBackgroundColor(Color.WHITE);
                localDeliveryLayout.setBackgroundColor(Color.WHITE);
                storePickupLayout.setBackgroundColor(Color.parseColor(accentColor));
                if (!darkMode) {
                    shippingText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                    localDeliveryText.setTextColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR));
                    storePickupText.setTextColor(Color.WHITE);
                    shippingImage.setColorFilter(null);
                    localDeliveryImage.setColorFilter(null);
                    storePickupImage.setColorFilter(Color.WHITE);
                }
            }
        }
        // Refreshes the tile images for every type except the pickup minimum-order path, which
        // returned earlier.
        loadOptionImages(id);
    }

    /**
     * Fills the time spinner from the slot's times and records the chosen time in
     * selectedDeliveryInfo. It returns false when the slot has no times or setup throws, which
     * makes the date listener reject the date.
     */
    private boolean setupTimeSpinner(TelrivelApi.PickupDaySlot daySlot) {
        try {
            // The same list backs both the adapter and the lookups in onItemSelected.
            List<String> times = daySlot.getTimes();
            if (times.size() == 0) {
                return false;
            }

            ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context,
                    R.layout.custom_simple_spinner_item, times);
            timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            AppCompatSpinner timeSpinner = activity.findViewById(R.id.time_spinner);
            timeSpinner.setAdapter(timeAdapter);
            timeSpinner.setSelection(0);
            timeAdapter.notifyDataSetChanged();
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // With the in-store pickup and local delivery flag on, position 0 is never
                        // stored: with two times listed, only choosing the second one writes
                        // Pickup-Time or Delivery-Time. Without the flag, every position is
                        // stored.
                        if (AppState.instorePickupLocalDeliveryEnabled) {
                            if (position > 0) {
                                selectedTime = times.get(position);

                                // The time is added to the payload that saveDateSelection created;
                                // if no payload exists, the put fails and is only printed.
                                if (selectedTypeIndex == 2) {
                                    selectedDeliveryInfo.put("Pickup-Time", times.get(position));
                                } else {
                                    selectedDeliveryInfo.put("Delivery-Time", times.get(position));
                                }
                            }
                        } else {
                            if (position != -1) {
                                selectedTime = times.get(position);

                                if (selectedTypeIndex == 2) {
                                    selectedDeliveryInfo.put("Pickup-Time", times.get(position));
                                } else {
                                    selectedDeliveryInfo.put("Delivery-Time", times.get(position));
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes the progress dialog if it is showing; it is safe to call when none was ever created.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the delivery_options object from AppState.addonConfigJson. Keys checked with has() are
     * optional. The images object needs all six URLs. The options object and its enabled flags,
     * dark_mode, output_date_format, default and text_pincode_enabled are required, and the first
     * missing one throws, leaving every later field at its earlier value.
     */
    private void loadDeliveryOptionsConfig() {
        try {
            accentColor = AppConfig.ACCENT_COLOR;

            LinearLayout storePickupLayout = activity.findViewById(R.id.telrivel_store_pickup_layout);
            LinearLayout shippingLayout = activity.findViewById(R.id.telrivel_shipping_layout);
            LinearLayout localDeliveryLayout = activity.findViewById(R.id.telrivel_local_delivery_layout);
            ImageView shippingImage = activity.findViewById(R.id.telrivel_shipping_image);
            ImageView localDeliveryImage = activity.findViewById(R.id.telrivel_local_delivery_image);
            ImageView storePickupImage = activity.findViewById(R.id.telrivel_store_pickup_image);
            // dateTimeLayout and zipcodeLayout are fields so that refreshVisibility can toggle
            // them later.
            dateTimeLayout = activity.findViewById(R.id.telrivel_date_time_linearlayout);
            LinearLayout dateLinearLayout = activity.findViewById(R.id.date_linear);
            autoSearchCard = activity.findViewById(R.id.autoSearchView);
            zipcodeLayout = activity.findViewById(R.id.telrivel_zipcode_layout);

            if (AppState.addonConfigJson.has("delivery_options")) {
                if (AppState.addonConfigJson.getJSONObject("delivery_options").has("images")) {
                    JSONObject imagesjson = AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject("images");

                    shippingOffImageUrl = imagesjson.getString("shipping_off");
                    shippingOnImageUrl = imagesjson.getString("shipping_on");

                    storePickupOffImageUrl = imagesjson.getString("store_pickup_off");
                    storePickupOnImageUrl = imagesjson.getString("store_pickup_on");

                    localDeliveryOffImageUrl = imagesjson.getString("local_delivery_off");
                    localDeliveryOnImageUrl = imagesjson.getString("local_delivery_on");
                }

                if (AppState.addonConfigJson.getJSONObject("delivery_options").has("credentials")) {
                    JSONObject credentialsjson = AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject("credentials");

                    if (credentialsjson.has("mapApiKey")) {
                        mapApiKey = credentialsjson.getString("mapApiKey");
                    }
                }

                if (AppState.addonConfigJson.getJSONObject("delivery_options").has("config")) {
                    JSONObject configjson = AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject("config");

                    if (configjson.has("autoSearchCountryCode")) {
                        autoSearchCountryCode = configjson.getString("autoSearchCountryCode");
                    }
                    if (configjson.has("placeholder_color")) {
                        placeholderColor = configjson.getString("placeholder_color");
                    }
                }

                if (AppState.addonConfigJson.getJSONObject("delivery_options").has("flags")) {
                    JSONObject flags = AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject("flags");

                    if (flags.has("autoSearchDeliveryEnabled")) {
                        autoSearchDeliveryEnabled = flags.getBoolean("autoSearchDeliveryEnabled");
                    }
                }

                JSONObject options = AppState.addonConfigJson.getJSONObject("delivery_options").getJSONObject("options");
                if (options.has("hidezipcode_local_delivery")) {
                    hideZipcodeLocalDelivery = options.getBoolean("hidezipcode_local_delivery");
                }
                if (options.has("datetime_store_picker")) {
                    datetimeStorePicker = options.getBoolean("datetime_store_picker");
                }

                if (options.has("datetime_local_delivery")) {
                    datetimeLocalDelivery = options.getBoolean("datetime_local_delivery");
                }

                if (options.has("hidetimeslot_local_delivery")) {
                    hideTimeslotLocalDelivery = options.getBoolean("hidetimeslot_local_delivery");
                }

                if (options.has("hidetimeslot_store_pickup")) {
                    hideTimeslotStorePickup = options.getBoolean("hidetimeslot_store_pickup");
                }

                if (options.has("storepickup_separate_page_enabled")) {
                    storePickupSeparatePage = options.getBoolean("storepickup_separate_page_enabled");
                }

                // image_size is in dp. For example, 48 becomes dpToPx(48) pixels, and all three
                // ImageViews are resized to that square.
                if (options.has("image_size")) {
                    imageSize = ImageUtils.dpToPx(options.getInt("image_size"));
                    if (imageSize > 0) {
                        ViewGroup.LayoutParams params = shippingImage.getLayoutParams();
                        params.width = params.height = imageSize;
                        shippingImage.setLayoutParams(params);

                        params = localDeliveryImage.getLayoutParams();
                        params.width = params.height = imageSize;
                        localDeliveryImage.setLayoutParams(params);

                        params = storePickupImage.getLayoutParams();
                        params.width = params.height = imageSize;
                        storePickupImage.setLayoutParams(params);
                    }
                }

                // When no usable size was configured, Glide requests fall back to 40dp, but the
                // ImageViews keep their layout size.
                if (imageSize == 0) {
                    imageSize = ImageUtils.dpToPx(40.0);
                }

                // Each tile is shown only when its enabled flag is true; hiding a tile does not
                // change which type is selected by default.
                if (options.getBoolean("local_delivery_enabled")) {
                    localDeliveryLayout.setVisibility(View.VISIBLE);
                } else {
                    localDeliveryLayout.setVisibility(View.GONE);
                }

                if (options.getBoolean("shipping_enabled")) {
                    shippingLayout.setVisibility(View.VISIBLE);
                } else {
                    shippingLayout.setVisibility(View.GONE);
                }

                if (options.getBoolean("store_pickup_enabled")) {
                    storePickupLayout.setVisibility(View.VISIBLE);
                } else {
                    storePickupLayout.setVisibility(View.GONE);
                }

                darkMode = options.getBoolean("dark_mode");

                outputDateFormat = options.getString("output_date_format");

                // Only 0, 1 and 2 are accepted; any other value leaves selectedTypeIndex at its
                // current value, which is 0 on first setup.
                int defaultDeliveryOption = options.getInt("default");
                switch (defaultDeliveryOption) {
                    case 0:
                        selectedTypeIndex = 0;
                        break;
                    case 1:
                        selectedTypeIndex = 1;
                        break;
                    case 2:
                        selectedTypeIndex = 2;
                        break;
                }

                // A non-empty bg_color replaces the accent used for the selected tile.
                if (options.has("bg_color")) {
                    if (options.getString("bg_color").length() > 0) {
                        accentColor = options.getString("bg_color");
                    }
                }
                textPincodeEnabled = options.getBoolean("text_pincode_enabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity setup. Labels are set, the config is loaded, and only then is the default type
     * selected, since the selection reads flags such as autoSearchDeliveryEnabled. calendar, the
     * date listener and datePicker are created after that first selection, so anything that runs
     * during the selection cannot use them yet. When the feature is off, both containers are
     * hidden and nothing else is set up.
     */
    private void initDeliveryOptions() {
        LinearLayout choose_delivery_option_layout = activity.findViewById(R.id.telrivel_choose_delivery_option_layout);
        RelativeLayout telrivel_layout = activity.findViewById(R.id.telrivelContainer);

        if (AppState.telrivelDeliveryOptionsEnabled) {
            choose_delivery_option_layout.setVisibility(View.VISIBLE);
            telrivel_layout.setVisibility(View.VISIBLE);

            LinearLayout storePickupLayout = activity.findViewById(R.id.telrivel_store_pickup_layout);
            LinearLayout shippingLayout = activity.findViewById(R.id.telrivel_shipping_layout);
            LinearLayout localDeliveryLayout = activity.findViewById(R.id.telrivel_local_delivery_layout);

            TextView shippingText = activity.findViewById(R.id.telrivel_shipping_text);
            TextView localDeliveryText = activity.findViewById(R.id.telrivel_local_delivery_text);
            TextView storePickupText = activity.findViewById(R.id.telrivel_store_pickup_text);

            final LinearLayout timelayout = activity.findViewById(R.id.time_layout);
            final FontEditText dateEditText = activity.findViewById(R.id.date_editText);
            dateEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            dateEditText.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getDateHint(), context.getResources().getString(R.string.hint_date)));

            shippingText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getShippingText(), context.getString(R.string.shipping_text)));
            localDeliveryText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getLocalDeliveryText(), context.getString(R.string.delivery_slot_text)));
            storePickupText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getStorePickupText(), context.getString(R.string.store_pickup_text)));

            loadDeliveryOptionsConfig();

            selectDeliveryType(selectedTypeIndex);

            calendar = Calendar.getInstance();

            // The tiles call selectDeliveryType with 0, 1 and 2.
            shippingLayout.setOnClickListener(v -> onShippingLayoutClicked(v));

            localDeliveryLayout.setOnClickListener(v -> onLocalDeliveryClicked(v));

            storePickupLayout.setOnClickListener(v -> onStorePickupClicked(v));

            // Turns a picked date into a saved slot. It names the weekday, finds the slots for
            // that day in storeData, swaps in the special-date slot when the dates match, rejects
            // pickup blackout days, then either fills the time spinner or saves the date alone.
            this.dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    String dayOfTheWeek = null;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // monthOfYear is zero-based, hence the +1 for LocalDate. Locale.US
                            // keeps English day names whatever the device language, so the result
                            // can be compared with the slot's day string.
                            LocalDate date = LocalDate.of(year, monthOfYear + 1, dayOfMonth);
                            dayOfTheWeek = DateTimeFormatter.ofPattern("EEEE", Locale.US).format(date);
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
                            dayOfTheWeek = sdf.format(new Date(year, monthOfYear, dayOfMonth - 1));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Lowercases only the first letter, for example "Monday" becomes "monday",
                    // which is the form compared with daySlot.getDay().
                    String weekday = dayOfTheWeek.substring(0, 1).toLowerCase() + dayOfTheWeek.substring(1);

                    // The calendar keeps the current time of day; only the year, month and date
                    // come from the picker.
                    Calendar pickedCalendar = Calendar.getInstance();
                    pickedCalendar.set(Calendar.YEAR, year);
                    pickedCalendar.set(Calendar.MONTH, monthOfYear);
                    pickedCalendar.set(Calendar.DATE, dayOfMonth);

                    Date startDate = pickedCalendar.getTime();
                    String sDate = TelrivelApi.dateFormat.format(startDate);
                    // The loop does not stop at the first match, so when several slots share a
                    // weekday each one is processed and the last one saved wins.
                    for (int i = 0; i < storeData.daySlots.size(); i++) {
                        if (storeData.daySlots.get(i) != null) {
                            TelrivelApi.PickupDaySlot daySlot = storeData.daySlots.get(i);
                            if (weekday.equals(daySlot.getDay())) {
                                // A special-date slot replaces the weekly slot when both dates
                                // format to the same string under TelrivelApi.dateFormat. The dates
                                // are compared as formatted strings rather than as Date values,
                                // because startDate carries the current time of day.
                                if (storeData.specialDateSlot != null && sDate.equals(TelrivelApi.dateFormat.format(storeData.specialDate))) {
                                    daySlot = storeData.specialDateSlot;
                                }
                                // The blackout check uses the store at selectedStoreIndex, so a
                                // store must be chosen before any pickup date is picked.
                                if ((selectedTypeIndex == 2) && TelrivelApi.isBlackoutDay(storeData.locations.get(selectedStoreIndex), weekday)) {
                                    new AlertHelper().showAlert(activity, context.getResources().getString(R.string.title_message_text), context.getResources().getString(R.string.store_pickup_blackout_error_message));
                                    return;
                                }
                                // Shipping keeps false here, so a shipping date would always go
                                // through the time spinner.
                                Boolean hideTimeslot = false;
                                if (selectedTypeIndex == 2) {
                                    hideTimeslot = hideTimeslotStorePickup;
                                } else if (selectedTypeIndex == 1) {
                                    hideTimeslot = hideTimeslotLocalDelivery;
                                }
                                if (!hideTimeslot) {
                                    boolean isTimeAvailable = setupTimeSpinner(daySlot);
                                    if (isTimeAvailable) {
                                        // The field always shows "MMM dd, yyyy", while the stored
                                        // value uses outputDateFormat.
                                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                        dateEditText.setText(sdf.format(startDate));
                                        timelayout.setVisibility(View.VISIBLE);
                                        try {
                                            saveDateSelection(startDate, daySlot);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A weekday with no times is refused: the alert is shown,
                                        // and neither the field nor the payload changes.
                                        new AlertHelper().showAlert(activity, context.getResources().getString(R.string.title_message_text), context.getResources().getString(R.string.telrivel_delivery_slot_unavailable_message));
                                        return;
                                    }
                                } else {
                                    // Without a time step, the time row is hidden and the date
                                    // alone is saved.
                                    timelayout.setVisibility(View.GONE);
                                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                    dateEditText.setText(sdf.format(startDate));

                                    try {
                                        saveDateSelection(startDate, daySlot);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // The initial picker opens at today; showDateTimeSection replaces it when a store is
            // chosen.
            this.datePicker = DatePickerDialog.newInstance(dateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            dateEditText.setOnClickListener(v -> showDatePickerDebounced(v));

            // The configured placeholder colour applies only to the date field's hint.
            if (!placeholderColor.isEmpty()) {
                dateEditText.setHintTextColor(Color.parseColor(placeholderColor));
            }
        } else {
            choose_delivery_option_layout.setVisibility(View.GONE);
            telrivel_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Fragment setup. It finds the top-level views in the given root view and otherwise repeats
     * initDeliveryOptions. The date field here opens the picker without the one-second guard and
     * without the placeholder colour, and the date loop reads each day slot without a null check.
     */
    private void initDeliveryOptionsFromView(View v) {
        LinearLayout choose_delivery_option_layout = v.findViewById(R.id.telrivel_choose_delivery_option_layout);
        RelativeLayout telrivel_layout = v.findViewById(R.id.telrivelContainer);

        if (AppState.telrivelDeliveryOptionsEnabled) {
            choose_delivery_option_layout.setVisibility(View.VISIBLE);
            telrivel_layout.setVisibility(View.VISIBLE);

            LinearLayout storePickupLayout = v.findViewById(R.id.telrivel_store_pickup_layout);
            LinearLayout shippingLayout = v.findViewById(R.id.telrivel_shipping_layout);
            LinearLayout localDeliveryLayout = v.findViewById(R.id.telrivel_local_delivery_layout);

            TextView shippingText = v.findViewById(R.id.telrivel_shipping_text);
            TextView localDeliveryText = v.findViewById(R.id.telrivel_local_delivery_text);
            TextView storePickupText = v.findViewById(R.id.telrivel_store_pickup_text);

            final LinearLayout timelayout = v.findViewById(R.id.time_layout);
            final FontEditText dateEditText = v.findViewById(R.id.date_editText);
            dateEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            dateEditText.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getDateHint(), context.getResources().getString(R.string.hint_date)));

            shippingText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getShippingText(), context.getString(R.string.shipping_text)));
            localDeliveryText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getLocalDeliveryText(), context.getString(R.string.delivery_slot_text)));
            storePickupText.setText(StringUtils.orDefault(LocalizedStrings.INSTANCE.getStorePickupText(), context.getString(R.string.store_pickup_text)));

            loadDeliveryOptionsConfig();

            selectDeliveryType(selectedTypeIndex);

            calendar = Calendar.getInstance();

            shippingLayout.setOnClickListener(view -> onShippingClicked(view));

            localDeliveryLayout.setOnClickListener(view -> onLocalDeliveryLayoutClicked(view));

            storePickupLayout.setOnClickListener(view -> onStorePickupLayoutClicked(view));

            this.dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    String dayOfTheWeek = null;

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            LocalDate date = LocalDate.of(year, monthOfYear + 1, dayOfMonth);
                            dayOfTheWeek = DateTimeFormatter.ofPattern("EEEE", Locale.US).format(date);
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
                            dayOfTheWeek = sdf.format(new Date(year, monthOfYear, dayOfMonth - 1));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String weekday = dayOfTheWeek.substring(0, 1).toLowerCase() + dayOfTheWeek.substring(1);

                    Calendar pickedCalendar = Calendar.getInstance();
                    pickedCalendar.set(Calendar.YEAR, year);
                    pickedCalendar.set(Calendar.MONTH, monthOfYear);
                    pickedCalendar.set(Calendar.DATE, dayOfMonth);

                    Date startDate = pickedCalendar.getTime();
                    String sDate = TelrivelApi.dateFormat.format(startDate);
                    for (int i = 0; i < storeData.daySlots.size(); i++) {
                        TelrivelApi.PickupDaySlot daySlot = storeData.daySlots.get(i);
                        if (weekday.equals(daySlot.getDay())) {
                            if (storeData.specialDateSlot != null && sDate.equals(TelrivelApi.dateFormat.format(storeData.specialDate))) {
                                daySlot = storeData.specialDateSlot;
                            }
                            if ((selectedTypeIndex == 2) && TelrivelApi.isBlackoutDay(storeData.locations.get(selectedStoreIndex), weekday)) {
                                new AlertHelper().showAlert(activity, context.getResources().getString(R.string.title_message_text), context.getResources().getString(R.string.store_pickup_blackout_error_message));
                                return;
                            }
                            Boolean hideTimeslot = false;
                            if (selectedTypeIndex == 2) {
                                hideTimeslot = hideTimeslotStorePickup;
                            } else if (selectedTypeIndex == 1) {
                                hideTimeslot = hideTimeslotLocalDelivery;
                            }
                            if (!hideTimeslot) {
                                boolean isTimeAvailable = setupTimeSpinner(daySlot);
                                if (isTimeAvailable) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                    dateEditText.setText(sdf.format(startDate));
                                    timelayout.setVisibility(View.VISIBLE);
                                    try {
                                        saveDateSelection(startDate, daySlot);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    new AlertHelper().showAlert(activity, context.getResources().getString(R.string.title_message_text), context.getResources().getString(R.string.telrivel_delivery_slot_unavailable_message));
                                    return;
                                }
                            } else {
                                timelayout.setVisibility(View.GONE);
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                dateEditText.setText(sdf.format(startDate));

                                try {
                                    saveDateSelection(startDate, daySlot);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            };
            this.datePicker = DatePickerDialog.newInstance(dateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            dateEditText.setOnClickListener(view -> showDatePickerDialog(view));
        } else {
            choose_delivery_option_layout.setVisibility(View.GONE);
            telrivel_layout.setVisibility(View.GONE);
        }

    }

    private void onShippingLayoutClicked(View v) {
        selectDeliveryType(0);
    }

    /**
     * Prepares the Places autocomplete fragment for local delivery. It initialises Places once
     * with the configured key, sets hints and an optional country filter, and asks only for id,
     * name and coordinates. A chosen place's coordinates go to searchNearbyStores, and errors are
     * only logged.
     */
    void initAutocompleteSearch() {
        try {
            if (!Places.isInitialized()) {
                Places.initialize(activity.getApplicationContext(), mapApiKey);
            }
            AutocompleteSupportFragment fragment;
            if (fromFragment) {
                // cartFragment must be set before this runs, which is why the fragment constructor
                // assigns it before setup.
                fragment = (AutocompleteSupportFragment) cartFragment.getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);
            } else {
                fragment = (AutocompleteSupportFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
            }
            if (fragment != null) {
                fragment.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getPincodeHint(), context.getResources().getString(R.string.enter_pincode_hint)));

                // The search box inside the Places widget is styled directly so that long hints
                // end with an ellipsis.
                EditText searchInput = fragment.getView().findViewById(R.id.places_autocomplete_search_input);
                searchInput.setEllipsize(TextUtils.TruncateAt.END);
                searchInput.setHint(StringUtils.orDefault(LocalizedStrings.INSTANCE.getPincodeHint(), context.getResources().getString(R.string.enter_pincode_hint)));
                searchInput.setTextSize(16);

                // A blank or null country code leaves the search unrestricted.
                if (autoSearchCountryCode != null && !autoSearchCountryCode.equals("")) {
                    fragment.setCountry(autoSearchCountryCode);
                }
                fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));
                fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place place) {
                        searchNearbyStores(place.getLatLng());
                    }

                    @Override
                    public void onError(Status status) {
                        Log.i("CartActivityS", "An error occurred: " + status);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a store chosen on the separate store page. It acts only when pickup is selected, the
     * feature is on and the separate page is enabled. A valid position fills the address summary,
     * adopts that reply as storeData, records the index, and starts the date step for that store.
     */
    public void onPickupStoreChosen(TelrivelApi.StoreLocationResult result, int position) {
        try {
            if (selectedTypeIndex != 2 || !AppState.telrivelDeliveryOptionsEnabled || !storePickupSeparatePage)
                return;

            FontTextView add1tv = activity.findViewById(R.id.store_address1);
            FontTextView add2tv = activity.findViewById(R.id.store_address2);
            FontTextView city_tv = activity.findViewById(R.id.store_city);
            FontTextView postal_tv = activity.findViewById(R.id.store_postal_code);
            FontTextView country_tv = activity.findViewById(R.id.store_country);

            LinearLayout selectedPickupLocationLayout = activity.findViewById(R.id.selected_pickup_location_layout);
            selectedPickupLocationLayout.setVisibility(View.GONE);

            FontTextView changetext = activity.findViewById(R.id.change_text);
            // The change link reopens the store list so that a different store can be chosen.
            changetext.setOnClickListener(v -> openStoreListPage(v));

            if (result.locations != null && position != -1) {
                TelrivelApi.PickupStore pickupStore = result.locations.get(position);
                selectedPickupLocationLayout.setVisibility(View.VISIBLE);
                add1tv.setText(pickupStore.getCompany() + " - " + pickupStore.getAddress1());
                if (pickupStore.getAddress2().isEmpty()) {
                    add2tv.setVisibility(View.GONE);
                } else {
                    add2tv.setVisibility(View.VISIBLE);
                }
                add2tv.setText(pickupStore.getAddress2());
                String city = pickupStore.getCity();
                // The state is appended only when present; for example, city "Austin" with state
                // "TX" shows "Austin, TX", and with an empty state just "Austin".
                if (pickupStore.getState().length() > 0) city += ", " + pickupStore.getState();
                city_tv.setText(city);
                postal_tv.setText(pickupStore.getZipcode());
                country_tv.setText(pickupStore.getCountry());

                // storeData and the index must be set before showDateTimeSection, because the
                // schedule merge and the date listener's blackout check read them.
                storeData = result;
                selectedStoreIndex = position;
                showDateTimeSection(result.locations.get(position));
            } else {
                selectedPickupLocationLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Zipcode search from the search icon. Its checks and callbacks are the same as
     * onZipcodeEditorAction, with an empty field or a running search doing nothing. It always
     * hides the keyboard, whether or not a request was sent. The activity parameter is not used;
     * this.activity is.
     */
    void searchByZipcode(Activity activity, FontEditText zipcodeEditText, AtomicReference<Boolean> searching, LinearLayout dateTimeLayout, FrameLayout secondDivider) {
        resetDateTimeFields();
        if (zipcodeEditText.getText().length() != 0 && !searching.get()) {
            showProgressDialog();
            searching.set(true);
            cartItemsJson = new JSONArray();

            try {
                for (CartItem item : CartUtils.getCartItems(cartHelper, "")) {
                    JSONObject cartItemJson = new JSONObject();
                    cartItemJson.put("variant_id", ImageUtils.getVariantId(item.optionString));
                    cartItemJson.put("product_id", item.productID);
                    cartItemJson.put("sku", item.sku);
                    cartItemJson.put("quantity", item.quantity);
                    cartItemsJson.put(cartItemJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TelrivelApi.checkDeliveryByZipcode(context, zipcodeEditText.getText().toString(), new ResultCallback<TelrivelApi.StoreLocationResult>() {
                @Override
                public void onError(String errorType) {
                    try {
                        dismissProgressDialog();
                        zipcodeEditText.clearFocus();
                        storeLoaded = false;
                        AlertHelper helper = new AlertHelper();
                        String message = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getZipcodeErrorMessage());
                        if (message.length() == 0) {
                            message = errorType;
                            if (message.equals("generic")) {
                                message = context.getString(R.string.generic_long_error_message);
                            }
                        }
                        helper.showAlert(DeliveryOptionsController.this.activity, "", message);
                        searching.set(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(TelrivelApi.StoreLocationResult result) {

                    try {
                        if (datetimeLocalDelivery) {
                            dateTimeLayout.setVisibility(View.VISIBLE);
                        } else {
                            dateTimeLayout.setVisibility(View.GONE);
                        }
                        storeLoaded = true;
                        if (StringUtils.orEmpty(LocalizedStrings.INSTANCE.getValidZipcodeMessage()).length() > 0) {
                            AlertHelper helper = new AlertHelper();
                            helper.showAlert(DeliveryOptionsController.this.activity, "", StringUtils.orDefault(LocalizedStrings.INSTANCE.getValidZipcodeMessage(), context.getString(R.string.telrivel_valid_zipcode_message)));
                        }

                        secondDivider.setVisibility(View.VISIBLE);

                        storeData = result;
                        zipcodeEditText.clearFocus();
                        searching.set(false);

                        TelrivelApi.loadDeliveryDates(new ResultCallback<DateAvailabilityResult>() {
                            @Override
                            public void onError(String error) {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onSuccess(DateAvailabilityResult availableDates) {
                                ImageUtils.applyAvailableDates(datePicker, availableDates);
                                dismissProgressDialog();
                            }
                        }, result.locationId);
                    } catch (Exception e) {
                        dismissProgressDialog();
                        e.printStackTrace();
                    }
                }
            }, cartItemsJson);
            hideKeyboard(this.activity, zipcodeEditText);
        } else {
            hideKeyboard(this.activity, zipcodeEditText);
        }
    }

    /**
     * Only type changes made after this call are reported; the default type is selected inside the
     * constructor, before a listener can be attached.
     */
    public void setDeliveryTypeListener(OnDeliveryTypeChangedListener listener) {
        this.deliveryTypeListener = listener;
    }

    /**
     * Map-place search. It sends the chosen coordinates with a cart snapshot, and its callbacks
     * are the same as the zipcode path, except that it neither shows the second divider nor clears
     * a field's focus.
     */
    void searchNearbyStores(LatLng latLng) {
        LinearLayout dateTimeLayout = this.activity.findViewById(R.id.telrivel_date_time_linearlayout);
        AtomicReference<Boolean> searching = new AtomicReference<>(false);

        resetDateTimeFields();
        showProgressDialog();
        searching.set(true);
        cartItemsJson = new JSONArray();

        try {
            for (CartItem item : CartUtils.getCartItems(cartHelper, "")) {
                JSONObject cartItemJson = new JSONObject();
                cartItemJson.put("variant_id", ImageUtils.getVariantId(item.optionString));
                cartItemJson.put("product_id", item.productID);
                cartItemJson.put("sku", item.sku);
                cartItemJson.put("quantity", item.quantity);
                cartItemsJson.put(cartItemJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TelrivelApi.checkDeliveryByLocation(context, latLng, new ResultCallback<TelrivelApi.StoreLocationResult>() {
            @Override
            public void onError(String errorType) {
                try {
                    dismissProgressDialog();
                    storeLoaded = false;
                    AlertHelper helper = new AlertHelper();
                    String message = StringUtils.orEmpty(LocalizedStrings.INSTANCE.getZipcodeErrorMessage());
                    if (message.length() == 0) {
                        message = errorType;
                        if (message.equals("generic")) {
                            message = context.getString(R.string.generic_long_error_message);
                        }
                    }
                    helper.showAlert(activity, "", message);
                    searching.set(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(TelrivelApi.StoreLocationResult result) {
                try {
                    if (datetimeLocalDelivery) {
                        dateTimeLayout.setVisibility(View.VISIBLE);
                    } else {
                        dateTimeLayout.setVisibility(View.GONE);
                    }
                    storeLoaded = true;
                    if (StringUtils.orEmpty(LocalizedStrings.INSTANCE.getValidZipcodeMessage()).length() > 0) {
                        AlertHelper helper = new AlertHelper();
                        helper.showAlert(activity, "", StringUtils.orDefault(LocalizedStrings.INSTANCE.getValidZipcodeMessage(), context.getString(R.string.telrivel_valid_zipcode_message)));
                    }

                    storeData = result;
                    searching.set(false);

                    TelrivelApi.loadDeliveryDates(new ResultCallback<DateAvailabilityResult>() {
                        @Override
                        public void onError(String error) {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onSuccess(DateAvailabilityResult availableDates) {
                            ImageUtils.applyAvailableDates(datePicker, availableDates);
                            dismissProgressDialog();
                        }
                    }, result.locationId);
                } catch (Exception e) {
                    dismissProgressDialog();
                    e.printStackTrace();
                }
            }
        }, cartItemsJson);
    }

    /**
     * Re-checks the minimum-order rule for the current type after the cart total changes,
     * switching between the warning card and the normal inputs. It returns true when the warning
     * card is visible, and in that case clears any date selection. For example, pickup with a
     * minimum of 30 and a total of 12 hides the list, shows the card and returns true.
     */
    public boolean refreshVisibility() {
        if (this.selectedType != null) {
            if ((this.selectedType == 1)) {
                if (minOrderDeliveryEnabled) {
                    try {
                        if (CartActivity.cartTotal < minDeliveryValue) {
                            // These views are the fields saved by selectDeliveryType and
                            // loadDeliveryOptionsConfig, so this method relies on a selection
                            // having been made.
                            zipcodeLayout.setVisibility(View.GONE);
                            dateTimeLayout.setVisibility(View.GONE);
                            minimumValueCard.setVisibility(View.VISIBLE);

                            minDeliveryMessage = minDeliveryMessage.replace(amountPlaceholder, PriceFormatter.format(minDeliveryValue));
                            minimumValueText.setText(minDeliveryMessage);
                            showExtraNote();
                            setAutoSearchVisibility(autoSearchCard, false);
                        } else {
                            minimumValueCard.setVisibility(View.GONE);
                            setZipcodeVisibility(zipcodeLayout);
                            setAutoSearchVisibility(autoSearchCard, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    minimumValueCard.setVisibility(View.GONE);
                    setAutoSearchVisibility(autoSearchCard, true);
                    setZipcodeVisibility(zipcodeLayout);
                }
            } else if ((this.selectedType == 2)) {
                if (minOrderStorePickupEnabled) {
                    try {
                        if (CartActivity.cartTotal < minStorePickupValue) {
                            storeListView.setVisibility(View.GONE);
                            minimumValueCard.setVisibility(View.VISIBLE);
                            minStorePickupMessage = minStorePickupMessage.replace(amountPlaceholder, PriceFormatter.format(minStorePickupValue));
                            minimumValueText.setText(minStorePickupMessage);
                            showExtraNote();
                        } else {
                            // The list shows again only where it had stores loaded inline.
                            storeListView.setVisibility(storePickupSeparatePage || storeListView.getAdapter() == null ? View.GONE : View.VISIBLE);
                            minimumValueCard.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    minimumValueCard.setVisibility(View.GONE);
                }
            } else {
                minimumValueCard.setVisibility(View.GONE);
            }
        }

        // A null card means no type was ever selected, which counts as no warning.
        if (minimumValueCard != null && minimumValueCard.getVisibility() == View.VISIBLE) {
            resetDateTimeFields();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the chosen store, or null when there is no lookup result or the index is -1 or out
     * of range; the failure is printed rather than thrown.
     */
    TelrivelApi.PickupStore getSelectedStore() {
        try {
            return storeData.locations.get(selectedStoreIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the chosen store into an Address, adding the phone from the signed-in user's default
     * address when one exists. It returns null when no store index is set. It does not check the
     * delivery type, so the first inline store counts once a list has loaded.
     */
    public Address buildSelectedAddress() {
        if (selectedStoreIndex != -1) {
            Address addressObj = new Address();
            TelrivelApi.PickupStore store = storeData.locations.get(selectedStoreIndex);
            addressObj.setAddress1(store.getAddress1());
            addressObj.setAddress2(store.getAddress2());
            addressObj.setCity(store.getCity());
            addressObj.setCountry(store.getCountry());
            addressObj.setState(store.getState());
            addressObj.setZipcode(store.getZipcode());
            addressObj.setCompany(store.getCompany());
            addressObj.setState(store.getState());
            try {
                if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().defaultAddress.getPhone() != null) {
                    addressObj.setPhone(UserSession.getCurrentUser().defaultAddress.getPhone());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addressObj;
        }
        return null;
    }

    /**
     * The card ends up visible only when status is true and map search is enabled; in every other
     * case it is hidden.
     */
    void setAutoSearchVisibility(CardView autoSearchCard, boolean status) {
        try {
            if (status) {
                if (autoSearchDeliveryEnabled) {
                    autoSearchCard.setVisibility(View.VISIBLE);
                } else {
                    autoSearchCard.setVisibility(View.GONE);
                }
            } else {
                if (autoSearchDeliveryEnabled) {
                    autoSearchCard.setVisibility(View.GONE);
                } else {
                    autoSearchCard.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The zipcode field shows only when map search is off and the zipcode is not configured as
     * hidden.
     */
    void setZipcodeVisibility(LinearLayout zipcodeLayout) {
        try {
            if (autoSearchDeliveryEnabled) {
                zipcodeLayout.setVisibility(View.GONE);
            } else {
                if (hideZipcodeLocalDelivery) {
                    zipcodeLayout.setVisibility(View.GONE);
                } else {
                    zipcodeLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard attached to the given field's window.
     */
    protected void hideKeyboard(Activity activity, FontEditText editText) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Gate before checkout. Shipping always passes. With no payload, pickup fails, and local
     * delivery fails when a date is required or when no lookup succeeded. With a payload and the
     * in-store pickup and local delivery flag on, pickup needs both date and time, and so does
     * local delivery with a date step. For example, pickup without a date step saves only store
     * keys, so it fails when that flag is on. An exception counts as passing.
     */
    public boolean validateCheckout() {
        try {
            if (selectedDeliveryInfo == null) {
                if (selectedTypeIndex == 2) {
                    showValidationError();
                    return false;
                } else if (selectedTypeIndex == 1) {
                    if (datetimeLocalDelivery) {
                        showValidationError();
                        return false;
                    } else {
                        if (!storeLoaded) {
                            showValidationError();
                            return false;
                        }
                    }
                }
            } else if (AppState.instorePickupLocalDeliveryEnabled) {
                if (selectedTypeIndex == 2) {
                    if (!(selectedDeliveryInfo.has("Pickup-Date") && selectedDeliveryInfo.has("Pickup-Time"))) {
                        showValidationError();
                        return false;
                    }
                } else if (selectedTypeIndex == 1) {
                    if (datetimeLocalDelivery) {
                        if (!(selectedDeliveryInfo.has("Delivery-Date") && selectedDeliveryInfo.has("Delivery-Time"))) {
                            showValidationError();
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fragment-hosted setup. fromFragment and cartFragment are set before
     * initDeliveryOptionsFromView, because selecting the default type can reach
     * initAutocompleteSearch, which reads both.
     */
    public DeliveryOptionsController(Activity activity, Context context, View rootView, CartFragmentNew cartFragment) {
        this.activity = activity;
        this.context = context;

        this.rootView = rootView;
        this.fromFragment = true;

        this.cartFragment = cartFragment;
        cartHelper = new CartHelper(context);
        initDeliveryOptionsFromView(rootView);
    }

    /**
     * Receives 0, 1 or 2 at the start of each selectDeliveryType call, before the panel's views
     * are updated.
     */
    public interface OnDeliveryTypeChangedListener {
        void onDeliveryTypeChanged(int selectedId);
    }
}
