/*
 * Runs each submitted request on one of four shared pool threads. execute opens an
 * HttpURLConnection with 15-second connect and read timeouts, POSTs the body as raw bytes when
 * there is one, and reads the whole answer into a Response. The callback then runs on that same
 * pool thread, so callers move to the main thread themselves, as ResponseEngine and ImageRequest
 * do.
 */
package sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.Okio;
import sdk.net.rr.Request;
import sdk.net.rr.Response;

/**
 * Runs each request on a background thread and hands its answer to the callback there.
 */
public class NetworkClientImpl {
    private static final int TIMEOUT_MS = 15000;
    private static final NetworkClientImpl instance = new NetworkClientImpl();
    /**
     * At most four requests run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);

    public static NetworkClientImpl getInstance() {
        return instance;
    }

    public void submit(final Request request, final NetworkCallBack callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = execute(request);
                } catch (Exception e) {
                    callBack.onException(e);
                    return;
                }
                callBack.onResponse(request, response);
            }
        });
    }

    private Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            byte[] body = request.getBody();
            // Without a body the connection keeps its default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so those
            // answers are read from the error stream, which may be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A null stream gives an empty array, so the content here is never null.
            byte[] content = in == null ? new byte[0] : Okio.buffer(Okio.source(in)).readByteArray();
            return new Response(code, content);
        } finally {
            // Runs on success and on failure, after the body has been fully read.
            connection.disconnect();
        }
    }
}
