/*
 * Shows a splash ad: it requests an ad for the position id, shows the first creative's image with
 * an ad logo and an optional skip view, and posts tracking URLs. The countdown starts once the
 * response arrives and finishes either on its own or when the skip view is tapped. When it
 * finishes, the close event goes to the listener and the close and last-impression URLs are
 * posted. Touch coordinates taken by the content view's touch listener fill the placeholders in
 * every impression, click, download and start URL. Clicks on the image post click URLs and then
 * open a browser or start an APK download, depending on each creative event's key.
 */
package com.lorvino.lib.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.pi.NSPVI;
import com.lorvino.comm.util.Logger;
import com.lorvino.comm.util.UIUtil;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.lib.net.AdEngine;
import com.lorvino.lib.net.AdNetRequest;
import com.lorvino.lib.net.AppUtil;
import com.lorvino.lib.net.DownloadFile;
import com.lorvino.lib.net.ImageRequest;
import com.lorvino.lib.net.PostUtil;
import com.lorvino.lib.net.RequestHelp;

import h.comm.protocol.ResponseEngine;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.net.NetworkCallBack;
import sdk.net.NetworkClientImpl;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

public class SplashViewImpl extends FrameLayout implements View.OnClickListener, NSPVI {

    private Context mContext;
    /**
     * Countdown length in milliseconds; only setFetchDelay can change it, and only to a value from
     * 3000 to 5000.
     */
    private int mDelay = 5000;

    private ImageView mContentView;
    private ADListener mAdListener;

    private long loadAdStartTime;
    private View mSkipView;

    private FrameLayout.LayoutParams mSkipViewLp;
    private FrameLayout.LayoutParams adLogoLp;

    /**
     * Last touch-down and touch-up positions on the content image, in view pixels. Every tracking
     * URL is built from these values, so they stay 0 until the user touches the image.
     */
    private int downX = 0;
    private int downY = 0;
    private int upX = 0;
    private int upY = 0;

    private ImageView adLogo;
    FrameLayout aboveLayout;
    private ViewGroup splashViewGroup;
    /**
     * Impression URLs of the shown creative. All but the last are posted when the image loads, and
     * the last one is posted when the splash closes.
     */
    private List<String> impressionList;
    private List<String> clickList;
    /**
     * Set by postClick when any click URL contains "hhdl". It is never reset, and it makes
     * handleDownload try the event URL as a direct download before asking the server for a link.
     */
    private boolean isOurLink = false;
    private ADResponse.Creative creative;

    /**
     * Replaced by setFetchDelay, so a delay set after fetchAndShowIn has started the old timer
     * does not affect the running countdown.
     */
    protected TimeCount timeCount;
    /**
     * Stays true unless the skip view ends the countdown. jumpToMain posts the close-ad URLs only
     * when it is false.
     */
    boolean isAutoClose = true;


    private String mAppId;
    private String mPosId;

    public SplashViewImpl(Context context, String appId, String posId) {
        super(context);
        mContext = context;
        mAppId = appId;
        mPosId = posId;
        mContentView = new ImageView(context);
        mContentView.setScaleType(ImageView.ScaleType.FIT_XY);
        mContentView.setOnClickListener(this);
        aboveLayout = new FrameLayout(context);
        // The ad image and the logo share this overlay layout. It is attached to the host
        // container only after the image loads.
        aboveLayout.addView(mContentView, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        adLogoLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Default logo corner. rotationView moves it when the activity is in landscape.
        adLogoLp.gravity = Gravity.END|Gravity.BOTTOM;
        adLogo = new ImageView(mContext);
        aboveLayout.addView(adLogo,adLogoLp);

        // Ticks once per second, so the listener gets a whole-second count about every 1000 ms.
        timeCount = new TimeCount(mDelay, 1000);

        mContentView.setOnTouchListener(new OnTouchListener() {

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
                        break;
                    default:
                        break;
                }
                // Returning false keeps the touch unconsumed, so the click listener still fires
                // and clickContent sees the coordinates recorded here.
                return false;
            }
        });
    }

    public void setAdListener(ADListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Stores the host container, then sends the ad request. The skip view is added as soon as the
     * request has been handed to reqAd, not when the response arrives.
     */
    public void fetchAndShowIn(final ViewGroup viewGroup) {
        splashViewGroup = viewGroup;
        new AdEngine()
                .reqAd(RequestHelp.getAdRequest(mPosId).build(), new ResponseEngine(new ResponseEngine.OnResponseListener() {
                    @Override
                    public void onError(ByteString expData, String msg, int errorCode) {
                        if(null != mAdListener) {
                            // A failed request sends event type 2 with payload -1. The countdown
                            // was never started, so no close event follows.
                            mAdListener.onADEvent(new ADEvent(2,new Integer[]{-1}));
                        }
                        Logger.e("load splash error: " + msg  + "; i: " + errorCode);
                    }

                    @Override
                    public void onComplete(ByteString expData, String msg) {
                        try {
                            // The timer starts before decoding, so even with no ad (empty adspace
                            // or no creatives) it runs out and triggers the close path. The
                            // container is only hidden in that case.
                            timeCount.start();
                            ADResponse adResponse = ADResponse.ADAPTER.decode(expData);
                            if(adResponse.adspace.size() == 0 || adResponse.adspace.get(0).creative.isEmpty()) {
                                Logger.e("splash no ad");
                                splashViewGroup.setVisibility(GONE);
                            }else {
                                List<ADResponse.Creative> creativeList = adResponse.adspace.get(0).creative;
                                creative = creativeList.get(0);
                                // Only the first creative of the first ad space is used. The rest
                                // of the list is ignored.
                                loadImage(creativeList.get(0));
                                clickList = creativeList.get(0).click;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A decode failure stops the countdown started above and reports the
                            // same error event as a failed request.
                            timeCount.cancel();
                            if(null != mAdListener) {
                                mAdListener.onADEvent(new ADEvent(2,new Integer[]{-1}));
                            }
                        }
                    }
                }));
        addSkipView(viewGroup);
    }

    /**
     * Adds this view to the host. A skip view that already has a parent is detached first, so
     * addView does not throw, and is then pinned 16 dp from the top and end of the overlay.
     */
    private void addSkipView(ViewGroup viewGroup) {
        viewGroup.addView(this);
        if(null != mSkipView) {
            if(null != mSkipView.getParent()) {
                ((ViewGroup)mSkipView.getParent()).removeView(mSkipView);
            }
            mSkipViewLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSkipViewLp.topMargin=UIUtil.toPx(mContext,16);
            mSkipViewLp.rightMargin=UIUtil.toPx(mContext,16);
            mSkipViewLp.gravity=Gravity.END;

            aboveLayout.addView(mSkipView, mSkipViewLp);
        }
    }

    /**
     * Rotates the skip view and logo for landscape activities. Portrait and unspecified
     * orientations return early. A context that is not an Activity is treated as reverse
     * landscape.
     */
    private void rotationView() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        if(mContext instanceof Activity) {
            orientation = ((Activity) mContext).getRequestedOrientation();
        }
        Logger.i("orientation: " + orientation);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            return;
        }
        if(null != mSkipView) {
            // Measuring with 0, 0 (UNSPECIFIED specs) gives the view's natural size, which the
            // offsets below need.
            mSkipView.measure(0, 0);
        }
        adLogo.measure(0,0);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            if(null != mSkipView) {
                // Rotation turns about the view's centre, so a w×h view appears h wide and is
                // shifted inward by w/2 - h/2. For a 200×80 px skip view the offset is 100 - 40 =
                // 60. A left margin of -60 + 16 dp and a top margin of 60 + 16 dp leave the turned
                // view about 16 dp from the left and top edges.
                int offsetX = mSkipView.getMeasuredWidth() / 2 - mSkipView.getMeasuredHeight() / 2;
                int offsetY = mSkipView.getMeasuredWidth() / 2 - mSkipView.getMeasuredHeight() / 2;

                offsetY += UIUtil.toPx(mContext,16);
                mSkipViewLp.leftMargin = -offsetX + UIUtil.toPx(mContext,16);


                mSkipViewLp.topMargin = offsetY;

                mSkipViewLp.gravity= Gravity.START|Gravity.TOP;
                mSkipView.setRotation(270);
            }

            // Uses the drawable's bounds rather than a measured size. For a 120×40 logo, ox = oy =
            // 40, so it gets a top margin of 40 and a right margin of -40 before it is turned 270
            // degrees.
            int logoWidth = adLogo.getDrawable().getBounds().width();
            int logoHeight=adLogo.getDrawable().getBounds().height();
            int ox=logoWidth/2 - logoHeight/2;
            int oy = logoWidth/2 - logoHeight/2;
            adLogoLp.topMargin = ox;
            adLogoLp.rightMargin = -oy;
            adLogoLp.gravity=Gravity.END|Gravity.TOP;

            adLogo.setRotation(270);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if(null != mSkipView) {
                int offsetX = mSkipView.getMeasuredWidth() / 2 - mSkipView.getMeasuredHeight() / 2;
                int offsetY = mSkipView.getMeasuredWidth() / 2 - mSkipView.getMeasuredHeight() / 2;

                offsetY += UIUtil.toPx(mContext,16);
                mSkipViewLp.leftMargin = -offsetX + UIUtil.toPx(mContext,16);


                mSkipViewLp.topMargin = offsetY;
                mSkipViewLp.gravity= Gravity.BOTTOM|Gravity.END;
                mSkipView.setRotation(90);
            }

            int logoWidth = adLogo.getDrawable().getBounds().width();
            int logoHeight=adLogo.getDrawable().getBounds().height();
            int ox=logoWidth/2 - logoHeight/2;
            int oy = logoWidth/2 - logoHeight/2;
            adLogoLp.topMargin = ox;
            adLogoLp.rightMargin = -oy;
            adLogoLp.gravity=Gravity.START|Gravity.BOTTOM;


            adLogo.setRotation(90);
        }
        if(null != mSkipView) {
            // The changed margins and gravity take effect only once they are set back on each view
            // and a new layout is requested.
            mSkipView.setLayoutParams(mSkipViewLp);
            mSkipView.requestLayout();
        }
        adLogo.setLayoutParams(adLogoLp);
        adLogo.requestLayout();
    }

    /**
     * Loads the creative's banner into the content view. Load time, impressions and the listener's
     * event type 3 are all tied to the image load succeeding, so a failed image load produces no
     * impression.
     */
    private void loadImage(final ADResponse.Creative creative) {
        ImageRequest.loadImage(mContext, mContentView, splashViewGroup, creative.banner.creative_url, new ImageRequest.ImageCallBack() {
            @Override
            public void succeed(Bitmap bitmap) {
                // Start time for the durations inserted into impression and close URLs.
                loadAdStartTime = System.currentTimeMillis();
                impressionList = creative.impression;
                clickList = creative.click;
                postImpression();
                if(null != mAdListener){
                    mAdListener.onADEvent(new ADEvent(3,new Integer[]{3}));
                }
                if (TextUtils.isEmpty(creative.admark)) {
                    // Without an admark, a fixed logo image is loaded with no callback, so
                    // rotationView is not called and the logo keeps its default corner.
                    ImageRequest.loadImage(adLogo, "https://s.adcdn.example/static/image/tsa_ad_logo.png", null);
                } else {
                    ImageRequest.loadImage(adLogo, creative.admark, new ImageRequest.ImageCallBack() {
                        @Override
                        public void succeed(Bitmap bitmap) {
                            adLogo.setImageBitmap(bitmap);
                            rotationView();
                        }

                        @Override
                        public void failed(String msg) {
                        }
                    });
                }
                splashViewGroup.addView(aboveLayout,new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public void failed(String msg) {
                Logger.e("load splash content fail: " + msg);
            }
        });
    }



    /**
     * The loop stops at size()-1, so the last impression URL is left for jumpToMain. With one URL
     * nothing is posted here. Each URL gets the touch coordinates and the milliseconds since the
     * image loaded.
     */
    private void postImpression() {
        for(int i = 0; i < impressionList.size()-1; i++) {
            String url = impressionList.get(i);
            url = PostUtil.replaceConstWithDuration(url, downX, downY, upX, upY, System.currentTimeMillis() - loadAdStartTime);
            PostUtil.postReq(url, "BD SPLASH IMPRESSION");
        }
    }

    /**
     * URLs with the close-ad constant are sent with it replaced by "0" and a duration. Other URLs
     * get only coordinate and bracket substitution.
     */
    private void postClick() {
        if(clickList != null) {
            for (String clickUrl : clickList) {
                if(clickUrl.contains("hhdl")) {
                    isOurLink = true;
                }
                if(clickUrl.contains(Gconstants.CLOSE_AD)) {
                    clickUrl = clickUrl.replace(Gconstants.CLOSE_AD, "0");
                    PostUtil.postReq(PostUtil.replaceConstWithDuration(clickUrl, downX, downY, upX, upY, System.currentTimeMillis() - loadAdStartTime), "SPLASH CLOSE AD");
                } else {
                    String realClickUrl = PostUtil.replaceConst(clickUrl, downX, downY, upX, upY);
                    PostUtil.postReq(PostUtil.replaceBracket(realClickUrl), "SPLASH CLICK AD");
                }
            }
        }
    }

    /**
     * Posts only the tracking entries with key 1, after coordinate substitution. It is called
     * after a download has been started successfully.
     */
    private void postStart() {
        for (ADResponse.ADTrack adTrack : creative.tracking) {
            if (adTrack.tracking_key == 1) {
                List<String> trackingValueList = adTrack.tracking_value;
                for (String url : trackingValueList) {
                    url = PostUtil.replaceConst(url, downX, downY, upX, upY);
                    PostUtil.postReq(url, "SPLASH START DOWNLOAD");
                }
            }
        }
    }

    /**
     * Values outside 3000–5000 ms are ignored without notice. A valid value also builds a new
     * timer, so call it before fetchAndShowIn.
     */
    public void setFetchDelay(int delay) {
        if (delay < 3000 || delay > 5000) {
            return;
        }
        mDelay = delay;
        timeCount = new TimeCount(mDelay, 1000);
    }

    /**
     * The skip view is added to the layout only in fetchAndShowIn, so set it before that call. A
     * null argument throws here.
     */
    public void setSkipView(View skipView) {
        mSkipView = skipView;
        mSkipView.setOnClickListener(this);
    }

    public void destroy() {

    }

    /**
     * With no listener the method returns before posting anything, so close and final impression
     * URLs need a listener. A closure by the skip view posts close-ad URLs with the constant
     * replaced by "1".
     */
    private void jumpToMain( boolean isAutoClose) {
        if(null == mAdListener) {
            return;
        }
        mAdListener.onADEvent(new ADEvent(1));
        if(clickList != null) {
            for (String clickUrl : clickList) {
                if(!isAutoClose && clickUrl.contains(Gconstants.CLOSE_AD)) {
                    clickUrl = clickUrl.replace(Gconstants.CLOSE_AD,"1");
                    PostUtil.postReq(PostUtil.replaceConstWithDuration(clickUrl, downX, downY, upX, upY, System.currentTimeMillis() - loadAdStartTime), "CLOSE SPLASH AD");
                }
            }
        }

        if(impressionList != null && impressionList.size()>0) {
            // The last impression URL, held back by postImpression, is posted here with the total
            // display time.
            String ourSplashUrl = impressionList.get(impressionList.size() - 1);
            ourSplashUrl = PostUtil.replaceConstWithDuration(ourSplashUrl, downX, downY, upX, upY, System.currentTimeMillis() - loadAdStartTime);
            Logger.i("our url: " + ourSplashUrl);
            PostUtil.postReq(ourSplashUrl, "OUR SPLASH IMPRESSION");
        }
    }

    /**
     * Depends on isOurLink, which postClick sets earlier in the same click. If that flag is set
     * and downloadAPK returns true, the start URLs are posted right away. Otherwise the
     * substituted URL is requested, and its JSON data.dstlink and data.clickid give the APK link
     * and click id.
     */
    private void handleDownload(final ADResponse.ADEvent event) {
        final String tmpUrl = event.event_value;
        String downloadUrl = tmpUrl;
        Logger.i("req url: " + downloadUrl);
        // The && short-circuits, so downloadAPK is not tried for links that are not ours. A false
        // result falls through to the server lookup.
        if (isOurLink && DownloadFile.getInstance().downloadAPK(mContext, downloadUrl, event, creative.app.app_name, mPosId, creative, "clickId")) {
            postStart();
        }else {
            downloadUrl = PostUtil.replaceConst(downloadUrl, downX, downY, upX, upY);
            downloadUrl = PostUtil.replaceBracket(downloadUrl);
            AdNetRequest bRequest = new AdNetRequest(downloadUrl, null);
            NetworkClientImpl.getInstance().submit(bRequest, new NetworkCallBack() {
                @Override
                public void onResponse(Request request, Response response) {
                    try {
                        String content = response.getStringContent();
                        JSONObject jsonObject = new JSONObject(content);
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        String apkUrl = (String) data.get("dstlink");
                        String clickId = (String) data.get("clickid");
                        Logger.i("download url: " + apkUrl);
                        Logger.i("clickId url: " + clickId);
                        if (DownloadFile.getInstance().downloadAPK(mContext, apkUrl, event, creative.app.app_name, mPosId, creative, clickId)) {
                            postStart();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("parse url error: " + e.getMessage());
                        // Only a JSON error falls back to downloading the original event URL.
                        // Other exceptions, such as a wrong value type, only log.
                        if (e instanceof JSONException) {
                            if (DownloadFile.getInstance().downloadAPK(mContext, tmpUrl, event, creative.app.app_name, mPosId, creative, "clickId")) {
                                postStart();
                            }
                        }
                    }
                }

                @Override
                public void onException(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Does nothing until a creative has been chosen. The click URLs are posted before the events
     * are handled, because handleDownload reads isOurLink, which postClick sets.
     */
    private void clickContent() {
        if (null == mAdListener || null == creative) {
            return;
        }
        mAdListener.onADEvent(new ADEvent(4));
        postClick();
        List<ADResponse.ADEvent> eventList = creative.event;
        for (ADResponse.ADEvent event : eventList) {
            // Key 1 opens the substituted URL in a browser and key 2 starts a download. The checks
            // are independent, and every event in the list is handled.
            if (event.event_key == 1) {
                String originUrl = PostUtil.replaceConst(event.event_value, downX, downY, upX, upY);
                AppUtil.startBrowser(PostUtil.replaceBracket(originUrl));
            }
            if(event.event_key == 2) {
                handleDownload(event);
            }
        }

    }


    @Override
    public void onClick(View v) {
        if (v == mContentView) {
            clickContent();
        }

        if(null != mSkipView) {
            if (v == mSkipView) {
                finishTimer();
            }
        }
    }

    /**
     * Cancelling and then calling onFinish directly ends the splash at once. isAutoClose is
     * cleared first so jumpToMain reports a user close.
     */
    private void finishTimer(){
        if(null != timeCount){
            isAutoClose = false;
            timeCount.cancel();
            timeCount.onFinish();
        }
    }

    /**
     * 计时类
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // report the remaining seconds to the listener
            try {
                // Integer division rounds down, so 4999 ms remaining is reported as 4. The
                // listener gets event type 5 with the seconds as its payload.
                long countsTime = millisUntilFinished / 1000;
                if(countsTime >= 0){
                    if(null != mAdListener){
                        mAdListener.onADEvent(new ADEvent(5,new Object[]{countsTime}));
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            try {
                // Removes the image and skip view from the overlay. The logo stays, and the
                // overlay itself stays in the host container.
                aboveLayout.removeView(mContentView);
                aboveLayout.removeView(mSkipView);
                jumpToMain(isAutoClose);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


}
