/*
 * Fetches an image URL with a GET through NetworkClientImpl, decodes it on the network thread and
 * posts the outcome to the main handler. Both loadImage forms go through fetch and deliver. The
 * first form fills the ImageView itself unless it is given a callback. The second form also sizes
 * the view to its container and then passes the result to the caller's callback. Only a 200 is
 * decoded; any other status, bytes BitmapFactory can't decode, or an exception ends in failed.
 */
package com.lorvino.lib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvino.comm.util.HandlerUtils;
import com.lorvino.comm.util.Logger;

import sdk.net.NetworkCallBack;
import sdk.net.NetworkClientImpl;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

/**
 * Downloads and decodes an image off the main thread; the callback runs on the main thread.
 */
public class ImageRequest {

    public interface ImageCallBack {
        void succeed(Bitmap bitmap);

        void failed(String msg);
    }

    /**
     * Without a callback the bitmap goes into the ImageView.
     */
    public static void loadImage(final ImageView imageView, final String url, final ImageCallBack callBack) {
        // A callback from the caller replaces the default, and the ImageView is then left alone;
        // without one, a failure only reaches the log.
        fetch(url, callBack != null ? callBack : new ImageCallBack() {
            @Override
            public void succeed(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void failed(String msg) {
                Logger.e("load image fail: " + url + ", " + msg);
            }
        });
    }

    /**
     * Shows the image in the ImageView at the container's size, then calls back.
     */
    public static void loadImage(Context context, final ImageView imageView, final ViewGroup container,
                                 String url, final ImageCallBack callBack) {
        // Unlike the first form, callBack is called in both cases here, so it must not be null.
        fetch(url, new ImageCallBack() {
            @Override
            public void succeed(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                // The ImageView needs layout params, for example from being added to a parent; a
                // container that hasn't been laid out yet gives a size of 0 by 0.
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = container.getWidth();
                lp.height = container.getHeight();
                imageView.setLayoutParams(lp);
                // The caller hears of success only after the image is set and sized.
                callBack.succeed(bitmap);
            }

            @Override
            public void failed(String msg) {
                callBack.failed(msg);
            }
        });
    }

    private static void fetch(String url, final ImageCallBack onMain) {
        // A null body makes this a GET.
        NetworkClientImpl.getInstance().submit(new AdNetRequest(url, null), new NetworkCallBack() {
            @Override
            public void onResponse(Request request, Response response) {
                byte[] content = response.getContent();
                // A 200 whose bytes aren't an image also leaves bitmap null, since decodeByteArray
                // returns null for them.
                Bitmap bitmap = response.getStatusCode() == 200
                        ? BitmapFactory.decodeByteArray(content, 0, content.length) : null;
                // The error text is used only when bitmap is null, for example "no image, HTTP
                // 404"; a 200 that fails to decode reports "HTTP 200".
                deliver(onMain, bitmap, "no image, HTTP " + response.getStatusCode());
            }

            @Override
            public void onException(Exception exception) {
                // String.valueOf turns a null exception message into "null" instead of throwing.
                deliver(onMain, null, String.valueOf(exception.getMessage()));
            }
        });
    }

    private static void deliver(final ImageCallBack onMain, final Bitmap bitmap, final String error) {
        // Posting moves the callback off the network thread, so the view calls inside it run on
        // the UI thread.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    onMain.succeed(bitmap);
                } else {
                    onMain.failed(error);
                }
            }
        });
    }
}
