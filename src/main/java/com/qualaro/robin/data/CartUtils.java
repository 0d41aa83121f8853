package com.qualaro.robin.data;

import android.database.Cursor;

import core.app.model.CartItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cart kept by CartHelper.
 */
public class CartUtils {

    /** The cart's lines of one product, or every line for an empty product id. */
    public static List<CartItem> getCartItems(CartHelper helper, String productId) {
        List<CartItem> items = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(CartHelper.TABLE,
                new String[]{"product_id", "sku", "title", "quantity", "option_string", "selling_price"},
                "? = '' OR product_id = ?", new String[]{productId, productId}, null, null, "id")) {
            while (c.moveToNext()) {
                CartItem item = new CartItem();
                item.productID = c.getString(0);
                item.sku = c.getString(1);
                item.title = c.getString(2);
                item.quantity = c.getInt(3);
                item.optionString = c.getString(4);
                item.sellingPrice = c.getString(5);
                items.add(item);
            }
        }
        return items;
    }

    /** The cart's total: each line's quantity times its selling price. */
    public static float getCartTotal(CartHelper helper) {
        float total = 0;
        for (CartItem item : getCartItems(helper, "")) {
            total += item.quantity * Float.parseFloat(item.sellingPrice);
        }
        return total;
    }
}
