/*
 * Feeds a ListView one row per pickup store from the list it is given, reusing rows the list hands
 * back. setSelectedPosition picks the row to tint, and the list must be redrawn for a change to
 * show, for example by setting the adapter afterwards as the store page does.
 */
package app.telrivel.delivery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import store.brandsonsale.R;

/**
 * The pickup stores as list rows (company, then the address); the selected row is highlighted.
 */
public class StoreListAdapter extends BaseAdapter {
    private final Context context;
    private final List<TelrivelApi.PickupStore> stores;
    /**
     * Index of the tinted row; the start value -1 matches no row, so nothing is tinted.
     */
    private int selectedPosition = -1;

    public StoreListAdapter(Context context, List<TelrivelApi.PickupStore> stores) {
        this.context = context;
        this.stores = stores;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Object getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_pickup_store, parent, false);
        }
        TelrivelApi.PickupStore store = stores.get(position);
        // Optional parts are joined only when non-empty: with address2 and state both empty, the
        // text is address1, a line break, then city, a space and the zipcode.
        String address = store.getAddress1() + (store.getAddress2().isEmpty() ? "" : ", " + store.getAddress2())
                + "\n" + store.getCity() + (store.getState().isEmpty() ? "" : ", " + store.getState())
                + " " + store.getZipcode();
        ((TextView) row.findViewById(R.id.pickup_store_name)).setText(store.getCompany());
        ((TextView) row.findViewById(R.id.pickup_store_address)).setText(address);
        // The background is set on every call, not only for fresh rows, so a recycled row that was
        // tinted goes back to transparent.
        row.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.telrivel_selected_store) : Color.TRANSPARENT);
        return row;
    }
}
