package com.qualaro.robin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.data.CartHelper;
import com.qualaro.robin.data.CartUtils;

import app.telrivel.delivery.DeliveryOptionsController;

import store.brandsonsale.R;

/**
 * The cart as a fragment: hosts the delivery-option chooser's section and builds the chooser once
 * the section's view is in the activity. As in CartActivity, the cart total is read before the
 * chooser is built and again on every return, when the chooser re-applies its minimum-order rule.
 */
public class CartFragmentNew extends Fragment {
    public DeliveryOptionsController deliveryOptionsController;
    private CartHelper cartHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.telrivel_delivery_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cartHelper = new CartHelper(requireContext());
        CartActivity.cartTotal = CartUtils.getCartTotal(cartHelper);
        deliveryOptionsController = new DeliveryOptionsController(requireActivity(), requireActivity(), view, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CartActivity.cartTotal = CartUtils.getCartTotal(cartHelper);
        deliveryOptionsController.refreshVisibility();
    }
}
