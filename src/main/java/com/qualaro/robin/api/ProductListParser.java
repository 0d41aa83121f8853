/*
 * Maps product JSON objects to CartItem fields, reading each key with optString so an absent key
 * becomes an empty string. parseProducts walks the products array and filters by campaign;
 * parseProduct fills one item with its variants and extra images.
 */
package com.qualaro.robin.api;

import core.app.model.CartItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the "products" array of an API answer into CartItems.
 */
public class ProductListParser {

    /**
     * Reads data.products; a product whose campaign_id names another campaign than the given one
     * (when one is given) is left out.
     */
    public static List<CartItem> parseProducts(JSONObject data, String campaignId) {
        List<CartItem> items = new ArrayList<>();
        JSONArray products = data.optJSONArray("products");
        // A missing products key gives an empty list, not an error.
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject json = products.optJSONObject(i);
            String productCampaign = json.optString("campaign_id");
            // A product is skipped only when both ids are non-empty and differ: with campaignId
            // "a", products marked "b" drop out while "a" and unmarked ones stay; a null or empty
            // campaignId keeps all.
            if (campaignId != null && !campaignId.isEmpty() && !productCampaign.isEmpty()
                    && !productCampaign.equals(campaignId)) {
                continue;
            }
            items.add(parseProduct(json));
        }
        return items;
    }

    public static CartItem parseProduct(JSONObject json) {
        CartItem item = new CartItem();
        item.productID = json.optString("id");
        item.sku = json.optString("sku");
        item.title = json.optString("title");
        item.sellingPrice = json.optString("selling_price");
        item.imageUrl = json.optString("image_url");
        JSONArray variants = json.optJSONArray("variants");
        // Only each variant's selling price is read; missing variants or extra_images arrays leave
        // the lists empty.
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject v = variants.optJSONObject(i);
            CartItem.Variant variant = new CartItem.Variant();
            variant.sellingPrice = v.optString("selling_price");
            item.variants.add(variant);
        }
        JSONArray images = json.optJSONArray("extra_images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            CartItem.ExtraImage image = new CartItem.ExtraImage();
            image.url = im.optString("url");
            image.video_src = im.optString("video_src");
            image.youtube_id = im.optString("youtube_id");
            image.altString = im.optString("alt");
            item.extraImages.add(image);
        }
        return item;
    }
}
