/*
 * Runs the merchant's side of a live video sale. It asks the server for a pending live session and
 * signs in to a secondary Firebase app with the returned token. It then creates the Agora engine,
 * shows a local camera preview and subscribes to chat, viewer count and session info stored under
 * the session id. Going live joins the channel named by that id; the join callback builds a
 * 720x1280 transcoding layout, pushes it to the RTMP address assembled from the stream_url and
 * stream_key nodes and reports start to the server, whose success reply starts the timer and the
 * overlay and blocked-user listeners. Stopping leaves the channel, reports stop and ends with a
 * one-tap survey that finishes the activity; around this sit a draggable product banner refreshed
 * when the server raises apiCallVersion, a beauty filter panel whose settings persist in
 * AppPreferences, and network-quality banners.
 */
package com.qualaro.integrations.agora.ui.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.qualaro.integrations.agora.ui.fragment.LiveVideoBlockUserFragment;
import com.qualaro.integrations.agora.ui.view.VideoGridContainer;
import com.qualaro.robin.api.ApiClient;
import com.qualaro.robin.api.ProductListParser;
import com.qualaro.robin.api.ResultCallback;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.PanelAnimator;
import com.qualaro.robin.kotlin.data.preferences.AppPreferences;
import com.qualaro.robin.kotlin.strings.CommonStrings;
import com.qualaro.robin.kotlin.strings.LiveStrings;
import com.qualaro.robin.kotlin.util.DebugLogger;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import lib.common.agora.live.VideoProfiles;
import lib.common.agora.live.rtc.EngineEventHandler;
import lib.common.agora.live.rtc.LiveConfig;
import lib.common.agora.live.stats.LocalStats;
import lib.common.agora.live.stats.RemoteStats;
import lib.common.agora.live.stats.StatsItem;
import lib.common.agora.live.stats.StatsManager;
import lib.common.agora.live.ui.adapter.ChatAdapter;
import lib.common.agora.live.util.LogFiles;
import lib.common.agora.live.util.RtcPreferences;
import core.app.model.AppConfig;
import core.app.model.AppState;
import core.app.model.BlockedUser;
import core.app.model.CartItem;
import core.app.model.ChatMessage;
import core.app.model.OverlayImage;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.AgoraImage;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.intercom.android.sdk.Intercom;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.brandsonsale.R;

/**
 * Implements OnTouchListener only for the product banner (productDragContainer), which onTouch
 * drags, keeps inside its parent and snaps to the nearer side edge on release.
 */
public class AgoraLiveBroadcastActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Display name of the signed-in user, set in onCreate and written as the sender of every chat
     * message built in sendChatMessage.
     */
    public static String senderName = "";

    private Context context;
    private Button stopButton;
    private Button startButton;
    private RecyclerView chatRecycler;
    private RelativeLayout chatView;
    private RelativeLayout topLayoutLive;
    private FontEditText messageInput;
    private ProgressBar progressBar;
    private FontTextView viewerCountText;
    private LinearLayout networkStatusContainer;
    private RelativeLayout bottomContainer;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager chatLayoutManager;
    private RelativeLayout topLayout;
    private ImageView chatButton;
    private View chatBlinkView;
    /**
     * One prebuilt setup reminder, so that toggleSetupDialog's show and dismiss act on the same
     * instance; showSetupProductDialog builds separate copies that this field does not track.
     */
    private AlertDialog setupDialog;
    private FontTextView timerText;

    private RelativeLayout productDragContainer;
    private FontTextView priceLabel;
    private FontTextView priceValue;
    /**
     * Last min-max price text built by showProductPrice, kept for the range label.
     */
    private String priceRange;
    private AppCompatImageView productImage;

    public interface ViewClickListener {
        void onClick(View view);
    }

    /**
     * Called from onTouch when a touch on the banner ends as a tap; when it is null the tap does
     * nothing.
     */
    ViewClickListener clickListener;

    private final LiveConfig liveConfig = new LiveConfig();
    private final EngineEventHandler engineEventHandler = new EngineEventHandler();
    /**
     * Handed to the video grid in bindViews and fed by the engine's stats callbacks only when
     * stats are switched on in loadStatsPreferences; released in finish.
     */
    private final StatsManager statsManager = new StatsManager();
    /**
     * Empty list behind the first ChatAdapter; the first chat snapshot replaces that adapter with
     * one over chatComments.
     */
    private final ArrayList<ChatMessage> chatMessages = new ArrayList<>();

    private ImageView muteAudioButton;
    private VideoGridContainer videoGridContainer;

    private RtcEngine rtcEngine;
    private FirebaseDatabase database;
    /**
     * Boxed so it can be null: the setup_done listener stores null when the node is missing, and
     * startBroadcast treats null like false by showing the setup reminder.
     */
    public Boolean setupDone = false;
    /**
     * Picked by loadVideoProfile from the stored profile index and only reported in local stats;
     * the encoder itself is configured separately in setEncoderConfiguration.
     */
    private VideoEncoderConfiguration.VideoDimensions videoDimensions;
    /**
     * liveId names the Firebase nodes and the Agora channel; a non-empty agoraAppId makes
     * onDestroy tear the engine down; agoraUid is filled in by onJoinChannelSuccess and sent with
     * notifyLiveAction.
     */
    private String liveId = "";
    private String agoraAppId = "";
    private String agoraUid = "";
    private ArrayList<ChatMessage> chatComments = new ArrayList<>();
    private ArrayList<BlockedUser> blockedUsers = new ArrayList<>();
    /**
     * Gate for chat paging: false while an older page is being read, so another scroll to the top
     * cannot start a second query at the same time.
     */
    private boolean autoScroll = true;
    /**
     * Key of the oldest comment in the current list, used as the endAt bound of the next older
     * page; empty before any snapshot.
     */
    private String oldestCommentKey = "";
    private ValueEventListener blockedUsersListener;
    private Query blockedUsersQuery;
    /**
     * The viewer_count node, read through a listener recorded in liveListeners.
     */
    private DatabaseReference viewerCountRef;
    /** The live info, overlay and chat listeners, removed in onDestroy. */
    private final List<Pair<Query, ValueEventListener>> liveListeners = new ArrayList<>();
    /**
     * Drives the elapsed-time label; cancelled in stopBroadcast and onDestroy.
     */
    private Timer liveTimer;

    String streamKey = "";
    String streamUrl = "";
    /**
     * Built as streamUrl + "/" + streamKey once both are non-empty; while it is null,
     * startRtmpStream publishes nothing.
     */
    String rtmpUrl;
    CardView networkStatusCard;
    LinearLayout networkStatusLayout;
    FontTextView networkStatusText;
    /**
     * Text of the last network banner, recorded 2 s after that banner is shown; showNetworkStatus
     * skips a status equal to it.
     */
    String lastNetworkStatus = "";
    private FontTextView beautyResetText;
    private SwitchCompat beautySwitch;
    /**
     * beautyEnabled mirrors the saved LIVE_VIDEO_BEAUTY_FILTER_ENABLE flag; chatOpen and
     * beautyOpen let the chat panel and the beauty panel close each other so only one is open at a
     * time.
     */
    boolean beautyEnabled = false;
    boolean firstTimeBeauty = true;
    boolean chatOpen = false;
    boolean beautyOpen = false;
    /**
     * Cached strengths in the 0.0–1.0 range, used when one slider moves so the other four keep
     * their values; the start values equal the defaults in applyDefaultBeauty.
     */
    float lighteningLevel = 0.7f;
    float smootheningLevel = 0.5f;
    float rednessLevel = 0.1f;
    float sharpnessLevel = 0.3f;
    private RelativeLayout beautyPanel;
    private AppCompatSeekBar contrastSeekBar;
    private AppCompatSeekBar lighteningSeekBar;
    private AppCompatSeekBar smootheningSeekBar;
    private AppCompatSeekBar rednessSeekBar;
    private AppCompatSeekBar sharpnessSeekBar;
    private FontTextView contrastValueText;
    private FontTextView lighteningValueText;
    private FontTextView smootheningValueText;
    private FontTextView rednessValueText;
    private FontTextView sharpnessValueText;
    private ImageView beautyFilterButton;
    AlertDialog surveyDialog;
    View surveyView;
    ImageView surveyNoEmoji;
    ImageView surveyYesEmoji;
    /**
     * True until the first emoji tap, so only one survey answer is posted and shown.
     */
    Boolean surveyPending = true;
    Runnable surveyDismissRunnable;
    /**
     * Runs the delayed survey dismissal scheduled in showSurveyFeedback.
     */
    Handler mainHandler = new Handler();

    private AlertDialog streamResultDialog;
    /**
     * Runs the delayed transcoding retry from updateWatermark; observeOverlayImages cancels a
     * pending retry when a newer overlay arrives.
     */
    Handler postHandler = new Handler(Looper.myLooper());
    /**
     * 0 before the first onResume, 1 once resumed, 2 while the return-from-background warning is
     * open; onResume and the warning's OK button move it between these.
     */
    int exitState = 0;
    Runnable transcodingRunnable = null;
    LiveTranscoding transcoding;
    /**
     * Return code of the last updateRtmpTranscoding call; a non-zero value in updateWatermark
     * schedules one retry.
     */
    int transcodingResult;
    String campaignId = "";
    List<CartItem> products = new ArrayList<>();
    /**
     * Position in products of the item shown on the banner; -1 means none, and showProductBanner
     * then leaves the banner unchanged.
     */
    int currentProductIndex = -1;
    /**
     * Highest apiCallVersion seen so far; a larger value from Firebase triggers fetchCurrentLive.
     * It starts at 0, so any positive stored value causes one fetch when the listener attaches.
     */
    Long apiCallVersion = 0L;
    private FirebaseAuth firebaseAuth;
    /**
     * Allows fetchPendingLive exactly one repeat after a failed Firebase sign-in.
     */
    Boolean retryAllowed = true;

    private ValueEventListener apiVersionListener;
    Query apiVersionQuery;

    /**
     * touchDown holds the raw finger position at ACTION_DOWN and touchOffset the offset from the
     * view's corner to the finger, so ACTION_MOVE can place the corner relative to the finger; the
     * view and parent sizes and viewX/viewY are refreshed on each move and reused on ACTION_UP for
     * snapping.
     */
    private float touchDownX;
    private float touchDownY;
    private float touchOffsetX;
    private float touchOffsetY;
    int viewWidth;
    int viewHeight;
    int parentWidth;
    int parentHeight;
    float viewX;
    float viewY;

    /**
     * Handles the current_live reply: stores campaign id, products and current index, sets the
     * app-wide price format, then redraws the product banner. onFailure does nothing, so the
     * previous banner stays.
     */
    private class CurrentLiveCallback implements ResultCallback<JSONObject> {

        @Override
        public void onSuccess(JSONObject result) {
            try {
                // Any status other than success leaves every field as it was; a missing data or
                // live_video object throws and the outer catch absorbs it.
                if (result.optString("status").equals("success")) {
                    System.out.println("TEST TEST -> " + result.toString());
                    JSONObject data = result.getJSONObject("data");
                    JSONObject live_video = data.getJSONObject("live_video");
                    // A missing campaign_id resets campaignId to empty before the product list is
                    // parsed with it.
                    if (live_video.has("campaign_id")) {
                        AgoraLiveBroadcastActivity.this.campaignId = live_video.optString("campaign_id");
                    } else {
                        AgoraLiveBroadcastActivity.this.campaignId = "";
                    }
                    AgoraLiveBroadcastActivity.this.products = ProductListParser.parseProducts(data, AgoraLiveBroadcastActivity.this.campaignId);
                    // Without current_index the previous index is kept and applied to the newly
                    // parsed list.
                    if (live_video.has("current_index")) {
                        AgoraLiveBroadcastActivity.this.currentProductIndex = live_video.optInt("current_index");
                    }
                    try {
                        // Four known codes map to resource strings and any other value is stored
                        // as given; the inner catch keeps a missing priceFormat from skipping
                        // showProductBanner below.
                        if (data.getString("priceFormat").equals("INR")) {
                            AppState.setPriceFormat(AgoraLiveBroadcastActivity.this.context.getApplicationContext().getResources().getString(R.string.INR));
                        } else if (data.getString("priceFormat").equals("USD")) {
                            AppState.setPriceFormat(AgoraLiveBroadcastActivity.this.context.getApplicationContext().getResources().getString(R.string.USD));
                        } else if (data.getString("priceFormat").equals("GBP")) {
                            AppState.setPriceFormat(AgoraLiveBroadcastActivity.this.context.getApplicationContext().getResources().getString(R.string.GBP));
                        } else if (data.getString("priceFormat").equals("EUR")) {
                            AppState.setPriceFormat(AgoraLiveBroadcastActivity.this.context.getApplicationContext().getResources().getString(R.string.EUR));
                        } else {
                            AppState.setPriceFormat(data.getString("priceFormat"));
                        }
                        if (data.has("currency_decimal_places")) {
                            // A zero or missing currency_decimal_places keeps the current AppState
                            // value.
                            if (data.getInt("currency_decimal_places") != 0) {
                                AppState.currencyDecimalPlaces = data.getInt("currency_decimal_places");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AgoraLiveBroadcastActivity.this.showProductBanner();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(String errorResponse) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_broadcast);
        // Keep the screen on while broadcasting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.initialize();
        this.context = this;
        // Read once per creation; later name changes do not reach messages sent from this screen.
        senderName = ImageUtils.currentUserName();
        // The pending-live request is sent before bindViews, whose views and firebaseAuth the
        // response handler uses.
        fetchPendingLive();
        bindViews();
    }

    /**
     * Called from startBroadcast whenever setupDone is non-null; each call replaces the listener
     * of the previous call.
     */
    public void observeApiCallVersion() {
        try {
            // Watches live_video_info/APP_ID/liveId/apiCallVersion. The query and listener are
            // kept in fields so onDestroy can detach them; a new start replaces the earlier one.
            if (this.apiVersionListener != null) {
                this.apiVersionQuery.removeEventListener(this.apiVersionListener);
            }
            this.apiVersionQuery = this.database.getReference().child("live_video_info").child(AppConfig.APP_ID).child(this.liveId).child("apiCallVersion");
            try {
                this.apiVersionListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        try {
                            if (snapshot.getValue() != null) {
                                Long newVersion = (Long) snapshot.getValue();
                                // Only an increase triggers a fetch: with apiCallVersion 3, a
                                // stored 3 does nothing while 4 calls fetchCurrentLive and records
                                // 4. The cast expects Firebase to deliver the number as a Long;
                                // any other type throws into the catch.
                                if (newVersion > AgoraLiveBroadcastActivity.this.apiCallVersion) {
                                    AgoraLiveBroadcastActivity.this.fetchCurrentLive();
                                    AgoraLiveBroadcastActivity.this.apiCallVersion = newVersion;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                this.apiVersionQuery.addValueEventListener(this.apiVersionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the request when the device is offline and nothing retries it, so the next chance is a
     * later apiCallVersion change; the reply goes to CurrentLiveCallback.
     */
    public void fetchCurrentLive() {
        try {
            if (ImageUtils.isNetworkAvailable(this.context)) {
                ApiClient.get(AppConfig.BASE_API_URL + "/v1/live_video/current_live?appid=" + AppConfig.APP_ID, new CurrentLiveCallback());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the survey body with the given headers; the reply is only checked for a status key and
     * otherwise unused, and a failure is only logged.
     */
    public void bindSurveyFeedback(String url, JSONObject head, JSONObject body) {
        ApiClient.postWithHeaders(url, head, body, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    result.has("status");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                Log.i("FailureCaseForApi", errorResponse);
            }
        });
    }

    /**
     * Marks the survey answered, highlights the chosen emoji and dims the other, then closes the
     * dialog and finishes the activity 1 s later through mainHandler.
     */
    public void showSurveyFeedback(Boolean option) {
        this.surveyPending = false;
        if (option) {
            this.surveyYesEmoji.setImageResource(R.drawable.ic_highlighted_image_of_yes);
            this.surveyNoEmoji.setImageResource(R.drawable.ic_dishighlighted_image_of_no);
        } else {
            this.surveyNoEmoji.setImageResource(R.drawable.ic_highlighted_image_of_no);
            this.surveyYesEmoji.setImageResource(R.drawable.ic_dishighlited_emoji_of_yes);
        }
        this.surveyDismissRunnable = new Runnable() {
            @Override
            public void run() {
                AgoraLiveBroadcastActivity.this.dismissSurveyAndFinish();
            }
        };
        this.mainHandler.postDelayed(this.surveyDismissRunnable, 1000);
    }

    @SuppressLint("WrongConstant")
    private void startBlinkAnimation() {
        if (this.chatButton.isShown()) {
            this.chatBlinkView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.chatBlinkView, "alpha", new float[]{0.0f, 1.0f});
            animator.setDuration(1000);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.start();
        }
    }

    /**
     * Posts an empty body to the live_video action endpoint with agora_uid and live_id in the
     * query. On a success status, start begins the timer and any other action opens the survey;
     * both then show the chat button and attach the overlay and blocked-user listeners. A failure
     * or other status changes nothing beyond hiding the progress bar.
     */
    private void notifyLiveAction(final String action) {
        try {
            this.progressBar.setVisibility(View.GONE);
            JSONObject postData = new JSONObject();
            // agoraUid is still empty unless onJoinChannelSuccess has already run.
            DebugLogger.instance.log(">> agora_uid=", this.agoraUid);
            DebugLogger.instance.log(">> agora_appid=", this.agoraAppId);
            ApiClient.post(AppConfig.BASE_API_URL + "/qualaro/live_video/" + action + "?appid=" + AppConfig.APP_ID + "&agora_uid=" + this.agoraUid + "&live_id=" + this.liveId, postData, new ResultCallback<JSONObject>() {
                @Override
                public void onFailure(String errorResponse) {
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result.has("status")) {
                            if (result.optString("status").equals("success")) {
                                if (action.equalsIgnoreCase("start")) {
                                    AgoraLiveBroadcastActivity.this.startLiveTimer();
                                } else {
                                    AgoraLiveBroadcastActivity.this.showSurveyDialog();
                                }
                                AgoraLiveBroadcastActivity.this.chatButton.setVisibility(View.VISIBLE);
                                // Each call registers another overlay listener in liveListeners;
                                // onDestroy removes all of them.
                                AgoraLiveBroadcastActivity.this.observeOverlayImages();
                                AgoraLiveBroadcastActivity.this.observeBlockedUsers();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views, gets the shared database and the FirebaseAuth of the app named
     * secondary, builds the setup reminder and the chat list, and wires the send, close and chat
     * buttons.
     */
    private void bindViews() {
        this.muteAudioButton = findViewById(R.id.live_btn_mute_audio);
        this.videoGridContainer = findViewById(R.id.live_video_grid_layout);
        // The grid shares this activity's StatsManager, the same one the engine callbacks fill.
        this.videoGridContainer.setStatsManager(getStatsManager());
        this.stopButton = findViewById(R.id.live_btn_stop);
        this.startButton = findViewById(R.id.live_btn_start);
        this.chatRecycler = findViewById(R.id.rvChatList);
        this.chatView = findViewById(R.id.rlChatView);
        ImageView close = findViewById(R.id.imgClose);
        this.messageInput = findViewById(R.id.etTextMessage);
        ImageView send = findViewById(R.id.imgSend);
        this.progressBar = findViewById(R.id.pbBroadCast);
        this.viewerCountText = findViewById(R.id.live_count);
        FontTextView bottomProgressText = findViewById(R.id.tvBroadcastNetworkStatus);
        this.networkStatusContainer = findViewById(R.id.llNetworkStatus);
        this.bottomContainer = findViewById(R.id.bottom_container);
        this.chatButton = findViewById(R.id.live_btn_chat);
        this.chatBlinkView = findViewById(R.id.viewChatBlink);
        // The stop button stays hidden until startBroadcast, and onChatToggleClicked only acts
        // while it is shown.
        this.stopButton.setVisibility(View.GONE);
        ImageView switchCameraButton = findViewById(R.id.live_btn_switch_camera);
        this.topLayout = findViewById(R.id.live_room_top_layout);
        this.topLayoutLive = findViewById(R.id.live_room_top_layout_live);
        this.database = MyApplicationKt.databaseHolder.getDatabase();
        this.timerText = findViewById(R.id.tvLiveVideoTimer);
        // Sign-in in fetchPendingLive and sign-out in onDestroy both go through this instance of
        // the secondary app.
        this.firebaseAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
        this.networkStatusCard = findViewById(R.id.network_status_quality_bar);
        this.networkStatusLayout = findViewById(R.id.network_status_linear_layout);
        ImageView networkStatusImage = findViewById(R.id.network_quality_image);
        this.networkStatusText = findViewById(R.id.network_quality_status_text);
        this.beautyPanel = findViewById(R.id.rlBeautyFilter);
        this.contrastSeekBar = findViewById(R.id.seekbarContrast);
        this.lighteningSeekBar = findViewById(R.id.seekbarLightening);
        this.smootheningSeekBar = findViewById(R.id.seekbarSmoothness);
        this.rednessSeekBar = findViewById(R.id.seekbarRedness);
        this.sharpnessSeekBar = findViewById(R.id.seekbarSharpness);
        this.contrastValueText = findViewById(R.id.tvContrastValue);
        this.lighteningValueText = findViewById(R.id.tvLighteningValue);
        this.smootheningValueText = findViewById(R.id.tvSmoothnessValue);
        this.rednessValueText = findViewById(R.id.tvRednessValue);
        this.sharpnessValueText = findViewById(R.id.tvSharpnessValue);
        this.beautySwitch = findViewById(R.id.btnSwitchBeautyEnable);
        this.beautyResetText = findViewById(R.id.tvBeautyReset);
        this.beautyFilterButton = findViewById(R.id.live_btn_beauty_filter);
        this.productDragContainer = findViewById(R.id.rlBroadcastDragNDrop);
        this.priceLabel = findViewById(R.id.tvBroadcastPriceText);
        this.priceValue = findViewById(R.id.tvBroadcastPrice);
        LinearLayout dragNDropContainer = findViewById(R.id.llBroadcastDragNDrop);
        this.productImage = findViewById(R.id.imgProductBroadcast);
        this.productDragContainer.setOnTouchListener(this);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.str_setup_product_title));
        alertBuilder.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        alertBuilder.setPositiveButton(getResources().getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.setCancelable(true);
        this.setupDialog = alertBuilder.create();
        this.chatLayoutManager = new LinearLayoutManager(this);
        // Stacks from the bottom so the newest comments sit next to the input field.
        this.chatLayoutManager.setStackFromEnd(true);
        this.chatRecycler.setLayoutManager(this.chatLayoutManager);
        // Starts with an empty list and no user email; subscribeChatMessages replaces this adapter
        // on each snapshot.
        this.chatAdapter = new ChatAdapter(this.chatMessages, this, "", this);
        this.chatRecycler.setAdapter(this.chatAdapter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgoraLiveBroadcastActivity.this.onSendMessageClicked(v);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgoraLiveBroadcastActivity.this.onBackButtonClicked(v);
            }
        });
        this.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgoraLiveBroadcastActivity.this.onChatToggleClicked(v);
            }
        });
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    /**
     * Empty input shows a toast instead of sending anything.
     */
    private void onSendMessageClicked(View v) {
        Log.d("Re publish... ", "Called...");
        if (!this.messageInput.getText().toString().isEmpty()) {
            sendChatMessage();
        } else {
            ImageUtils.showToast(this, getString(R.string.str_toast_type_msg));
        }
    }

    private void onBackButtonClicked(View v) {
        showExitDialog();
    }

    /**
     * Acts only while live, that is while the stop button is shown. A shown chat is closed;
     * otherwise an open beauty panel is first closed and reapplied through resetBeautyFilter, then
     * the chat opens, so the two panels are never open together.
     */
    private void onChatToggleClicked(View v) {
        this.chatBlinkView.setVisibility(View.GONE);
        if (this.stopButton.isShown()) {
            if (this.chatView.isShown()) {
                this.chatOpen = false;
                this.chatView.setVisibility(View.GONE);
                this.chatButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_chat));
                return;
            }
            if (this.beautyOpen) {
                resetBeautyFilter();
            }
            this.chatOpen = true;
            this.chatView.setVisibility(View.VISIBLE);
            this.chatButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_chat_dis));
        }
    }

    /**
     * Pushes a ChatMessage with role Owner and the current time under the session's comments;
     * push() keys sort by creation time, which the orderByKey paging in subscribeChatMessages
     * uses. With no EMAIL in preferences it only shows a toast. The input is cleared right after
     * setValue, without waiting for the write to finish.
     */
    private void sendChatMessage() {
        try {
            String email = AppPreferences.instance.get("EMAIL", "").toString();
            String appName = AppPreferences.instance.get("APP NAME", "").toString();
            if (!email.isEmpty()) {
                DatabaseReference reference = this.database.getReference();
                String message = this.messageInput.getText().toString();
                ChatMessage chatMessage = new ChatMessage(senderName, email, appName, message, "Owner", System.currentTimeMillis());
                reference.child("live_video_chats").child(AppConfig.APP_ID).child(this.liveId).child("comments").push().setValue(chatMessage);
                this.messageInput.setText("");
                return;
            }
            ImageUtils.showToast(this, "Invalid credentials!");
        } catch (Exception e) {
            e.printStackTrace();
            ImageUtils.showToast(this, "Message not send!!");
        }
    }

    /**
     * Returns 0 for an empty list, otherwise the smallest value; for [12, 10, 15] the loop moves
     * from 12 to 10 and returns 10.
     */
    public static float minOf(ArrayList<Float> values) {
        if (values.size() == 0) {
            return 0.0f;
        }
        float minValue = values.get(0);
        try {
            for (int i = 1; i < values.size(); i++) {
                if (values.get(i) < minValue) {
                    minValue = values.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minValue;
    }

    /**
     * Returns 0 for an empty list, otherwise the largest value; for [12, 10, 15] the loop moves
     * from 12 to 15 and returns 15.
     */
    public static float maxOf(ArrayList<Float> values) {
        if (values.size() == 0) {
            return 0.0f;
        }
        float maxValue = values.get(0);
        try {
            for (int i = 1; i < values.size(); i++) {
                if (values.get(i) > maxValue) {
                    maxValue = values.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxValue;
    }

    /**
     * Scratch list reused by showProductPrice and cleared at the start of each call.
     */
    private ArrayList<Float> priceVariants = new ArrayList<>();

    /**
     * With variants, selling prices 10, 15 and 12 give min 10 and max 15, so the label shows the
     * range text and the value reads formatted 10, a dash, formatted 15; equal min and max show
     * one price instead. Without variants the item's own price is shown. A literal null inside
     * formatted text is removed, and an out-of-range position is caught, leaving the labels as
     * they were.
     */
    private void showProductPrice(int position) {
        try {
            this.priceVariants.clear();
            CartItem item = this.products.get(position);
            if (item.variants.size() != 0) {
                for (int j = 0; j < item.variants.size(); j++) {
                    this.priceVariants.add(Float.valueOf(item.variants.get(j).getSellingPrice()));
                }
                float maxPrice = maxOf(this.priceVariants);
                float minPrice = minOf(this.priceVariants);
                this.priceRange = PriceFormatter.format(minPrice) + "-" + PriceFormatter.format(maxPrice);
                // Float.compare is exact, so only identical variant prices collapse to a single
                // price.
                if (Float.compare(minPrice, maxPrice) == 0 && PriceFormatter.format(minPrice) != null) {
                    this.priceLabel.setText(StringUtils.orDefault(LiveStrings.INSTANCE.priceLabel(), getResources().getString(R.string.str_price)));
                    this.priceValue.setText(PriceFormatter.format(minPrice).replace("null", ""));
                } else if (PriceFormatter.format(minPrice) != null && PriceFormatter.format(maxPrice) != null) {
                    this.priceLabel.setText(StringUtils.orDefault(LiveStrings.INSTANCE.priceRangeLabel(), getResources().getString(R.string.price_range)));
                    this.priceValue.setText(this.priceRange.replace("null", ""));
                }
            } else {
                this.priceLabel.setText(R.string.str_price);
                this.priceValue.setText(PriceFormatter.format(item.sellingPrice).replace("null", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleSetupDialog(boolean visible) {
        if (visible) {
            this.setupDialog.show();
        } else {
            this.setupDialog.dismiss();
        }
    }

    /**
     * Shows the banner only when an index is set: fills the price, makes the container visible and
     * loads the product image center-cropped, with 20 px rounded corners and full disk caching.
     */
    private void showProductBanner() {
        try {
            int index = this.currentProductIndex;
            if (index != -1) {
                showProductPrice(index);
                this.productDragContainer.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(ImageUtils.placeholder()).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH).dontAnimate().dontTransform();
                Glide.with(this.context).load(this.products.get(this.currentProductIndex).getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(this.productImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watches setup_done, stream_url and stream_key under the session's live_video_info node,
     * recording each listener for onDestroy. The two stream listeners store their value and
     * rebuild rtmpUrl once both are non-empty, so arrival order does not matter: with stream_url U
     * and stream_key K, whichever arrives second sets rtmpUrl to U/K.
     */
    public void observeLiveInfo() {
        try {
            DatabaseReference databaseReference = this.database.getReference();
            Query setupDoneQuery = databaseReference.child("live_video_info").child(AppConfig.APP_ID).child(this.liveId).child("setup_done");
            Query streamUrlQuery = databaseReference.child("live_video_info").child(AppConfig.APP_ID).child(this.liveId).child("stream_url");
            Query streamKeyQuery = databaseReference.child("live_video_info").child(AppConfig.APP_ID).child(this.liveId).child("stream_key");
            ValueEventListener setupDoneListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A missing node yields null: the field becomes null, the if throws and
                        // the catch absorbs it. A true value closes the setup reminder and asks
                        // whether to go live.
                        Boolean setupDone = dataSnapshot.getValue(Boolean.class);
                        AgoraLiveBroadcastActivity.this.setupDone = setupDone;
                        if (setupDone) {
                            AgoraLiveBroadcastActivity.this.toggleSetupDialog(false);
                            AgoraLiveBroadcastActivity.this.showProductAddDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                }
            };
            ValueEventListener streamUrlListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        AgoraLiveBroadcastActivity.this.streamUrl = dataSnapshot.getValue(String.class);
                        // A later change to either node rebuilds rtmpUrl, but only a stream
                        // started after that uses the new address.
                        if (AgoraLiveBroadcastActivity.this.streamUrl != null && AgoraLiveBroadcastActivity.this.streamKey != null && !AgoraLiveBroadcastActivity.this.streamUrl.isEmpty() && !AgoraLiveBroadcastActivity.this.streamKey.isEmpty()) {
                            AgoraLiveBroadcastActivity.this.rtmpUrl = AgoraLiveBroadcastActivity.this.streamUrl + "/" + AgoraLiveBroadcastActivity.this.streamKey;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            ValueEventListener streamKeyListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        AgoraLiveBroadcastActivity.this.streamKey = dataSnapshot.getValue(String.class);
                        if (AgoraLiveBroadcastActivity.this.streamUrl != null && AgoraLiveBroadcastActivity.this.streamKey != null && !AgoraLiveBroadcastActivity.this.streamUrl.isEmpty() && !AgoraLiveBroadcastActivity.this.streamKey.isEmpty()) {
                            AgoraLiveBroadcastActivity.this.rtmpUrl = AgoraLiveBroadcastActivity.this.streamUrl + "/" + AgoraLiveBroadcastActivity.this.streamKey;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            addLiveListener(setupDoneQuery, setupDoneListener);
            addLiveListener(streamUrlQuery, streamUrlListener);
            addLiveListener(streamKeyQuery, streamKeyListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the listener and records the pair so onDestroy can detach it; a listener added
     * directly with addValueEventListener is not covered by onDestroy's loop.
     */
    private void addLiveListener(Query query, ValueEventListener listener) {
        query.addValueEventListener(listener);
        this.liveListeners.add(new Pair<>(query, listener));
    }

    /**
     * Follows the newest entry under overlay_images (ordered by key, last one only). Each change
     * cancels a pending transcoding retry and applies the image as the stream watermark. x, y,
     * height and width arrive as strings; a non-numeric one throws NumberFormatException into the
     * catch and nothing is applied.
     */
    public void observeOverlayImages() {
        try {
            ValueEventListener overlayListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        OverlayImage overlayImage = null;
                        try {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                overlayImage = child.getValue(OverlayImage.class);
                            }
                            if (overlayImage != null) {
                                if (AgoraLiveBroadcastActivity.this.transcodingRunnable != null) {
                                    AgoraLiveBroadcastActivity.this.postHandler.removeCallbacks(AgoraLiveBroadcastActivity.this.transcodingRunnable);
                                }
                                AgoraLiveBroadcastActivity.this.updateOverlayWatermark(overlayImage.getImage_url(), Integer.parseInt(overlayImage.getX()), Integer.parseInt(overlayImage.getY()), Integer.parseInt(overlayImage.getHeight()), Integer.parseInt(overlayImage.getWidth()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            Query overlayImagesQuery = this.database.getReference().child("live_video_info").child(AppConfig.APP_ID).child(this.liveId).child("overlay_images").orderByKey().limitToLast(1);
            addLiveListener(overlayImagesQuery, overlayListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when setup_done turns true; Yes goes live through startBroadcast, No only closes the
     * dialog.
     */
    private void showProductAddDialog() {
        try {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            alertdialogbuilder.setTitle(getResources().getString(R.string.str_producted_title));
            alertdialogbuilder.setMessage(getResources().getString(R.string.str_product_adding_description));
            alertdialogbuilder.setPositiveButton(getResources().getString(R.string.alert_positive_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AgoraLiveBroadcastActivity.this.onProductAddConfirmed(dialog, which);
                }
            });
            alertdialogbuilder.setNegativeButton(getResources().getString(R.string.alert_negtive_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertdialogbuilder.setCancelable(true);
            alertdialogbuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProductAddConfirmed(DialogInterface dialog, int which) {
        startBroadcast();
    }

    /**
     * A null or false setupDone shows the setup reminder instead of going live. When set up, the
     * pre-live controls give way to the live ones and the engine joins the channel named by liveId
     * with no token and uid 0, which lets the engine pick the uid reported to
     * onJoinChannelSuccess. The add-on config {"value": true} is published to AppConfig and
     * AppState and cleared in stopBroadcast and onDestroy.
     */
    private void startBroadcast() {
        if (this.setupDone != null) {
            if (this.setupDone) {
                try {
                    this.topLayout.setVisibility(View.GONE);
                    this.chatButton.setVisibility(View.VISIBLE);
                    this.chatButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_chat));
                    this.topLayoutLive.setVisibility(View.VISIBLE);
                    this.stopButton.setVisibility(View.VISIBLE);
                    this.startButton.setVisibility(View.GONE);
                    this.rtcEngine.joinChannel(null, this.liveId, "", 0);
                    JSONObject addonConfig = new JSONObject();
                    addonConfig.put("value", true);
                    AppConfig.ADD_ON_CONFIG = addonConfig;
                    AppState.addonConfigJson = addonConfig;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showSetupProductDialog();
            }
            // Runs whenever setupDone is non-null, so the version watcher is attached even while
            // setup is still pending.
            observeApiCallVersion();
        } else {
            showSetupProductDialog();
        }
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Non-cancelable; OK finishes the activity, so a failed pending-live lookup ends the screen.
     */
    private void showErrorDialog(String error, String title) {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
        alertdialogbuilder.setTitle(title);
        alertdialogbuilder.setMessage(error);
        alertdialogbuilder.setPositiveButton(getResources().getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AgoraLiveBroadcastActivity.this.onErrorDialogOk(dialog, which);
            }
        });
        alertdialogbuilder.setCancelable(false);
        alertdialogbuilder.show();
    }

    /**
     * Builds a new reminder on each call, separate from setupDialog, so toggleSetupDialog(false)
     * does not close it.
     */
    private void showSetupProductDialog() {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
        alertdialogbuilder.setTitle(getResources().getString(R.string.str_setup_product_title));
        alertdialogbuilder.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        alertdialogbuilder.setPositiveButton(getResources().getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertdialogbuilder.show();
    }

    /**
     * Starts the session. A success status signs in to the secondary Firebase app with
     * merchanttoken (empty when absent); a successful sign-in takes liveId from data.id and
     * agoraAppId from data.live_video, sets up the engine and preview, subscribes to chat and
     * session info, shows the controls and decides on the setup reminder. A failed sign-in repeats
     * the whole request once. Any other status hides the controls and, for failure with an
     * error_message, shows a dialog that finishes the activity.
     */
    private void fetchPendingLive() {
        try {
            ApiClient.get(AppConfig.BASE_API_URL + "/v1/live_video/current_pending?appid=" + AppConfig.APP_ID, new ResultCallback<JSONObject>() {
                @Override
                public void onFailure(String errorResponse) {
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result.optString("status").equals("success")) {
                            String auth_token = result.has("merchanttoken") ? result.optString("merchanttoken") : "";
                            AgoraLiveBroadcastActivity.this.firebaseAuth.signInWithCustomToken(auth_token).addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    JSONObject data = null;
                                    try {
                                        data = result.getJSONObject("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    AgoraLiveBroadcastActivity.this.liveId = data.optString("id");
                                    JSONArray productArray = null;
                                    JSONObject live_video = null;
                                    try {
                                        live_video = data.getJSONObject("live_video");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    AgoraLiveBroadcastActivity.this.agoraAppId = live_video.optString("agora_appid");
                                    // setupEngine prepares the preview and beauty controls before
                                    // createRtcEngine installs rtcEventHandler;
                                    // subscribeChatMessages and observeLiveInfo need liveId, which
                                    // is set above.
                                    AgoraLiveBroadcastActivity.this.setupEngine();
                                    AgoraLiveBroadcastActivity.this.createRtcEngine();
                                    AgoraLiveBroadcastActivity.this.subscribeChatMessages();
                                    AgoraLiveBroadcastActivity.this.bottomContainer.setVisibility(View.VISIBLE);
                                    AgoraLiveBroadcastActivity.this.observeLiveInfo();
                                    // Reminder rule: an explicit setup_done decides it; without
                                    // it, a products array shows the reminder only when empty;
                                    // with neither field the reminder is shown.
                                    if (data.has("setup_done")) {
                                        try {
                                            AgoraLiveBroadcastActivity.this.setupDone = data.getBoolean("setup_done");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (AgoraLiveBroadcastActivity.this.setupDone) {
                                            AgoraLiveBroadcastActivity.this.toggleSetupDialog(false);
                                        } else {
                                            AgoraLiveBroadcastActivity.this.toggleSetupDialog(true);
                                        }
                                    } else if (data.has("products")) {
                                        try {
                                            productArray = data.getJSONArray("products");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (productArray.length() == 0) {
                                            AgoraLiveBroadcastActivity.this.toggleSetupDialog(true);
                                        }
                                    } else {
                                        AgoraLiveBroadcastActivity.this.toggleSetupDialog(true);
                                    }
                                    if (live_video.has("cdn_stream_url")) {
                                        try {
                                            live_video.getString("cdn_stream_url");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (AgoraLiveBroadcastActivity.this.retryAllowed) {
                                    AgoraLiveBroadcastActivity.this.retryAllowed = false;
                                    AgoraLiveBroadcastActivity.this.fetchPendingLive();
                                }
                            });
                        } else {
                            if (result.optString("status").equals("failure")) {
                                // error_title overrides the default title, but a dialog appears
                                // only when error_message is present.
                                String title = "Error!!";
                                if (result.has("error_title")) {
                                    title = String.valueOf(result.get("error_title"));
                                }
                                if (result.has("error_message")) {
                                    AgoraLiveBroadcastActivity.this.showErrorDialog(result.optString("error_message"), title);
                                }
                            }
                            // Hides the controls for any non-success status, with or without an
                            // error dialog.
                            AgoraLiveBroadcastActivity.this.bottomContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the engine with channel profile 1, video enabled and a log file, then loads the
     * stats settings, applies the encoder config, selects the stats profile, starts the local
     * preview and wires the beauty button; the later steps use rtcEngine, so this order matters.
     */
    private void setupEngine() {
        try {
            this.rtcEngine = RtcEngine.create(getApplicationContext(), this.agoraAppId, this.engineEventHandler);
            this.rtcEngine.setChannelProfile(1);
            this.rtcEngine.enableVideo();
            this.rtcEngine.setLogFile(LogFiles.logFilePath(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStatsPreferences();
        applyVideoConfig();
        loadVideoProfile();
        startLocalPreview();
        bindBeautyButton();
    }

    /**
     * Detaches the uid's canvas from the engine, then removes its view from the grid; called from
     * onUserOffline.
     */
    private void removeRemoteVideo(int uid) {
        // uid 0 is the local preview (see startLocalPreview).
        if (this.rtcEngine != null && uid == 0) {
            this.rtcEngine.setupLocalVideo(null);
        } else if (this.rtcEngine != null) {
            this.rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, uid));
        }
        this.videoGridContainer.removeVideoView(uid, false);
    }

    /**
     * Gives a joined user a renderer surface bound to its uid and adds it to the grid as a
     * non-local view.
     */
    private void addRemoteVideo(int uid) {
        SurfaceView surface = createRendererView(uid, this.rtcEngine);
        this.videoGridContainer.addVideoView(uid, surface, false);
    }

    /**
     * With a null engine the surface is still returned, just not bound to any stream.
     */
    private SurfaceView createRendererView(int uid, RtcEngine engine) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        if (engine != null) {
            engine.setupRemoteVideo(new VideoCanvas(surface, 1, uid));
        }
        return surface;
    }

    /**
     * Switching on saves the current sliders, which also sets the saved enable flag and
     * beautyEnabled, then enables the sliders and reapplies the saved values. Switching off clears
     * the flag and disables the sliders and, when values were ever saved (lightening not at the -1
     * sentinel), reapplies them with the effect off so the sliders still show them.
     */
    public void bindBeautySwitch() {
        try {
            this.beautySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        AgoraLiveBroadcastActivity.this.saveBeautySettings();
                        AgoraLiveBroadcastActivity.this.beautySwitch.setText(R.string.label_enabled);
                        AgoraLiveBroadcastActivity.this.beautySwitch.setChecked(true);
                        AgoraLiveBroadcastActivity.this.beautyResetText.setVisibility(View.VISIBLE);
                        AgoraLiveBroadcastActivity.this.setBeautyControlsEnabled(true);
                        if (AgoraLiveBroadcastActivity.this.beautyEnabled) {
                            AgoraLiveBroadcastActivity.this.applyBeautyOptions(true);
                        } else {
                            AgoraLiveBroadcastActivity.this.applyDefaultBeauty(true);
                        }
                    } else {
                        AgoraLiveBroadcastActivity.this.beautySwitch.setChecked(false);
                        AgoraLiveBroadcastActivity.this.beautySwitch.setText(R.string.label_disabled);
                        AgoraLiveBroadcastActivity.this.beautyResetText.setVisibility(View.GONE);
                        AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_ENABLE", false);
                        AgoraLiveBroadcastActivity.this.beautyEnabled = false;
                        // The sliders are disabled one by one rather than through
                        // setBeautyControlsEnabled(false), which would also push the defaults.
                        AgoraLiveBroadcastActivity.this.contrastSeekBar.setEnabled(false);
                        AgoraLiveBroadcastActivity.this.lighteningSeekBar.setEnabled(false);
                        AgoraLiveBroadcastActivity.this.smootheningSeekBar.setEnabled(false);
                        AgoraLiveBroadcastActivity.this.rednessSeekBar.setEnabled(false);
                        AgoraLiveBroadcastActivity.this.sharpnessSeekBar.setEnabled(false);
                        if (AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", -1.0f) != -1.0f) {
                            AgoraLiveBroadcastActivity.this.applyBeautyOptions(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of levelToBeautyValue: 0.1 to 1.0 give slider levels 1 to 10 and any other value 0.
     * Exact float equality holds for values saved from levelToBeautyValue's own literals, so a
     * saved 0.7 gives level 7.
     */
    public int beautyValueToLevel(Float value) {
        if (value == 0.1f) {
            return 1;
        }
        if (value == 0.2f) {
            return 2;
        }
        if (value == 0.3f) {
            return 3;
        }
        if (value == 0.4f) {
            return 4;
        }
        if (value == 0.5f) {
            return 5;
        }
        if (value == 0.6f) {
            return 6;
        }
        if (value == 0.7f) {
            return 7;
        }
        if (value == 0.8f) {
            return 8;
        }
        if (value == 0.9f) {
            return 9;
        }
        if (value == 1.0f) {
            return 10;
        }
        return 0;
    }

    /**
     * Reached from the close icon and the back button; Yes finishes the activity, and onDestroy
     * then leaves the channel.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_ask_exit));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AgoraLiveBroadcastActivity.this.onExitOk(dialog, which);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void onExitOk(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * 1280x720 at 30 fps and 3420 kbps in fixed portrait; the transcoding layout in
     * onJoinChannelSuccess uses matching 720x1280, 3420 and 30 values.
     */
    private void setEncoderConfiguration() {
        this.rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_1280x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30, 3420, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    /**
     * Ticks every second on a Timer thread from a successful start report, measuring from the
     * moment this method runs and posting the text to the UI thread.
     */
    private void startLiveTimer() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date currentDate = calendar.getTime();
            this.timerText.setVisibility(View.VISIBLE);
            this.liveTimer = new Timer();
            this.liveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        Date stopdate = new Date(timestamp.getTime());
                        // Example: 3,725,000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds,
                        // shown in the three-part form. Hours come from the remainder after whole
                        // days, so after 24 hours the hour count starts again from 0.
                        long millis = stopdate.getTime() - currentDate.getTime();
                        long elapsedDays = millis / 86400000;
                        long millisOfDay = millis % 86400000;
                        final long elapsedHours = millisOfDay / 3600000;
                        long millisOfHour = millisOfDay % 3600000;
                        final long elapsedMins = millisOfHour / 60000;
                        final long elapsedSecs = (millisOfHour % 60000) / 1000;
                        // Under an hour the hours part is dropped; 125 s shows minutes 2 and
                        // seconds 5.
                        if (elapsedHours > 0) {
                            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHoursMinutesSeconds(elapsedHours, elapsedMins, elapsedSecs);
                                }
                            });
                        } else {
                            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMinutesSeconds(elapsedMins, elapsedSecs);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void showHoursMinutesSeconds(long elapsedHours, long elapsedMins, long elapsedSecs) {
                    AgoraLiveBroadcastActivity.this.timerText.setText(ImageUtils.timeFormat().format(elapsedHours) + " : " + ImageUtils.timeFormat().format(elapsedMins) + " : " + ImageUtils.timeFormat().format(elapsedSecs));
                }

                private void showMinutesSeconds(long elapsedMins, long elapsedSecs) {
                    AgoraLiveBroadcastActivity.this.timerText.setText(ImageUtils.timeFormat().format(elapsedMins) + " : " + ImageUtils.timeFormat().format(elapsedSecs));
                }
            }, 0L, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSwitchCameraClicked(View v) {
        this.rtcEngine.switchCamera();
    }

    /**
     * Activated means audio is on: startLocalPreview sets it, a click mutes (passes true) and
     * clears it, and the next click unmutes and sets it again.
     */
    public void onMuteAudioClicked(View v) {
        this.rtcEngine.muteLocalAudioStream(v.isActivated());
        v.setActivated(!v.isActivated());
    }

    public void onStartLiveClicked(View v) {
        startBroadcast();
    }

    public void onStopLiveClicked(View v) {
        showStopLiveDialog();
    }

    public void onLeaveClicked(View v) {
        finish();
    }

    /**
     * Body of the single retry scheduled by updateWatermark; its result is stored but triggers no
     * further retry.
     */
    private void updateTranscoding() {
        this.transcodingResult = this.rtcEngine.updateRtmpTranscoding(this.transcoding);
    }

    /**
     * Needs both the engine and a transcoding layout, which exists only after
     * onJoinChannelSuccess, so an overlay that arrives earlier is not applied. The layout's
     * watermark is replaced at full opacity and top z-order and the layout is pushed to the RTMP
     * stream.
     */
    private void updateWatermark(int x, int y, int height, int width, String imageUrl) {
        if (this.rtcEngine != null && this.transcoding != null) {
            AgoraImage watermark = new AgoraImage();
            watermark.x = x;
            watermark.y = y;
            watermark.height = height;
            watermark.width = width;
            watermark.url = imageUrl;
            watermark.alpha = 1.0d;
            watermark.zOrder = 255;
            this.transcoding.watermark = watermark;
            this.transcodingResult = this.rtcEngine.updateRtmpTranscoding(this.transcoding);
            // Retry the transcoding update later if the engine rejected it.
            if (this.transcodingResult != 0) {
                this.transcodingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AgoraLiveBroadcastActivity.this.updateTranscoding();
                    }
                };
                // One retry, 2 s later, using whatever watermark the layout holds then.
                this.postHandler.postDelayed(this.transcodingRunnable, 2000);
            }
        }
    }

    /**
     * Runs updateWatermark on the UI thread with the same values, so the watermark update and the
     * postHandler retry share that thread.
     */
    public void updateOverlayWatermark(final String imageUrl, final int x, final int y, final int height, final int width) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.updateWatermark(x, y, height, width, imageUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK on the return-from-background warning: sets exitState back to 1 so the warning can appear
     * on a later resume.
     */
    private void onExitDialogNo(DialogInterface dialog, int which) {
        this.exitState = 1;
    }

    /**
     * Non-cancelable warning shown when the activity resumes after an earlier resume; exitState 2
     * stops onResume from opening another while this one is up. The message and button use
     * configurable strings with resource fallbacks.
     */
    private void showExitConfirmDialog() {
        try {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            this.exitState = 2;
            alertdialogbuilder.setMessage(StringUtils.orDefault(LiveStrings.INSTANCE.exitAlertMessage(), getResources().getString(R.string.str_live_video_broadcast_exit_alert)));
            alertdialogbuilder.setPositiveButton(StringUtils.orDefault(CommonStrings.INSTANCE.okButtonTitle(), getResources().getString(R.string.alert_positive_ok)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AgoraLiveBroadcastActivity.this.onExitDialogNo(dialog, which);
                }
            });
            alertdialogbuilder.setCancelable(false);
            alertdialogbuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StatsManager getStatsManager() {
        return this.statsManager;
    }

    /**
     * Opens the block-user sheet with the list last loaded by observeBlockedUsers; it is empty
     * until that listener has fired.
     */
    public void showBlockedUsers(String liveVideoId, String merchantId, String appId) {
        try {
            LiveVideoBlockUserFragment liveVideoBlockUserFragment = new LiveVideoBlockUserFragment(liveVideoId, merchantId, appId, this.blockedUsers);
            liveVideoBlockUserFragment.show(getSupportFragmentManager(), liveVideoBlockUserFragment.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Drag handling for the product banner; only ACTION_MOVE returns true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (event.getActionMasked()) {
            // Records where the finger went down and the offset from the view's corner to the
            // finger.
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = event.getRawX();
                this.touchDownY = event.getRawY();
                this.touchOffsetX = view.getX() - this.touchDownX;
                this.touchOffsetY = view.getY() - this.touchDownY;
                return false;
            case MotionEvent.ACTION_UP:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float touchUpX = event.getRawX();
                    float touchUpY = event.getRawY();
                    // dx and dy measure the whole gesture from ACTION_DOWN and are used only to
                    // detect a tap.
                    float dx = touchUpX - this.touchDownX;
                    float dy = touchUpY - this.touchDownY;
                    // Snap the dragged view to the nearest horizontal edge.
                    if (this.viewX > (this.parentWidth - this.viewWidth - parms.rightMargin) / 2) {
                        this.viewX = this.parentWidth - this.viewWidth - parms.rightMargin;
                    } else {
                        this.viewX = parms.leftMargin;
                    }
                    // With parent width 1080, view width 300 and 20 px side margins, the midpoint
                    // is (1080 - 300 - 20) / 2 = 380 in integer math: a drop at x 500 snaps to 760
                    // and one at 200 to 20; y keeps its last move value.
                    view.animate().x(this.viewX).y(this.viewY).setInterpolator(new OvershootInterpolator()).setDuration(300).start();
                    // Movement under 10 px on both axes counts as a tap and goes to clickListener.
                    if (Math.abs(dx) < 10.0f && Math.abs(dy) < 10.0f) {
                        if (this.clickListener != null) {
                            this.clickListener.onClick(view);
                        }
                    }
                    return false;
                }
                return super.onTouchEvent(event);
            // Keeps the corner inside the parent minus margins: with the sizes above, x stays
            // within 20..760. The zero-duration animation makes the view follow the finger without
            // lag.
            case MotionEvent.ACTION_MOVE:
                this.viewWidth = view.getWidth();
                this.viewHeight = view.getHeight();
                ViewGroup parent = (ViewGroup) view.getParent();
                this.parentWidth = parent.getWidth();
                this.parentHeight = parent.getHeight();
                this.viewX = Math.max(parms.leftMargin, event.getRawX() + this.touchOffsetX);
                this.viewX = Math.min(this.parentWidth - this.viewWidth - parms.rightMargin, this.viewX);
                this.viewY = Math.max(parms.topMargin, event.getRawY() + this.touchOffsetY);
                this.viewY = Math.min(this.parentHeight - this.viewHeight - parms.bottomMargin, this.viewY);
                view.animate().x(this.viewX).y(this.viewY).setDuration(0).start();
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the banner when the status differs from the last recorded one; lastNetworkStatus is
     * only updated 2 s later, so the same text sent again within that window is shown again.
     * autoDismiss hides the card at that point, while the bad-network banner stays until a later
     * auto-dismissing banner hides it.
     */
    private void showNetworkStatus(final Integer background, final String status, Integer img, final Boolean autoDismiss) {
        if (this.lastNetworkStatus.equals("") || !status.equals(this.lastNetworkStatus)) {
            this.networkStatusCard.setVisibility(View.VISIBLE);
            this.networkStatusLayout.setBackgroundResource(background);
            this.networkStatusText.setText(status);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (autoDismiss) {
                        AgoraLiveBroadcastActivity.this.networkStatusCard.setVisibility(View.GONE);
                    }
                    AgoraLiveBroadcastActivity.this.lastNetworkStatus = status;
                }
            }, 2000);
        }
    }

    /**
     * Checks the worst band first, so either direction decides: 6–7 shows a persistent bad-network
     * banner, 4–5 an unstable one and 1–3 a good one, the last two hiding after 2 s. With tx 2 and
     * rx 5 the unstable band wins. When both values lie outside 1–7 nothing changes, and the good
     * band leaves networkStatusContainer as it is.
     */
    private void updateNetworkQuality(int txQuality, int rxQuality) {
        try {
            if ((txQuality >= 6 && txQuality <= 7) || (rxQuality >= 6 && rxQuality <= 7)) {
                this.networkStatusContainer.setVisibility(View.GONE);
                String status = getResources().getString(R.string.bad_network_quality);
                this.networkStatusText.setTextColor(Color.WHITE);
                showNetworkStatus(R.color.live_video_button_color, status, R.drawable.warning_network_image, false);
            } else if ((txQuality >= 4 && txQuality <= 5) || (rxQuality >= 4 && rxQuality <= 5)) {
                this.networkStatusContainer.setVisibility(View.GONE);
                String status = getResources().getString(R.string.unstable_network_quality);
                this.networkStatusText.setTextColor(Color.BLACK);
                showNetworkStatus(R.color.network_bad_status_color, status, R.drawable.warning_network_image, true);
            } else if ((txQuality >= 1 && txQuality <= 3) || (rxQuality >= 1 && rxQuality <= 3)) {
                String status = getResources().getString(R.string.good_network_quality);
                this.networkStatusText.setTextColor(Color.WHITE);
                showNetworkStatus(R.color.network_excellent_status_color, status, R.drawable.wifi_signal, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The profile index defaults to 2 and stats to off; the same flag switches the StatsManager,
     * which the stats callbacks check first.
     */
    private void loadStatsPreferences() {
        SharedPreferences pref = RtcPreferences.preferences(getApplicationContext());
        this.liveConfig.setProfileIndex(pref.getInt("pref_profile_index", 2));
        boolean statsEnabled = pref.getBoolean("pref_enable_stats", false);
        this.liveConfig.setStatsEnabled(statsEnabled);
        this.statsManager.setEnabled(statsEnabled);
    }

    /**
     * Called from onRemoteVideoStateChanged, while hideLocalProgress is called from
     * onLocalVideoStateChanged; both hide the same bar.
     */
    private void hideProgressIndicator() {
        this.progressBar.setVisibility(View.GONE);
    }

    private void hideLocalProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Called once the channel join succeeds, on the UI thread.
     */
    private void notifyStart() {
        notifyLiveAction("start");
    }

    /**
     * Sets the broadcaster role (1), binds a renderer at uid 0 as the grid's local view and starts
     * the camera preview before any channel is joined. The mute button starts activated, meaning
     * audio on, and the saved beauty settings are applied last, once the engine exists.
     */
    private void startLocalPreview() {
        this.rtcEngine.setClientRole(1);
        SurfaceView surface = createRendererView(0, this.rtcEngine);
        this.videoGridContainer.addVideoView(0, surface, true);
        this.rtcEngine.startPreview();
        this.muteAudioButton.setActivated(true);
        loadBeautySettings();
    }

    /**
     * Engine callbacks for the live session; all view work inside them is posted with
     * runOnUiThread.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Builds the single-user transcoding layout: the host covers the whole 720x1280 canvas
            // and an empty zero-size watermark fills the slot until an overlay replaces it. The
            // stream goes to rtmpUrl, which startRtmpStream skips while null, and the start is
            // then reported to the server.
            AgoraLiveBroadcastActivity.this.agoraUid = String.valueOf(uid);
            AgoraLiveBroadcastActivity.this.transcoding = new LiveTranscoding();
            AgoraLiveBroadcastActivity.this.transcoding.width = 720;
            AgoraLiveBroadcastActivity.this.transcoding.height = 1280;
            AgoraLiveBroadcastActivity.this.transcoding.videoBitrate = 3420;
            AgoraLiveBroadcastActivity.this.transcoding.videoFramerate = 30;
            AgoraImage agoraImage = new AgoraImage();
            agoraImage.x = 50;
            agoraImage.y = 50;
            agoraImage.height = 0;
            agoraImage.width = 0;
            agoraImage.url = "";
            agoraImage.alpha = 1.0d;
            agoraImage.zOrder = 255;
            AgoraLiveBroadcastActivity.this.transcoding.watermark = agoraImage;
            LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
            // The uid from the join is the one the engine picked for joinChannel's uid 0.
            transcodingUser.uid = uid;
            transcodingUser.x = 0;
            transcodingUser.audioChannel = 0;
            transcodingUser.y = 0;
            transcodingUser.width = 720;
            transcodingUser.height = 1280;
            AgoraLiveBroadcastActivity.this.transcoding.addUser(transcodingUser);
            AgoraLiveBroadcastActivity.this.startRtmpStream(AgoraLiveBroadcastActivity.this.rtmpUrl);
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.notifyStart();
                }
            });
        }

        @Override
        public void onNetworkQuality(int uid, final int txQuality, final int rxQuality) {
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.updateNetworkQuality(txQuality, rxQuality);
                }
            });
            // The banner update above runs regardless; stats also need the manager on and an item
            // for the uid.
            if (!AgoraLiveBroadcastActivity.this.statsManager.isEnabled()) {
                return;
            }

            StatsItem item = AgoraLiveBroadcastActivity.this.statsManager.getItem(uid);
            if (item == null) {
                return;
            }

            item.setTxQuality(AgoraLiveBroadcastActivity.this.statsManager.mapQuality(txQuality));
            item.setRxQuality(AgoraLiveBroadcastActivity.this.statsManager.mapQuality(rxQuality));
        }

        // Adds a grid view for each remote user that joins the channel.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.addRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.removeRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            super.onStreamMessage(uid, streamId, data);
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            super.onStreamMessageError(uid, streamId, error, missed, cached);
        }

        @Override
        public void onStreamInjectedStatus(String url, int uid, int status) {
            super.onStreamInjectedStatus(url, uid, status);
        }

        @Override
        public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
            if (AgoraLiveBroadcastActivity.this.getStatsManager().isEnabled()) {
                // Item 0 is the local user; width and height are the profile dimensions from
                // loadVideoProfile, not measured ones.
                StatsItem localStats = AgoraLiveBroadcastActivity.this.getStatsManager().getItem(0);
                if (localStats != null) {
                    localStats.setWidth(AgoraLiveBroadcastActivity.this.videoDimensions.width);
                    localStats.setHeight(AgoraLiveBroadcastActivity.this.videoDimensions.height);
                    localStats.setFrameRate(stats.sentFrameRate);
                }
            }
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
        }

        // Acts only on states 4 and 2, showing the failure and success dialogs respectively. On 4
        // the stream is stopped and any earlier result dialog is closed before the failure dialog
        // opens; its Retry restarts the same url with the current layout.
        @Override
        public void onRtmpStreamingStateChanged(final String url, final int state, final int errCode) {
            super.onRtmpStreamingStateChanged(url, state, errCode);
            if (url != null) {
                try {
                    if (!url.isEmpty()) {
                        Log.d("Print status.... state", String.valueOf(state));
                        Log.d("Print errCode", String.valueOf(errCode));
                        if (state == 4) {
                            AgoraLiveBroadcastActivity.this.rtcEngine.stopRtmpStream(url);
                            if (AgoraLiveBroadcastActivity.this.streamResultDialog != null && AgoraLiveBroadcastActivity.this.streamResultDialog.isShowing()) {
                                AgoraLiveBroadcastActivity.this.streamResultDialog.dismiss();
                            }
                            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AgoraLiveBroadcastActivity.this.showStreamResultDialog(AgoraLiveBroadcastActivity.this.getString(R.string.str_fb_stream_failure), url);
                                }
                            });
                        } else if (state == 2) {
                            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AgoraLiveBroadcastActivity.this.showStreamResultDialog(AgoraLiveBroadcastActivity.this.getString(R.string.str_fb_stream_success), null);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLocalVideoStateChanged(int localVideoState, int error) {
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.hideLocalProgress();
                }
            });
        }

        @Override
        public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
            if (AgoraLiveBroadcastActivity.this.statsManager.isEnabled()) {
                LocalStats localStats = (LocalStats) AgoraLiveBroadcastActivity.this.statsManager.getItem(0);
                if (localStats != null) {
                    localStats.setLastMileDelay(stats.lastmileDelay);
                    localStats.setTxVideoBitrate(stats.txVideoKBitRate);
                    localStats.setRxVideoBitrate(stats.rxVideoKBitRate);
                    localStats.setTxAudioBitrate(stats.txAudioKBitRate);
                    localStats.setRxAudioBitrate(stats.rxAudioKBitRate);
                    localStats.setCpuAppUsage(stats.cpuAppUsage);
                    localStats.setCpuAppUsageRatio(stats.cpuAppUsage);
                    localStats.setTxPacketLossRate(stats.txPacketLossRate);
                    localStats.setRxPacketLossRate(stats.rxPacketLossRate);
                }
            }
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            // Leaving the channel, as stopBroadcast does, also stops the RTMP push to rtmpUrl.
            AgoraLiveBroadcastActivity.this.rtcEngine.stopRtmpStream(AgoraLiveBroadcastActivity.this.rtmpUrl);
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            AgoraLiveBroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraLiveBroadcastActivity.this.hideProgressIndicator();
                }
            });
        }

        @Override
        public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
            if (AgoraLiveBroadcastActivity.this.statsManager.isEnabled()) {
                // Items are looked up by the remote uid; users without an item are skipped.
                RemoteStats remoteStats = (RemoteStats) AgoraLiveBroadcastActivity.this.statsManager.getItem(stats.uid);
                if (remoteStats != null) {
                    remoteStats.setWidth(stats.width);
                    remoteStats.setHeight(stats.height);
                    remoteStats.setFrameRate(stats.rendererOutputFrameRate);
                    remoteStats.setDelay(stats.delay);
                }
            }
        }

        @Override
        public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
            if (AgoraLiveBroadcastActivity.this.statsManager.isEnabled()) {
                RemoteStats remoteStats = (RemoteStats) AgoraLiveBroadcastActivity.this.statsManager.getItem(stats.uid);
                if (remoteStats != null) {
                    remoteStats.setNetworkTransportDelay(stats.networkTransportDelay);
                    remoteStats.setJitterBufferDelay(stats.jitterBufferDelay);
                    remoteStats.setAudioLossRate(stats.audioLossRate);
                    remoteStats.setAudioQuality(AgoraLiveBroadcastActivity.this.statsManager.mapQuality(stats.quality));
                }
            }
        }
    };

    /**
     * Creates the engine with rtcEventHandler, which drives the join, RTMP and stats flow; a
     * failure here is rethrown as a RuntimeException carrying the stack trace instead of only
     * being logged.
     */
    private void createRtcEngine() {
        try {
            this.rtcEngine = RtcEngine.create(getBaseContext(), this.agoraAppId, this.rtcEventHandler);
        } catch (Exception e) {
            throw new RuntimeException("Need TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Picks buttons by comparing the message with the failure string: failure gets Cancel and
     * Retry (Retry uses url), anything else a plain OK. The dialog is kept in streamResultDialog
     * so a later failure can close it first.
     */
    public void showStreamResultDialog(String message, final String url) {
        try {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            alertdialogbuilder.setMessage(message);
            if (message.equals(getString(R.string.str_fb_stream_failure))) {
                alertdialogbuilder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertdialogbuilder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AgoraLiveBroadcastActivity.this.retryRtmpStream(url, dialog, which);
                    }
                });
            } else {
                alertdialogbuilder.setPositiveButton(getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            alertdialogbuilder.setCancelable(true);
            this.streamResultDialog = alertdialogbuilder.create();
            this.streamResultDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts publishing to the failed url with the current layout after closing the dialog.
     */
    private void retryRtmpStream(String url, DialogInterface dialog, int which) {
        dialog.dismiss();
        this.rtcEngine.startRtmpStreamWithTranscoding(url, this.transcoding);
    }

    /**
     * A null url means stream_url or stream_key has not both arrived, and nothing is started.
     */
    public void startRtmpStream(String cdnStreamUrl) {
        if (cdnStreamUrl != null) {
            this.rtcEngine.startRtmpStreamWithTranscoding(cdnStreamUrl, this.transcoding);
            System.out.println("cdnStreamUrl---> started");
        }
    }

    /**
     * profileIndex must be a valid position in VideoProfiles.dimensions; it comes from
     * pref_profile_index, default 2.
     */
    private void loadVideoProfile() {
        this.videoDimensions = VideoProfiles.dimensions[this.liveConfig.profileIndex()];
    }

    /**
     * runOnUiThread runs the config at once when already on the UI thread and otherwise posts it.
     */
    private void applyVideoConfig() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AgoraLiveBroadcastActivity.this.setEncoderConfiguration();
            }
        });
    }

    private void onStopConfirmed(DialogInterface dialog, int which) {
        stopBroadcast();
    }

    /**
     * Undoes startBroadcast's UI, shows the chat blink view and hides the mute button, leaves the
     * channel (onLeaveChannel then stops RTMP), stops the timer, clears setupDone and reports
     * stop; a successful stop report opens the survey.
     */
    private void stopBroadcast() {
        AppConfig.ADD_ON_CONFIG = null;
        AppState.addonConfigJson = null;
        this.topLayout.setVisibility(View.VISIBLE);
        this.chatButton.setVisibility(View.GONE);
        this.topLayoutLive.setVisibility(View.GONE);
        this.stopButton.setVisibility(View.GONE);
        this.chatBlinkView.setVisibility(View.VISIBLE);
        this.startButton.setVisibility(View.VISIBLE);
        this.muteAudioButton.setVisibility(View.GONE);
        this.muteAudioButton.setActivated(false);
        this.rtcEngine.leaveChannel();
        if (this.liveTimer != null) {
            this.liveTimer.cancel();
        }
        this.setupDone = false;
        notifyLiveAction("stop");
    }

    private void showStopLiveDialog() {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
        alertdialogbuilder.setMessage(getResources().getString(R.string.str_stop_live_sale));
        alertdialogbuilder.setPositiveButton(getResources().getString(R.string.alert_positive_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AgoraLiveBroadcastActivity.this.onStopConfirmed(dialog, which);
            }
        });
        alertdialogbuilder.setNegativeButton(getResources().getString(R.string.alert_negtive_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertdialogbuilder.show();
    }

    /**
     * Non-cancelable survey with two emoji; the heading puts a character built from a code point
     * before the survey text. Both taps share one postData, set its review key and post it to the
     * survey endpoint with a JSON content type.
     */
    private void showSurveyDialog() {
        try {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            this.surveyView = getLayoutInflater().inflate(R.layout.custom_alert_for_survey_sale, null);
            alertdialogbuilder.setView(this.surveyView);
            this.surveyDialog = alertdialogbuilder.create();
            this.surveyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView heading = this.surveyView.findViewById(R.id.textView_live_sale_end);
            heading.setText(new String(Character.toChars(127882)) + getResources().getString(R.string.live_sale_end_survey));
            this.surveyNoEmoji = this.surveyView.findViewById(R.id.emoji_for_no);
            this.surveyYesEmoji = this.surveyView.findViewById(R.id.emoji_for_yes);
            final String surveyUrl = AppConfig.BASE_API_URL + "/v4/blynk/liveVideoSurvey";
            final JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");
            final JSONObject postData = new JSONObject();
            postData.put("appId", AppConfig.APP_ID);
            postData.put("liveId", this.liveId);
            postData.put("platform", "mobile");
            postData.put("audienceCategory", "admin");
            this.surveyNoEmoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AgoraLiveBroadcastActivity.this.onSurveySadClicked(postData, surveyUrl, headers, v);
                }
            });
            this.surveyYesEmoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AgoraLiveBroadcastActivity.this.onSurveyHappyClicked(postData, surveyUrl, headers, v);
                }
            });
            this.surveyDialog.setCancelable(false);
            this.surveyDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 1 s after an answer, through mainHandler.
     */
    private void dismissSurveyAndFinish() {
        this.surveyDialog.dismiss();
        finish();
    }

    /**
     * Loads the five saved values (0 when missing), moves the sliders (strengths converted to
     * levels, contrast used as is), shows the numbers and sets the engine effect on or off with
     * them; false shows the saved values while the effect stays off.
     */
    private void applyBeautyOptions(Boolean enabled) {
        try {
            int contrast = AppPreferences.instance.preferences().getInt("LIVE_VIDEO_BEAUTY_FILTER_CONTRAST", 0);
            Float lightening = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", 0.0f);
            Float smoothness = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_SMOOTHNESS", 0.0f);
            Float redness = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_REDNESS", 0.0f);
            Float sharpness = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_SHARPNESS", 0.0f);
            this.contrastSeekBar.setProgress(contrast);
            this.lighteningSeekBar.setProgress(beautyValueToLevel(lightening));
            this.smootheningSeekBar.setProgress(beautyValueToLevel(smoothness));
            this.rednessSeekBar.setProgress(beautyValueToLevel(redness));
            this.sharpnessSeekBar.setProgress(beautyValueToLevel(sharpness));
            this.contrastValueText.setText(String.valueOf(contrast));
            this.lighteningValueText.setText(lightening.toString());
            this.smootheningValueText.setText(smoothness.toString());
            this.rednessValueText.setText(redness.toString());
            this.sharpnessValueText.setText(sharpness.toString());
            this.rtcEngine.setBeautyEffectOptions(enabled, new BeautyOptions(contrast, lightening, smoothness, redness, sharpness));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the beauty panel and reapplies state: saved values with the effect on if enabled,
     * saved values with it off if any were saved (lightening not -1), otherwise the defaults with
     * the effect off.
     */
    private void resetBeautyFilter() {
        try {
            this.beautyOpen = false;
            PanelAnimator.instance.hide(this.beautyPanel);
            this.beautyPanel.setVisibility(View.GONE);
            float lightening = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", -1.0f);
            if (this.beautyEnabled) {
                applyBeautyOptions(true);
            } else if (lightening != -1.0f) {
                applyBeautyOptions(false);
            } else {
                applyDefaultBeauty(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving always marks the filter enabled; contrast is stored as its slider level and the other
     * four as 0.0–1.0 strengths, so lightening level 7 is stored as 0.7.
     */
    private void saveBeautySettings() {
        try {
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_ENABLE", true);
            this.beautyEnabled = true;
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_CONTRAST", this.contrastSeekBar.getProgress());
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", levelToBeautyValue(this.lighteningSeekBar.getProgress()));
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_SMOOTHNESS", levelToBeautyValue(this.smootheningSeekBar.getProgress()));
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_REDNESS", levelToBeautyValue(this.rednessSeekBar.getProgress()));
            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_SHARPNESS", levelToBeautyValue(this.sharpnessSeekBar.getProgress()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults are contrast 1, lightening 0.7, smoothness 0.5, redness 0.1 and sharpness 0.3, with
     * sliders at matching levels; beautyActive turns the effect on or off. Nothing is saved here.
     */
    private void applyDefaultBeauty(Boolean beautyActive) {
        try {
            this.rtcEngine.setBeautyEffectOptions(beautyActive, new BeautyOptions(1, 0.7f, 0.5f, 0.1f, 0.3f));
            this.contrastSeekBar.setProgress(1);
            this.lighteningSeekBar.setProgress(7);
            this.smootheningSeekBar.setProgress(5);
            this.rednessSeekBar.setProgress(1);
            this.sharpnessSeekBar.setProgress(3);
            this.contrastValueText.setText("1");
            this.lighteningValueText.setText("0.7");
            this.smootheningValueText.setText("0.5");
            this.rednessValueText.setText("0.1");
            this.sharpnessValueText.setText("0.3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close control of the beauty panel; same path as tapping the beauty button while the panel is
     * open.
     */
    public void onClickBeautyFilterClose(View view) {
        try {
            resetBeautyFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset restores the defaults with the effect on, then saves them, which also marks the filter
     * enabled.
     */
    public void bindBeautyReset() {
        try {
            this.beautyResetText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AgoraLiveBroadcastActivity.this.applyDefaultBeauty(true);
                    AgoraLiveBroadcastActivity.this.saveBeautySettings();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs during setupEngine: a saved enabled flag reapplies the saved values, otherwise the
     * sliders are disabled and the defaults applied with the effect off.
     */
    private void loadBeautySettings() {
        try {
            this.beautyEnabled = (Boolean) AppPreferences.instance.get("LIVE_VIDEO_BEAUTY_FILTER_ENABLE", false);
            if (this.beautyEnabled) {
                applyBeautyOptions(true);
                setBeautyControlsEnabled(true);
                this.beautySwitch.setChecked(true);
                this.beautySwitch.setText(R.string.label_enabled);
                return;
            }
            setBeautyControlsEnabled(false);
            this.beautySwitch.setChecked(false);
            this.beautySwitch.setText(R.string.label_disabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabling also pushes the defaults with the effect off; enabling only changes the sliders.
     */
    private void setBeautyControlsEnabled(Boolean beautyActive) {
        this.contrastSeekBar.setEnabled(beautyActive);
        this.lighteningSeekBar.setEnabled(beautyActive);
        this.smootheningSeekBar.setEnabled(beautyActive);
        this.rednessSeekBar.setEnabled(beautyActive);
        this.sharpnessSeekBar.setEnabled(beautyActive);
        if (!beautyActive) {
            applyDefaultBeauty(beautyActive);
        }
    }

    /**
     * Opening closes the chat first. The first open ever (a stored flag) turns the filter on with
     * the defaults and saves them; later opens restore the saved state. Both paths bind the five
     * sliders, the switch and the reset link on each open. Tapping again while the panel is
     * visible closes it through resetBeautyFilter.
     */
    public void bindBeautyButton() {
        try {
            this.beautyFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AgoraLiveBroadcastActivity.this.chatOpen) {
                        AgoraLiveBroadcastActivity.this.chatOpen = false;
                        AgoraLiveBroadcastActivity.this.chatView.setVisibility(View.GONE);
                        AgoraLiveBroadcastActivity.this.chatButton.setImageDrawable(ContextCompat.getDrawable(AgoraLiveBroadcastActivity.this.context, R.drawable.ic_chat));
                    }
                    if (AgoraLiveBroadcastActivity.this.beautyPanel.getVisibility() == View.GONE) {
                        AgoraLiveBroadcastActivity.this.beautyOpen = true;
                        AgoraLiveBroadcastActivity.this.firstTimeBeauty = (Boolean) AppPreferences.instance.get("LIVE_VIDEO_BEAUTY_FILTER_ENABLE_FIRST_TIME", true);
                        if (AgoraLiveBroadcastActivity.this.firstTimeBeauty) {
                            AppPreferences.instance.put("LIVE_VIDEO_BEAUTY_FILTER_ENABLE_FIRST_TIME", false);
                            AgoraLiveBroadcastActivity.this.firstTimeBeauty = false;
                            PanelAnimator.instance.show(AgoraLiveBroadcastActivity.this.beautyPanel);
                            AgoraLiveBroadcastActivity.this.beautyPanel.setVisibility(View.VISIBLE);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.contrastSeekBar, AgoraLiveBroadcastActivity.this.contrastValueText, 1);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.lighteningSeekBar, AgoraLiveBroadcastActivity.this.lighteningValueText, 2);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.smootheningSeekBar, AgoraLiveBroadcastActivity.this.smootheningValueText, 3);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.rednessSeekBar, AgoraLiveBroadcastActivity.this.rednessValueText, 4);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.sharpnessSeekBar, AgoraLiveBroadcastActivity.this.sharpnessValueText, 5);
                            AgoraLiveBroadcastActivity.this.beautySwitch.setChecked(true);
                            AgoraLiveBroadcastActivity.this.beautyResetText.setVisibility(View.VISIBLE);
                            AgoraLiveBroadcastActivity.this.beautySwitch.setText(R.string.label_enabled);
                            AgoraLiveBroadcastActivity.this.applyDefaultBeauty(true);
                            AgoraLiveBroadcastActivity.this.setBeautyControlsEnabled(true);
                            AgoraLiveBroadcastActivity.this.saveBeautySettings();
                            AgoraLiveBroadcastActivity.this.bindBeautySwitch();
                            AgoraLiveBroadcastActivity.this.bindBeautyReset();
                        } else {
                            PanelAnimator.instance.show(AgoraLiveBroadcastActivity.this.beautyPanel);
                            AgoraLiveBroadcastActivity.this.beautyPanel.setVisibility(View.VISIBLE);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.contrastSeekBar, AgoraLiveBroadcastActivity.this.contrastValueText, 1);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.lighteningSeekBar, AgoraLiveBroadcastActivity.this.lighteningValueText, 2);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.smootheningSeekBar, AgoraLiveBroadcastActivity.this.smootheningValueText, 3);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.rednessSeekBar, AgoraLiveBroadcastActivity.this.rednessValueText, 4);
                            AgoraLiveBroadcastActivity.this.bindBeautySeekBar(AgoraLiveBroadcastActivity.this.sharpnessSeekBar, AgoraLiveBroadcastActivity.this.sharpnessValueText, 5);
                            AgoraLiveBroadcastActivity.this.restoreBeautyState();
                            AgoraLiveBroadcastActivity.this.bindBeautySwitch();
                            AgoraLiveBroadcastActivity.this.bindBeautyReset();
                        }
                    } else if (AgoraLiveBroadcastActivity.this.beautyPanel.getVisibility() == View.VISIBLE) {
                        AgoraLiveBroadcastActivity.this.resetBeautyFilter();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // mode: 1 contrast, 2 lightening, 3 smoothness, 4 redness, 5 sharpness
    private void bindBeautySeekBar(AppCompatSeekBar seekBar, final FontTextView beautyValueText, final int mode) {
        // Each progress change refreshes the cached strengths from all sliders and applies the
        // effect switched on with the moved slider's value; contrast (mode 1) passes the raw
        // level, the others a 0.0–1.0 value. Lightening at level 4 applies 0.4 with the other four
        // taken from their sliders. Values are saved when a drag ends.
        try {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AgoraLiveBroadcastActivity.this.updateBeautyValues();
                    if (mode == 1) {
                        beautyValueText.setText(String.valueOf(progress));
                    } else {
                        beautyValueText.setText(String.valueOf(AgoraLiveBroadcastActivity.this.levelToBeautyValue(progress)));
                    }
                    if (mode == 1) {
                        AgoraLiveBroadcastActivity.this.rtcEngine.setBeautyEffectOptions(true, new BeautyOptions(progress, AgoraLiveBroadcastActivity.this.lighteningLevel, AgoraLiveBroadcastActivity.this.smootheningLevel, AgoraLiveBroadcastActivity.this.rednessLevel, AgoraLiveBroadcastActivity.this.sharpnessLevel));
                    } else if (mode == 2) {
                        AgoraLiveBroadcastActivity.this.rtcEngine.setBeautyEffectOptions(true, new BeautyOptions(AgoraLiveBroadcastActivity.this.contrastSeekBar.getProgress(), AgoraLiveBroadcastActivity.this.levelToBeautyValue(progress), AgoraLiveBroadcastActivity.this.smootheningLevel, AgoraLiveBroadcastActivity.this.rednessLevel, AgoraLiveBroadcastActivity.this.sharpnessLevel));
                    } else if (mode == 3) {
                        AgoraLiveBroadcastActivity.this.rtcEngine.setBeautyEffectOptions(true, new BeautyOptions(AgoraLiveBroadcastActivity.this.contrastSeekBar.getProgress(), AgoraLiveBroadcastActivity.this.lighteningLevel, AgoraLiveBroadcastActivity.this.levelToBeautyValue(progress), AgoraLiveBroadcastActivity.this.rednessLevel, AgoraLiveBroadcastActivity.this.sharpnessLevel));
                    } else if (mode == 4) {
                        AgoraLiveBroadcastActivity.this.rtcEngine.setBeautyEffectOptions(true, new BeautyOptions(AgoraLiveBroadcastActivity.this.contrastSeekBar.getProgress(), AgoraLiveBroadcastActivity.this.lighteningLevel, AgoraLiveBroadcastActivity.this.smootheningLevel, AgoraLiveBroadcastActivity.this.levelToBeautyValue(progress), AgoraLiveBroadcastActivity.this.sharpnessLevel));
                    } else if (mode == 5) {
                        AgoraLiveBroadcastActivity.this.rtcEngine.setBeautyEffectOptions(true, new BeautyOptions(AgoraLiveBroadcastActivity.this.contrastSeekBar.getProgress(), AgoraLiveBroadcastActivity.this.lighteningLevel, AgoraLiveBroadcastActivity.this.smootheningLevel, AgoraLiveBroadcastActivity.this.rednessLevel, AgoraLiveBroadcastActivity.this.levelToBeautyValue(progress)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AgoraLiveBroadcastActivity.this.saveBeautySettings();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the four cached strengths; contrast is not cached and is read from its slider
     * where needed.
     */
    private void updateBeautyValues() {
        try {
            this.contrastSeekBar.getProgress();
            this.lighteningLevel = levelToBeautyValue(this.lighteningSeekBar.getProgress());
            this.smootheningLevel = levelToBeautyValue(this.smootheningSeekBar.getProgress());
            this.rednessLevel = levelToBeautyValue(this.rednessSeekBar.getProgress());
            this.sharpnessLevel = levelToBeautyValue(this.sharpnessSeekBar.getProgress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three-way choice as resetBeautyFilter, and also sets the switch and the reset link to
     * match.
     */
    private void restoreBeautyState() {
        try {
            float lightening = AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", -1.0f);
            if (this.beautyEnabled) {
                applyBeautyOptions(true);
                this.beautySwitch.setChecked(true);
                this.beautyResetText.setVisibility(View.VISIBLE);
                this.beautySwitch.setText(R.string.label_enabled);
            } else if (lightening != -1.0f) {
                applyBeautyOptions(false);
                this.beautySwitch.setChecked(false);
                this.beautyResetText.setVisibility(View.GONE);
                this.beautySwitch.setText(R.string.label_disabled);
            } else {
                applyDefaultBeauty(false);
                this.beautySwitch.setChecked(false);
                this.beautyResetText.setVisibility(View.GONE);
                this.beautySwitch.setText(R.string.label_disabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored after the first answer; otherwise shows the choice and posts review happy.
     */
    private void onSurveyHappyClicked(JSONObject postData, String surveyUrl, JSONObject headers, View v) {
        if (this.surveyPending) {
            showSurveyFeedback(true);
            try {
                postData.put("review", "happy");
                bindSurveyFeedback(surveyUrl, headers, postData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored after the first answer; otherwise shows the choice and posts review sad.
     */
    private void onSurveySadClicked(JSONObject postData, String surveyUrl, JSONObject headers, View v) {
        if (this.surveyPending) {
            showSurveyFeedback(false);
            try {
                postData.put("review", "sad");
                bindSurveyFeedback(surveyUrl, headers, postData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier listener, then rebuilds blockedUsers from every child of the app's
     * blocked email node on each change.
     */
    public void observeBlockedUsers() {
        try {
            removeBlockedUsersListener();
            this.blockedUsersQuery = this.database.getReference().child("blocked_users").child("live_video").child(AppConfig.APP_ID).child("email_id");
            this.blockedUsersListener = this.blockedUsersQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        AgoraLiveBroadcastActivity.this.blockedUsers = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            BlockedUser blockedUser = child.getValue(BlockedUser.class);
                            AgoraLiveBroadcastActivity.this.blockedUsers.add(blockedUser);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the stats manager after finishing; this covers the exit, survey and error dialog
     * paths, which all call finish.
     */
    @Override
    public void finish() {
        super.finish();
        getStatsManager().release();
    }

    /**
     * Signs out of the secondary app and tears the engine down only if an app id was received,
     * then detaches the version, blocked-user and recorded live listeners and stops the timer. A
     * failure at any step skips the remaining steps through the shared catch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.firebaseAuth.signOut();
            if (!this.agoraAppId.isEmpty()) {
                this.rtcEngine.leaveChannel();
                RtcEngine.destroy();
                this.rtcEngine = null;
                AppConfig.ADD_ON_CONFIG = null;
                AppState.addonConfigJson = null;
            }
            if (!(this.apiVersionListener == null || this.apiVersionQuery == null)) {
                this.apiVersionQuery.removeEventListener(this.apiVersionListener);
            }
            removeBlockedUsersListener();
            for (Pair<Query, ValueEventListener> registration : this.liveListeners) {
                registration.first.removeEventListener(registration.second);
            }
            if (this.liveTimer != null) {
                this.liveTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field after detaching, so a second call does nothing.
     */
    private void removeBlockedUsersListener() {
        try {
            if (this.blockedUsersListener != null) {
                this.blockedUsersQuery.removeEventListener(this.blockedUsersListener);
                this.blockedUsersListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens to the newest 15 comments and to the viewer count, and pages older comments on
     * scroll. Each live snapshot rebuilds chatComments and the adapter, starts the blink when the
     * chat is hidden, and resets oldestCommentKey to the oldest of those 15, so paging starts over
     * from there.
     */
    private void subscribeChatMessages() {
        try {
            this.oldestCommentKey = "";
            final DatabaseReference databaseReference = this.database.getReference();
            Query messageQuery = databaseReference.child("live_video_chats").child(AppConfig.APP_ID).child(this.liveId).child("comments").limitToLast(15);
            this.viewerCountRef = databaseReference.child("live_video_chats").child(AppConfig.APP_ID).child(this.liveId).child("viewer_count");
            addLiveListener(messageQuery, new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ImageUtils.showToast(AgoraLiveBroadcastActivity.this, "Message not send!!");
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AgoraLiveBroadcastActivity.this.chatComments = new ArrayList<>();
                    AgoraLiveBroadcastActivity.this.oldestCommentKey = "";
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        AgoraLiveBroadcastActivity.this.chatComments.add(child.getValue(ChatMessage.class));
                        if (!AgoraLiveBroadcastActivity.this.chatView.isShown()) {
                            AgoraLiveBroadcastActivity.this.startBlinkAnimation();
                        }
                        if (AgoraLiveBroadcastActivity.this.oldestCommentKey.isEmpty()) {
                            AgoraLiveBroadcastActivity.this.oldestCommentKey = child.getKey();
                        }
                    }
                    // The current user's email is given to the adapter with each rebuild.
                    String userEmailId = AppPreferences.instance.get("EMAIL", "").toString();
                    AgoraLiveBroadcastActivity.this.chatAdapter = new ChatAdapter(AgoraLiveBroadcastActivity.this.chatComments, AgoraLiveBroadcastActivity.this, userEmailId, AgoraLiveBroadcastActivity.this);
                    AgoraLiveBroadcastActivity.this.chatRecycler.setAdapter(AgoraLiveBroadcastActivity.this.chatAdapter);
                }
            });
            this.chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging starts only when the first row is fully visible, meaning the list is
                    // scrolled to its top.
                    int firstVisibleItem = AgoraLiveBroadcastActivity.this.chatLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (AgoraLiveBroadcastActivity.this.autoScroll && firstVisibleItem == 0) {
                        // endAt(oldestCommentKey) is inclusive, so these 15 rows are the 14 older
                        // comments plus the one already shown at the top. One page is read at a
                        // time: autoScroll stays false until it has loaded.
                        AgoraLiveBroadcastActivity.this.autoScroll = false;
                        databaseReference.child("live_video_chats").child(AppConfig.APP_ID).child(AgoraLiveBroadcastActivity.this.liveId).child("comments").orderByKey().endAt(AgoraLiveBroadcastActivity.this.oldestCommentKey).limitToLast(15).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                ImageUtils.showToast(AgoraLiveBroadcastActivity.this, "Message not send!!");
                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                AgoraLiveBroadcastActivity.this.oldestCommentKey = "";
                                ArrayList<ChatMessage> olderMessages = new ArrayList<>();
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    olderMessages.add(child.getValue(ChatMessage.class));
                                    if (AgoraLiveBroadcastActivity.this.oldestCommentKey.isEmpty()) {
                                        AgoraLiveBroadcastActivity.this.oldestCommentKey = child.getKey();
                                    }
                                }
                                // An empty result leaves autoScroll false; a single row is only
                                // the comment already shown, so removing it loads nothing and
                                // paging is enabled again.
                                if (olderMessages.size() > 0) {
                                    // The last item is the already shown oldest comment.
                                    olderMessages.remove(olderMessages.size() - 1);
                                    AgoraLiveBroadcastActivity.this.chatAdapter.loadOlderMessages(olderMessages, false);
                                    olderMessages.clear();
                                    AgoraLiveBroadcastActivity.this.autoScroll = true;
                                }
                            }
                        });
                    }
                }
            });
            // Shows the raw viewer_count value as text; a missing node leaves the last text in
            // place.
            addLiveListener(this.viewerCountRef, new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        AgoraLiveBroadcastActivity.this.viewerCountText.setText(snapshot.getValue().toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slider level 1–10 to strength 0.1–1.0; 0 or any out-of-range level gives 0.0, so level 3
     * gives 0.3 and level 11 gives 0.0.
     */
    public float levelToBeautyValue(int level) {
        if (level == 1) {
            return 0.1f;
        }
        if (level == 2) {
            return 0.2f;
        }
        if (level == 3) {
            return 0.3f;
        }
        if (level == 4) {
            return 0.4f;
        }
        if (level == 5) {
            return 0.5f;
        }
        if (level == 6) {
            return 0.6f;
        }
        if (level == 7) {
            return 0.7f;
        }
        if (level == 8) {
            return 0.8f;
        }
        if (level == 9) {
            return 0.9f;
        }
        return level == 10 ? 1.0f : 0.0f;
    }

    /**
     * Restarts the preview stopped in onPause. exitState: the first resume moves it from 0 to 1; a
     * later resume with 1 shows the warning and sets 2; while it is 2 nothing happens until OK
     * returns it to 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.rtcEngine != null) {
            this.rtcEngine.startPreview();
        }
        try {
            if (this.exitState != 2) {
                if (this.exitState == 1) {
                    showExitConfirmDialog();
                } else {
                    this.exitState = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the camera preview while the activity is not in the foreground; onResume starts it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.rtcEngine != null) {
            this.rtcEngine.stopPreview();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
