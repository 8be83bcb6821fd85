package com.lorvino.stubs;

import com.hh.ad.webapp.dto.ADRequest;
import com.hh.ad.webapp.dto.ADResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.Okio;

/**
 * STAND-IN for the outside servers that the library talks to: the ad server, the image hosts,
 * the tracking, landing-page and download hosts. It is not the real ad network: it serves
 * HTTPS on this machine's port 443 (stubs/hosts points the hostnames here) with the key pair
 * that the build makes, answers each pos id with the ADResponse that the caller set, serves the
 * PNG files and the APK in stubs/, and records every request that it receives.
 */
public class StubAdServer {
    public static final String IMAGE_URL = "https://cdn.adsdk.example/img/";
    public static final String TRACK_URL = "https://s.adsdk.example/track/";
    public static final String LANDING_URL = "https://s.adsdk.example/landing/";
    public static final String DOWNLOAD_LINK_URL = "https://s.adsdk.example/dl/link";
    public static final String APK_URL = "https://cdn.adsdk.example/dl/app.apk";

    private static final File DIR = new File("stubs");
    private static StubAdServer instance;

    private final Map<String, ADResponse> mAds = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger mClickIds = new AtomicInteger();

    /** Starts the stand-in once for this JVM; later calls return it. */
    public static synchronized StubAdServer start() throws Exception {
        if (instance == null) {
            instance = new StubAdServer();
            instance.listen();
        }
        return instance;
    }

    /** The answer for a pos id: one adspace with these creatives. */
    public void setAd(String posId, ADResponse.Creative... creatives) {
        ADResponse.ADSpace space = new ADResponse.ADSpace.Builder().creative(Arrays.asList(creatives)).build();
        mAds.put(posId, new ADResponse.Builder().adspace(Arrays.asList(space)).build());
    }

    /**
     * A creative whose URLs carry its name: two impressions, a click and a close URL with the touch
     * macros, a landing page (event key 1), and tracking keys 1 to 4 (download start, finish with the click id,
     * install with the click id, active).
     */
    public static ADResponse.Creative creative(String name, String image) {
        String touch = "down=%%DOWNX%%,%%DOWNY%%&up=%%UPX%%,%%UPY%%";
        List<ADResponse.ADTrack> tracking = new ArrayList<>();
        for (int key = 1; key <= 4; key++) {
            tracking.add(new ADResponse.ADTrack.Builder().tracking_key(key)
                    .tracking_value(Arrays.asList(TRACK_URL + name + "/dl" + key
                            + (key == 2 || key == 3 ? "?click=%%CLICKID%%" : ""))).build());
        }
        return new ADResponse.Creative.Builder()
                .banner(new ADResponse.Banner.Builder().creative_url(IMAGE_URL + image).build())
                .impression(Arrays.asList(TRACK_URL + name + "/imp1?" + touch,
                        TRACK_URL + name + "/imp2?" + touch))
                .click(Arrays.asList(TRACK_URL + name + "/click?" + touch,
                        TRACK_URL + name + "/close?c=%%HHCLOSE%%&" + touch))
                .event(Arrays.asList(new ADResponse.ADEvent.Builder().event_key(1)
                        .event_value(LANDING_URL + name + "?p={id}").build()))
                .tracking(tracking)
                .app(new ADResponse.App.Builder().app_name(name + ".apk").build())
                .build();
    }

    /** Forgets the ads and the requests. */
    public void reset() {
        mAds.clear();
        mRequests.clear();
    }

    /** Each request received: "METHOD /path?query". */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        keyStore.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray();
        mRequests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));

        if (path.equals("/api/getAD") && exchange.getRequestMethod().equals("POST")) {
            ADRequest request = ADRequest.ADAPTER.decode(body);
            ADResponse response = mAds.get(request.pos_id);
            send(exchange, 200, (response != null ? response : new ADResponse.Builder().build()).encode());
        } else if (path.equals("/static/image/ic_close.png")) {
            sendFile(exchange, new File(DIR, "images/close.png"));
        } else if (path.equals("/static/image/tsa_ad_logo.png")) {
            sendFile(exchange, new File(DIR, "images/logo.png"));
        } else if (path.startsWith("/img/")) {
            sendFile(exchange, new File(DIR, "images/" + new File(path).getName()));
        } else if (path.equals("/dl/link")) {
            String json = "{\"data\":{\"dstlink\":\"" + APK_URL + "\",\"clickid\":\"click"
                    + mClickIds.incrementAndGet() + "\"}}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/dl/app.apk")) {
            sendFile(exchange, new File(DIR, "app.apk"));
        } else if (path.startsWith("/track/") || path.startsWith("/landing/")) {
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void send(HttpExchange exchange, int code, byte[] content) throws IOException {
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }
}
