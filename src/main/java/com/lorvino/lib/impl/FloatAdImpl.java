/*
 * Shows a floating image ad built from three ImageViews: the creative filling the layout, a close
 * icon at top right and an ad mark at bottom right. loadAd decodes the ADResponse and passes each
 * ad space to setData, which keeps the first creative and its click URLs and loads the image. Once
 * the image arrives it posts impressions, reports event 2 and calls showFloatAd to lay out the
 * children. Taps on the close icon post close tracking; taps on the creative post click tracking,
 * then open a page or start a download. setAdListener must run before loadAd, and setData before
 * any tap.
 */
package com.lorvino.lib.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.pi.FADI;
import com.lorvino.comm.util.Logger;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.lib.net.AdEngine;
import com.lorvino.lib.net.AdNetRequest;
import com.lorvino.lib.net.AppUtil;
import com.lorvino.lib.net.DownloadFile;
import com.lorvino.lib.net.ImageRequest;
import com.lorvino.lib.net.PostUtil;
import com.lorvino.lib.net.RequestHelp;

import h.comm.protocol.ResponseEngine;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.net.NetworkCallBack;
import sdk.net.NetworkClientImpl;
import sdk.net.rr.Request;
import sdk.net.rr.Response;
import sdk.net.utils.StringUtil;

public class FloatAdImpl extends FrameLayout implements FADI, View.OnClickListener {
    private ImageView mCloseIv;
    private ImageView mContentIv;
    private ImageView mAdLogoIv;

    private String mAppId;
    private String mPosId;
    private Context mContext;
    private ADListener adListener;

    private FrameLayout.LayoutParams mCloseLp;
    private FrameLayout.LayoutParams mContentLp;
    private FrameLayout.LayoutParams mAdLogoLp;
    private ADResponse.Creative mCreative;
    private List<String> mClickList;
    /**
     * Holds touch coordinates relative to mContentIv, which are passed to PostUtil.replaceConst
     * with the close, click and download tracking URLs.
     */
    private int downX;
    private int downY;
    private int upX;
    private int upY;
    /**
     * Set by clickEvent when any click URL contains hhdl and read by handleDownload right after,
     * so it only describes the current tap.
     */
    private boolean isOurLink = false;//判断是否为本公司的下载链接

    public FloatAdImpl(Context context, String appId, String posId) {
        super(context);
        mContext = context;
        mAppId = appId;
        mPosId = posId;

        initLayoutParams();
        initView();
        setAlpha(1);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        /**
         * 获取点击屏幕位置
         */
        mContentIv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) motionEvent.getX();
                        downY = (int) motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = (int) motionEvent.getX();
                        upY = (int) motionEvent.getY();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener set in
                // initView still fires; returning true would suppress onClick.
                return false;
            }
        });
    }

    private void initLayoutParams() {
        // Puts the close icon at top right and the ad mark at bottom right, with the creative
        // filling the layout; showFloatAd later adds margins so the creative does not sit under
        // the close icon.
        mCloseLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mCloseLp.gravity = Gravity.RIGHT | Gravity.TOP;

        mAdLogoLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mAdLogoLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        mContentLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void initView() {
        mCloseIv = new ImageView(mContext);
        mAdLogoIv = new ImageView(mContext);
        mContentIv = new ImageView(mContext);

        // Both views share this as their listener, and onClick tells them apart by identity.
        mCloseIv.setOnClickListener(this);
        mContentIv.setOnClickListener(this);
    }

    @Override
    public void setAdListener(ADListener l) {
        adListener = l;
    }

    @Override
    public void showFloatAd() {
        ImageRequest.loadImage(mCloseIv, Gconstants.DEFAULT_CLOSE_URL, new ImageRequest.ImageCallBack() {
            @Override
            public void succeed(Bitmap bitmap) {
                // The margins come from the close bitmap. For a 40x40 icon the creative gets top
                // and right margins of 40, leaving the icon in the freed top-right corner, and the
                // ad mark shifts 40 left to line up with the creative's right edge.
                mAdLogoLp.rightMargin = bitmap.getWidth();
                mContentLp.topMargin = bitmap.getHeight();
                mContentLp.rightMargin = bitmap.getWidth();
                mCloseIv.setImageBitmap(bitmap);

                // Clearing first lets showFloatAd run again without re-adding a view that already
                // has a parent, which addView rejects with an exception. The add order draws the
                // close icon and the ad mark above the creative.
                removeAllViews();
                addView(mContentIv, mContentLp);
                addView(mCloseIv, mCloseLp);
                addView(mAdLogoIv, mAdLogoLp);
            }

            @Override
            public void failed(String error) {
                Logger.e("load float image error: " + error);

            }
        });
    }

    @Override
    public void closeFloatAd() {
        // Only notifies the listener with event 7; the views stay attached to this layout.
        adListener.onADEvent(new ADEvent(7));
    }

    @Override
    public void loadAd() {
        AdEngine adEngine = new AdEngine();
        adEngine.reqAd(RequestHelp.getAdRequest(mPosId).build(), new ResponseEngine(new ResponseEngine.OnResponseListener() {
            @Override
            public void onError(ByteString byteString, String errorMessage, int errorCode) {
                // The error code rides in the event payload; empty responses and decode failures
                // send -1 instead.
                adListener.onADEvent(new ADEvent(1, new Object[]{errorCode}));
                Logger.e("load float ad error: " + errorMessage + "; i: " + errorCode);

            }

            @Override
            public void onComplete(ByteString body, String message) {
                try {
                    ADResponse adResponse = ADResponse.ADAPTER.decode(body);
                    if (adResponse.adspace.size() == 0) {
                        Logger.e("float no ad");
                        adListener.onADEvent(new ADEvent(1, new Object[]{-1}));
                        return;
                    }
                    // Each call overwrites mClickList and mCreative, so with several ad spaces the
                    // taps use the last one that had a creative.
                    for (int i = 0; i < adResponse.adspace.size(); i++) {
                        setData(adResponse.adspace.get(i));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    adListener.onADEvent(new ADEvent(1, new Object[]{-1}));
                }
            }
        }));
    }

    public void setData(final ADResponse.ADSpace ad) {
        final List<ADResponse.Creative> creativeList = ad.creative;
        // An ad space without creatives returns silently, with no event sent to the listener.
        if (creativeList.isEmpty()) {
            return;
        }
        String creativeUrl = creativeList.get(0).banner.creative_url;
        mContentIv.setTag(creativeList.get(0));
        mClickList = creativeList.get(0).click;
        mCreative = creativeList.get(0);//全局变量

        Logger.i("float url: " + creativeUrl);

        ImageRequest.loadImage(mContentIv, creativeUrl, new ImageRequest.ImageCallBack() {
            @Override
            public void succeed(Bitmap bitmap) {
                Logger.i("load float image success");
                mContentIv.setImageBitmap(bitmap);
                // Impressions, event 2 and the layout happen only after the image loads; a failed
                // load is only logged.
                postImpression(creativeList.get(0).impression);
                adListener.onADEvent(new ADEvent(2, new Integer[]{4}));
                showFloatAd();
            }

            @Override
            public void failed(String error) {
                Logger.i("load float image failure: " + error);
            }
        });
        // An empty admark falls back to the default logo URL; either load is given a null
        // callback.
        if (StringUtil.isEmpty(mCreative.admark)) {
            ImageRequest.loadImage(mAdLogoIv, Gconstants.DEFAULT_AD_LOGO_URL, null);
        } else {
            ImageRequest.loadImage(mAdLogoIv, mCreative.admark, null);
        }

    }

    private void postImpression(List<String> impressionList) {
        for (String url : impressionList) {
            // Uses the replaceConst overload without touch coordinates, because impressions are
            // posted from the image load rather than from a tap.
            PostUtil.postReq(PostUtil.replaceConst(url), " BANNER OR INSERT IMPRESSION");
        }
    }

    @Override
    public void destroy() {
        closeFloatAd();
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseIv) closeEvent();
        if (v == mContentIv) {
            adListener.onADEvent(new ADEvent(5));
            clickEvent();
        }
    }

    private void closeEvent() {
        closeFloatAd();
        // Posts only the URLs that hold the close token, with the token set to 1; mClickList is
        // null until setData has run.
        for (String url : mClickList) {
            if (url.contains(Gconstants.CLOSE_AD)) {
                url = url.replace(Gconstants.CLOSE_AD, "1");
                PostUtil.postReq(PostUtil.replaceConst(url, downX, downY, upX, upY), "CLOSE FLOAT AD");
            }
        }
    }

    private void clickEvent() {
        List<ADResponse.ADEvent> eventList = mCreative.event;
        isOurLink = false;
        // Click tracking fires only when the creative has at least one event. Here the close token
        // is set to 0, and other URLs get the coordinates and PostUtil.replaceBracket applied
        // before posting.
        if (!eventList.isEmpty()) {
            for (String url : mClickList) {
                //判断是否来自本公司链接
                if (url.contains("hhdl")) {
                    isOurLink = true;
                }
                if (url.contains(Gconstants.CLOSE_AD)) {
                    url = url.replace(Gconstants.CLOSE_AD, "0");
                    PostUtil.postReq(PostUtil.replaceConst(url, downX, downY, upX, upY), "CLOSE FLOAT");
                } else {
                    url = PostUtil.replaceConst(url, downX, downY, upX, upY);
                    PostUtil.postReq(PostUtil.replaceBracket(url), "CLICK FLOAT");
                }
            }
        }
        // Skips null events and keys other than 1 and 2. Key 1 opens event_value in a browser and
        // posts the same URL; key 2 posts start-download tracking and then fetches the APK.
        for (ADResponse.ADEvent event : eventList) {
            if (event != null && event.event_key == 1) {
                String originUrl = PostUtil.replaceBracket(event.event_value);
                AppUtil.startBrowser(originUrl);
                PostUtil.postReq(originUrl, "FLOAT OPEN HTML");
            }
            if (event != null && event.event_key == 2) {
                postStartDownload(event);
                handleDownload(event,mCreative);
            }
        }
    }

    /**
     * 开始下载
     */
    private void postStartDownload(ADResponse.ADEvent event) {
        //获取app name
        String name;
        // The file name is the app name, or the event value when the app name is empty.
        if (TextUtils.isEmpty(mCreative.app.app_name)) {
            name = event.event_value;
        } else {
            name = mCreative.app.app_name;
        }

        //get file name
        File downloadDir = new File(Environment.getExternalStorageDirectory() + "/HHMTDOWNLOAD/");
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/HHMTDOWNLOAD/" + name);
        // Tracking with key 1 is posted only when no file of that name exists in the download
        // folder. A name that resolves outside the folder, such as one starting with ../, counts
        // as absent, so a file elsewhere cannot suppress it.
        if (!isInsideDir(downloadDir, mediaStorageDir) || !mediaStorageDir.exists()) {
            List<ADResponse.ADTrack> tracking = mCreative.tracking;
            for (ADResponse.ADTrack trc : tracking) {
                if (trc.tracking_key == 1) {
                    List<String> trcList = trc.tracking_value;
                    for (String url : trcList) {
                        PostUtil.postReq(PostUtil.replaceConst(url, downX, downY, upX, upY), "FLOAT START DOWNLOAD");
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator appended, so a sibling such as
     * /HHMTDOWNLOADX/a is not treated as inside /HHMTDOWNLOAD/. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 请求app http 返回的真实地址
     * @param event
     */
    private void handleDownload(final ADResponse.ADEvent event, final ADResponse.Creative creative) {
        // Keeps the unsubstituted URL as the fallback for when the redirect response cannot be
        // parsed.
        final String tmpUrl = event.event_value;//保存最原始的地址
        String value = event.event_value;
        //不是本公司链接时先请求真正的下载地址
        if (isOurLink) {
            Log.i("AdDownload", "req url isOurLink: " + value);//来自我们公司
            DownloadFile.getInstance().downloadAPK(mContext, value, event, creative.app.app_name,mPosId,creative,"clickId");
        } else {
            value = PostUtil.replaceConst(value, downX, downY, upX, upY);
            value = PostUtil.replaceBracket(value);
            AdNetRequest bRequest = new AdNetRequest(value, null);
            Log.i("AdDownload", "req url: " + value);
            NetworkClientImpl.getInstance().submit(bRequest, new NetworkCallBack() {
                @Override
                public void onResponse(Request request, Response response) {
                    try {
                        String json = response.getStringContent();
                        JSONObject object = new JSONObject(json);
                        JSONObject data = (JSONObject) object.get("data");
                        String url = (String) data.get("dstlink");
                        String clickId = (String) data.get("clickid");
                        Log.i("AdDownload", "download url: " + url);
                        Log.i("AdDownload", "clickId url: " + clickId);
                        DownloadFile.getInstance().downloadAPK(mContext, url, event, creative.app.app_name, mPosId, creative,clickId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("parse url error: " + e.getMessage());
                        // Only a JSONException falls back to the original URL. Other failures,
                        // such as a field of another type failing its cast, only log, as does
                        // onException, so no download starts.
                        if (e instanceof JSONException) {
                            DownloadFile.getInstance().downloadAPK(mContext, tmpUrl, event, creative.app.app_name, mPosId, creative,"clickId");
                        }
                    }
                }

                @Override
                public void onException(Exception e) {
                    Logger.e("ADViewImpl request download url fail: " + e.getMessage());
                }
            });
        }
    }

}
