/*
 * Shows a list of AnalyticsBucket entries as RecyclerView rows, each with a name and a count.
 * onCreateViewHolder inflates item_product_analytics, and the holder looks up its two text views
 * once. onBindViewHolder then chooses which pair of bucket fields fills them.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.widget.other.FontTextView;

import core.app.model.AnalyticsBucket;

import java.util.ArrayList;

import store.brandsonsale.R;

public class AnalyticsAdapter extends RecyclerView.Adapter<AnalyticsAdapter.AnalyticsViewHolder> {

    /**
     * The list is held by reference, so getItemCount and onBindViewHolder read whatever it holds
     * at the time; changes made elsewhere appear only after the adapter is notified.
     */
    private ArrayList<AnalyticsBucket> items;

    public AnalyticsAdapter(ArrayList<AnalyticsBucket> items, Context ctx) {
        this.items = items;
    }

    @NonNull
    @Override
    public AnalyticsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_analytics, parent, false);
        return new AnalyticsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AnalyticsViewHolder holder, int position) {
        AnalyticsBucket analyticsBucket = items.get(position);
        // A non-empty label wins and is shown with its label count; an empty label falls back to
        // the raw key with the document count. getLabel() must not be null here, and a null count
        // would throw on toString().
        if (analyticsBucket.getLabel().length() > 0) {
            holder.nameView.setText(analyticsBucket.getLabel());
            holder.countView.setText(analyticsBucket.getLabelDocCount().toString());
        } else {
            holder.nameView.setText(analyticsBucket.getKey());
            holder.countView.setText(analyticsBucket.getDocCount().toString());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up both text views once per inflated row, so binding only sets text.
     */
    public static class AnalyticsViewHolder extends RecyclerView.ViewHolder {
        FontTextView nameView;
        FontTextView countView;

        public AnalyticsViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvProductName);
            countView = itemView.findViewById(R.id.tvProductCount);
        }
    }
}
