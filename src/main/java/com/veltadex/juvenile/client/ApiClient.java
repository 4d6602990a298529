/*
 * Builds one shared Retrofit instance on top of an OkHttp client and hands out cached service
 * proxies created from it. Every request first passes through HeaderInterceptor, which copies the
 * mutable headers map onto it, and then through LoggingInterceptor at network level, which logs
 * only while debugLog is set. The base URL starts as defaultBaseUrl(). Both setBaseUrl and
 * setOkHttpClient rebuild Retrofit and empty the service cache, so proxies fetched before those
 * calls keep using the old Retrofit.
 */
package com.veltadex.juvenile.client;

import android.util.Log;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * HTTP 客户端。
 */
public final class ApiClient {

    public static boolean enabled = false;
    /** 是否打印请求与响应日志 */
    public static boolean debugLog = false;
    public static final String[] defaultHosts = {""};

    /**
     * Keyed by the service interface class and filled lazily by getService. It is cleared whenever
     * Retrofit is rebuilt, so the cache never returns a proxy built by a replaced Retrofit.
     */
    private Map<Class<?>, Object> serviceCache;
    /**
     * HeaderInterceptor reads this map at request time, so additions and removals apply to later
     * calls without rebuilding the client or Retrofit.
     */
    private Map<String, String> headers;

    /**
     * Field initializers run before the constructor body, so this client already exists when the
     * constructor calls initRetrofit. configureClient later replaces it.
     */
    private OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    // Delegates to the platform's default HTTPS hostname verifier, so hostname
                    // checks behave as if no custom verifier were set.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            })
            .addInterceptor(new HeaderInterceptor())
            .addNetworkInterceptor(new LoggingInterceptor())
            .build();

    private Retrofit retrofit;

    /**
     * initRetrofit runs before the two maps are created, which works only because initRetrofit
     * touches neither map.
     */
    private ApiClient() {
        String baseUrl = defaultBaseUrl();
        initRetrofit(baseUrl);
        serviceCache = new HashMap<>();
        headers = new HashMap<>();
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization runs that creation once.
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
     * Creates and caches a proxy on first request. For example, two calls with
     * ArticleService.class return the same object until the cache is cleared.
     */
    public <T> T getService(Class<T> service) {
        if (serviceCache.containsKey(service)) {
            return service.cast(serviceCache.get(service));
        } else {
            T result = retrofit.create(service);
            serviceCache.put(service, result);
            return result;
        }
    }

    public <T> T getApi(Class<T> service) {
        return getService(service);
    }

    /**
     * The given client is not used as-is: rebuildRetrofit passes it through configureClient, which
     * builds a copy with this class's verifier and both interceptors added.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        serviceCache.clear();
        rebuildRetrofit(okHttpClient);
    }

    /**
     * Retrofit rejects a base URL whose path does not end in '/', and this method adds no slash.
     * It keeps the current okHttpClient field.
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

    /**
     * Builds on the current okHttpClient field, uses Gson for bodies, and subscribes RxJava calls
     * on the io scheduler.
     */
    private void initRetrofit(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io()))
                .build();
    }

    /**
     * Reuses the existing Retrofit's base URL and falls back to defaultBaseUrl only before the
     * first build. So calling setOkHttpClient after setBaseUrl keeps the custom URL.
     */
    private void rebuildRetrofit(OkHttpClient okHttpClient) {
        String baseUrl = defaultBaseUrl();
        if (retrofit != null) {
            baseUrl = retrofit.baseUrl().toString();
        }
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(configureClient(okHttpClient))
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io()))
                .build();
    }

    /**
     * Stores the result in the okHttpClient field as well as returning it, so a later setBaseUrl
     * builds on this client. Interceptors the caller's client already had stay in place, and these
     * are appended after them.
     */
    private OkHttpClient configureClient(OkHttpClient okHttpClient) {
        return this.okHttpClient = okHttpClient
                .newBuilder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .addInterceptor(new HeaderInterceptor())
                .addNetworkInterceptor(new LoggingInterceptor())
                .build();
    }

    /**
     * Added as a network interceptor, so chain.connection() is available. It runs once per network
     * attempt, redirects included.
     */
    class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // The timer wraps only chain.proceed, so the logging work is not counted in the
            // elapsed time.
            long startTimeNs = System.nanoTime();
            if (debugLog) {
                String requestBody = "";
                // A request with no body, such as a GET, makes body() null. The resulting
                // exception is caught here and the logged body stays empty.
                try {
                    Request copyRequest = request.newBuilder().build();
                    okio.Buffer buffer = new okio.Buffer();
                    copyRequest.body().writeTo(buffer);
                    requestBody = buffer.readUtf8();
                } catch (Exception ignore) {
                }
                Log.i("RequestSend", String.format("Sending request %s %s on %s%n---HEADER---%n%s---BODY---%n%s",
                        request.method(), request.url(), chain.connection(), request.headers(), requestBody));
            }

            Response response = chain.proceed(request);

            long endTimeNs = System.nanoTime();
            // Nanoseconds divided by 1e6 give milliseconds: for example, 12,345,678 ns prints as
            // 12.3ms. Only response headers are logged, so the body stream is left unread for the
            // caller.
            if (debugLog) {
                Log.i("ResponseReceive", String.format("Received response for %s %s in %.1fms with response code %s%n---HEADER---%n%s",
                        request.method(), response.request().url(),
                        (endTimeNs - startTimeNs) / 1e6d,
                        response.code(), response.headers()));
            }
            return response;
        }
    }

    class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder copyRequest = request.newBuilder();

            for (String key : headers.keySet()) {
                copyRequest.header(key, headers.get(key));
            }

            request = copyRequest.build();
            return chain.proceed(request);
        }
    }

}
