/*
 * Pages a product's pictures and videos in a ViewPager: one page per extra image, or a single page
 * with the main image when there are none. instantiateItem inflates each page, loads its picture
 * with Glide (GIFs chosen by file extension), and gives the page its own ExoPlayer. Tapping the
 * video overlay either plays the video inline in that page or hands off to VideoHelper. Pages
 * whose video has started are kept in playerViews, and each change is passed to the listener.
 * setCurrentPosition records the visible page, which the overlay click and setupVideo read, and
 * pauses every registered player.
 */
package com.qualaro.robin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.ImageUtils;
import com.qualaro.utils.ZoomableImageView;
import com.qualaro.widget.CustomFrameLayoutAspectRatio;

import core.app.video.VideoHelper;
import core.app.model.AppConfig;
import core.app.model.AppState;
import core.app.model.CartItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import store.brandsonsale.R;

public class ProductImagesAdapter extends PagerAdapter {
    /**
     * Optional observer; it stays null until setPlayerViewsListener is called, and every
     * notification checks for that first.
     */
    private PlayerViewsListener playerViewsListener;
    /**
     * Receives the adapter's own playerViews map, so the receiver also sees later additions and
     * removals.
     */
    public interface PlayerViewsListener {
        void onPlayerViewsChanged(HashMap<Integer, PlayerView> players);
    }

    Context context;
    private CartItem product;
    /**
     * Page last passed to setCurrentPosition. The overlay click and setupVideo read this instead
     * of the tapped page's own position, so it has to match the page being used.
     */
    private int currentPosition;
    private String imageUrl;
    /**
     * Replaced by the constructor argument. When it is empty, the adapter shows one page built
     * from imageUrl.
     */
    private List<CartItem.ExtraImage> extraImages = new ArrayList<>();
    /**
     * Page image height in pixels, read once from ProductDetailsActivity at construction. It is
     * used as Glide's override height and as the numerator in getAspectRatio.
     */
    private int maxHeight = 0;
    private JSONObject productJson;
    /**
     * Maps a position to the PlayerView of a page whose video was started; setupVideo adds entries
     * and destroyItem removes them.
     */
    HashMap<Integer, PlayerView> playerViews;

    public ProductImagesAdapter(Context context, CartItem product,
                                List<CartItem.ExtraImage> extraImages, JSONObject productJson) {
        this.context = context;
        this.product = product;
        imageUrl = product.getImageUrl();
        this.extraImages = extraImages;
        this.productJson = productJson;
        maxHeight = (int) ProductDetailsActivity.productImageHeight;
        playerViews = new HashMap<>();
    }

    /**
     * Shows the pause and mute buttons, then hides both after 2000 ms only if the player is still
     * set to play, so a paused video keeps its controls on screen.
     */
    private void showPauseIcon(SimpleExoPlayer player, ImageView refreshImage,
                               ImageView muteImage) {
        try {
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setImageResource(R.drawable.ic_baseline_pause_circle_outline_36);
            muteImage.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                if (player.getPlayWhenReady()) {
                    refreshImage.setVisibility(View.GONE);
                    muteImage.setVisibility(View.GONE);
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets playWhenReady to false on each registered player. Pages that never started a video are
     * not in the map and are left untouched. Any exception ends the loop, and the rest are not
     * paused.
     */
    private void pauseAllPlayers() {
        try {
            for (Map.Entry<Integer, PlayerView> entry : playerViews.entrySet()) {
                PlayerView playerView = entry.getValue();
                if (playerView != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                }
            }
        } catch (Exception ex) {
            MyApplicationKt.logException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same decision as onVideoOverlayClick from its catch block, but reads the entry from
     * product.getExtraImages() instead of the adapter's list. A direct video_src with no
     * youtube_id plays inline; anything else goes to VideoHelper.playVideo with the alt text.
     * Exceptions here are only printed.
     */
    private void showFallbackMedia(String altText, ImageView productImage,
                                   ImageView videoOverlayImage, CustomFrameLayoutAspectRatio aspectRatioLayout,
                                   final PlayerView playerView, SimpleExoPlayer player,
                                   ImageView refreshImage, ImageView muteImage) {
        try {
            if (product.getExtraImages().get(currentPosition).video_src != null
                    && !product.getExtraImages().get(currentPosition).video_src.equals("")
                    && (product.getExtraImages().get(currentPosition).youtube_id == null
                    || product.getExtraImages().get(currentPosition).youtube_id.equals(""))) {
                if (product.getExtraImages().get(currentPosition).video_src != null
                        && !product.getExtraImages().get(currentPosition).video_src.equals("")) {
                    productImage.setVisibility(View.GONE);
                    aspectRatioLayout.setVisibility(View.VISIBLE);
                    aspectRatioLayout.setAspectRatio(getAspectRatio());
                    videoOverlayImage.setVisibility(View.GONE);
                    setupVideo(product.getExtraImages().get(currentPosition).video_src, playerView,
                            player, refreshImage, muteImage);
                } else {
                    aspectRatioLayout.setVisibility(View.GONE);
                    productImage.setVisibility(View.VISIBLE);
                }
            } else {
                VideoHelper.playVideo(altText, context, product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the page's player to loop, start muted and autoplay url without the stock controls. It
     * then registers the page in playerViews, notifies the listener and wires the custom
     * play/pause and mute buttons.
     */
    private void setupVideo(String url, PlayerView playerView, SimpleExoPlayer player,
                            ImageView refreshImage, ImageView muteImage) {
        try {
            // The app-wide flag picks zoom mode, which fills the frame and crops the overflow;
            // otherwise the PlayerView keeps its default resize mode.
            if (AppConfig.PRODUCT_VIDEO_ASPECT_FILL)
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            playerView.setUseController(false);
            playerView.requestFocus();
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            playerView.setPlayer(player);
            List<MediaItem> mediaItems = new ArrayList<>();
            // A null url leaves the media list empty, so the player is prepared with nothing to
            // play.
            if (url != null) {
                mediaItems.add(MediaItem.fromUri(url));
            }
            Objects.requireNonNull(playerView.getPlayer()).setMediaItems(mediaItems);
            playerView.getPlayer().prepare();
            playerView.getPlayer().setPlayWhenReady(true);
            // Playback starts muted: the volume is set to 0 and the icon shows the "off" state to
            // match, which the mute toggle below relies on.
            muteImage.setImageResource(R.drawable.ic_baseline_volume_off_36);
            player.setVolume(0f);
            // The key is currentPosition, the page last passed to setCurrentPosition, not a
            // position passed into this method.
            playerViews.put(currentPosition, playerView);

            if (playerViewsListener != null) {
                if (playerViews != null){
                    playerViewsListener.onPlayerViewsChanged(playerViews);
                }
            }

            // Refresh Image
            refreshImage.setOnClickListener(view -> {
                try {
                    // Flips play/pause only; the player listener added in instantiateItem then
                    // changes the icon and shows or hides the buttons.
                    if (playerView.getPlayer().getPlayWhenReady()) {
                        playerView.getPlayer().setPlayWhenReady(false);
                    } else {
                        playerView.getPlayer().setPlayWhenReady(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Mute-unmute Image
            muteImage.setOnClickListener(view -> {
                try {
                    // The volume is only ever set to exactly 0 or 1 here, so comparing with 0
                    // tells muted from unmuted, and the icon changes with it.
                    if (player.getVolume() == 0) {
                        muteImage.setImageResource(R.drawable.ic_baseline_volume_up_24);
                        player.setVolume(1F);
                    } else {
                        muteImage.setImageResource(R.drawable.ic_baseline_volume_off_36);
                        player.setVolume(0F);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception ex) {
            MyApplicationKt.logException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Tapping the video area while it plays shows the controls briefly. While paused they are
     * already visible, so the tap does nothing.
     */
    private void onPlayerContainerClick(SimpleExoPlayer player, ImageView refreshImage,
                                        ImageView muteImage, View view) {
        if (player.getPlayWhenReady()) {
            showPauseIcon(player, refreshImage, muteImage);
        }
    }

    /**
     * Zooms the tapped page's own position, not currentPosition.
     */
    private void onImageClick(int position, View view) {
        showZoomDialog(position);
    }

    /**
     * An entry with a direct video_src and no youtube_id replaces the still image with the inline
     * player, sized by getAspectRatio, and starts it. An entry with a youtube_id or without
     * video_src goes to VideoHelper.playVideo. If anything throws, such as an index past the list,
     * the same decision is retried through showFallbackMedia before the error is logged.
     */
    private void onVideoOverlayClick(String altText, ImageView productImage,
                                     CustomFrameLayoutAspectRatio aspectRatioLayout, ImageView videoOverlayImage,
                                     final PlayerView playerView, SimpleExoPlayer player, ImageView refreshImage,
                                     ImageView muteImage, View view) {
        try {
            if (extraImages.get(currentPosition).video_src != null
                    && !extraImages.get(currentPosition).video_src.equals("")
                    && (extraImages.get(currentPosition).youtube_id == null
                    || extraImages.get(currentPosition).youtube_id.equals(""))) {
                if (extraImages.get(currentPosition).video_src != null
                        && !extraImages.get(currentPosition).video_src.equals("")) {
                    productImage.setVisibility(View.GONE);
                    aspectRatioLayout.setVisibility(View.VISIBLE);
                    aspectRatioLayout.setAspectRatio(getAspectRatio());
                    videoOverlayImage.setVisibility(View.GONE);
                    setupVideo(extraImages.get(currentPosition).video_src, playerView, player,
                            refreshImage, muteImage);
                } else {
                    aspectRatioLayout.setVisibility(View.GONE);
                    productImage.setVisibility(View.VISIBLE);
                }
            } else {
                VideoHelper.playVideo(altText, context, product);
            }
        } catch (Exception ex) {
            showFallbackMedia(altText, productImage, videoOverlayImage, aspectRatioLayout,
                    playerView, player, refreshImage, muteImage);
            MyApplicationKt.logException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Opens a translucent full-screen dialog and loads the page's picture without the width and
     * height override used on the page itself.
     */
    private void showZoomDialog(int position) {
        try {
            final Dialog zoomDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
            zoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            zoomDialog.setContentView(R.layout.popup_layout);
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(zoomDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            zoomDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            zoomDialog.getWindow().setAttributes(lp);

            final ZoomableImageView imageView = zoomDialog.findViewById(R.id.selected_image);
            final ImageView imgGifView = zoomDialog.findViewById(R.id.imgGif);
            // The main image url is the default; with extra images, the entry at position is used
            // instead, matching getCount.
            String url = this.imageUrl;
            if (extraImages.size() > 0) {
                url = this.extraImages.get(position).url;
            }

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .dontTransform();

            // Tests the text after the last dot: "a/photo.gif" gives ".gif" and uses the GIF view,
            // while "a/photo.jpg" gives ".jpg". A url with no dot makes lastIndexOf return -1,
            // substring throws, and the catch logs it, so no dialog is shown.
            if (url.substring(url.lastIndexOf(".")).contains(".gif")) {
                imgGifView.setVisibility(View.VISIBLE);
                Glide.with(context).asGif().load(url).into(imgGifView);
            } else {
                imgGifView.setVisibility(View.GONE);
                Glide.with(context)
                        .load(url).apply(options).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                                Object model, Target<Drawable> target,
                                                boolean isFirstResource) { // Image load failed.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Converts the drawable to a bitmap for ZoomableImageView. Returning false
                        // lets Glide also deliver the drawable into the target.
                        imageView.setImageBitmap(ImageUtils.toBitmap(resource));
                        return false;
                    }
                }).into(imageView);
            }

            ImageView ivClose = zoomDialog.findViewById(R.id.close_img);
            ivClose.setOnClickListener(view -> zoomDialog.dismiss());

            zoomDialog.show();
        } catch (Exception ex) {
            MyApplicationKt.logException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Height divided by width: a 900 px max height on a 1080 px wide screen gives 0.833, which is
     * passed to setAspectRatio on the video frame.
     */
    float getAspectRatio() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        return maxHeight / (float) screenWidth;
    }

    /**
     * The page root from template_product_images must be a RelativeLayout, or this cast fails.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
        // The page's player goes with it (instantiateItem keeps it in the page's tag).
        ((SimpleExoPlayer) ((RelativeLayout) object).getTag()).release();
        // Drops the page from playerViews; removing a position that was never registered changes
        // nothing.
        playerViews.remove(position);
    }

    @Override
    public int getCount() {
        // Never 0: with no extra images, the pager still shows one page for the main image.
        if (extraImages.size() > 0){
            return extraImages.size();
        }
        else{
            return 1;
        }
    }

    /**
     * Each page builds its own SimpleExoPlayer, released in destroyItem. A player is only
     * registered in playerViews once its video is set up.
     */
    @SuppressLint("WrongConstant")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.template_product_images, container, false);
        ImageView productImage = itemView.findViewById(R.id.product_image);
        ImageView videoOverlayImage = itemView.findViewById(R.id.video_overlay_image);
        if (AppConfig.PRODUCT_IMG_ASPECT_FILL)
            productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else
            productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        itemView.setTag(player);
        PlayerView playerView = itemView.findViewById(R.id.player_view);
        CustomFrameLayoutAspectRatio aspectRatioLayout = itemView.findViewById(R.id.aspectratiolayout);

        ImageView refreshImage = itemView.findViewById(R.id.refresh_image);
        ImageView muteImage = itemView.findViewById(R.id.mute_unmute_image);
        // The controls start hidden; the player listener shows them once the play state changes.
        refreshImage.setVisibility(View.GONE);
        muteImage.setVisibility(View.GONE);

        // On Click - aspect ratio layout
        aspectRatioLayout.setOnClickListener(view -> onPlayerContainerClick(player, refreshImage,
                muteImage, view));

        try {
            // Play / Pause (Listener)
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    if (playWhenReady) {
                        showPauseIcon(player, refreshImage, muteImage);
                        if (playerViewsListener != null) {
                            playerViewsListener.onPlayerViewsChanged(playerViews);
                        }
                    }
                    else {
                        refreshImage.setImageResource(R.drawable.ic_baseline_play_arrow_36);
                        refreshImage.setVisibility(View.VISIBLE);
                        muteImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // altText stays empty unless product video is enabled and the product has an extra image
        // at this position. Only text that VideoHelper.isValidVideo accepts gets an overlay set
        // up.
        String altText = "";
        videoOverlayImage.setVisibility(View.GONE);
        if (AppState.productVideoEnabled) {
            try {
                // Reads product.extraImages rather than the adapter's list; the size check leaves
                // altText empty when that list is shorter.
                if(product.extraImages.size() > position) {
                    altText = product.extraImages.get(position).altString;
                }
                if (VideoHelper.isValidVideo(altText)) {
                    VideoHelper.setupVideoOverlay(productJson, videoOverlayImage, context, product, altText);
                }
            } catch (Exception ex) {
                MyApplicationKt.logException(ex, false);
                ex.printStackTrace();
            }
        }

        productImage.setOnClickListener(view -> onImageClick(position, view));

        // The lambda needs an effectively final copy, because altText may have been reassigned
        // above.
        String finalAltText = altText;
        videoOverlayImage.setOnClickListener(view -> onVideoOverlayClick(finalAltText, productImage,
                aspectRatioLayout, videoOverlayImage, playerView, player, refreshImage, muteImage, view));

        try {
            Drawable placeholderDrawable = ImageUtils.getPlaceholderDrawable(context, true);
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String url = imageUrl;
            // Leaves a 30 dp margin on each side: on a 1080 px screen where dpToPx(30.0) returns
            // 90, width is 1080 − 180 = 900.
            int width = metrics.widthPixels - (ImageUtils.dpToPx(30.0) * 2);
            if (extraImages.size() > 0) {
                url = this.extraImages.get(position).url;
            }

            try {
                RequestOptions options = new RequestOptions()
                        .override(width, maxHeight)
                        .centerInside()
                        .placeholder(placeholderDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                // Uses the same last-dot extension test as the zoom dialog; GIFs skip the size,
                // placeholder and cache options.
                if (url.substring(url.lastIndexOf(".")).contains(".gif")) {
                    Glide.with(context).asGif().load(url).into(productImage);
                } else {
                    Glide.with(this.context).load(url)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options).into(productImage);
                }
            } catch (Exception ex) {
                // Reached when the extension test throws, for example on a url without a dot. The
                // retry checks contains(".gif") on the whole url, loads the same way, then logs
                // the first error.
                RequestOptions options = new RequestOptions()
                        .override(width, maxHeight)
                        .centerInside()
                        .placeholder(placeholderDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                if (url.contains(".gif")) {
                    Glide.with(context).asGif().load(url).into(productImage);
                } else {
                    Glide.with(this.context).load(url)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options).into(productImage);
                }
                MyApplicationKt.logException(ex, false);
                ex.printStackTrace();
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, false);
            e.printStackTrace();
        }

        // The same view is added to the container and returned as the page key, which
        // isViewFromObject compares by identity and destroyItem removes.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    public void setPlayerViewsListener(PlayerViewsListener listener) {
        this.playerViewsListener = listener;
    }

    /**
     * Records the visible page for the overlay click and setupVideo, then pauses every registered
     * player, including the current page's. Any video then stays paused until it is tapped.
     */
    public void setCurrentPosition(int position) {
        try{
            currentPosition = position;
            pauseAllPlayers();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
