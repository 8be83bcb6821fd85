/*
 * Shows an ad in a PopupWindow centered over an activity, using a mode 2 ADViewImpl as its
 * content. loadAd decodes the ADResponse, clears the collected click URLs and hands each ad space
 * to setData. setData, on the main thread, wires the popup and listener into the view, passes the
 * creatives and collects their click URLs. showAsPopupWindow displays the view separately, so the
 * caller picks when. The close button dismisses the popup and posts each click URL carrying the
 * close token, with the token set to 1 and the view's touch coordinates applied.
 */
package com.lorvino.lib.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.hh.ad.webapp.dto.ADResponse;
import com.lorvino.comm.listener.ADEvent;
import com.lorvino.comm.listener.ADListener;
import com.lorvino.comm.pi.IADI;
import com.lorvino.comm.util.HandlerUtils;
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

public class InnerViewImpl implements IADI {
    private String mPosId;
    /**
     * Must be set before loadAd or any close, since both call it without a null check.
     */
    private ADListener mAdListener;
    private Activity mContext;
    private ADViewImpl iadView;
    private PopupWindow popupWindow;
    private List<String> clickList;

    public InnerViewImpl(Activity context, String appId, String posId) {
        mContext = context;
        mPosId = posId;
        popupWindow = new PopupWindow(context);
        // Touches outside the popup are not delivered to it.
        popupWindow.setOutsideTouchable(false);
        iadView = new ADViewImpl(context,2,mPosId);
        clickList = new ArrayList<>();
        iadView.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first reports event 7 before the close tracking goes out; if the
                // popup is not showing, only the tracking is posted.
                closePopupWindow();
                for (String click : clickList){
                    if(click.contains(Gconstants.CLOSE_AD)){
                        click = click.replace(Gconstants.CLOSE_AD, "1");
                        PostUtil.postReq(PostUtil.replaceConst(click,iadView.downX,iadView.downY,iadView.upX,iadView.upY),"CLOSE INNER AD");
                    }
                }
            }
        });
    }

    @Override
    public void setAdListener(ADListener l) {
        this.mAdListener = l;
    }

    @Override
    public void showAsPopupWindow() {
        popupWindow.setContentView(iadView.getView());

        // An alpha byte of 00 makes the background fully transparent, so only the ad view shows.
        ColorDrawable dw = new ColorDrawable(0x00FFFFFF);
        popupWindow.setBackgroundDrawable(dw);
        Logger.i("popup size: "+ popupWindow.getWidth()+"; " + popupWindow.getHeight() );
        // Anchors the popup to the activity's decor view, at the window center with zero offset.
        popupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void closePopupWindow() {
        // The isShowing guard makes repeated close or destroy calls report event 7 only once per
        // showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            mAdListener.onADEvent(new ADEvent(7));
        }
    }

    @Override
    public void loadAd() {
        AdEngine adEngine = new AdEngine();
        adEngine.reqAd(RequestHelp.getAdRequest(mPosId).build(), new ResponseEngine(new ResponseEngine.OnResponseListener() {
            @Override
            public void onError(ByteString byteString, String errorMessage, int errorCode) {
                mAdListener.onADEvent(new ADEvent(1));
                Logger.e("load inner error: " + errorMessage + "; i: " + errorCode);
            }

            @Override
            public void onComplete(ByteString byteString, String message) {
                try {
                    ADResponse adResponse = ADResponse.ADAPTER.decode(byteString);
                    // Empty responses and failures both report event 1, with no payload.
                    if(adResponse.adspace.size() == 0){
                        Logger.e("inner no ad");
                        mAdListener.onADEvent(new ADEvent(1));
                        return;
                    }
                    // The list is cleared on this callback's thread before the posted setData runs
                    // add the new URLs, so a close tap in between posts nothing.
                    clickList.clear();
                    for (int i = 0; i < adResponse.adspace.size(); i++) {
                        setData(adResponse.adspace.get(i));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mAdListener.onADEvent(new ADEvent(1));
                }
            }
        }));
    }

    public void setData(final ADResponse.ADSpace ad) {
        final List<ADResponse.Creative> creativeList = ad.creative;

        // View work is posted to the main looper because Android views are to be changed only from
        // the UI thread; the popup is handed to the view here, before the image data.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                iadView.setPopupWindow(popupWindow);
                iadView.setAdListener(mAdListener);
                iadView.setImageData(creativeList,false,mPosId);
                for (ADResponse.Creative creative : creativeList){
                    clickList.addAll(creative.click);
                }
            }
        });
    }


    @Override
    public void destroy() {
        closePopupWindow();
    }
}
