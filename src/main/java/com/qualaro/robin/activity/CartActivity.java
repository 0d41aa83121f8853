package com.qualaro.robin.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.data.CartHelper;
import com.qualaro.robin.data.CartUtils;
import com.qualaro.utils.PriceFormatter;

import app.telrivel.delivery.DeliveryOptionsController;
import core.app.model.Address;
import core.app.model.AppConfig;

import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * The cart: its total and the delivery-option chooser. On every return to the screen the total is
 * read again from the cart (the chooser re-applies its minimum-order rule) and a store picked on
 * the separate store page is handed to the chooser once. Checkout takes the chooser's choice.
 */
public class CartActivity extends AppCompatActivity {
    public static float cartTotal;
    public DeliveryOptionsController deliveryOptionsController;
    /** The delivery type last chosen in the chooser (0 shipping, 1 local delivery, 2 pickup). */
    int deliveryType;
    /** What checkout goes on with: the chosen delivery keys, and the pickup store as address. */
    public JSONObject checkoutDeliveryInfo;
    public Address checkoutAddress;
    private CartHelper cartHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        cartHelper = new CartHelper(this);
        readCartTotal();
        deliveryOptionsController = new DeliveryOptionsController(this, this);
        deliveryType = deliveryOptionsController.selectedTypeIndex;
        deliveryOptionsController.setDeliveryTypeListener(type -> deliveryType = type);
        findViewById(R.id.checkout_button).setOnClickListener(v -> checkout());
    }

    @Override
    protected void onResume() {
        super.onResume();
        readCartTotal();
        deliveryOptionsController.refreshVisibility();
        if (StoreListActivity.storeData != null) {
            deliveryOptionsController.onPickupStoreChosen(StoreListActivity.storeData, StoreListActivity.selectedStorePosition);
            StoreListActivity.storeData = null;
        }
    }

    private void readCartTotal() {
        cartTotal = CartUtils.getCartTotal(cartHelper);
        ((TextView) findViewById(R.id.cart_total_text)).setText(PriceFormatter.format(cartTotal));
    }

    private void checkout() {
        if (!deliveryOptionsController.validateCheckout()) {
            return;
        }
        checkoutDeliveryInfo = deliveryOptionsController.selectedDeliveryInfo;
        checkoutAddress = deliveryType == 2 && AppConfig.SHOULD_USE_STORE_ADDRESS
                ? deliveryOptionsController.buildSelectedAddress() : null;
    }
}
