package sdk.net.rr;

/**
 * An HTTP(S) request: a POST when it has a body, else a GET.
 */
public abstract class Request {
    private final String mUrl;
    private final byte[] mBody;

    /**
     * The body array is kept as given, not copied; null means GET.
     */
    protected Request(String url, byte[] body) {
        mUrl = url;
        mBody = body;
    }

    public String getUrl() {
        return mUrl;
    }

    public byte[] getBody() {
        return mBody;
    }
}
