package com.qualaro.robin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.telrivel.delivery.DeliveryOptionsController;

import store.brandsonsale.R;

/**
 * The cart as a fragment: hosts the delivery-option chooser's section and builds the chooser once
 * the section's view is in the activity.
 */
public class CartFragmentNew extends Fragment {
    public DeliveryOptionsController deliveryOptionsController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.telrivel_delivery_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliveryOptionsController = new DeliveryOptionsController(requireActivity(), requireActivity(), view, this);
    }
}
