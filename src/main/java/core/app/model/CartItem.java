package core.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as the catalogue and the cart hold it: one line of the cart, or one product of a
 * listing with its variants and extra images.
 */
public class CartItem {
    public String productID = "";
    public String sku = "";
    public String title = "";
    public int quantity = 1;
    /** The chosen variant's options, as "variantId|option text"; see ImageUtils.getVariantId. */
    public String optionString = "";
    public String sellingPrice = "";
    public String imageUrl = "";
    public List<Variant> variants = new ArrayList<>();
    public List<ExtraImage> extraImages = new ArrayList<>();

    public String getImageUrl() {
        return imageUrl;
    }

    public List<ExtraImage> getExtraImages() {
        return extraImages;
    }

    /** One variant of a product, with its own price. */
    public static class Variant {
        public String sellingPrice = "";

        public String getSellingPrice() {
            return sellingPrice;
        }
    }

    /** One extra image of a product; a video page carries its source or YouTube id. */
    public static class ExtraImage {
        public String url = "";
        public String video_src = "";
        public String youtube_id = "";
        public String altString = "";
    }
}
