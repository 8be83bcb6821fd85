package sdk.net;

import sdk.net.rr.Request;
import sdk.net.rr.Response;

/**
 * Called on the network thread.
 */
public interface NetworkCallBack {
    /**
     * Runs on a pool thread; implementers post to the main thread before touching views, as
     * ResponseEngine and ImageRequest do.
     */
    void onResponse(Request request, Response response);

    void onException(Exception exception);
}
