/*
 * Shows a banner ad in a full-width FrameLayout that hosts one ADViewImpl, centered horizontally.
 * fetchAd asks the shared AdEngine for this position, decodes the ADResponse and hands each ad
 * space to setData. setData passes the creatives to the hosted view and collects their click URLs.
 * The close button on that view removes the content and calls closeBanner, which reports event 4
 * and posts each collected close-tracking URL. setAdListener has to run before fetchAd,
 * setShowCloseButton or a close click, because all of them call mListener without a null check.
 */
package com.lorvino.lib.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.pi.BVI;
import com.lorvino.comm.util.Logger;
import com.lorvino.lib.constants.Gconstants;
import com.lorvino.lib.net.AdEngine;
import com.lorvino.lib.net.PostUtil;
import com.lorvino.lib.net.RequestHelp;
import com.lorvino.lib.view.ADViewImpl;

import h.comm.protocol.ResponseEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

public class BannerViewImpl extends FrameLayout implements BVI {
    private String mBannerId;
    private String mAppId;
    private ADViewImpl iadView;
    private ADListener mListener;
    private Context mContext;
    /**
     * Holds the click-tracking URLs of every creative in the latest non-empty response;
     * closeBanner scans this list for the close token.
     */
    private List<String> clickList;

    public BannerViewImpl(Context context, String appId, String posId) {
        super(context);
        this.mContext = context;
        this.mAppId = appId;
        this.mBannerId = posId;
        // Builds the hosted view in mode 1; InnerViewImpl builds the same class with 2.
        iadView = new ADViewImpl(context,1,posId);
        clickList = new ArrayList<>();
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // init layout and set align center
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (getChildCount() > 0) {
            removeAllViews();
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(iadView.getView(),layoutParams);
        
        iadView.setCloseClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                closeBanner();
            }
        });
    }

    @Override
    public void fetchAd() {
        AdEngine.getInstance().reqAd(RequestHelp.getAdRequest(mBannerId).build(), new ResponseEngine(new ResponseEngine.OnResponseListener() {
            @Override
            public void onError(ByteString error, String errorMessage, int errorCode) {
                mListener.onADEvent(new ADEvent(1));
                Logger.e("load banner error, s: " + errorMessage + "; i: " + errorCode);
            }

            @Override
            public void onComplete(ByteString body, String resp) {
                try {
                    ADResponse adResponse = ADResponse.ADAPTER.decode(body);
                    // An empty ad space list is reported as event 1, the same code used for
                    // network and decode failures, and it leaves the previous clickList untouched.
                    if(adResponse.adspace.size() == 0){
                        Logger.e("banner no ad");
                        mListener.onADEvent(new ADEvent(1));
                        return;
                    }
                    // The list is cleared only once a usable response arrives, so URLs from an
                    // earlier fetch are dropped and URLs from all ad spaces of this response
                    // accumulate.
                    clickList.clear();
                    for (int i = 0; i < adResponse.adspace.size(); i++) {
                        setData(adResponse.adspace.get(i));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mListener.onADEvent(new ADEvent(1));
                }
            }
        }));
    }

    /**
     * 处理图片类型的banner
     */
    public void setData(final ADResponse.ADSpace ad) {
        final List<ADResponse.Creative> creativeList = ad.creative;
        iadView.setAdListener(mListener);
        // Passes true here, while the popup path in InnerViewImpl passes false.
        iadView.setImageData(creativeList,true,mBannerId);
        for (ADResponse.Creative creative : creativeList){
            clickList.addAll(creative.click);
        }
    }

    /**
     * The close process
     */
    private void closeBanner(){
        mListener.onADEvent(new ADEvent(4));
        for (String click : clickList){
            // Only URLs containing the close token are posted. For example, a URL ending in
            // c=%%HHCLOSE%% becomes c=1 and is then passed to replaceConst with the touch
            // coordinates recorded by iadView.
            if(click.contains(Gconstants.CLOSE_AD)){
                click = click.replace(Gconstants.CLOSE_AD, "1");
                PostUtil.postReq(PostUtil.replaceConst(click,iadView.downX,iadView.downY,iadView.upX,iadView.upY),"CLOSE BANNER AD");
            }
        }
    }

    @Override
    public void setAdListener(ADListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View getView() { return this; }

    @Override
    public void setRefresh(int interval) {
        // refresh ad
        fetchAd();
    }

    @Override
    public void setRollAnimation(int flowerPercent) { }

    @Override
    public void setShowCloseButton(boolean bshow) {
        iadView.setCloseViewVisible(bshow);
        mListener.onADEvent(new ADEvent(4));
    }

    /**
     * Clears the child views but keeps the listener and the click list.
     */
    @Override
    public void destroy() {
        removeAllViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
