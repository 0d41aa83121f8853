/*
 * Builds the cart as a JSON array of line items, asks TelrivelApi for pickup stores from offset 0
 * and shows them with StoreListAdapter, highlighting the store picked earlier. A tap stores the
 * whole answer and the index in the static fields and closes the page; the cart screen reads them
 * in onResume and clears storeData.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.data.CartHelper;
import com.qualaro.robin.data.CartUtils;
import com.qualaro.robin.listener.ResultCallback;
import com.qualaro.utils.ImageUtils;
import com.qualaro.widget.other.AlertHelper;

import app.telrivel.delivery.StoreListAdapter;
import app.telrivel.delivery.TelrivelApi;
import core.app.model.CartItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * The separate pickup-store page: lists the pickup stores for the cart; tapping one keeps it
 * (storeData, selectedStorePosition) and returns to the cart, which hands it to the chooser.
 */
public class StoreListActivity extends AppCompatActivity {
    /** The picked store's index in storeData.locations; -1 for none. */
    public static int selectedStorePosition = -1;
    /**
     * The full answer the picked index refers to; null until a store is tapped, and set back to
     * null by the cart once used.
     */
    public static TelrivelApi.StoreLocationResult storeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);
        ListView list = findViewById(R.id.pickup_store_list);
        JSONArray cartItems = new JSONArray();
        // A JSONException stops the loop but not the request: the lines added before it are still
        // sent.
        try {
            for (CartItem item : CartUtils.getCartItems(new CartHelper(this), "")) {
                cartItems.put(new JSONObject().put("variant_id", ImageUtils.getVariantId(item.optionString))
                        .put("product_id", item.productID).put("sku", item.sku).put("quantity", item.quantity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TelrivelApi.loadPickupLocations(new ResultCallback<TelrivelApi.StoreLocationResult>() {
            @Override
            public void onSuccess(TelrivelApi.StoreLocationResult result) {
                StoreListAdapter adapter = new StoreListAdapter(StoreListActivity.this, result.locations);
                // Restores the highlight from the last pick, which outlives this page because the
                // field is static.
                adapter.setSelectedPosition(selectedStorePosition);
                list.setAdapter(adapter);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    storeData = result;
                    selectedStorePosition = position;
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                // The "generic" code maps to the long generic message; any other text is the
                // server's error, shown as is.
                new AlertHelper().showAlert(StoreListActivity.this, "",
                        error.equals("generic") ? getString(R.string.generic_long_error_message) : error);
            }
        }, 0, cartItems);
    }
}
