/*
 * Adapts NetworkCallBack, which is called on the network thread, into OnResponseListener calls
 * posted to the main handler. A 200 goes to onComplete with the body. Any other status goes to
 * onError with "HTTP " plus the code. An exception goes to onError with an empty body and code -1.
 */
package h.comm.protocol;

import com.lorvino.comm.util.HandlerUtils;

import okio.ByteString;
import sdk.net.NetworkCallBack;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

/**
 * Turns the ad server's answer into the listener's calls, on the main thread.
 */
public class ResponseEngine implements NetworkCallBack {

    public interface OnResponseListener {
        void onError(ByteString body, String msg, int code);

        void onComplete(ByteString body, String msg);
    }

    private final OnResponseListener mListener;

    public ResponseEngine(OnResponseListener listener) {
        mListener = listener;
    }

    @Override
    public void onResponse(Request request, final Response response) {
        // ByteString.of copies the bytes, so the listener gets a body that can't change under it.
        final ByteString body = ByteString.of(response.getContent());
        final int code = response.getStatusCode();
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (code == 200) {
                    mListener.onComplete(body, "OK");
                } else {
                    // A 404, for example, arrives as onError(body, "HTTP 404", 404) along with the
                    // server's error body.
                    mListener.onError(body, "HTTP " + code, code);
                }
            }
        });
    }

    @Override
    public void onException(final Exception exception) {
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Code -1 marks a failure with no HTTP answer, kept apart from any real status.
                mListener.onError(ByteString.EMPTY, String.valueOf(exception.getMessage()), -1);
            }
        });
    }
}
