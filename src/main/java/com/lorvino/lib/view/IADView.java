/*
 * View contract for ad creatives: setImageData supplies the list, position id and banner flag;
 * flipping starts and stops; the close view can be toggled.
 */
package com.lorvino.lib.view;

import android.view.View;

import com.hh.ad.webapp.dto.ADResponse;

import java.util.List;

public interface IADView {
    View getView();

    void setImageData(List<ADResponse.Creative> list, boolean isBanner, String posId);

    void startFlip();

    void stopFlip();

    void setCloseViewVisible(boolean isShow);

    void setCloseClickListener(View.OnClickListener closeClickListener);
}
