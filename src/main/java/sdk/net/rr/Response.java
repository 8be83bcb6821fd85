/*
 * Holds a status code and the raw body bytes as given; getStringContent decodes the body as UTF-8.
 */
package sdk.net.rr;

import java.nio.charset.Charset;

public class Response {
    private final int mStatusCode;
    private final byte[] mContent;

    public Response(int statusCode, byte[] content) {
        mStatusCode = statusCode;
        mContent = content;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getContent() {
        return mContent;
    }

    public String getStringContent() {
        return new String(mContent, Charset.forName("UTF-8"));
    }
}
