package com.veltadex.juvenile.client;

import android.util.Log;

import d.a.a.h;
import d.n;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.v;
import okhttp3.y;

/**
 * HTTP 客户端。
 */
public final class ApiClient {

    public static boolean enabled = false;
    /** 是否打印请求与响应日志 */
    public static boolean debugLog = false;
    public static final String[] defaultHosts = {""};

    private Map<Class<?>, Object> serviceCache;
    private Map<String, String> headers;

    /**
     * Hostname checks go to the platform default verifier, the same one HttpsURLConnection uses.
     */
    private y okHttpClient = new y.a_2()
            .a(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            })
            .a(new HeaderInterceptor())
            .b(new LoggingInterceptor())
            .b();

    private n retrofit;

    /**
     * Field initializers run before this body, so okHttpClient is already built when initRetrofit
     * reads it.
     */
    private ApiClient() {
        String baseUrl = defaultBaseUrl();
        initRetrofit(baseUrl);
        serviceCache = new HashMap<>();
        headers = new HashMap<>();
    }

    /**
     * The holder class is initialized on the first getInstance() call, and the JVM runs that
     * initialization only once.
     */
    private static class SingletonHolder {
        public static ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void removeHeader(String key) {
        this.headers.remove(key);
    }

    /**
     * One proxy is cached per interface class; setOkHttpClient and setBaseUrl clear the cache so a
     * stale proxy is never returned.
     */
    public <T> T getService(Class<T> service) {
        if (serviceCache.containsKey(service)) {
            return service.cast(serviceCache.get(service));
        } else {
            T result = retrofit.a(service);
            serviceCache.put(service, result);
            return result;
        }
    }

    public void setOkHttpClient(y okHttpClient) {
        serviceCache.clear();
        rebuildRetrofit(okHttpClient);
    }

    /**
     * Keeps the current okHttpClient field, which is the replacement client after setOkHttpClient
     * has run.
     */
    public void setBaseUrl(String baseUrl) {
        serviceCache.clear();
        initRetrofit(baseUrl);
    }

    public static String defaultBaseUrl() {
        String defaultBaseUrl = "http://";
        defaultBaseUrl += "localhost:14666";
        defaultBaseUrl += "/";

        if (!defaultBaseUrl.endsWith("/")) {
            defaultBaseUrl += "/";
        }

        return defaultBaseUrl;
    }

    private void initRetrofit(String baseUrl) {
        retrofit = new n.a_2()
                .a(baseUrl)
                .a(okHttpClient)
                .a(d.b.a.a_2.a())
                .a(h.a((a.b.g.a_2.b())))
                .a();
    }

    private void rebuildRetrofit(y okHttpClient) {
        String baseUrl = defaultBaseUrl();
        // Uses defaultBaseUrl() only when no retrofit has been built yet.
        if (retrofit != null) {
            baseUrl = retrofit.b().toString();
        }
        retrofit = new n.a_2()
                .a(baseUrl)
                .a(configureClient(okHttpClient))
                .a(d.b.a.a_2.a())
                .a(h.a((a.b.g.a_2.b())))
                .a();
    }

    private y configureClient(y okHttpClient) {
        // Assigned to the field so that a later setBaseUrl reuses this client with the same
        // verifier and interceptors.
        return this.okHttpClient = okHttpClient
                .z()
                .a(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .a(new HeaderInterceptor())
                .b(new LoggingInterceptor())
                .b();
    }

    class LoggingInterceptor implements v {

        @Override
        public ad a(v.a_2 chain) throws IOException {
            ab request = chain.a();
            // Timing is taken even when logging is off; only the log output depends on debugLog.
            long startTimeNs = System.nanoTime();
            if (debugLog) {
                String requestBody = "";
                try {
                    ab copyRequest = request.f().b();
                    c.c_2 buffer = new c.c_2();
                    copyRequest.d().a(buffer);
                    requestBody = buffer.p();
                } catch (Exception ignore) {
                }
                Log.i("RequestSend", String.format("Sending request %s %s on %s%n---HEADER---%n%s---BODY---%n%s",
                        request.b(), request.a(), chain.b(), request.c(), requestBody));
            }

            ad response = chain.a(request);

            long endTimeNs = System.nanoTime();
            if (debugLog) {
                // Nanoseconds divided by 1e6 give milliseconds, e.g. 12,345,678 ns is logged as
                // "12.3ms".
                Log.i("ResponseReceive", String.format("Received response for %s %s in %.1fms with response code %s%n---HEADER---%n%s",
                        request.b(), response.a().a(),
                        (endTimeNs - startTimeNs) / 1e6d,
                        response.b(), response.f()));
            }
            return response;
        }
    }

    class HeaderInterceptor implements v {

        @Override
        public ad a(v.a_2 chain) throws IOException {
            ab request = chain.a();
            ab.a_2 copyRequest = request.f();

            // Reads the shared map on every request, so header changes apply to the next request
            // sent.
            for (String key : headers.keySet()) {
                copyRequest.a(key, headers.get(key));
            }

            request = copyRequest.b();
            return chain.a(request);
        }
    }

}
