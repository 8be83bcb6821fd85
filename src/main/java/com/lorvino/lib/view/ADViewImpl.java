/*
 * Builds an ad view: a FrameLayout holding a ViewFlipper of creative images, with a close button
 * at the top right and an ad logo at the bottom right. setImageData loads each creative's image
 * asynchronously, sizes it, adds it to the flipper, posts impressions, reports a shown event and
 * resizes any attached popup. Touches on the flipper either swipe between images or, for a
 * near-stationary tap, treat the current image's creative as clicked. A click posts the click
 * URLs, opens browser links and starts downloads, either directly or after a network request
 * resolves the download link. Both touch listeners write the touch coordinates into shared fields,
 * which are later substituted into tracking URLs, and postClickEvent sets isOurLink before
 * handleDownload reads it.
 */
package com.lorvino.lib.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.util.Logger;
import com.lorvino.comm.util.UIUtil;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.lib.net.AdNetRequest;
import com.lorvino.lib.net.AppUtil;
import com.lorvino.lib.net.DownloadFile;
import com.lorvino.lib.net.ImageRequest;
import com.lorvino.lib.net.PostUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.net.NetworkCallBack;
import sdk.net.NetworkClientImpl;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

public class ADViewImpl implements IADView {

    /**
     * Static, so every constructor call overwrites them for all instances: 1/2 and 3/4 of the
     * screen width, e.g. 540 and 810 on a 1080 px wide screen.
     */
    public static int maxSize;
    public static int minSize;
    /**
     * Last touch-down and touch-up coordinates, relative to whichever view was touched; both the
     * close button and the flipper write them, and they are filled into click, download and
     * tracking URLs.
     */
    public int downX = 0;
    public int downY = 0;
    public int upX = 0;
    public int upY = 0;
    private Context mContext;
    private ViewFlipper mFlipper;
    /**
     * Stays empty until setImageData runs; it is passed to downloadAPK only in the JSON-error
     * fallback of handleDownload.
     */
    private String mPosId = "";
    private ADListener adListener;
    /**
     * Passed to DownloadFile.downloadAPK on the direct and resolved download paths.
     */
    private String aid;
    //ad click urls
    private List<String> clickList;

    //enter,exit flow anim
    private TranslateAnimation rightInAnim;
    private TranslateAnimation rightOutAnim;
    private TranslateAnimation leftInAnim;
    private TranslateAnimation leftOutAnim;
    /**
     * Optional; when set, it is resized to each image that finishes loading.
     */
    private PopupWindow mPopWindow;

    private FrameLayout frameLayout;
    private ImageView mCloseView;
    /**
     * Number of creatives passed to setImageData, not the number of images that loaded; swipes
     * only change the image when it is above 1.
     */
    private int imgSize;
    private ImageView mAdLogo;
    /**
     * Reset and recomputed on every click by postClickEvent, then read by handleDownload to choose
     * between downloading directly and resolving the link first.
     */
    private boolean isOurLink = false;

    public ADViewImpl(Context context, int type, String aid) {

        mContext = context;
        mFlipper = new ViewFlipper(context);
        frameLayout = new FrameLayout(context);
        this.aid = aid;
        minSize = UIUtil.getWidthPixels(context) / 2;
        maxSize = UIUtil.getWidthPixels(context) * 3 / 4;
        // The flipper goes in first so that the close button and logo, added later, are drawn
        // above it.
        frameLayout.addView(mFlipper);

        mCloseView = new ImageView(context);
        mCloseView.setClickable(true);

        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeLp.gravity = Gravity.TOP | Gravity.RIGHT;
        frameLayout.addView(mCloseView, closeLp);

        FrameLayout.LayoutParams adLogoLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adLogoLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mAdLogo = new ImageView(mContext);
        frameLayout.addView(mAdLogo,adLogoLp);


        // Records the close-button touches into the same coordinate fields used for click URLs;
        // returning false lets the event continue to the click listener set through
        // setCloseClickListener.
        mCloseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = (int) event.getX();
                        upY = (int) event.getY();
                }

                return false;
            }
        });

        // Must run after mFlipper exists, because it attaches the swipe listener and default
        // animations to it.
        initAnimation();
    }

    /**
     * Creates four horizontal slides, each moving one parent width in 1000 ms, and sets the
     * forward pair (in from the right, out to the left) as the default.
     */
    private void initAnimation() {
        mFlipper.setOnTouchListener(new FlipperTouchListener());
        // 向右划入效果-1该参数代表出场动画相对view的起始位置多少处0该同理
        rightInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        rightInAnim.setDuration(1000);

        // The listener only logs; it is attached to the two in-animations.
        rightInAnim.setAnimationListener(new AnnimationListener());

        // 向左划出效果
        leftOutAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        leftOutAnim.setDuration(1000);

        // 向右划出效果
        rightOutAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        rightOutAnim.setDuration(1000);

        // 向左滑入效果
        leftInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        leftInAnim.setDuration(1000);
        leftInAnim.setAnimationListener(new AnnimationListener());

        //默认设置向右划入
        mFlipper.setOutAnimation(leftOutAnim);
        mFlipper.setInAnimation(rightInAnim);

    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public void setImageData(final List<ADResponse.Creative> list, final boolean isBanner, String posId) {
        // Set before the empty check, so an empty list leaves imgSize at 0 and adds nothing.
        imgSize = list.size();
        mPosId = posId;
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                final ImageView imageView = new ImageView(mContext);
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The creative is kept as the tag so a tap can recover which ad the visible image
                // belongs to.
                imageView.setTag(list.get(i));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                String url = list.get(i).banner.creative_url;
                Logger.i("banner or inner url: " + url);
                // Effectively final copy of i for use inside the callback.
                final int tmp = i;
                // The image reaches the flipper only in the success callback, so a failed load
                // adds no child and posts no impression.
                ImageRequest.loadImage(imageView, url, new ImageRequest.ImageCallBack() {
                    @Override
                    public void succeed(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        // Impressions are posted once per successfully loaded image, before it is
                        // sized.
                        postImpression(list.get(tmp).impression);
                        if (isBanner) {
                            layoutParams.width = bitmap.getWidth();
                            layoutParams.height = bitmap.getHeight();
                            // Banner images keep their own size unless taller than the limit from
                            // UIUtil.toPx(mContext, 45); e.g. with a 135 px limit, a 600x180
                            // bitmap gives scale 1.333 and becomes 450x135.
                            if (bitmap.getHeight() > UIUtil.toPx(mContext, 45)) {
                                layoutParams.height = UIUtil.toPx(mContext, 45);
                                float scale = bitmap.getHeight() / (float) UIUtil.toPx(mContext, 45);
                                layoutParams.width = (int) (bitmap.getWidth() / scale);
                            }

                        } else {
                            setLayoutParams(layoutParams, bitmap);
                        }
                        imageView.setLayoutParams(layoutParams);
                        // measure(0, 0) passes unspecified measure specs in both directions.
                        imageView.measure(0, 0);
                        mFlipper.addView(imageView);
                        // flip once the images are in the flipper
                        if (list.size() > 1) {
                            startFlip();
                        }
                        // Each load overwrites the popup size, so the popup ends up sized to
                        // whichever image loaded last.
                        if (mPopWindow!=null) {
                            mPopWindow.setWidth(layoutParams.width);
                            mPopWindow.setHeight(layoutParams.height);
                        }

                        // Fires once per loaded image, so a multi-creative list reports shown more
                        // than once.
                        if (adListener!=null){
                            // event 2: shown; argument 1: banner, 2: insert
                            adListener.onADEvent(new ADEvent(2,new Integer[]{isBanner? 1:2}));
                        }
                    }

                    @Override
                    public void failed(String msg) {
                        Logger.i("load banner or inner image error: " + msg);

                    }
                });

            }

            //load close btn and ad logo
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageRequest.loadImage(mCloseView, "https://s.adsdk.example/static/image/ic_close.png",null);
                    if (TextUtils.isEmpty(list.get(0).admark)){
                        ImageRequest.loadImage(mAdLogo, "https://s.adsdk.example/static/image/tsa_ad_logo.png",null);
                    }else {
                        ImageRequest.loadImage(mAdLogo, list.get(0).admark,null);
                    }


                }
            },200);


        }
    }

    /**
     * Each impression URL goes through replaceConst without touch coordinates, since no touch has
     * happened yet.
     */
    private void postImpression(List<String> impressionList) {
        for (String impression : impressionList) {
            PostUtil.postReq(PostUtil.replaceConst(impression), " BANNER OR INSERT IMPRESSION");
        }
    }

    /**
     * Sizes a non-banner image to half the screen, keeping its aspect ratio: half the height in
     * landscape, otherwise half the width; e.g. portrait, 1080 px wide, 800x600 bitmap gives width
     * 540, scale 0.675, height 405.
     */
    private void setLayoutParams(ViewGroup.LayoutParams layoutParams, Bitmap bitmap) {
        int imageHeight;
        int imageWidth;
        // A context that is not an Activity keeps this landscape default and so takes the
        // half-height branch.
        int ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        if (mContext instanceof Activity) {
            ori = ((Activity) mContext).getRequestedOrientation();
        }

        if ((ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)  ||
                (ori == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ||
                (ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ||
                (ori == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) ) {

            imageHeight = UIUtil.getheightPixels(mContext) / 2;
            float scale = imageHeight / (float) bitmap.getHeight();
            imageWidth = (int) (bitmap.getWidth() * scale);
        } else {

            imageWidth = UIUtil.getWidthPixels(mContext) / 2;
            float scale = imageWidth / (float) bitmap.getWidth();
            imageHeight = (int) (bitmap.getHeight() * scale);
        }

        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
    }

    @Override
    public void startFlip() {
        // With no children the call is skipped; the same guard applies in stopFlip.
        if (mFlipper != null && mFlipper.getChildCount() > 0) {
            mFlipper.startFlipping();
        }
    }

    /**
     * Must be set before the images finish loading, or the popup is not resized to them.
     */
    public void setPopupWindow(PopupWindow pop) {
        mPopWindow = pop;
    }

    @Override
    public void stopFlip() {
        if (mFlipper != null && mFlipper.getChildCount() > 0) {
            mFlipper.stopFlipping();
        }
    }

    public void setAdListener(ADListener adListener) {
        this.adListener = adListener;
    }




    /**
     * Horizontal movement alone decides the gesture: more than 100 px is a swipe, under 10 px
     * either way is a tap, and anything in between does nothing. Returning true consumes every
     * event so the flipper also receives the matching UP.
     */
    public class FlipperTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    upX = (int) event.getX();
                    upY = (int) event.getY();

                    // E.g. down at x=300 and up at x=450 gives 150 > 100, so the previous image
                    // slides in from the left.
                    if ((event.getX() - downX) > 100) {
                        mFlipper.setInAnimation(leftInAnim);
                        mFlipper.setOutAnimation(rightOutAnim);
                        if (imgSize > 1) {
                            mFlipper.showPrevious();
                            mFlipper.startFlipping();
                        }
                    } else if ((downX - event.getX()) > 100) {
                        mFlipper.setInAnimation(rightInAnim);
                        mFlipper.setOutAnimation(leftOutAnim);
                        if (imgSize > 1) {
                            mFlipper.showNext();
                            mFlipper.startFlipping();
                        }
                    } else if ((downX - event.getX() < 10) && (event.getX() - downX < 10)) {
                        // The instanceof check keeps clicks to touches on the flipper itself.
                        if (mFlipper.getCurrentView() != null && view instanceof ViewFlipper) {
                            ADResponse.Creative tag = (ADResponse.Creative) mFlipper.getCurrentView().getTag();
                            handleClick(tag);
                        }
                    }
                    break;
                default:
                    break;
            }

            // 最后将其复位确保效果不出错
            mFlipper.setOutAnimation(leftOutAnim);
            mFlipper.setInAnimation(rightInAnim);
            return true;
        }

    }

    /**
     * Only logs animation callbacks; it has no effect on flipping.
     */
    public class AnnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            Logger.i("onAnimationStart");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d("AnnimationListener", "onAnimationEnd");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            Log.d("AnnimationListener", "onAnimationRepeat");
        }

    }

    @Override
    public void setCloseViewVisible(boolean isShow) {
        // GONE also removes the button from layout, not just from view.
        mCloseView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * set close btn listener
     *
     * @param closeClickListener
     */
    @Override
    public void setCloseClickListener(View.OnClickListener closeClickListener) {
        // A null listener is ignored, so the previously set listener stays.
        if (closeClickListener != null) {
            mCloseView.setOnClickListener(closeClickListener);
        }
    }

    /**
     * Order matters: the click event is reported, clickList is stored for postClickEvent, click
     * URLs are posted (which also sets isOurLink), and only then are browser and download events
     * handled.
     */
    private void handleClick(ADResponse.Creative creative) {
        if (adListener!=null) {
            // event 5: clicked
            adListener.onADEvent(new ADEvent(5));
        }
        clickList = creative.click;
        List<ADResponse.ADEvent> eventList = creative.event;
        // the click urls are posted once a click
        postClickEvent(eventList.isEmpty() ? null : eventList.get(0));
        for (final ADResponse.ADEvent event : eventList) {
            // event key 1: open uri
            if (event != null && event.event_key == 1) {
                // The same bracket-replaced URL is opened in the browser and then posted as a
                // request.
                String originUrl = PostUtil.replaceBracket(event.event_value);
                AppUtil.startBrowser(originUrl);
                PostUtil.postReq(originUrl, "OUR SPLASH CLICK");
            }
            // event key 2: download
            if (event != null && event.event_key == 2) {
                // Uses the isOurLink value that postClickEvent computed just before.
                handleDownload(event,creative);
            }
        }
    }


    /**
     * isOurLink becomes true if any click URL contains "hhdl". URLs holding Gconstants.CLOSE_AD
     * get it replaced with "0" and only replaceConst applied; all other URLs get replaceConst and
     * then replaceBracket.
     */
    private void postClickEvent(ADResponse.ADEvent event) {
        isOurLink = false;
        if (event != null) {
            for (String clickUrl : clickList) {
                if (clickUrl.contains("hhdl")) {
                    isOurLink = true;
                }
                if (clickUrl.contains(Gconstants.CLOSE_AD)) {
                    clickUrl = clickUrl.replace(Gconstants.CLOSE_AD, "0");
                    PostUtil.postReq(PostUtil.replaceConst(clickUrl, downX, downY, upX, upY), "CLOSE BANNER OR INNER");
                } else {
                    String realClickUrl = PostUtil.replaceConst(clickUrl, downX, downY, upX, upY);
                    PostUtil.postReq(PostUtil.replaceBracket(realClickUrl), "CLICK BANNER OR INNER");
                }
            }
        }
    }

    /**
     * With isOurLink the event value is downloaded as-is with the placeholder click id "clickId";
     * otherwise the value, with coordinates filled in, is requested first and the reply names the
     * APK link and click id.
     */
    private void handleDownload(final ADResponse.ADEvent event,final ADResponse.Creative creative){
        final String eventValue = event.event_value;
        if (isOurLink) {
            Log.i("yang", "req url isOurLink: " + eventValue);
            if (DownloadFile.getInstance().downloadAPK(mContext, eventValue, event, creative.app.app_name,aid,creative,"clickId")) {
                // Start-download tracking is posted only when downloadAPK reports true.
                postStartDownload(creative);
            }
        } else {
            // Coordinates are filled in before bracket replacement, the same order used for
            // ordinary click URLs.
            String url = PostUtil.replaceBracket(PostUtil.replaceConst(eventValue, downX, downY, upX, upY));
            AdNetRequest bRequest = new AdNetRequest(url, null);
            Log.i("yang", "req url: " + url);
            NetworkClientImpl.getInstance().submit(bRequest, new NetworkCallBack() {
                @Override
                public void onResponse(Request request, Response response) {
                    try {
                        String content = response.getStringContent();
                        JSONObject jsonObject = new JSONObject(content);
                        // The reply must be JSON with a data object holding dstlink and clickid;
                        // org.json throws JSONException when a key is missing or the body is not
                        // JSON.
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        String apkUrl = (String) data.get("dstlink");
                        String clickId = (String) data.get("clickid");
                        Log.i("yang", "download url: " + apkUrl);
                        Log.i("yang", "clickId url: " + clickId);
                        if (DownloadFile.getInstance().downloadAPK(mContext, apkUrl, event, creative.app.app_name,aid,creative,clickId)) {
                            postStartDownload(creative);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("parse url error: " + e.getMessage());
                        // Only JSON failures fall back to downloading the raw event value, and
                        // this path passes mPosId where the other paths pass aid; other
                        // exceptions, such as a failed cast, are only logged.
                        if (e instanceof JSONException) {

                            if (DownloadFile.getInstance().downloadAPK(mContext, eventValue, event, creative.app.app_name,mPosId,creative,"clickId")) {
                                postStartDownload(creative);
                            }
                        }
                    }
                }

                @Override
                public void onException(Exception exception) {
                    // A failed request is logged and no download is started.
                    Logger.e("ADViewImpl request download url fail: " + exception.getMessage());
                }
            });
        }
    }

    /**
     * Posts every URL of each tracking entry whose key is 1, with the recorded touch coordinates
     * filled in; entries with other keys are skipped.
     */
    private void postStartDownload(ADResponse.Creative creative){
        for (ADResponse.ADTrack adTrack : creative.tracking) {
            // tracking key 1: download start
            if (adTrack.tracking_key == 1) {
                List<String> trackingValueList = adTrack.tracking_value;
                for (String url : trackingValueList) {
                    PostUtil.postReq(PostUtil.replaceConst(url, downX, downY, upX, upY), "INNER OR BANNER START DOWNLOAD");
                }
            }
        }
    }

}
