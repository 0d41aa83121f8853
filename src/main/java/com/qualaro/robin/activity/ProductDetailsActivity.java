/*
 * Parses the product JSON from the intent, shows the title, sizes the media pager as a square and
 * hands the product and raw JSON to ProductImagesAdapter. It keeps the player views the adapter
 * reports so their players can be released when the screen is destroyed.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.adapter.ProductImagesAdapter;
import com.qualaro.robin.api.ProductListParser;
import com.qualaro.robin.kotlin.MyApplicationKt;

import core.app.model.CartItem;

import java.util.HashMap;

import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * The product screen: the product's media pager and its title. It is opened with the product's
 * JSON (as the product API gives it) in the "product" extra.
 */
public class ProductDetailsActivity extends AppCompatActivity
        implements ProductImagesAdapter.PlayerViewsListener {
    public static final String EXTRA_PRODUCT = "product";
    /** Height of the media pager in px; the pager's adapter sizes its images and videos by it. */
    public static float productImageHeight = 0;
    /**
     * Replaced by the adapter through onPlayerViewsChanged; it starts empty, so onDestroy has
     * nothing to release if setup failed early.
     */
    HashMap<Integer, PlayerView> playerViews = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        try {
            JSONObject productJson = new JSONObject(getIntent().getStringExtra(EXTRA_PRODUCT));
            CartItem product = ProductListParser.parseProduct(productJson);
            ((TextView) findViewById(R.id.product_title)).setText(product.title);

            // The screen width doubles as the height, making the pager square: on a 1080 px wide
            // screen it is 1080 px tall.
            productImageHeight = getResources().getDisplayMetrics().widthPixels;
            ViewPager pager = findViewById(R.id.product_images_pager);
            pager.getLayoutParams().height = (int) productImageHeight;
            ProductImagesAdapter adapter = new ProductImagesAdapter(this, product,
                    product.getExtraImages(), productJson);
            adapter.setPlayerViewsListener(this);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Tells the adapter which page is showing after each swipe.
                    adapter.setCurrentPosition(position);
                }
            });
        } catch (Exception e) {
            // Any failure during setup, such as a missing or malformed extra, is logged, and the
            // screen stays as far as it got.
            MyApplicationKt.logException(e, false);
        }
    }

    @Override
    public void onPlayerViewsChanged(HashMap<Integer, PlayerView> players) {
        playerViews = players;
    }

    @Override
    protected void onDestroy() {
        // Releases, before super.onDestroy, each player the adapter last reported.
        for (PlayerView playerView : playerViews.values()) {
            playerView.getPlayer().release();
        }
        super.onDestroy();
    }
}
